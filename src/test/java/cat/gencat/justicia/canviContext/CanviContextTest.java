/*
 * Unit tests of CanviContext run without a server. A ContextDTO encoded by establirParametres and
 * decoded by recuperarParametres must come back field for field. esMateixDomini must accept a
 * change when either end lies in the configured domain or the destination is relative.
 */
package cat.gencat.justicia.canviContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.common.dto.ContextDTO;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * <p>CanviContextTest</p>
 * Dades del canvi de context i regla de domini, amb configurationCC.local.properties (domini http://localhost:8080).
 */
public class CanviContextTest {

    @Test
    public void elsParametresFanElViatgeAmbValorsNulsIBlancs() throws Exception {
        ContextDTO cdto = new ContextDTO();
        cdto.setTipusCanviContext(ContextDTO.TipusCanviContext.UNITAT);
        cdto.setIdUnitatTreball("10");
        cdto.setUrlDesti("http://localhost:8080/portal/index.jsp?a=1");
        cdto.setUrlRetorn("http://localhost:8080/TRA2/index.jsp");
        Map<String, String> params = new HashMap<String, String>();
        params.put("clau", "valor");
        params.put("buit", "");
        // The null value must come back as null with its key kept, because HashMap equality treats
        // a null value and a missing key differently.
        params.put("nul", null);
        cdto.setParamsDesti(params);

        // Separate CanviContext instances encode and decode, so the round trip cannot rely on
        // state held in one instance.
        ContextDTO rebut = new CanviContext().recuperarParametres(new CanviContext().establirParametres(cdto));

        assertEquals(ContextDTO.TipusCanviContext.UNITAT, rebut.getTipusCanviContext());
        assertEquals("10", rebut.getIdUnitatTreball());
        assertEquals(cdto.getUrlDesti(), rebut.getUrlDesti());
        assertEquals(cdto.getUrlRetorn(), rebut.getUrlRetorn());
        assertEquals(params, rebut.getParamsDesti());
    }

    @Test
    public void esDelMateixDominiSiOrigenODestiSonDelDominiOElDestiEsRelatiu() {
        CanviContext canviContext = new CanviContext();
        // A relative destination counts as the same domain even though the origin is 127.0.0.1.
        assertTrue(canviContext.esMateixDomini("http://127.0.0.1:8080/TRA2/a.jsp", "/portal/index.jsp"));
        // An origin inside the domain is enough, whatever the destination host.
        assertTrue(canviContext.esMateixDomini("http://localhost:8080/TRA2/a.jsp", "http://127.0.0.1:8080/portal/index.jsp"));
        // A destination of localhost without a port still matches the domain.
        assertTrue(canviContext.esMateixDomini("http://127.0.0.1:8080/TRA2/a.jsp", "http://localhost/portal/index.jsp"));
        // An absolute destination with neither end in the domain counts as a different domain.
        assertFalse(canviContext.esMateixDomini("http://127.0.0.1:8080/TRA2/a.jsp", "http://127.0.0.1:8080/portal/index.jsp"));
    }
}
