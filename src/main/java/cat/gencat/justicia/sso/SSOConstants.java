/*
 * Names shared by the SSO filters and helpers for session attributes, request parameters, the
 * cookie, error-map keys and system properties, plus the version that the filters log at init.
 */
package cat.gencat.justicia.sso;

/**
 * <p>SSOConstants</p>
 * Constants per SSO genèriques.
 */
public final class SSOConstants {

    /**
     * Prefix of the "tokenSSO=<cookie value>" string built from the SSO cookie.
     */
    public static final String TOKEN = "tokenSSO";

    public static final String COOKIE_NAME = "cookieSSO";

    public static final String USUARI_ID = "usuId";

    /**
     * Joins the user id and two timestamps in the cookie plain text, as "id||t||t".
     */
    public static final String CONCAT = "||";

    public static final long CADUCIDAD = 900000L;

    /**
     * This key and the next two are read from the EJBHelper error map to build "codi|key|desc".
     */
    public static final String CODI_ERROR = "codi";

    public static final String KEY_ERROR = "key";

    public static final String DESC_ERROR = "desc";

    /**
     * Used both as the parameter name and as the request attribute name for errors.
     */
    public static final String FILTRE_ERROR = "errorFiltre";

    public static final String USUARI = "usuSessio";

    /**
     * System property, where "S" turns the SSO checks on.
     */
    public static final String ENABLE_SSO = "enableSSO";

    public static final String MOD_AUTH = "modAuth";

    /**
     * Session attribute, where "S" marks contingency mode.
     */
    public static final String INDICADOR_CONTINGENCIA = "indContingencia";

    /**
     * This parameter and the next two, when sent, make an "autentificacion" request be checked
     * even in contingency mode.
     */
    public static final String USUARI_CERTIFICAT = "firmaConCertificado";

    public static final String USUARI_IDENTIFICADOR = "codiUsuari";

    public static final String USUARI_PASSWORD = "passUsuari";

    public static final String VERSION = "1.1.8.7";
    
    public static final String SESSIO_TIPUS_AVIS = "tipusAvis";
    
    public static final String CODI_ERROR_CANVI_NODE = "-31";
    
    public static final String CLAU_ERROR_CANVI_NODE = "error.sso.canviNode";
    
    public static final String DESC_ERROR_CANVI_NODE = "error per canvi de node";
    
    public static final String CODI_ERROR_VALIDACIO_CONTINGENCIA = "-41";
    
    public static final String CLAU_ERROR_VALIDACIO_CONTINGENCIA = "error.sso.validacioContingencia";
    
    public static final String DESC_ERROR_VALIDACIO_CONTINGENCIA = "error per usuari o password incorrecte";
    
    public static final String GICAR_IDENTIFIER = "GICAR_ID";
    
    public static final String GICAR_VARIABLE_ACCES = "accesGICAR";
    
    public static final String GICAR_USUARI = "usuariGICAR";
    
    /**
     * <p>getVersion</p>
     * Mètode per obtenir la versió.
     * @return la versió
     */
    public static String getVersion() {
        return VERSION;
    }
}
