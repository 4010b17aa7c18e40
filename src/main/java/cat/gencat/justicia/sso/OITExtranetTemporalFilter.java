package cat.gencat.justicia.sso;

import cat.gencat.justicia.common.util.CommonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>OITExtranetTemporalFilter</p>
 * Filtre temporal que només comprova que les crides a l'aplicació tinguin sessió.
 */
public class OITExtranetTemporalFilter extends CommonHelper implements Filter {

    private FilterConfig filterConfig = null;

    private static String URL_ERROR_IAP = null;

    /**
     * <p> init</p>
     * Mètode per inicialitzar el filtre.
     * @param filterConfig la configuració del filtre
     * @throws ServletException excepció que es llença si el servei que es vol realitzar encontra algún error.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        pintarWarn("init()=" + SSOConstants.getVersion());
        this.filterConfig = filterConfig;
        Properties props = new Properties();
        String fitxer = "/configurationDades." + System.getProperty("entorn") + ".properties";
        try {
            try (InputStream in = DadesUsuariGUSFilter.class.getResourceAsStream(fitxer)) {
                props.load(in);
            }
            if ("S".equals(System.getProperty("entornFMO"))) {
                URL_ERROR_IAP = (this.filterConfig.getInitParameter("urlErrorIAP") != null) ? this.filterConfig.getInitParameter("urlErrorIAP")
                        : props.getProperty("urlErrorIAP.FMO");
            } else {
                URL_ERROR_IAP = (this.filterConfig.getInitParameter("urlErrorIAP") != null) ? this.filterConfig.getInitParameter("urlErrorIAP")
                        : props.getProperty("urlErrorIAP");
            }
        } catch (IOException ioe) {
            pintarStackTrace(ioe);
        }

    }

    /**
     * <p> destroy</p>
     * Mètode per finalitzar el filtre.
     */
    public void destroy() {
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
        boolean continuar = true;
        HttpSession session = httpRequest.getSession(false);
        if (session == null) {
            String url = String.valueOf(httpRequest.getRequestURI());
            if (url.contains("/TTA") && !obtenirCami(httpRequest).contains("/initTTA.do")) {
                pintarFatal("doFilter(): Request de TTA que no és initTTA.do, i no té sessió. Fem FORA!: " + httpRequest.getRequestURI());
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                httpResponse.sendRedirect(URL_ERROR_IAP);
                continuar = false;
            } else {
                pintarInfo("doFilter(): deixo passar request sense sessió: " + httpRequest.getRequestURI());
            }
        }
        if (continuar) {
            chain.doFilter(request, response);
        }
    }
}
