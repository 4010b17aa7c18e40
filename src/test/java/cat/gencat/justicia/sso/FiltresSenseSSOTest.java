/*
 * Unit test showing that with enableSSO set to N, the SSO, user-data and context-change filters
 * each hand the request straight to the chain. The request proxy answers only getRequestURI. The
 * response proxy fails the test on any call, so a filter that redirects, writes or sets a cookie
 * is caught.
 */
package cat.gencat.justicia.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cat.gencat.justicia.canviContext.CanviContextFilter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * <p>FiltresSenseSSOTest</p>
 * Amb enableSSO diferent de S, cada filtre passa la peticio sense tocar la resposta.
 */
public class FiltresSenseSSOTest {

    @Test
    public void ambSSODesactivatElsFiltresPassenLaPeticio() throws Exception {
        System.setProperty("enableSSO", "N");
        // getRequestURI gives /TRA2/index.jsp; any other call returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getRequestURI") ? "/TRA2/index.jsp" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    fail("resposta tocada: " + method.getName());
                    return null;
                });
        List<ServletRequest> passades = new ArrayList<ServletRequest>();
        // One chain lambda serves all three filters and must be reached once per filter, giving 3.
        for (Filter filtre : new Filter[] {new SSOFilter(), new DadesUsuariGUSFilter(), new CanviContextFilter()}) {
            filtre.doFilter(request, response, (ServletRequest req, ServletResponse res) -> passades.add(req));
        }
        assertEquals(3, passades.size());
        System.clearProperty("enableSSO");
    }
}
