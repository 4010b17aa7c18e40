/*
 * Manages two cookies: an encrypted SSO cookie and a plain context-change cookie "cookieCC". The
 * SSO cookie's value is CriptoHelper-encrypted text of the form usuari||creacio||ultimAcces, with
 * both times in milliseconds. Readers decrypt it and take fields by position, and actualizarCookie
 * rewrites only the last field. Expiry adds a per-context lifetime, loaded once from
 * configurationSSO.properties into a static map, to the last-access time. Every method declared
 * here is static, and decryption failures surface as SignatureException.
 */
package cat.gencat.justicia.common.util;

import cat.gencat.justicia.sso.ActionCookieHelper;
import cat.gencat.justicia.sso.SSOConstants;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class CookieManagerHelper extends CommonHelper{
	
	/**
	 * Filled once by the static block and only read afterwards.
	 */
	private static Map<String, String> params = new HashMap<String, String>();
	
	static {
		try {
			String strAux = "";
			Properties props = new Properties();
			// If the resource is absent, getResourceAsStream returns null and load throws
			// NullPointerException, which is caught below, so params stays empty and the built-in
			// default applies.
			try (InputStream in = CookieManagerHelper.class.getResourceAsStream("/configurationSSO.properties")) {
				props.load(in);
			}
			Enumeration<?> e1 = props.propertyNames();
			while(e1.hasMoreElements()) {
				strAux = (String) e1.nextElement();
				params.put(strAux, props.getProperty(strAux));
			}	
		} catch (IOException ioe) {
		 } catch (NullPointerException npe) {
		 }
	}
	
	public static long obtenirCaducitat(String contextPath){
		long caducitat = 0;
		
		// For "/TRA2" the lookup tries "caducitat/TRA2", then "caducitat", then
		// SSOConstants.CADUCIDAD; a non-numeric value throws NumberFormatException.
		String strAux = params.get("caducitat" + contextPath);
		
		if (strAux != null) {
			caducitat = Long.parseLong(strAux);
		}else{
			strAux = params.get("caducitat");
			if (strAux != null) {
				caducitat = Long.parseLong(strAux);
			}else{
				caducitat = SSOConstants.CADUCIDAD;
			}
		}
		return caducitat;
	}				
	

	public static void esborrarCookieSSO(HttpServletRequest request, HttpServletResponse httpResponse){
		Cookie[] cookie = request.getCookies();
		int i=0;
		boolean encontrado = false;
		Cookie cookAux = null;
		// Stops at the first cookie named cookieSSO. cookAux is left holding the last cookie
		// checked, so only encontrado shows whether it matched.
		while ((cookie != null) && i < cookie.length && !encontrado){
			cookAux = cookie[i++];
			encontrado = cookAux.getName().equals("cookieSSO");
		}

		if (encontrado){
			// Max age 0 tells the browser to delete the cookie; the path must be reset to "/"
			// because browsers do not send it back and it must match the path the cookie was
			// issued with.
			cookAux.setMaxAge(0);
			cookAux.setPath("/");
			httpResponse.addCookie(cookAux);
		}
	}
	
	public static Cookie obtenirCookieSSO(HttpServletRequest request){		
		Cookie[] cookie = request.getCookies();
		int i=0;
		boolean encontrado = false;
		Cookie cookAux = null;
		

		while ((cookie != null)&&(i < cookie.length) && (!encontrado)){
			cookAux = cookie[i++];
			encontrado = cookAux.getName().equals("cookieSSO");
		}

		return (encontrado)?cookAux:null;
	}
	
	public static boolean estaCookieCaducada(String contextPath, Cookie cookie) throws SignatureException{
		
		boolean caducada = true;
		String datos = CriptoHelper.desencriptar(cookie.getValue());  
				
		long dataUltimaModificacio = Long.parseLong(getUltimAccesCookie(datos));		
        long dataActual = new Date().getTime();
						
		// If last access was 1,000,000 and the lifetime is 1,800,000, the cookie expires only once
		// now exceeds 2,800,000; a time exactly equal still counts as valid.
		caducada = dataActual > dataUltimaModificacio + obtenirCaducitat(contextPath);  
		
		return caducada;
	}
	
	public static String obtenirInformacioCookie(Cookie cookie){
		StringBuilder sb = new StringBuilder();		
		DateFormat dateTimeFormatSeconds = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try{
			String datos = CriptoHelper.desencriptar(cookie.getValue());
			sb.append("usuariCookie=" + obtenirUsuariCookie(cookie));
			
			// file.separator depends on the platform, "/" on Unix and "\" on Windows.
			sb.append(System.getProperty("file.separator"));
			sb.append("dataModificacio=" + dateTimeFormatSeconds.format(new Date(Long.parseLong(getUltimAccesCookie(datos)))));
			
			sb.append(System.getProperty("file.separator"));		
			sb.append("dataCreacio=" + dateTimeFormatSeconds.format(new Date(Long.parseLong((getCreacioCookie(datos))))));			
			
		}catch(Exception e){
			sb.append(e.getMessage());
		}
		return sb.toString();		
	}
	
	
	public static Cookie actualizarCookie(Cookie cookie) throws SignatureException{
		String dades = CriptoHelper.desencriptar(cookie.getValue());
		// Keeps the user and creation fields and replaces last access with the current time, so
		// "u||100||200" becomes "u||100||<now>" before re-encryption. The cookie is changed in
		// place and still has to be added to a response.
		cookie.setValue(CriptoHelper.encriptar(getDadesFixesCookie(dades) + "||" + (new Date()).getTime()));
		cookie.setPath("/");
		return cookie;
	}
		
	public static String obtenirUsuariCookie(Cookie cookie) throws SignatureException{
			String strRetorn = "";
		
			String datos = CriptoHelper.desencriptar(cookie.getValue()); 
				
	        strRetorn = getIdUsuariCookie(datos);
			
			return strRetorn;
	}
		
	public static long obtenirIdCreacioCookie(Cookie cookie) throws SignatureException{

		long idCreacio = 0;
		String datos = CriptoHelper.desencriptar(cookie.getValue());    
			
        idCreacio  = Long.parseLong(getCreacioCookie(datos));
		return idCreacio;
	}
	
	public static boolean validarToken(String valorToken)throws SignatureException{
		boolean valido = false;		
		// Returns true only when a non-blank token decrypts to non-blank text; a token that cannot
		// be decrypted throws instead of returning false.
		if (StringUtils.isNotBlank(valorToken)) {
			String datos = CriptoHelper.desencriptar(valorToken);  
			if (StringUtils.isNotBlank(datos)) {
				valido = true;	
			}							
		}
		return valido;
	}
	
	public static Cookie generarCookieConToken(HttpServletRequest request) throws SignatureException{		
		Cookie cookie = obtenirCookieSSO(request);
		
		// The token is decrypted before the branch, so a bad tokenSSO fails even when a cookie
		// exists. A missing tokenSSO reaches getBytes in desencriptar and throws
		// NullPointerException.
		String datos = CriptoHelper.desencriptar(request.getParameter("tokenSSO"));  
		
		if (cookie == null){
			cookie = ActionCookieHelper.generarCookie(datos, true);
		}else{
			// An existing cookie is only refreshed; the token's data is not written into it.
			cookie = CookieManagerHelper.actualizarCookie(cookie);
		}
		return cookie;
	}
	

	// Format de les dades de la cookie: usuari||creacio||ultimAcces
	public static String getIdUsuariCookie(String dadesCookie){
		// StringTokenizer treats each '|' as a delimiter and skips empty tokens, so "u||1||2"
		// yields u, 1 and 2. Too few fields throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(dadesCookie, "||");
		return st.nextToken();
	}
	
	public static String getCreacioCookie(String dadesCookie){
		StringTokenizer st = new StringTokenizer(dadesCookie, "||");

		st.nextToken();			
		return st.nextToken();
	}
		
	private static String getUltimAccesCookie(String dadesCookie){
		StringTokenizer st = new StringTokenizer(dadesCookie, "||");

		st.nextToken();			
		st.nextToken();
		return st.nextToken();					
	}

	private static String getDadesFixesCookie(String dades){
		return getIdUsuariCookie(dades) + "||" + getCreacioCookie(dades);
	}
	
	public static long getIdCreacioCookieSessio(HttpServletRequest request) throws SignatureException{
		long idCreacio = 0;
		Cookie cookAux = obtenirCookieSSO(request);
		if(cookAux!=null){
			idCreacio = obtenirIdCreacioCookie(cookAux);
		}
		return idCreacio;
	}
	
	public static String getUsuariCookieSessio(HttpServletRequest request) throws SignatureException{
		String usu = null;
		Cookie cookAux = obtenirCookieSSO(request);
		if(cookAux!=null){
			usu = obtenirUsuariCookie(cookAux);
		}		
		return usu;
	}
	


	public static String getModulActual(HttpServletRequest request) {
		// "/TRA2" gives "TRA2", and the root context "" stays "".
		return StringUtils.removeStart(request.getContextPath(), "/");
	}
	
	public static Cookie generarCookieCanviContext(String dades, String domini) {
		// No max age is set, so the servlet default of -1 keeps it only for the browser session;
		// the value is stored as given, not encrypted.
		Cookie cookieCC = new Cookie("cookieCC",dades);
		cookieCC.setPath("/");		
		return cookieCC;
	}
	
	public static Cookie obtenirCookieCanviContext(HttpServletRequest request){		
		Cookie[] cookie = request.getCookies();
		int i=0;
		boolean encontrado = false;
		Cookie cookAux = null;
		

		while ((cookie != null)&&(i < cookie.length) && (!encontrado)){
			cookAux = cookie[i++];
			encontrado = cookAux.getName().equals("cookieCC");
		}

		return (encontrado)?cookAux:null;
	}

	public static void esborrarCookieCanviContext(HttpServletRequest request, HttpServletResponse httpResponse){
		Cookie[] cookie = request.getCookies();
		int i=0;
		boolean encontrado = false;
		Cookie cookAux = null;
		while ((cookie != null) && i < cookie.length && !encontrado){
			cookAux = cookie[i++];
			encontrado = cookAux.getName().equals("cookieCC");
		}

		if (encontrado){
			cookAux.setMaxAge(0);
			cookAux.setPath("/");
			httpResponse.addCookie(cookAux);
		}
	}	
}
