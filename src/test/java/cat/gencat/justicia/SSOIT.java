/*
 * Integration tests of single sign-on, run over HTTP against the running example. They cover
 * opening a session and loading the user by GICAR header, password or certificate. They also check
 * the error code each failure carries to the error page. Tests that need a session call
 * /TRA2/iniciPortal first, then check the lines the page prints. The error helper runs one request
 * in a fresh browser, follows the redirect and returns the errorFiltre value in the form
 * [code,key,message].
 */
package cat.gencat.justicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.common.util.CriptoHelper;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * <p>SSOIT</p>
 * SSO, dades d'usuari de GUS i POR, guarda d'extranet i cookies, a traves dels filtres
 * tal com els uneix el web.xml de l'exemple engegat a Jetty.
 */
public class SSOIT {

    /**
     * Filter failures checked here redirect to this URL with the error appended; the tests match
     * only this prefix.
     */
    private static final String URL_ERROR = "http://localhost:8080/portal/login?pagina=error&errorFiltre=";

    @Test
    public void gicarCarregaLUsuariDeGusIPorIFaLaCookieSSO() throws Exception {
        Navegador navegador = new Navegador();
        assertNull(navegador.cookie("JSESSIONID"));
        // iniciPortal creates the session; the other paths below need it to exist.
        assertEquals(200, navegador.get("/TRA2/iniciPortal").statusCode());
        assertNotNull(navegador.cookie("JSESSIONID"));

        String pagina = navegador.get("/TRA2/index.jsp", "GICAR_ID", "jgarcia").body();
        // A login through GICAR_ID is not a contingency login, so indContingencia is N.
        assertTrue(pagina, pagina.contains("sessio.indContingencia=N"));
        assertTrue(pagina, pagina.contains("codi usuari:jgarcia\nnom usuari:Joan\ncognom usuari:Garcia Puig\ndni:12345678Z\nmida lletra:12\nidioma:ca\n"
                + "perfils:\n    perfil:1\n    perfil:2\n"));
        // Each unit is followed by its own profile ids, indented one level deeper than the unit.
        assertTrue(pagina, pagina.contains("    unitat:10\n        perfil:100\n        perfil:101\n"));
        assertNotNull(navegador.cookie("cookieSSO"));

        HttpResponse<String> seguent = navegador.get("/TRA2/index.jsp");
        // The next request decrypts the cookie and prints the user name from it.
        assertTrue(seguent.body(), seguent.body().contains("cookieSSO=usuariCookie=jgarcia"));
        // The first Set-Cookie of a later request is cookieSSO again, so the cookie is reissued on
        // each request.
        assertTrue(seguent.headers().allValues("Set-Cookie").toString(), seguent.headers().allValues("Set-Cookie").get(0).startsWith("cookieSSO="));
    }

    @Test
    public void senseSessioUnCamiQualsevolVaAUrlErrorAmbElCodiMenys31() throws Exception {
        Navegador navegador = new Navegador();
        HttpResponse<String> resposta = navegador.get("/TRA2/index.jsp");
        // Without iniciPortal there is no session, and any path redirects with -31.
        assertEquals(302, resposta.statusCode());
        assertTrue(resposta.headers().firstValue("Location").get().startsWith(URL_ERROR));
        String pagina = navegador.seguir(resposta).body();
        assertTrue(pagina, pagina.contains("errorFiltre=[-31,error.sso.canviNode,error per canvi de node]"));
    }

    @Test
    public void unParametreDeCamiNoEsPrenComLoginNiAutentificacio() throws Exception {
        // A ;login path parameter gets the no-session redirect. With a session, ;autentificacion
        // ends in -200, so neither path parameter is taken as the matching action.
        assertTrue(new Navegador().get("/TRA2/index.jsp;login").headers().firstValue("Location").get().startsWith(URL_ERROR));
        assertTrue(error("/TRA2/index.jsp;autentificacion").startsWith("[-200,error.sso.cridaEJB,"));
    }

    @Test
    public void contingenciaAmbPasswordOAmbCertificat() throws Exception {
        Navegador navegador = new Navegador();
        navegador.get("/TRA2/iniciPortal");
        // A password login is a contingency login and sets indContingencia to S.
        String pagina = navegador.get("/TRA2/autentificacion?codiUsuari=mpuig&passUsuari=secret2").body();
        assertTrue(pagina, pagina.contains("sessio.indContingencia=S"));
        assertTrue(pagina, pagina.contains("codi usuari:mpuig\nnom usuari:Maria"));
        assertNotNull(navegador.cookie("cookieSSO"));

        navegador = new Navegador();
        navegador.get("/TRA2/iniciPortal");
        // The X509Certificate content identifies the user; the page then shows jgarcia.
        String firma = "<ds:Signature><ds:X509Certificate>MIIBjgarciaCertificatDeProva</ds:X509Certificate></ds:Signature>";
        pagina = navegador.get("/TRA2/autentificacion?firmaConCertificado=" + URLEncoder.encode(firma, StandardCharsets.UTF_8)).body();
        assertTrue(pagina, pagina.contains("codi usuari:jgarcia"));
        assertNotNull(navegador.cookie("cookieSSO"));
    }

    @Test
    public void lErrorDeGusArribaAUrlError() throws Exception {
        // GUS failures arrive as -301 carrying GUS's own message, both for a wrong password and
        // for an unknown user.
        assertEquals("[-301,error.sso.cridaEJB,Password incorrecte per a l'usuari mpuig]", error("/TRA2/autentificacion?codiUsuari=mpuig&passUsuari=dolent"));
        assertEquals("[-301,error.sso.cridaEJB,Usuari desconegut: ningu]", error("/TRA2/autentificacion?codiUsuari=ningu&passUsuari=x"));
    }

    @Test
    public void unTokenQueNoEsDesxifraDonaMenys99IUnDeBuitMenys10() throws Exception {
        // A token that cannot be decrypted gives -99. An encrypted empty string decrypts but is
        // rejected as invalid with -10.
        assertTrue(error("/TRA2/index.jsp?tokenSSO=tokenAlie").startsWith("[-99,error.sso.uncontrolled,"));
        assertEquals("[-10,error.sso.invalidToken,El token no es valido]", error("/TRA2/index.jsp?tokenSSO=" + CriptoHelper.encriptar("")));
    }

    @Test
    public void unaCookieSSOCaducadaDonaMenys20IEsborraLaCookie() throws Exception {
        Navegador navegador = new Navegador();
        navegador.get("/TRA2/iniciPortal");
        // Creation and last access are 1000 ms after the epoch, long past any expiry, so the
        // cookie is expired.
        navegador.posarCookie("cookieSSO", CriptoHelper.encriptar("jgarcia||1000||1000"));
        HttpResponse<String> resposta = navegador.get("/TRA2/index.jsp");
        // The response deletes the cookie with Max-Age=0 and redirects with -20.
        assertTrue(resposta.headers().allValues("Set-Cookie").toString(), resposta.headers().allValues("Set-Cookie").get(0).contains("Max-Age=0"));
        assertTrue(navegador.seguir(resposta).body().contains("errorFiltre=[-20,error.sso.cookieCaducada,cookie caducada]"));
    }

    @Test
    public void extranetSenseSessioVaAUrlErrorIAPLlevatDInitTTA() throws Exception {
        Navegador navegador = new Navegador();
        // TTA without a session goes to errorIAP, except initTTA.do, which gets the generic error
        // URL.
        assertEquals("http://localhost:8080/portal/login?pagina=errorIAP", navegador.get("/TTA/index.jsp").headers().firstValue("Location").get());
        assertTrue(navegador.get("/TTA/initTTA.do").headers().firstValue("Location").get().startsWith(URL_ERROR));
    }

    /** L'ErrorDTO que mostra urlError quan s'hi arriba des d'una peticio amb sessio. */
    private static String error(String url) throws Exception {
        Navegador navegador = new Navegador();
        navegador.get("/TRA2/iniciPortal");
        HttpResponse<String> resposta = navegador.get(url);
        assertTrue(resposta.headers().firstValue("Location").get().startsWith(URL_ERROR));
        String pagina = navegador.seguir(resposta).body();
        // Cuts the text after errorFiltre= up to the next newline.
        return pagina.substring(pagina.indexOf("errorFiltre=") + "errorFiltre=".length(), pagina.indexOf("\n", pagina.indexOf("errorFiltre=")));
    }
}
