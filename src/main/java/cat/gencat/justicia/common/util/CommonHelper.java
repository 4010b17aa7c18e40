/*
 * Provides subclasses with logging helpers and text dumps of servlet requests and sessions for
 * diagnostics. Each pintar method checks its level on an instance logger named after the runtime
 * class. The two Condicionat variants raise the message to fatal when the system property
 * oit.sso.printlogs is "S". The printar methods build one space-separated line, and if the
 * container throws partway through they append a stack trace instead of failing. A static timing
 * logger records per-request timings, and esRequestControlada decides by context-path prefix.
 */
package cat.gencat.justicia.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonHelper {

	/**
	 * Uses getClass(), so each subclass instance logs under its own class name rather than
	 * CommonHelper.
	 */
	private Log log = LogFactory.getLog(getClass());

	private static Log logTiempos = LogFactory.getLog("TiemposCC");	
	
	/**
	 * This is a single space, so each dump stays on one log line.
	 */
	private final String LINE_SEPARATOR =" ";

	/**
	 * Shared by every instance, and SimpleDateFormat is not thread-safe, so formatTimestamp locks
	 * on it; times render in the JVM default time zone.
	 */
	protected static SimpleDateFormat dateTimeFormatSeconds = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	protected String formatTimestamp(long timeStamp){
		synchronized (dateTimeFormatSeconds) {
			return dateTimeFormatSeconds.format(new Date(timeStamp));
		}
	}
	
		
	public void pintarDebug(String missatge) {
		if (log.isDebugEnabled()) {
			log.debug(missatge);
		}
	}
	
	public void pintarInfo(String missatge) {
		if (log.isInfoEnabled()) {
			log.info(missatge);
		}
	}
	
	public void pintarWarn(String missatge) {
		if (log.isWarnEnabled()) {
			log.warn(missatge);
		}
	}
	
	public void pintarError(String missatge) {
		if (log.isErrorEnabled()) {
			log.error(missatge);
		}
	}
	
	public void pintarFatal(String missatge) { 
		if (log.isFatalEnabled()) {
			log.fatal(missatge);
		}
	}

	public void pintarInfoCondicionat(String missatge) {

		// With oit.sso.printlogs=S the message is logged at fatal, so it appears even when the
		// logger is set above info or warn.
		if ("S".equals(System.getProperty("oit.sso.printlogs"))) {
			pintarFatal(missatge);
		} else {
			pintarInfo(missatge);
		}

	}
	
	public void pintarWarnCondicionat(String missatge) {

		if ("S".equals(System.getProperty("oit.sso.printlogs"))) {
			pintarFatal(missatge);
		} else {
			pintarWarn(missatge);
		}

	}

	public String stackTrace2String(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// printStackTrace also writes the cause chain, giving the same text the console would
			// show.
			e.printStackTrace(pw);
			return sw.toString();
		} catch(Exception e2) {
			return "bad stackTrace2String";
		}
	}
	
	public void pintarStackTrace(Exception e) {
		pintarError(stackTrace2String(e));
	}
	
	public String printarRequest(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		try {
			// The result looks like "requestURI=/app/x attributes=[a=1,b=2] parameters=[p=v]
			// cookies=[c=v]".
			sb.append("requestURI="+request.getRequestURI());
			sb.append(LINE_SEPARATOR);
			sb.append("attributes=[");
			Enumeration attributeNames=request.getAttributeNames();
			while(attributeNames.hasMoreElements()) {
				String name=String.valueOf(attributeNames.nextElement());
				sb.append(name+"="+request.getAttribute(name));
				if(attributeNames.hasMoreElements()) {
					sb.append(",");
				}
			}
			sb.append("]");
			sb.append(LINE_SEPARATOR);
			sb.append("parameters=[");
			Enumeration parameterNames=request.getParameterNames();
			while(parameterNames.hasMoreElements()) {
				String name=String.valueOf(parameterNames.nextElement());
				// getParameter returns only the first value of a multi-valued parameter.
				sb.append(name+"="+request.getParameter(name));
				if(parameterNames.hasMoreElements()) {
					sb.append(",");
				}
			}
			sb.append("]");
			// The whole cookies section is left out when the request carries no cookies.
			if(request.getCookies()!=null) {
				sb.append(LINE_SEPARATOR);
				sb.append("cookies=[");
				for(int i=0;i<request.getCookies().length;i++) {
					Cookie c=request.getCookies()[i];
					sb.append(c.getName()+"="+c.getValue());
					if (i<request.getCookies().length-1) {
						sb.append(",");
					}
				}
				sb.append("]");
			}
		} catch(Exception e) {
			// Whatever was built before the failure is kept, followed by the trace.
			sb.append(stackTrace2String(e));
		}		
		return sb.toString();
	}

	public String printarSession(HttpSession session) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("sessionId="+session.getId());
			sb.append(LINE_SEPARATOR);
			sb.append("creationTime="+formatTimestamp(session.getCreationTime()));
			sb.append(LINE_SEPARATOR);
			sb.append("lastAccessedTime="+formatTimestamp(session.getLastAccessedTime()));
		} catch(Exception e) {
			sb.append(stackTrace2String(e));
		}
		return sb.toString();
	}	
	/** Camí de la request dins del mòdul, tal com el resol el contenidor: sense domini ni paràmetres de camí (;...). */
	public String obtenirCami(HttpServletRequest request) {
		// A servlet path "/app" with path info "/a/b" gives "/app/a/b"; with no path info, only
		// the servlet path is returned.
		return request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
	}
	public boolean esRequestControlada(HttpServletRequest request) {
		// This is a prefix match, so "/REGX" counts as well as "/REG", while an empty context path
		// matches none.
		return request.getContextPath().startsWith("/TRA2")
			|| request.getContextPath().startsWith("/GRP")
			|| request.getContextPath().startsWith("/REG")				
			|| request.getContextPath().startsWith("/REP")
			|| request.getContextPath().startsWith("/ORG2");
	}	
	public static void trazarTiempos(HttpServletRequest request,String lugar,String time){
		String maquina = request.getRemoteHost();
		// getSession() creates a session if none exists, and usuId must hold a String or the cast
		// throws ClassCastException.
		String usuari = (String)request.getSession().getAttribute("usuId");
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String hora = sdf.format(now);
        // Nothing is written unless debug is enabled on the "TiemposCC" logger.
        logTiempos.debug("hora="+hora+"usuari="+usuari+";"+lugar+";"+time);        
	}
}
