package cat.gencat.justicia.sso;

import cat.gencat.justicia.common.util.CookieManagerHelper;
import cat.gencat.justicia.common.util.CriptoHelper;

import java.security.SignatureException;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>ActionCookieHelper</p>
 * Classe que gestiona las cookies generadas por SSO.
 */
public class ActionCookieHelper  {

    private static Logger log = Logger.getLogger(ActionCookieHelper.class);

    /**
     * <p> mostrarInfoCookie</p>
     * Mètode per mostrar la info de la cookie.
     * @param request la request
     * @return la info de la cookie
     */
    public static String mostrarInfoCookie(HttpServletRequest request) {
        StringBuffer sbRetorno = new StringBuffer();
        try {
            Cookie cookAux = CookieManagerHelper.obtenirCookieSSO(request);
            if (cookAux != null) {
                return CookieManagerHelper.obtenirInformacioCookie(cookAux);
            } else {
                sbRetorno.append("NO HAY COOKIE DE SSO");
            }
        } catch (Exception e) {
            sbRetorno.append("ERROR AL MOSTRAR LA COOKIE");
        }
        return sbRetorno.toString();
    }

    /**
     * <p> generarToken</p>
     * Mètode per generar un token.
     * @param request la request
     * @return el token
     */
    public static String generarToken(HttpServletRequest request) {
        String strRetorno = "";
        Cookie cookAux = CookieManagerHelper.obtenirCookieSSO(request);
        strRetorno = SSOConstants.TOKEN + "=" + cookAux.getValue();
        return strRetorno;
    }    

    /**
     * <p> generarCookie</p>
     * Mètode per generar una cookie.
     * @param usuId l'identificador d'usuari
     * @return la cookie
     */
    public static Cookie generarCookie(String usuId) {
        return generarCookie(usuId, false);
    }

    /**
     * <p> generarCookie</p>
     * Mètode per generar una cookie.
     * @param usuId l'identificador d'usuari
     * @param completa si ho és, s'encripta el valor rebut sense afegir-hi els temps
     * @return la cookie
     */
    public static Cookie generarCookie(String usuId, boolean completa) {
        Cookie cookie = null;
        String strAux = usuId;
        try {
            if (!completa) {
                //inicialTemps||caducitatTemps
                strAux = usuId + SSOConstants.CONCAT + (new Date()).getTime() + SSOConstants.CONCAT + (new Date()).getTime();
            }
            cookie = new Cookie(SSOConstants.COOKIE_NAME, CriptoHelper.encriptar(strAux));
            cookie.setPath("/");
        } catch (SignatureException se) {
            log.error(se.getMessage(), se);
        }
        return cookie;
    }

}
