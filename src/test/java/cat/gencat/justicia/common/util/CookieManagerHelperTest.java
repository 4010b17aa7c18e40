/*
 * Unit tests of the SSO cookie, whose value is user||creation||lastAccess in milliseconds. They
 * check per-module expiry, renewal and token checks. Cookies are built with
 * ActionCookieHelper.generarCookie and read back through CookieManagerHelper.
 */
package cat.gencat.justicia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.sso.ActionCookieHelper;

import javax.servlet.http.Cookie;

import org.junit.Test;

/**
 * <p>CookieManagerHelperTest</p>
 * Caducitat i actualitzacio de la cookie SSO (usuari||creacio||ultimAcces), amb el
 * configurationSSO.properties de prova: caducitat=600000 i caducitatTRA2=60000.
 */
public class CookieManagerHelperTest {

    @Test
    public void caducaSegonsElModulOLaCaducitatGlobal() throws Exception {
        // TRA2 has its own setting of 60000 ms; portal has none and falls back to the global
        // 600000.
        assertEquals(60000, CookieManagerHelper.obtenirCaducitat("TRA2"));
        assertEquals(600000, CookieManagerHelper.obtenirCaducitat("portal"));
        // Two minutes ago is 120000 ms, which is past TRA2's 60000 but within the global 600000.
        long fa2Minuts = System.currentTimeMillis() - 120000;
        Cookie cookie = ActionCookieHelper.generarCookie("jgarcia||" + fa2Minuts + "||" + fa2Minuts, true);
        assertTrue(CookieManagerHelper.estaCookieCaducada("TRA2", cookie));
        assertFalse(CookieManagerHelper.estaCookieCaducada("portal", cookie));
    }

    @Test
    public void actualitzarConservaUsuariICreacioIRenovaUltimAcces() throws Exception {
        Cookie cookie = ActionCookieHelper.generarCookie("jgarcia||1000||1000", true);
        // At 1000 ms after the epoch, the cookie is expired even under the longer global expiry.
        assertTrue(CookieManagerHelper.estaCookieCaducada("portal", cookie));
        // The renewed cookie keeps user jgarcia and creation time 1000, but last access is now, so
        // it is no longer expired.
        cookie = CookieManagerHelper.actualizarCookie(cookie);
        assertEquals("jgarcia", CookieManagerHelper.obtenirUsuariCookie(cookie));
        assertEquals(1000, CookieManagerHelper.obtenirIdCreacioCookie(cookie));
        assertFalse(CookieManagerHelper.estaCookieCaducada("portal", cookie));
    }

    @Test
    public void unTokenBuitNoEsValid() throws Exception {
        // Both the empty string and an encrypted empty value are rejected; a full
        // user||creation||lastAccess value passes.
        assertFalse(CookieManagerHelper.validarToken(""));
        assertFalse(CookieManagerHelper.validarToken(CriptoHelper.encriptar("")));
        assertTrue(CookieManagerHelper.validarToken(CriptoHelper.encriptar("jgarcia||1000||1000")));
    }
}
