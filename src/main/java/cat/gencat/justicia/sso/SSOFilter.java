/*
 * A servlet filter that, when the system property enableSSO is "S", makes sure a request has a
 * usable HTTP session and records the authenticated user in it before passing the request on.
 * doFilter first settles the session. With no session it creates one only if a context-change
 * cookie or an infoCC parameter is present. With a session it compares the session's creation time
 * against the cookie's creation time. It then fills session attributes from the GICAR_ID header
 * or, failing that, from an SSO token or an SSO cookie. Failures do not end the request: they
 * become an ErrorDTO in the errorFiltre request attribute, and the request still goes down the
 * chain.
 */
package cat.gencat.justicia.sso;

import cat.gencat.justicia.common.dto.ErrorDTO;
import cat.gencat.justicia.common.util.CommonHelper;
import cat.gencat.justicia.common.util.CookieManagerHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public final class SSOFilter extends CommonHelper implements Filter  {

	private FilterConfig filterConfig = null;
	/**
	 * Five minutes in milliseconds (5 × 60 × 1000 = 300000), the tolerance allowed when the
	 * cookie's creation time is later than the session's in doFilter.
	 */
	private final long GAP_SEGURETAT = 5 * 60 * 1000;

	public void init(FilterConfig filterConfig) throws ServletException {
		pintarWarn("init()=" + SSOConstants.getVersion() + ", GAP_SEGURETAT=" + GAP_SEGURETAT);
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		this.filterConfig = null;
	}

	/**
	 * Pilla el jessionId de la request actual
	 * @param request HttpServletRequest de la cual se quiere saber el jessionId
	 * @return jessionId obteningo de la request
	 */
	public static String getSessionId(HttpServletRequest request) {
		// Returns the empty string when the request has no cookies or none is named JSESSIONID;
		// the name match ignores case and the first match ends the loop.
		String sessionId = "";
		Cookie[] cookies = request.getCookies();

		if (cookies != null){
			for (Cookie cook : cookies) {
				if ("JSESSIONID".equalsIgnoreCase(cook.getName())) {
					sessionId = cook.getValue();
					break;
				}
			}
		}

		return sessionId;
	}

	/**
	 * Método de filtrado
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// The SSO checks run only when enableSSO is exactly "S"; otherwise the request goes
		// straight to the errorFiltre check and the chain, and no session is created or changed.
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		pintarInfo("doFilter(): httpRequest=" + httpRequest.getRequestURI());

		// Si el SSO esta habilitado, se comprueba la sesion y el origen de la autenticacion
		if ("S".equals(System.getProperty("enableSSO"))) {

			// Stays null while no problem is found; each failure branch fills it with the codi,
			// key and desc entries that are turned into an ErrorDTO after all checks.
			Map<String,String> mapError = null;
			HttpServletResponse httpResponse = (HttpServletResponse) response;

			try {
				HttpSession httpSession = httpRequest.getSession(false);

				if (httpSession == null) {

					// SI NO TENEN SESION BUSCO LA COOKIE

					Cookie cookie = CookieManagerHelper.obtenirCookieCanviContext(httpRequest);

					// A session is created only if a context-change cookie or an infoCC parameter
					// is present; with neither, the error is flagged and the authentication block
					// below is skipped, so the null httpSession is never used.
					if (cookie != null || httpRequest.getParameter("infoCC") != null) {

						// TE COOKIE (O PARAMETRO infoCC), CON LO QUE CREO SESION

						httpSession = httpRequest.getSession(true);

						try {
							// The trace has its own try so that a failure while building it cannot
							// abort a session that has already been created.
							if (esRequestControlada(httpRequest))
								pintarInfo("OIT#0.1 es crea una sessio per canvi de context: sessionId=" + httpSession.getId() + ", teCookieCanviContext=" + (cookie != null) + ", request=" + printarRequest(httpRequest));
						} catch (Exception e) {
							pintarInfo("OIT#0.1: no es pot printar la informacio: " + e.getMessage());
						}

					} else {

						mapError = new HashMap<String,String>();
						mapError.put("codi", SSOConstants.CODI_ERROR_CANVI_NODE);
						mapError.put("key", SSOConstants.CLAU_ERROR_CANVI_NODE);
						mapError.put("desc", SSOConstants.DESC_ERROR_CANVI_NODE);
						pintarFatal("OIT: Marquem ERROR: No hi ha sessio ni tampoc parameter infoCC, request=" + printarRequest(httpRequest));
					}

				} else {

					// SI TIENEN SESION, COMPROBAMOS QUE EL TIEMPO DE CREACIÓN DE SU COOKIE NO SEA SUPERIOR AL DE SU SESION
					// (MAS UN MARGEN DE SEGURIDAD). SI LO ES, SE INVALIDA LA SESION Y SE CREA UNA NUEVA, O, SI HAY modAuth,
					// SE ELIMINA EL USUARIO DE LA SESION.

					long tempsCreacioSessio = httpSession.getCreationTime();
					long tempsCreacioCookie = CookieManagerHelper.getIdCreacioCookieSessio(httpRequest);

					// Example: a session created at 1000000 and a cookie time of 1400000 give
					// 1300000 < 1400000, so the session is treated as too old; a cookie time of
					// 1200000 changes nothing. The comparison needs getIdCreacioCookieSessio to
					// use the same millisecond clock as getCreationTime.
					if ((tempsCreacioSessio + GAP_SEGURETAT) < tempsCreacioCookie) {

						pintarWarn("OIT: Temps de sessio (" + formatTimestamp(tempsCreacioSessio) + ") inferior a temps de cookie (" + formatTimestamp(tempsCreacioCookie) + "): diferencia=" + (tempsCreacioSessio - tempsCreacioCookie) + ", gapSeguretat=" + GAP_SEGURETAT);
						pintarWarn(printarRequest(httpRequest));
						pintarWarn(printarSession(httpSession));

						// Sessions without a modAuth attribute are discarded and replaced;
						// sessions that have it are kept, and only their usuSessio attribute is
						// cleared.
						if (httpSession.getAttribute("modAuth") == null) {

							pintarError("OIT: httpSession.invalidate(): " + httpSession.getId() + " per temps de cookie superior a temps de sessio");
							httpSession.invalidate();

							// The invalidated object can no longer be used, so the variable must
							// be reassigned before the attribute writes below.
							httpSession = httpRequest.getSession(true);

							try {
								if (esRequestControlada(httpRequest))
									pintarInfo("OIT#0.2 es crea una sessio nova per temps de sessio inferior a temps de cookie: sessionId=" + httpSession.getId() + ", request=" + printarRequest(httpRequest));
							} catch (Exception e) {
								pintarInfo("OIT#0.2: no es pot printar la informacio: " + e.getMessage());
							}

						} else {

							httpSession.setAttribute("usuSessio", null);

							try {
								if (esRequestControlada(httpRequest))
									pintarInfo("OIT#0.3 s'elimina el usuSessio de sessio: sessionId=" + httpSession.getId() + ", request=" + printarRequest(httpRequest));
							} catch (Exception e) {
								pintarInfo("OIT#0.3: no es pot printar la informacio: " + e.getMessage());
							}
						}
					}
				}


				// Si no ha habido error anterior, se comprueba el 'origen' de
				// la autenticación (los posibles orígenes son GICAR y contigencia).

				if (mapError == null || mapError.isEmpty()) {

					// GICAR takes precedence: a non-empty GICAR_ID header sets the user attributes
					// directly, and the token and SSO cookie are not consulted.
					String gicarId = httpRequest.getHeader("GICAR_ID");

					if (!StringUtils.isEmpty(gicarId)) {

						pintarDebug("OIT#: Autenticacio via GICAR (hi ha informacio de GICAR a les capsaleras)");
						httpSession.setAttribute("indContingencia", "N");
						httpSession.setAttribute("usuId", gicarId);
						httpSession.setAttribute("usuariGICAR", gicarId);

					} else {

						pintarDebug("OIT#: Autenticacio via contingencia (NO hi ha informacio de GICAR a les capsaleras)");
						httpSession.setAttribute("indContingencia", "S"); // Acceso por contigencia

    					// Only the presence of tokenSSO is tested here; an empty value still
    					// counts as a token and goes to validarToken.
    					boolean hayToken = httpRequest.getParameter("tokenSSO") != null;
    					boolean validoToken = true;

    					// Si viene el token se valida y se genera una cookie SSO;
    					// en caso contrario se usa la cookie SSO existente y, si esta caducada, hay error.
    					if (hayToken) {

    						validoToken = CookieManagerHelper.validarToken(httpRequest.getParameter("tokenSSO"));

    						if (validoToken) {

        						Cookie cookie = CookieManagerHelper.generarCookieConToken(httpRequest);
        						String usuariSessio = (String) httpSession.getAttribute("usuId");
        						String usuariCookie = CookieManagerHelper.obtenirUsuariCookie(cookie);

        						// A user already stored in the session takes precedence over the
        						// one read from the new cookie; the cookie is added to the
        						// response either way.
        						if (usuariSessio == null) {
        							httpSession.setAttribute("usuId", usuariCookie);
        						} else {
        							httpSession.setAttribute("usuId", usuariSessio);
        						}

        						httpResponse.addCookie(cookie);

    						} else {

        						mapError = new HashMap<String,String>();
        						mapError.put("codi", "-10");
        						mapError.put("key", "error.sso.invalidToken");
        						mapError.put("desc", "El token no es valido");
    						}
    					}

    					// Reached with no token or with a rejected one. When the token was
    					// rejected, the -10 error stays in mapError even if the existing SSO
    					// cookie below is accepted.
    					if (!hayToken || (hayToken && !validoToken)) {

    						Cookie cookie = CookieManagerHelper.obtenirCookieSSO(httpRequest);

    						if (cookie != null) {
    							if (!CookieManagerHelper.estaCookieCaducada(CookieManagerHelper.getModulActual(httpRequest), cookie)) {
    								String usuariCookie = CookieManagerHelper.obtenirUsuariCookie(cookie);
    								String usuariSessio = (String) httpSession.getAttribute("usuId");

    								// Unlike the token branch, this replaces a blank session user,
    								// not only a null one, with the cookie's user.
    								if (StringUtils.isBlank(usuariSessio))
    									httpSession.setAttribute("usuId", usuariCookie);
    								else
    									httpSession.setAttribute("usuId", usuariSessio);

    								httpResponse.addCookie(CookieManagerHelper.actualizarCookie(cookie));

    							} else {

    								pintarError("OIT: la cookie esta caducada: httpSession.invalidate(): " + httpSession.getId());
    								pintarError("informacioCookie=" + CookieManagerHelper.obtenirInformacioCookie(cookie));
    								pintarWarn(printarRequest(httpRequest));
    								pintarWarn(printarSession(httpSession));

    								// An expired cookie ends the session, removes the SSO cookie
    								// through esborrarCookieSSO and reports error -20.
    								httpSession.invalidate();
    								CookieManagerHelper.esborrarCookieSSO(httpRequest, httpResponse);

    								mapError = new HashMap<String,String>();
    								mapError.put("codi", "-20");
    								mapError.put("key", "error.sso.cookieCaducada");
    								mapError.put("desc", "cookie caducada");

    							}

    						} else {

    							// Sin cookie SSO: fuera de la autentificacion y sin credenciales o firma, se invalida la sesion
    							if ((obtenirCami(httpRequest).indexOf("autentificacion") == -1 && httpRequest.getParameter("codiUsuari") == null && httpRequest.getParameter("passUsuari") == null) ||
    								(obtenirCami(httpRequest).indexOf("autentificacion") == -1 && httpRequest.getParameter("firmaConCertificado") == null)) {

		    							// Without an SSO cookie, the session is invalidated when
		    							// the path lacks "autentificacion" and either both
		    							// codiUsuari and passUsuari are absent or
		    							// firmaConCertificado is absent; no error code is set in
		    							// this case.
		    							pintarError("OIT: no existeix cookie: httpSession.invalidate(): " + httpSession.getId());
		    							pintarWarn(printarRequest(httpRequest));
		    							pintarWarn(printarSession(httpSession));

		    							httpSession.invalidate();

		    							if (StringUtils.isNotBlank(httpRequest.getParameter("usuariLogin"))) {

		    								pintarError("OIT: SITUACIO EXTRANYA: afegint un atribut a una sessio invalidada");
		    								httpSession.setAttribute("usuId", httpRequest.getParameter("usuariLogin"));
		    							}
    							 	}
    						}
    					}
					}
				}

				// Only a non-empty map produces an ErrorDTO; its codi, key and desc entries become
				// the code, key and description.
				if (mapError != null && (!mapError.isEmpty())) {

					ErrorDTO errDTO = new ErrorDTO();
					errDTO.setCodiError(mapError.get("codi"));
					errDTO.setClauError(mapError.get("key"));
					errDTO.setDescError(mapError.get("desc"));

					httpRequest.setAttribute("errorFiltre", errDTO);
				}

			} catch (Exception e) {
				// Any exception from the checks above, including those from session calls or
				// CookieManagerHelper, is reported as -99 with the exception message as its
				// description.
				pintarStackTrace(e);

				ErrorDTO errDTO = new ErrorDTO();
				errDTO.setCodiError("-99");
				errDTO.setClauError("error.sso.uncontrolled");
				errDTO.setDescError(e.getMessage());

				httpRequest.setAttribute("errorFiltre", errDTO);

			}
		}

		// This check runs even when SSO is disabled, so an ErrorDTO placed in errorFiltre before
		// this filter ran is also reported.
		if (httpRequest.getAttribute("errorFiltre") != null && httpRequest.getAttribute("errorFiltre") instanceof ErrorDTO) {
			ErrorDTO errorDTO = (ErrorDTO) httpRequest.getAttribute("errorFiltre");
			pintarError("OIT: s'ha informat atribut errorDTO a la request: " + errorDTO);
			pintarWarn(printarRequest(httpRequest));
		}

		// The chain runs after the checks whatever their outcome, so handling a failed SSO check
		// is left to later code that reads errorFiltre.
		chain.doFilter(request, response);

	}
}
