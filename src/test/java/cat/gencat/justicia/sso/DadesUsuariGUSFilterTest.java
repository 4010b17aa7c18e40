/*
 * Unit test of DadesUsuariGUSFilter using servlet objects made by proxies. The session holds usuId
 * but no user data, so the filter tries to load the user, fails, and must send exactly one
 * redirect without calling the chain. simulat builds each fake by routing every interface call to
 * a lambda keyed on the method name.
 */
package cat.gencat.justicia.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * <p>DadesUsuariGUSFilterTest</p>
 * Amb usuId a la sessio pero sense les dades de l'usuari, si no es poden carregar (aqui POR no es
 * troba al JNDI) la peticio va a urlError i no continua per la cadena de filtres.
 */
public class DadesUsuariGUSFilterTest {

    @Test
    public void unErrorEnCarregarLUsuariDeLaSessioRedirigeixSenseContinuar() throws Exception {
        // The filter acts only when enableSSO is S; the property is cleared straight after the
        // call.
        System.setProperty("enableSSO", "S");
        // Only getAttribute("usuId") answers, with jgarcia; every other session call returns null.
        HttpSession sessio = simulat(HttpSession.class, (metode, args) -> "getAttribute".equals(metode) && "usuId".equals(args[0]) ? "jgarcia" : null);
        // getSession and getServletPath answer; all other request calls return null.
        HttpServletRequest request = simulat(HttpServletRequest.class,
                (metode, args) -> "getSession".equals(metode) ? sessio : "getServletPath".equals(metode) ? "/index.jsp" : null);
        List<String> redireccions = new ArrayList<String>();
        HttpServletResponse response = simulat(HttpServletResponse.class, (metode, args) -> {
            if ("sendRedirect".equals(metode)) {
                // Redirect targets are recorded so the test can count them.
                redireccions.add((String) args[0]);
            }
            return null;
        });
        List<ServletRequest> passades = new ArrayList<ServletRequest>();

        DadesUsuariGUSFilter filtre = new DadesUsuariGUSFilter();
        filtre.init(simulat(FilterConfig.class, (metode, args) -> null));
        // The chain records each request it receives; an empty list shows the filter stopped.
        filtre.doFilter(request, response, (ServletRequest req, ServletResponse res) -> passades.add(req));
        System.clearProperty("enableSSO");

        assertEquals(1, redireccions.size());
        assertTrue(redireccions.get(0), redireccions.get(0).startsWith("/portal/login?pagina=error&errorFiltre="));
        assertEquals(0, passades.size());
    }

    /**
     * args is null for methods without parameters, so the lambdas read args[0] only after matching
     * the name. A method returning a primitive throws NullPointerException if resposta gives null.
     */
    private static <T> T simulat(Class<T> tipus, BiFunction<String, Object[], Object> resposta) {
        return tipus.cast(Proxy.newProxyInstance(DadesUsuariGUSFilterTest.class.getClassLoader(), new Class[] {tipus},
                (proxy, method, args) -> resposta.apply(method.getName(), args)));
    }
}
