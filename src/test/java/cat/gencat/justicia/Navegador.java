/*
 * Test HTTP client built on java.net.http with its own cookie store and with redirect following
 * turned off. Tests therefore see every 302 and its Location, and step to the target with seguir.
 * Relative paths are resolved against base, and absolute URLs are used as given. The cookie
 * helpers read, add and drop entries in the same store that carries sessions between calls.
 */
package cat.gencat.justicia;

import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

/**
 * <p>Navegador</p>
 * Client HTTP de les proves d'integracio contra l'exemple engegat a Jetty: desa les cookies
 * d'un host i no segueix les redireccions.
 */
public class Navegador {

    private final String base;

    /**
     * A null store makes CookieManager use its default in-memory store; ACCEPT_ALL keeps cookies
     * from any host.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * NEVER is what lets tests assert on redirect targets; following redirects would hide the
     * Location header.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

    public Navegador() {
        this("http://localhost:8080");
    }

    public Navegador(String base) {
        this.base = base;
    }

    /** Un navegador amb sessio a /TRA2 i l'usuari jgarcia entrat per GICAR. */
    public static Navegador ambUsuari() throws Exception {
        Navegador navegador = new Navegador();
        navegador.get("/TRA2/iniciPortal");
        // After iniciPortal opens the session, the user arrives in the GICAR_ID header, and the
        // page must already show the user id.
        assertTrue(navegador.get("/TRA2/index.jsp", "GICAR_ID", "jgarcia").body().contains("sessio.usuId=jgarcia"));
        return navegador;
    }

    public HttpResponse<String> get(String url, String... capsaleres) throws Exception {
        HttpRequest.Builder peticio = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
        if (capsaleres.length > 0) {
            // headers() takes name and value pairs, so an odd number of strings makes the builder
            // throw IllegalArgumentException.
            peticio.headers(capsaleres);
        }
        return client.send(peticio.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> seguir(HttpResponse<String> resposta) throws Exception {
        return get(resposta.headers().firstValue("Location").get());
    }

    public String cookie(String nom) {
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals(nom)) {
                // Returns the first cookie with that name in the store, whatever its host or path.
                return cookie.getValue();
            }
        }
        return null;
    }

    public void posarCookie(String nom, String valor) {
        HttpCookie cookie = new HttpCookie(nom, valor);
        cookie.setPath("/");
        // Path / sends the cookie to every module; version 0 makes it a plain Netscape-style
        // cookie.
        cookie.setVersion(0);
        cookies.getCookieStore().add(URI.create(base + "/"), cookie);
    }

    /** Oblida la sessio d'un modul, com quan caduca. */
    public void oblidarSessio(String modul) {
        for (HttpCookie cookie : new ArrayList<HttpCookie>(cookies.getCookieStore().getCookies())) {
            // The path must equal the module path, for example /portal, so only that module's
            // session cookie is dropped.
            if (cookie.getName().equals("JSESSIONID") && cookie.getPath().equals(modul)) {
                cookies.getCookieStore().remove(null, cookie);
            }
        }
    }
}
