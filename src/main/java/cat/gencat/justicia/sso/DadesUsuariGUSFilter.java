/*
 * Makes sure every request handled with SSO enabled (system property enableSSO equal to "S") has
 * user data in the session before it reaches the rest of the chain, and passes all requests
 * through unchecked when SSO is off. init resolves the access type and the login and error URLs
 * into static fields, so all instances share them. doFilter validates the user through EJBHelper,
 * then builds the user data, issues an SSO cookie if none exists and continues the chain. Any
 * failure becomes a "code|key|description" string that is encrypted and sent to urlError as the
 * errorFiltre parameter. A later request carrying that parameter has it decrypted back into an
 * ErrorDTO request attribute.
 */
package cat.gencat.justicia.sso;

import cat.gencat.justicia.common.dto.ErrorDTO;
import cat.gencat.justicia.common.dto.UsuariDTO;
import cat.gencat.justicia.common.util.CommonHelper;
import cat.gencat.justicia.common.util.CookieManagerHelper;
import cat.gencat.justicia.common.util.CriptoHelper;
import cat.gencat.justicia.common.util.EJBHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>DadesUsuariGUSFilter</p>
 * Filtre que carrega la informació de l'usuari i gestiona els errors del SSO.
 */
public final class DadesUsuariGUSFilter extends CommonHelper implements Filter {

    /**
     * Kept from init so the init parameters can be read, and cleared by destroy.
     */
    private FilterConfig filterConfig = null;

    /**
     * Static, so the last init call sets it for every instance; it is passed to both EJBHelper
     * calls.
     */
    private static boolean intranet = true;

    /**
     * Resolved in init, with the same fallback order as urlError.
     */
    private static String urlLogin = null;

    /**
     * Base of every error redirect: "&errorFiltre=<encrypted text>" is appended to it directly.
     */
    private static String urlError = null;

    /**
     * <p> init</p>
     * Mètode per inicialitzar el filtre.
     * @param filterConfig la configuració del filtre
     * @throws ServletException excepció que es llença si el servei que es vol realitzar encontra algún error.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        pintarWarn("init()=" + SSOConstants.getVersion());
        try {
            this.filterConfig = filterConfig;
            // Null, or any value other than "extranet" after trimming, means intranet. For example
            // " extranet " gives extranet, but "Extranet" gives intranet because the comparison is
            // case sensitive.
            String strAux = this.filterConfig.getInitParameter("tipusAcces");
            intranet = (strAux == null) || (!strAux.trim().equals("extranet"));
            Properties props = new Properties();
            // If the entorn property is "pre", the file is "/configurationDades.pre.properties".
            // If it is unset, string concatenation yields "/configurationDades.null.properties".
            String fitxer = "/configurationDades." + System.getProperty("entorn") + ".properties";
            // The leading slash makes the lookup start at the classpath root, and
            // try-with-resources closes the stream.
            try (InputStream in = DadesUsuariGUSFilter.class.getResourceAsStream(fitxer)) {
                props.load(in);
            }
            // When entornFMO is "S", the ".FMO" keys are read instead. In both cases a filter init
            // parameter takes precedence over the file.
            if ("S".equals(System.getProperty("entornFMO"))) {
                urlLogin = (this.filterConfig.getInitParameter("urlLogin") != null) ? this.filterConfig.getInitParameter("urlLogin")
                        : props.getProperty("urlLogin.FMO");
                urlError = (this.filterConfig.getInitParameter("urlError") != null) ? this.filterConfig.getInitParameter("urlError")
                        : props.getProperty("urlError.FMO");
            } else {
                urlLogin = (this.filterConfig.getInitParameter("urlLogin") != null) ? this.filterConfig.getInitParameter("urlLogin")
                        : props.getProperty("urlLogin");
                urlError = (this.filterConfig.getInitParameter("urlError") != null) ? this.filterConfig.getInitParameter("urlError")
                        : props.getProperty("urlError");
            }
        } catch (IOException ioe) {
            // A read failure is only logged, so the URLs keep their previous static values (null
            // on first load) and init still completes.
            pintarStackTrace(ioe);
        }
    }

    /**
     * <p> destroy</p>
     * Mètode per finalitzar el filtre.
     */
    public void destroy() {
        // Only the instance field is cleared; the static URLs and the intranet flag remain.
        filterConfig = null;
    }

    /**
     * <p> doFilter</p>
     * Mètode per fer el filtratge.
     * @param request la request
     * @param response la response
     * @param chain la fila del filtre
     * @throws IOException excepció en la comunicació
     * @throws ServletException excepció que es llença si el servei que es vol realitzar encontra algún error.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        pintarInfo("doFilter(): httpRequest=" + httpRequest.getRequestURI());
        boolean continuar = false;
        // Read on every request, so changing the system property takes effect without
        // reinitialising the filter.
        if ("S".equals(System.getProperty(SSOConstants.ENABLE_SSO))) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            try {
                Map<String, String> mapError = null;
                String errorParameter = httpRequest.getParameter(SSOConstants.FILTRE_ERROR);
                ErrorDTO errorAtribute = (ErrorDTO) httpRequest.getAttribute(SSOConstants.FILTRE_ERROR);
                // The error can arrive as an encrypted request parameter from an earlier redirect,
                // or as an ErrorDTO attribute set earlier in the same request. When both are
                // present, the parameter branch below wins.
                boolean existeixError = (errorParameter != null || errorAtribute != null);
                // Checks run only when the path contains neither "login" nor "iniciPortal", so
                // "/loginForm.do" is excluded too, since this is a substring match. An
                // "autentificacion" path is also excluded, but only when the session contingency
                // flag is "S" and none of the user, password or certificate parameters are sent.
                // getSession() creates a session if none exists.
                if ((obtenirCami(httpRequest).indexOf("login") == -1 && (obtenirCami(httpRequest).indexOf("iniciPortal") == -1))
                    && (((obtenirCami(httpRequest).indexOf("autentificacion") == -1) || (!"S".equals(httpRequest.getSession()
                        .getAttribute(SSOConstants.INDICADOR_CONTINGENCIA))) || httpRequest.getParameter(SSOConstants.USUARI_IDENTIFICADOR) != null
                        || (httpRequest.getParameter(SSOConstants.USUARI_PASSWORD) != null) || (httpRequest
                        .getParameter(SSOConstants.USUARI_CERTIFICAT) != null)))) {
                    //NO hi ha error
                    if (!existeixError) {
                        // String.valueOf turns a missing attribute into the text "null", which is
                        // why that text is compared as well.
                        String usuId = String.valueOf(httpRequest.getSession().getAttribute(SSOConstants.USUARI_ID));
                        UsuariDTO dadesUsuariEJCAT = null;
                        if ((usuId != null) && (!"null".equals(usuId))) {
                            // Having both the id and the user data in the session is the only case
                            // that continues without validating.
                            dadesUsuariEJCAT = (UsuariDTO) httpRequest.getSession().getAttribute(SSOConstants.USUARI);
                            //TOT OK si ja hi ha les dades de l'usuari
                            continuar = (dadesUsuariEJCAT != null);
                        }
                        if ((usuId == null) || "null".equals(usuId) || dadesUsuariEJCAT == null) {
                            // Si venim d'una petició de canvi de context no comprovem el token
                            boolean esCanviContext = this.comprovarCanviContext(httpRequest);
                            // In this block the user data is always null, so validation runs
                            // exactly when no context change is detected.
                            if (dadesUsuariEJCAT == null && !esCanviContext) {
                                // Validem l'usuari
                                mapError = new EJBHelper().validaUsuari(httpRequest, intranet);
                            }
                            // A null or empty map means success, and any entry means failure.
                            if (mapError != null && !mapError.isEmpty()) {
                                pintarError("OIT: Ha habido un error durante la obtencion de los datos del usuari (" + usuId + ")=" + mapError);
                                String errorStr = "";
                                try {
                                    String errorInfo = mapError.get(SSOConstants.CODI_ERROR) + "|" + mapError.get(SSOConstants.KEY_ERROR) + "|"
                                            + mapError.get(SSOConstants.DESC_ERROR);
                                    // The error text is cut to its first 100 characters before
                                    // encryption, so a long description may be truncated. Missing
                                    // map keys appear as "null". If encryption fails, errorStr
                                    // stays "", and the next pass maps an empty errorFiltre to the
                                    // fixed -99 error.
                                    if (errorInfo.length() > 100) {
                                        errorStr = CriptoHelper.encriptar(errorInfo.substring(0, 100));
                                    } else {
                                        errorStr = CriptoHelper.encriptar(errorInfo);
                                    }
                                } catch (SignatureException e) {
                                    pintarStackTrace(e);
                                }
                                pintarError("OIT: sendRedirect=" + urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                                // continuar stays false here, so the chain is not invoked after
                                // the redirect.
                                httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                            } else {

                                // tornem a recuperar l'UsuId      
                                usuId = String.valueOf(httpRequest.getSession().getAttribute(SSOConstants.USUARI_ID));
                                // i recuperem les dades de l'usuari
                                dadesUsuariEJCAT = (UsuariDTO) httpRequest.getSession().getAttribute(SSOConstants.USUARI);
                                // On a context change the user data is rebuilt even if the session
                                // already holds it. The returned map replaces the result of the
                                // validation step.
                                if (dadesUsuariEJCAT == null || esCanviContext) {
                                    // Agafem les dades de l'usuari com l'espera l'aplicació
                                    mapError = new EJBHelper().generarUsuariDTO(httpRequest, intranet);
                                }
                                if (mapError != null && !mapError.isEmpty()) {
                                    pintarError("OIT: Ha habido un error durante la obtencion de los datos del usuari (" + usuId + ")=" + mapError);
                                    String errorStr = "";
                                    try {
                                        String errorInfo = mapError.get(SSOConstants.CODI_ERROR) + "|" + mapError.get(SSOConstants.KEY_ERROR) + "|"
                                                + mapError.get(SSOConstants.DESC_ERROR);
                                        if (errorInfo.length() > 100) {
                                            errorStr = CriptoHelper.encriptar(errorInfo.substring(0, 100));
                                        } else {
                                            errorStr = CriptoHelper.encriptar(errorInfo);
                                        }
                                    } catch (SignatureException e) {
                                        pintarStackTrace(e);
                                    }
                                    pintarError("OIT: sendRedirect=" + urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                                    httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                                } else {
                                    //TOT OK
                                    continuar = true;
                                    //genero la cookie
                                    Cookie cookAux = CookieManagerHelper.obtenirCookieSSO(httpRequest);
                                    Cookie cookieNew = null;
                                    // An existing SSO cookie is left untouched. Otherwise a new
                                    // one encrypts usuId followed twice by the current time, which
                                    // yields "null||t||t" if the session has no id.
                                    if (cookAux == null) {
                                        cookieNew = ActionCookieHelper.generarCookie(usuId);
                                        httpResponse.addCookie(cookieNew);
                                    }
                                }
                            }
                        }
                    } else {
                        String errorStr = null;
                        try {
                            // An empty errorFiltre stands for a failed encryption and is mapped to
                            // the fixed -99 error. Otherwise the value is decrypted and split on
                            // "|".
                            if (httpRequest.getParameter(SSOConstants.FILTRE_ERROR) != null) {
                                if ("".equals(httpRequest.getParameter(SSOConstants.FILTRE_ERROR))) {
                                    errorStr = "-99|error.sso.uncontrolled|Error en la encriptacio de les dades";
                                } else {
                                    errorStr = CriptoHelper.desencriptar(httpRequest.getParameter(SSOConstants.FILTRE_ERROR));
                                }
                                // StringTokenizer skips empty tokens, so text with fewer than
                                // three non-empty parts throws NoSuchElementException, which the
                                // outer catch turns into a -99 redirect. A description containing
                                // "|" keeps only its first piece.
                                StringTokenizer st = new StringTokenizer(errorStr, "|");
                                ErrorDTO errDTO = new ErrorDTO();
                                errDTO.setCodiError(st.nextToken());
                                errDTO.setClauError(st.nextToken());
                                errDTO.setDescError(st.nextToken());
                                httpRequest.setAttribute(SSOConstants.FILTRE_ERROR, errDTO);
                                // The request goes on carrying the ErrorDTO attribute, so the
                                // application can show the error.
                                continuar = true;
                            } else {
                                pintarError("OIT: Venim amb un error a la request atribute, tranformem l'error i cridem a la urlError");
                                // An error set as an attribute is re-encrypted in full, without
                                // the 100-character cut, and sent to urlError instead of
                                // continuing.
                                ErrorDTO errDTO = (ErrorDTO) httpRequest.getAttribute(SSOConstants.FILTRE_ERROR);
                                pintarError("El error es: " + errDTO.getDescError());
                                errorStr = errDTO.getCodiError() + "|" + errDTO.getClauError() + "|" + errDTO.getDescError();
                                errorStr = CriptoHelper.encriptar(errorStr);
                                pintarError("OIT: sendRedirect=" + urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                                httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                            }
                        } catch (SignatureException e) {
                            pintarStackTrace(e);
                            // On a crypto failure an empty errorFiltre is sent, which the
                            // receiving pass maps to the fixed -99 error.
                            errorStr = "";
                            pintarError("OIT: sendRedirect=" + urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                            httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                        }
                    }
                } else {
                    // Requests to excluded paths still have an incoming errorFiltre turned into an
                    // ErrorDTO attribute, and then always continue.
                    if (httpRequest.getParameter(SSOConstants.FILTRE_ERROR) != null) {
                        String errorStr = "";
                        if ("".equals(httpRequest.getParameter(SSOConstants.FILTRE_ERROR))) {
                            errorStr = "-99|error.sso.uncontrolled|Error en la encriptacio de les dades";
                        } else {
                            errorStr = CriptoHelper.desencriptar(httpRequest.getParameter(SSOConstants.FILTRE_ERROR));
                        }
                        StringTokenizer st = new StringTokenizer(errorStr, "|");
                        ErrorDTO errDTO = new ErrorDTO();
                        errDTO.setCodiError(st.nextToken());
                        errDTO.setClauError(st.nextToken());
                        errDTO.setDescError(st.nextToken());
                        httpRequest.setAttribute(SSOConstants.FILTRE_ERROR, errDTO);
                    }
                    continuar = true;
                }
            } catch (Exception e) {
                pintarStackTrace(e);
                String errorStr = "";
                try {
                    // Any unexpected failure, such as the tokenizer error above, is redirected
                    // with code -99 and the exception message.
                    errorStr = CriptoHelper.encriptar("-99|error.sso.uncontrolled|" + e.getMessage());
                } catch (SignatureException se) {
                    pintarStackTrace(se);
                }
                pintarError("OIT: sendRedirect=" + urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
            }
            // When this is false, a redirect has already been sent.
            if (continuar) {
                chain.doFilter(request, response);
            }
        } else {
            // With SSO disabled, no session or error handling is done.
            chain.doFilter(request, response);
        }
    }

    /**
     * <p> comprovarCanviContext</p>
     * Mètode per la comprovació de canvi de context.
     * @param httpRequest la request
     * @return el resultat
     */
    private boolean comprovarCanviContext(HttpServletRequest httpRequest) {
        boolean res = false;
        Cookie cookie = CookieManagerHelper.obtenirCookieCanviContext(httpRequest);
        // Only the presence of the context-change cookie or of the infoCC parameter is checked,
        // not its content.
        if (cookie != null || httpRequest.getParameter("infoCC") != null) {
            res = true;
        }
        return res;
    }
}
