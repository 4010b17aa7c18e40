package cat.gencat.justicia.canviContext;

import cat.gencat.justicia.common.dto.ContextDTO;
import cat.gencat.justicia.common.util.CommonHelper;
import cat.gencat.justicia.common.util.CookieManagerHelper;
import cat.gencat.justicia.common.util.CriptoHelper;
import cat.gencat.justicia.common.util.EJBHelper;
import cat.gencat.justicia.sso.ActionCookieHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Componente helper para implementar el cambio de contexto.<br/><br/>
 * El cambio de contexto se usa para identificar el contexto en el que se "mueve" la aplicación. Por contexto
 * se entiende la unidad organizativa en la que se encuentra el usuario.<br/>
 * Si el destino está en el mismo dominio, se crea una cookie con la información del cambio de contexto.<br>
 * En caso contrario, se adjunta como parámetro de la URL de redirección (infoCC) la información necesaria
 * para implementar el cambio de contexto, junto con el token SSO.<br>
 * La información del cambio de contexto se encripta mediante <code>cat.gencat.justicia.common.util.CriptoHelper</code>
 * cuando <code>CCConstants.encriptar</code> está activo.<br>
 * <b>Parametres para el cambio de contexto</b><br/>
 * <ul>
 *  <li>El contexto en que se encuentra el usuario</li>
 *  <ul><li>tipusCanvi: tipo de canvio de contexto</li></ul>
 *  <ul><li>idUnitatTreball: unidad de trabajo asociada al usuario y con la que el usuario debe trabajar</li></ul>
 *  <li>Origen de la petición
 *  <ul><li>urlRetorn: variable que guarda la URL que da acceso a la página origen (la que solicita el cambio de contexto).</li></ul>
 *  <li>Petición y Parámetros de la operación destino
 *  <ul><li>urlDesti: URL a qué página redireccionar cuando ya tiene el nuevo contexto</li></ul>
 *  <ul><li>paramsDesti: parámetros adicionales para el destino</li></ul>
 * </ul>
 */

public class CanviContext extends CommonHelper {
    // Variables globales
    
    /**
     * Nombre del atributo de request en que se deja el ContextDTO recuperado
     */
    public static final String CC_DTO = "ccDTO";
    
    
    public static final String INFO_CC = "infoCC";    
    
    private String urlCanviContext = "";          
    private String domini = "";   
    
    /**
     * Constructor de la clase
     */
    public CanviContext () {
        // The properties file name depends on the "entorn" system property; when "entornFMO" is
        // "S", the keys with the ".FMO" suffix are read instead.
        String fitxer = "/configurationCC." + System.getProperty("entorn") + ".properties";
        Properties props = new Properties();
        try {
            try (InputStream in = CanviContext.class.getResourceAsStream(fitxer)) {
                props.load(in);
            }
            if ("S".equals(System.getProperty("entornFMO"))) {
                this.urlCanviContext = props.getProperty("urlCanviContext" + ".FMO");
                pintarInfoCondicionat("urlCanviContext=" + this.urlCanviContext);
                this.domini = props.getProperty("domini" + ".FMO");
            } else {
                this.urlCanviContext = props.getProperty("urlCanviContext");
                pintarInfoCondicionat("urlCanviContext=" + this.urlCanviContext);
                this.domini = props.getProperty("domini");
            }
        } catch (Exception e) {
            // Any failure here, including a missing resource, falls back to the fixed
            // urlCanviContext below, and domini is not set by this path.
            pintarError("Error al llegir el fitxer de propietats: " + e.getMessage());
            this.urlCanviContext = "/portal/AppJava/canviContextAction.do?reqCode=canviContext";
        }		
    }  
    
    
    /**
     * Para completar el canvi de contexto, en este método se debe:
     * <br><ul>
     *   <li>Setear todos los datos en el ContextDTO: tipusCanviContext y idUnitatTreball</li>
     *   <li>Opcionalmente, setear <ul>urlRetorn, urlDesti y paramsDesti</ul></li>
     * </ul>
     * @param cdto ContextDTO Objeto donde están todos los parámetros para realizar canvi de context
     * @param request HttpServletRequest con que se invoca
     * @param response HttpServletResponse 
     * @param idUnitatEJCAT Id de la unidad que se usa para obtener el context root destino
     * @throws IOException Excepcion de Entrada/Salida
     * @throws SignatureException Excepcion al generar firma del Token
     */
    public void completarCanviContext(ContextDTO cdto, HttpServletRequest request, HttpServletResponse response,
            String idUnitatEJCAT) throws IOException, SignatureException {
        pintarInfoCondicionat("OIT-PROG: completarCanviContext(): cdto.urlDesti=" 
                + (cdto != null ? cdto.getUrlDesti() : null)
                + ", request=" + request.getRequestURI());

        // The DTO's own urlDesti is both the redirect target and the value serialised into the
        // context data.
        String urlDesti = cdto.getUrlDesti();
        prepararCanviContext(cdto, request, response, urlDesti, idUnitatEJCAT);
    }
    
    
    /**
     * Para completar el canvi de contexto, en este método se debe:
     * <br><ul>
     *   <li>Setear todos los datos en el ContextDTO: tipusCanviContext y idUnitatTreball</li>
     *   <li>Opcionalmente, setear <ul>urlRetorn, urlDesti y paramsDesti</ul></li>
     * </ul>
     * @param cdto ContextDTO Objeto donde están todos los parámetros para realizar canvi de context
     * @param request HttpServletRequest con que se invoca
     * @param response HttpServletResponse 
     * @throws IOException Excepcion de Entrada/Salida
     * @throws SignatureException Excepcion al generar firma del Token
     */
    public void completarCanviContext(ContextDTO cdto, HttpServletRequest request, HttpServletResponse response)
            throws IOException, SignatureException {
        pintarInfoCondicionat("OIT-PROG: completarCanviContext(): cdto.urlDesti=" 
                + (cdto != null ? cdto.getUrlDesti() : null)
                + ", request=" + request.getRequestURI());

        String urlDesti = cdto.getUrlDesti();
        prepararCanviContext(cdto, request, response, urlDesti, null);
    }
    
    
    /**
     * Para realizar el canvi de contexto redirigiendo a la URL de canvi de context configurada, en este método se debe:
     * <br><ul>
     *   <li>Setear todos los datos en el ContextDTO: tipusCanviContext y idUnitatTreball</li>
     *   <li>Opcionalmente, setear en paramsDesti "tipusAvis" para pasar por la pantalla de avisos</li>
     * </ul>
     * 
     * @param cdto ContextDTO Objeto donde están todos los parámetros para realizar canvi de context
     * @param request HttpServletRequest de la Request con que se invoca
     * @param response HttpServletResponse 
     * @throws IOException Excepcion de Entrada/Salida
     * @throws SignatureException Excepcion al generar firma del Token
     */
    public void realitzarCanviContext(ContextDTO cdto, HttpServletRequest request, HttpServletResponse response)
            throws IOException, SignatureException {
        pintarInfoCondicionat("OIT-PROG: realitzarCanviContext(): cdto.urlDesti=" 
                + (cdto != null ? cdto.getUrlDesti() : null)
                + ", request=" + request.getRequestURI());        
        // Unlike completarCanviContext, this always redirects to the configured urlCanviContext,
        // whatever urlDesti the DTO carries.
        prepararCanviContext(cdto, request, response, this.urlCanviContext, null);
    }
    
    
    
    /**
     * Método para transformar las URLs a absoluta
     * @param cdto ContextDTO Objeto donde están todos los parámetros para realizar canvi de context
     */
    private void transformarURLsAbsoluta(ContextDTO cdto) {        
        // Relative URLs are prefixed with domini so that the serialised context carries absolute
        // URLs; urlDesti and urlRetorn may be null (realitzarCanviContext does not need urlDesti).
        if (cdto.getUrlDesti() != null && !cdto.getUrlDesti().startsWith("http")) {
            cdto.setUrlDesti(this.domini + cdto.getUrlDesti());
        }
        if (cdto.getUrlRetorn() != null && !cdto.getUrlRetorn().startsWith("http")) {
            //Si la URL es relativa, entonces la transformamos en absoluta.
            cdto.setUrlRetorn(this.domini + cdto.getUrlRetorn());
        }
    }
    
    
    /**
     * Método para preparar el canvi de context y realizarlo.
     * @param cdto ContextDTO Objeto donde están todos los parámetros para realizar canvi de context
     * @param request HttpServletRequest con que se invoca
     * @param response HttpServletResponse 
     * @param urlDesti Url de la página a la que se invoca
     * @param idUnitatEJCAT Id de la unidad que sustituye a idUnitatTreball para obtener el context root destino
     * @throws IOException Excepcion de Entrada/Salida
     * @throws SignatureException Excepcion al generar firma del Token
     */
    private void prepararCanviContext(ContextDTO cdto, HttpServletRequest request, HttpServletResponse response,
            String urlDesti, String idUnitatEJCAT) throws IOException, SignatureException {
        // Elapsed milliseconds per step are collected in sb as ";Tn;ms" pairs, followed by
        // ";TOTAL;ms", and traced just before each redirect.
        long actual = System.currentTimeMillis();
        long time = 0;
        long timeTotal = 0;
        StringBuffer sb = new StringBuffer("");
        pintarInfoCondicionat("OIT-PROG: prepararCanviContext(): urlDesti=" + urlDesti
                + ", cdto.urlDesti=" + (cdto != null ? cdto.getUrlDesti() : null)
                + ", request=" + request.getRequestURI());
        String strAux = "";
        try {
            // Both fields are checked up front because establirParametres and the unit lookup
            // further down rely on them; the IOException ends in the catch below and reaches
            // callers as a SignatureException.
            if (StringUtils.isBlank(cdto.getIdUnitatTreball()) || cdto.getTipusCanviContext() == null) {
                throw new IOException("Els parametres idUnitatTreball i tipusCanviContext són obligatoris");
            }                        
            if (cdto.getParamsRetorn() != null) {
                // Return parameters are stored server side, keyed by session cookie creation id,
                // module and user, rather than travelling in the cookie or URL.
                Map<String, String> mapError = new EJBHelper().guardarDadesEstat(
                        CookieManagerHelper.getIdCreacioCookieSessio(request),
                        CookieManagerHelper.getModulActual(request),
                        CookieManagerHelper.getUsuariCookieSessio(request),
                        CriptoHelper.serializarObject(cdto.getParamsRetorn()));
                // The parameters are dropped from the DTO only when the save reports no error
                // (empty map or codi "0"); on any other code they stay set.
                if (mapError.isEmpty() || "0".equals(mapError.get("codi"))) {
                    cdto.setParamsRetorn(null);
                }
            }
            // The serialised form is always reset, so it never travels with an outgoing context.
            cdto.setParamsRetornSerialitzat("");
            time = System.currentTimeMillis() - actual;
            timeTotal += time;
            sb.append(";T1;").append(time);
            actual = System.currentTimeMillis();
            // Only the DTO's URLs are made absolute; the local urlDesti used for the redirect
            // keeps the form the caller passed.
            transformarURLsAbsoluta(cdto);
            time = System.currentTimeMillis() - actual;
            timeTotal += time;
            sb.append(";T2;").append(time);
            actual = System.currentTimeMillis();
            // A same-domain destination uses a cookie only while TIPUS_COMUNICACIO is 1; because
            // that constant is a mutable static, changing it sends every instance down the URL
            // branch.
            if (this.esMateixDomini(String.valueOf(request.getRequestURL()), urlDesti) && CCConstants.TIPUS_COMUNICACIO == 1) {                
                Cookie cook = CookieManagerHelper.generarCookieCanviContext(this.establirParametres(cdto), request.getServerName());
                response.addCookie(cook);
                time = System.currentTimeMillis() - actual;
                timeTotal += time;
                sb.append(";T3;").append(time);
                actual = System.currentTimeMillis();
            } else {
                // The context data is serialised before the token is appended, so this infoCC
                // holds urlDesti without the token.
                strAux = "&infoCC=" + this.establirParametres(cdto);
                String token = ActionCookieHelper.generarToken(request);
                // The token opens the query with "?" when urlDesti has none, else it is joined with "&".
                urlDesti = urlDesti.concat(urlDesti.indexOf("?") < 0 ? "?" : "&").concat(token);
                cdto.setUrlDesti(urlDesti);
                time = System.currentTimeMillis() - actual;
                timeTotal += time;
                sb.append(";T3;").append(time);
                actual = System.currentTimeMillis();
            }
            // A non-numeric idUnitatTreball or idUnitatEJCAT makes parseInt throw, which is
            // rethrown as a SignatureException; when idUnitatEJCAT is given, it replaces the unit
            // for the lookup.
            int unitat = Integer.parseInt(cdto.getIdUnitatTreball());
            if (idUnitatEJCAT != null) {
                unitat = Integer.parseInt(idUnitatEJCAT);
            }
            String urlDestiNew = new EJBHelper().obtenirContextRootDesti(prepararCridaCanviContextProgressiu(urlDesti, this.domini), unitat);
            // The rewrite is skipped when the returned context root already appears anywhere in
            // urlDesti.
            if (urlDestiNew != null && urlDesti.indexOf(urlDestiNew) < 0) {            	
				urlDesti = this.convertirCanviContext(urlDesti, urlDestiNew, this.domini);
            }
            time = System.currentTimeMillis() - actual;
            timeTotal += time;
            sb.append(";T4;").append(time);
            actual = System.currentTimeMillis();           
            // When paramsDesti contains "tipusAvis", the context is serialised again and picks up
            // the token-bearing urlDesti set above. The final URL and the DTO are then parked in
            // the session for the bridge page.
            if (cdto.getParamsDesti() != null && cdto.getParamsDesti().containsKey("tipusAvis")) {          	
            	strAux = "&infoCC=" + this.establirParametres(cdto);            	
            	request.getSession().setAttribute("redirectAvisos", 
            			urlDesti + strAux);
            	request.getSession().setAttribute("redirectAvisosCDTO", cdto);
            	String avisSessio = (String)request.getSession().getAttribute("tipusAvis");
            	if (StringUtils.isEmpty(avisSessio)) {
            		request.getSession().setAttribute("tipusAvis", "APP_" + cdto.getModulDesti());  
            	} else if (avisSessio.indexOf(cdto.getModulDesti()) < 0){
            		request.getSession().setAttribute("tipusAvis", 
            				request.getSession().getAttribute("tipusAvis") + ",APP_" + cdto.getModulDesti());
            	}              	
                time = System.currentTimeMillis() - actual;
                timeTotal += time;
                sb.append(";T5;").append(time);
                sb.append(";TOTAL;").append(timeTotal);
                trazarTiempos(request, "CanviContext;realitzarCanviContext amb avisos", sb.toString());
                response.sendRedirect("/portal/AppJava/avisos.do?reqCode=pantallaPont");
            } else {
                // Removing the attribute keeps a stale notice redirect from an earlier request
                // from being reused.
                request.getSession().removeAttribute("redirectAvisos");
                pintarInfoCondicionat("OIT-PROG: response.sendRedirect()=" 
                                    + urlDesti + strAux);
                time = System.currentTimeMillis() - actual;
                timeTotal += time;
                sb.append(";T5;").append(time);
                sb.append(";TOTAL;").append(timeTotal);
                trazarTiempos(request, "SSO;CanviContext;realitzarCanviContext sense avisos", sb.toString());
                // In the cookie branch strAux is still empty, so the redirect carries no infoCC
                // parameter.
                response.sendRedirect(urlDesti + strAux);
            }
        } catch (Exception e) {
            // Every failure is wrapped in a SignatureException, so callers never receive the
            // declared IOException from this method.
            pintarStackTrace(e);
            throw new SignatureException(e);
        }
    }
    
    
    /**
     * Método que recibe lo que se ha de midificar, el nuevo contexto y el dominio.Retorna la url convertida
     * @param urlDesti URL de destino
     * @param urlDestiNew Context root destino con el que se sustituye el de la url
     * @param domini Dominio de la url
     * @return Url convertida con el nuevo contexto
     */
    private String convertirCanviContext (String urlDesti, String urlDestiNew, String domini) {    	
    	String tractar = urlDesti;
    	StringBuilder redireccio = new StringBuilder();    	
    	try {
	    	boolean hasDomini = false;
	    	// replace removes every occurrence of domini in the URL, not only the leading one,
	    	// before the path is split.
	    	if (tractar.startsWith(domini)) {
	    		hasDomini = true;
	    		tractar = tractar.replace(domini, "");    		
	    	}
	    	// The first two path segments are replaced by urlDestiNew without its leading slash.
	    	// For example, "/app/mod/p.do" with "/nou" becomes "/nou/p.do", and the domain is put
	    	// back in front when it had been removed.
	    	String[] splitted = tractar.split("/");
	    	
	    	// URL relativa
	    	if (tractar.startsWith("/")) {
	    		for (int i = 0; i < splitted.length; i++) {
	    			if (i == 1) {
	    				redireccio.append(urlDestiNew.substring(1, urlDestiNew.length()));
	    			} else {
	    				if (i != 2) {
	    					redireccio.append(splitted[i]);
	    				}
	    				if (i < splitted.length - 1) {
	    					redireccio.append("/");
	    				}	    			
	    			}
	    		}
	    	// URL absoluta	    	
	    	} else {
	    		for (int i = 0; i < splitted.length; i++) {
	    			if (i == 0) {
	    				redireccio.append(urlDestiNew.substring(1, urlDestiNew.length()));
	    			} else {
	    				if (i != 1) {
	    					redireccio.append(splitted[i]);
	    				}
	    				if (i < splitted.length - 1) {
	    					redireccio.append("/");
	    				}	    			
	    			}
	    		}    		
	    	}    	
	    	if (hasDomini) {
	    		redireccio.insert(0, domini);
	    	}
    	} finally {
    		pintarInfoCondicionat("OIT: convertirCanviContext(): urlDesti=" + urlDesti
    				+ ", redireccio=" + redireccio);
    	}
    	return String.valueOf(redireccio);
    }
    
    
    /**
     * Método que recibe una url y el dominio y retorna los primeros segmentos del path de la url (sin el dominio)
     * @param urlDesti URL de destino
     * @param domini Dominio que se ha de indicar
     * @return Url con el formato de cambio de contexto progresivo
     */
    private String prepararCridaCanviContextProgressiu(String urlDesti, String domini) {    	
    	StringBuilder sb = new StringBuilder();    	
    	String tractar = urlDesti;    	
    	try {
	    	if (tractar.startsWith(domini)) {
	    		tractar = tractar.replace(domini, "");    		
	    	}
	    	// For example, "/app/mod/p.do" splits into "", "app", "mod", "p.do" and yields
	    	// "/app/mod"; a relative path such as "app/mod/p" yields "app/mod". With too few
	    	// segments the result is empty.
	    	String[] splitted = tractar.split("/");
	    	// URL relativa
	    	if (tractar.startsWith("/")) {
	    		if (splitted.length > 2) {
	    			sb.append(splitted[0]);
	    			sb.append("/");
	    			sb.append(splitted[1]);
	    			sb.append("/");
	    			sb.append(splitted[2]);
	    		} 
	    	// URL absoluta
	    	} else {
	    		if (splitted.length > 1) {
	    			sb.append(splitted[0]);
	    			sb.append("/");
	    			sb.append(splitted[1]);    			
	    		}
	    	}    	
    	} finally {
    		pintarInfoCondicionat("OIT-PROG: prepararCridaCanviContextProgressiu(): urlDesti=" + urlDesti
    				+ ", sb=" + sb);
    	}
    	return String.valueOf(sb);
    }
    
    
    /**
     * Procede rellenando el ContextDTO con los datos adjuntados como parámetros
     * @param dades Cadena de datos del contexto
     * @return ContextDTO Objeto con los datos recuperados
     * @throws SignatureException Excepcion generada al generar la firma
     */
    public ContextDTO recuperarParametres(String dades) throws SignatureException {
        ContextDTO cdto = null;
        // A null or blank input returns null rather than an empty DTO.
        if (StringUtils.isNotBlank(dades)) {
            if (CCConstants.encriptar) {
                dades = CriptoHelper.desencriptar(dades);
            }
            cdto = new ContextDTO();
            // Fields are split on "$", and StringTokenizer skips empty tokens, so a value
            // containing "$" breaks the field apart.
            StringTokenizer st1 = new StringTokenizer(dades, CCConstants.sepCamp);
            while (st1.hasMoreElements()) {
                String strAux = (String) st1.nextElement();
                StringTokenizer st2 = new StringTokenizer(strAux, CCConstants.sepValor);
                String clave = (String) st2.nextElement();
                // The value is everything after the first "^": "urlDesti^a^b" gives the value
                // "a^b".
                String valor = strAux.substring(clave.length() + CCConstants.sepValor.length());
                if (clave.equals(CCConstants.idUnitat)) {
                    cdto.setIdUnitatTreball(valor);
                } else if (clave.equals(CCConstants.tipusCanvi)) {
                    // valueOf throws IllegalArgumentException for a name that is not an enum
                    // constant; unknown keys are ignored.
                    cdto.setTipusCanviContext(ContextDTO.TipusCanviContext.valueOf(valor));
                } else if (clave.equals(CCConstants.urlRetorn)) {
                    cdto.setUrlRetorn(valor);
                } else if (clave.equals(CCConstants.urlDesti)) {
                    cdto.setUrlDesti(valor);
                } else if (clave.equals(CCConstants.paramsDesti)) {
                    Map<String, String> hmaux = new HashMap<String, String>();
                    // Map entries are split on "*", and only the second "^"-token is kept. A value
                    // containing "^" is cut there, and an entry without "^" throws
                    // NoSuchElementException.
                    StringTokenizer st3 = new StringTokenizer(valor, CCConstants.sepMap);
                    while (st3.hasMoreElements()) {
                        strAux = (String) st3.nextElement();
                        StringTokenizer st4 = new StringTokenizer(strAux, CCConstants.sepValor);
                        clave = (String) st4.nextElement();
                        valor = (String) st4.nextElement();
                        // The NUL and BLANC markers undo the encoding done in establirParametres,
                        // so null and "" values survive the round trip.
                        if (valor.equals(CCConstants.NUL)) {
                            valor = null;
                        } else if (valor.equals(CCConstants.BLANC)) {
                            valor = "";
                        }
                        hmaux.put(clave, valor);
                    }
                    cdto.setParamsDesti(hmaux);
                }
            }
        }
        return cdto;
    } //recuperarParametres


    /**
     * Forma la cadena con la información a partir de los datos con los parámetros del Cambio de Contexto
     * @param cdto ContextDTO Objeto con los datos del contexto
     * @return Cadena con los datos del cambio de contexto
     * @throws SignatureException Excepcion generada al generar la firma
     */
    public String establirParametres(ContextDTO cdto) throws SignatureException {
        StringBuilder sb = new StringBuilder();
        if (cdto.getTipusCanviContext() != null) {
            // Output looks like "tipusCanvi^T$idUnitat^12$paramsDesti^a^--NUL--*b^x" before
            // encryption; blank fields are omitted, and keys and values must not contain "$", "^"
            // or "*".
            sb.append(CCConstants.tipusCanvi).append(CCConstants.sepValor).append(cdto.getTipusCanviContext().toString()).append(CCConstants.sepCamp);
        }
        if (StringUtils.isNotBlank(cdto.getIdUnitatTreball())) {
            sb.append(CCConstants.idUnitat).append(CCConstants.sepValor).append(cdto.getIdUnitatTreball()).append(CCConstants.sepCamp);
        }
        if (StringUtils.isNotBlank(cdto.getUrlRetorn())) {
            sb.append(CCConstants.urlRetorn).append(CCConstants.sepValor).append(cdto.getUrlRetorn()).append(CCConstants.sepCamp);
        }
        if (StringUtils.isNotBlank(cdto.getUrlDesti())) {
            sb.append(CCConstants.urlDesti).append(CCConstants.sepValor).append(cdto.getUrlDesti()).append(CCConstants.sepCamp);
        }
        if (cdto.getParamsDesti() != null) {
            // An empty map is still written as "paramsDesti^", which reads back as an empty map
            // rather than null.
            sb.append(CCConstants.paramsDesti).append(CCConstants.sepValor);
            Iterator<String> it1 = cdto.getParamsDesti().keySet().iterator();
            while (it1.hasNext()) {
                String strAux = it1.next();
                String strValor = cdto.getParamsDesti().get(strAux);
                if (strValor == null) {
                    strValor = CCConstants.NUL;
                } else if (strValor.equals("")) {
                    strValor = CCConstants.BLANC;
                }
                sb.append(strAux).append(CCConstants.sepValor).append(strValor);
                if (it1.hasNext()) {
                    sb.append(CCConstants.sepMap);
                }
            }
            sb.append(CCConstants.sepCamp);
        }
        String strAux = sb.toString();
        // This drops the trailing "$". If no field was appended the builder is empty and substring
        // throws; prepararCanviContext ensures tipusCanvi and idUnitat are present.
        strAux = strAux.substring(0, strAux.length() - CCConstants.sepCamp.length());
        if (CCConstants.encriptar) {
            strAux = CriptoHelper.encriptar(strAux);
        }
        return strAux;
    } //establirParametres
    
    
    /**
     * Indica si la URL origen (urlOrigen) o la URL destino (urlDesti) es del dominio configurado
     * @param urlOrigen URL origen
     * @param urlDesti URL destino
     * @return true si estan en el mismo dominio. Sino false.
     */
    public boolean esMateixDomini(String urlOrigen, String urlDesti) {
        boolean mateix = true;
        // A destination that does not start with "http" is treated as relative and always counts
        // as the same domain.
        if (urlDesti.startsWith("http")) {
            int indInicio = urlOrigen.indexOf("://") + 3;
            // Both URLs need a "/" after the host, otherwise indexOf returns -1 and substring
            // throws.
            String strAux = urlOrigen.substring(indInicio, urlOrigen.indexOf("/", indInicio));
            indInicio = urlDesti.indexOf("://") + 3;
            String strAux2 = urlDesti.substring(indInicio, urlDesti.indexOf("/", indInicio));
            indInicio = this.domini.indexOf("://") + 3;
            String strAux3 = this.domini.substring(indInicio);
            if (strAux.indexOf(":") > 0) {
                strAux = strAux.substring(0, strAux.indexOf(":"));
            }
            if (strAux2.indexOf(":") > 0) {
                strAux2 = strAux2.substring(0, strAux2.indexOf(":"));
            }
            if (strAux3.indexOf(":") > 0) {
                strAux3 = strAux3.substring(0, strAux3.indexOf(":"));
            }
            mateix = (strAux.equals(strAux3) || strAux2.equals(strAux3));
        }
        return mateix;
    } //esMateixDomini

} //Clase
