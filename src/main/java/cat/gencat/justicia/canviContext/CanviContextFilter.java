package cat.gencat.justicia.canviContext;

import cat.gencat.justicia.common.dto.ContextDTO;
import cat.gencat.justicia.common.util.CommonHelper;
import cat.gencat.justicia.common.util.CookieManagerHelper;
import cat.gencat.justicia.common.util.CriptoHelper;
import cat.gencat.justicia.common.util.EJBHelper;
import cat.gencat.justicia.sso.DadesUsuariGUSFilter;
import cat.gencat.justicia.sso.SSOConstants;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Map;
import java.util.Properties;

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
 * Clase CanviContextFilter que hace que cada llamada a action pase por el
 * método filter.
 */
public final class CanviContextFilter extends CommonHelper implements Filter {
    // Variables globales
    private FilterConfig filterConfig = null; // Configuración filtro
    /**
     * An init parameter "urlError" takes precedence over the property of the same name; the value
     * is later joined with "&", so it is expected to already carry a query.
     */
    private String urlError = ""; // Url página error
    private static String SESSIO_TIPUS_AVIS = "tipusAvis";
    /**
     * Método que es lanzado cuando es instanciada la clase
     * 
     * @param filterConfig
     *            FilterConfig
     * @throws ServletException
     *             Excepcion de la clase servlet
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        pintarWarn("init()=" + SSOConstants.getVersion());
        try { 
            this.filterConfig = filterConfig;
            Properties props = new Properties();
            // Fichero de parámetros dependiendo del entorno
            String fitxer = "/configurationDades." + System.getProperty("entorn") + ".properties";
            try (InputStream in = DadesUsuariGUSFilter.class.getResourceAsStream(fitxer)) {
                props.load(in);
            }
            // Si viene el parametro en la configuración del filtro lo carga de esta y sino
            // lo coge del properties
            urlError = this.filterConfig.getInitParameter("urlError") != null ? this.filterConfig.getInitParameter("urlError") : props.getProperty("urlError");
        } catch (IOException ioe) {
            pintarStackTrace(ioe);
        }
    } // Init

    /**
     * Método que es lanzado cuando es desactivada la clase
     */
    public void destroy() {
        this.filterConfig = null;
    }

    /**
     * Filter method. Recovers the context change information (from the cookie
     * or the infoCC request parameter) before continuing the chain.
     * 
     * @param request
     *            The servlet request we are processing
     * @param response
     *            The servlet response we are producing
     * @param chain
     *            The filter chain we are processing
     * 
     * @exception IOException
     *                if an input/output error occurs
     * @exception ServletException
     *                if a servlet error occurs
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        pintarInfo("doFilter(): httpRequest=" + httpRequest.getRequestURI());
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Si la politica SSO no es S no se hace ninguna operación especial
        if ("S".equals(System.getProperty("enableSSO"))) {
            boolean continuar = false;
            try{
                // Son necesarios estos datos para recuperar el estado global
                long idCreacioCookieSessio = CookieManagerHelper.getIdCreacioCookieSessio(httpRequest);
                String usuariCookieSessio = CookieManagerHelper.getUsuariCookieSessio(httpRequest);
                Map<String, String> mapError = null;
                ContextDTO cDTO = null;
                // Recuperar CC
                Cookie cookie = CookieManagerHelper.obtenirCookieCanviContext(httpRequest);
                if (cookie != null) {
                    String strAux = cookie.getValue();
                    // The cookie is deleted as soon as it is read, so a context passed by cookie
                    // is consumed by a single request and takes precedence over infoCC.
                    CookieManagerHelper.esborrarCookieCanviContext(httpRequest, httpResponse);
                    cDTO = new CanviContext().recuperarParametres(strAux);
                } else {
                    // Si llega por request se hace tambien el canvi de context
                    if(request.getParameter("infoCC") != null) {
                        cDTO = new CanviContext().recuperarParametres(request.getParameter("infoCC"));
                        // On the infoCC path, session identity comes from the tokenSSO parameter
                        // instead of the session cookie; a malformed value ends in the -99 error
                        // redirect.
                        idCreacioCookieSessio = Long.parseLong(CookieManagerHelper.getCreacioCookie(CriptoHelper.desencriptar(request.getParameter("tokenSSO"))));
                        usuariCookieSessio = CookieManagerHelper.getIdUsuariCookie(CriptoHelper.desencriptar(request.getParameter("tokenSSO")));
                    }
                }
                // Si viene de la ventana de avisos, posamos el tipo de avisos como request
                if (cDTO != null) {
                    Map params = cDTO.getParamsDesti();
                    if (params != null && params.containsKey(SESSIO_TIPUS_AVIS)) {
                        request.setAttribute(SESSIO_TIPUS_AVIS, params.get(SESSIO_TIPUS_AVIS));
                        request.setAttribute("finestraAvisos", "");
                    }
                }
                // Si viene CC o se está en el portal con cookie SSO y la sesión es nueva, se recupera el estado de la BBDD
                if(cDTO != null || (CookieManagerHelper.getModulActual(httpRequest).equals("portal") && CookieManagerHelper.obtenirCookieSSO(httpRequest) != null)) {
                    // State is restored from the database only for a new session, so an existing
                    // session keeps its in-memory state.
                    if (httpRequest.getSession().isNew()) {
                        mapError = new EJBHelper().recuperarDadesEstat(idCreacioCookieSessio, CookieManagerHelper.getModulActual(httpRequest),usuariCookieSessio);
                        pintarDebug("| CanviContextFilter: La sessio es nova i s'ha de recuperar de base de dades");
                        if (mapError != null && "0".equals(mapError.get("codi"))) {
                            if (cDTO == null) {
                                cDTO = new ContextDTO();
                            }
                            cDTO.setParamsRetornSerialitzat(mapError.get("desc"));
                            // The map is cleared on success so that the error check below lets the
                            // chain continue; a null map also continues.
                            mapError.clear();
                        }                    
                    }
                    if (cDTO != null) {
                        request.setAttribute(CanviContext.CC_DTO, cDTO);
                    }
                }
                // Any non-empty map, meaning a non-zero code from the restore, redirects to
                // urlError with "codi|key|desc" encrypted; if encryption fails, the redirect still
                // happens with an empty value.
                if (mapError != null && !mapError.isEmpty()) {
                    String errorStr = "";
                    try {
                        errorStr = CriptoHelper.encriptar(mapError.get("codi") + "|" + mapError.get("key") + "|" + mapError.get("desc"));
                    } catch (SignatureException e) {
                        pintarStackTrace(e);
                    }
                    httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
                } else {
                    continuar = true;
                }
            } catch(Exception e){
                pintarStackTrace(e);
                String errorStr = "";
                try {
                    errorStr = CriptoHelper.encriptar("-99|error.sso.uncontrolled|" +e.getMessage());
                } catch (SignatureException se) {
                    pintarStackTrace(se);
                }
                httpResponse.sendRedirect(urlError + "&" + SSOConstants.FILTRE_ERROR + "=" + errorStr);
            }
            // The chain runs only after a clean pass; after either error redirect, the request
            // stops here.
            if (continuar) {               
            	chain.doFilter(request, response);                    
            }
        } else {
            chain.doFilter(request, response);
        }
    } // doFilter
} // CanviContextFilter
