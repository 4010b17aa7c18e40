/*
 * Integration tests that drive the running example over HTTP with Navegador and check how a
 * context change started at canviContext.jsp reaches the destination module. Each change request
 * answers with a redirect. The tests read its Location header and cookies, then the ccDTO and
 * sessio lines that the destination page prints. Same-domain changes travel in the cookieCC
 * cookie, while cross-domain ones travel in the infoCC query parameter next to tokenSSO.
 * tornarAlModul reads back return state saved by an earlier change, using a fresh module session.
 */
package cat.gencat.justicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.http.HttpResponse;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * <p>CanviContextIT</p>
 * Canvi de context entre els moduls de l'exemple: l'envia canviContext.jsp (l'accio d'un modul)
 * amb CanviContext, i el rep CanviContextFilter al modul de desti.
 */
public class CanviContextIT {

    /**
     * Each request below appends idUnitat, urlDesti and other parameters to this path; tipusCanvi
     * must name a TipusCanviContext constant.
     */
    private static final String CANVI = "/canviContext.jsp?tipusCanvi=UNITAT";

    @Test
    public void alMateixDominiViatjaEnCookieCCIElDestiLaConsumeix() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // desti.-prefixed parameters become paramsDesti with the prefix removed, including the
        // empty desti.buit. The relative urlDesti and urlRetorn come back as absolute URLs on
        // localhost:8080.
        HttpResponse<String> resposta = navegador.get("/TRA2" + CANVI + "&idUnitat=10&urlDesti=/portal/index.jsp&urlRetorn=/TRA2/index.jsp&desti.clau=valor&desti.buit=");
        assertEquals("http://localhost:8080/portal/index.jsp", resposta.headers().firstValue("Location").get());
        // localhost:8080 is the configured domain, so the context is put in cookieCC rather than
        // in the URL.
        assertNotNull(navegador.cookie("cookieCC"));

        String pagina = navegador.seguir(resposta).body();
        // The map text includes the empty value as buit=, so a blank destination parameter is kept
        // rather than dropped.
        assertTrue(pagina, pagina.contains("ccDTO.tipusCanviContext=UNITAT\nccDTO.idUnitatTreball=10\n"
                + "ccDTO.urlDesti=http://localhost:8080/portal/index.jsp\nccDTO.urlRetorn=http://localhost:8080/TRA2/index.jsp\n"
                + "ccDTO.paramsDesti={buit=, clau=valor}\n"));
        assertTrue(pagina, pagina.contains("sessio.usuId=jgarcia"));
        // Once the destination has read it, cookieCC is gone from the browser, so a context is
        // consumed a single time.
        assertNull(navegador.cookie("cookieCC"));
    }

    @Test
    public void aUnAltreDominiViatjaEnInfoCCAmbElTokenSSO() throws Exception {
        Navegador origen = new Navegador("http://127.0.0.1:8080");
        origen.get("/TRA2/iniciPortal");
        // A password login gives this browser a cookieSSO, whose value is then expected verbatim
        // as tokenSSO in the redirect.
        origen.get("/TRA2/autentificacion?codiUsuari=jgarcia&passUsuari=secret1");
        String desti = origen.get("/TRA2" + CANVI + "&idUnitat=20&urlDesti=http://127.0.0.1:8080/portal/index.jsp?origen=TRA2&desti.clau=valor")
                .headers().firstValue("Location").get();
        // The redirect keeps urlDesti's own query and appends tokenSSO and infoCC with &. The next
        // request has a urlDesti without a query, so ? is expected instead.
        assertTrue(desti, desti.startsWith("http://127.0.0.1:8080/portal/index.jsp?origen=TRA2&tokenSSO=" + origen.cookie("cookieSSO") + "&infoCC="));
        String senseQuery = origen.get("/TRA2" + CANVI + "&idUnitat=20&urlDesti=http://127.0.0.1:8080/portal/index.jsp").headers().firstValue("Location").get();
        assertTrue(senseQuery, senseQuery.startsWith("http://127.0.0.1:8080/portal/index.jsp?tokenSSO=" + origen.cookie("cookieSSO") + "&infoCC="));

        // A browser with no cookies shows that tokenSSO and infoCC alone log the user in and
        // rebuild the context.
        Navegador nou = new Navegador("http://127.0.0.1:8080");
        String pagina = nou.get(desti).body();
        assertTrue(pagina, pagina.contains("sessio.usuId=jgarcia"));
        assertTrue(pagina, pagina.contains("ccDTO.idUnitatTreball=20\nccDTO.urlDesti=http://127.0.0.1:8080/portal/index.jsp?origen=TRA2\n"));
        assertTrue(pagina, pagina.contains("ccDTO.paramsDesti={clau=valor}"));
        assertNotNull(nou.cookie("cookieSSO"));

        // Only tokenSSO is replaced and infoCC is left intact; the destination then redirects to
        // the error page with code -99.
        String errorInfoCC = desti.replaceAll("tokenSSO=[^&]*", "tokenSSO=tokenAlie");
        String error = new Navegador("http://127.0.0.1:8080").get(errorInfoCC).headers().firstValue("Location").get();
        assertTrue(error, error.startsWith("http://127.0.0.1:8080/portal/login?pagina=error&errorFiltre="));
        assertTrue(new Navegador("http://127.0.0.1:8080").get(error).body().contains("errorFiltre=[-99,"));
    }

    @Test
    public void lEstatDesatAPorEsRecuperaUnSolCopALModulEsborrable() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // retorn=pagina3 is an extra parameter that becomes the return state saved by this change
        // from TRA2.
        navegador.get("/TRA2" + CANVI + "&idUnitat=10&urlDesti=/portal/index.jsp&retorn=pagina3");
        // When nothing was saved for the target, the page prints the text null.
        assertEquals("null", tornarAlModul(navegador, "/portal", "portal"));

        // The saved state comes back as Base64 of a serialised map holding the extra parameter.
        Object desat = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(tornarAlModul(navegador, "/TRA2", "portal")))).readObject();
        assertEquals(Collections.singletonMap("retorn", "pagina3"), desat);
        // A second return to TRA2 finds nothing, so state saved for TRA2 is removed on its first
        // read.
        assertEquals("null", tornarAlModul(navegador, "/TRA2", "portal"));

        navegador.get("/portal" + CANVI + "&idUnitat=10&urlDesti=/TRA2/index.jsp&retorn=inici");
        // State saved by a change from portal is still there on the second return to portal, so it
        // is not removed on read.
        assertFalse(tornarAlModul(navegador, "/portal", "TRA2").equals("null"));
        assertFalse(tornarAlModul(navegador, "/portal", "TRA2").equals("null"));
    }

    @Test
    public void gusReescriuElContextRootDelDesti() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // The destination /REG/AppJava is rewritten to TRA2 for unit 10 and kept for unit 20. With
        // idUnitatEJCAT=10 the result matches unit 10, although idUnitat is 20.
        assertEquals("http://localhost:8080/TRA2/index.jsp", ubicacio(navegador, "&idUnitat=10&urlDesti=/REG/AppJava/index.jsp"));
        assertEquals("http://localhost:8080/REG/AppJava/index.jsp", ubicacio(navegador, "&idUnitat=20&urlDesti=/REG/AppJava/index.jsp"));
        assertEquals("http://localhost:8080/TRA2/index.jsp", ubicacio(navegador, "&idUnitat=20&idUnitatEJCAT=10&urlDesti=/REG/AppJava/index.jsp"));
    }

    @Test
    public void ambTipusAvisPassaPelPontDAvisos() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // portal is sent twice, yet the session below lists APP_portal once, so a repeated module
        // is not added again.
        for (String modul : new String[] {"portal", "GRP", "portal"}) {
            // When desti.tipusAvis is present, every change redirects to the notice bridge action
            // instead of urlDesti, whichever module is named.
            assertEquals("http://localhost:8080/portal/AppJava/avisos.do?reqCode=pantallaPont",
                    ubicacio(navegador, "&idUnitat=10&urlDesti=/portal/index.jsp?a=1&desti.tipusAvis=AVIS&modulDesti=" + modul));
        }
        String pont = navegador.get("/portal/AppJava/avisos.do?reqCode=pantallaPont").body();
        assertTrue(pont, pont.contains("tipusAvis=AVIS\nfinestraAvisos=\n"));
        String sessio = navegador.get("/TRA2/index.jsp").body();
        assertTrue(sessio, sessio.contains("sessio.tipusAvis=APP_portal,APP_GRP\n"));
        // The original destination, with infoCC appended, is held in the session as redirectAvisos
        // next to a ContextDTO.
        assertTrue(sessio, sessio.contains("sessio.redirectAvisos=/portal/index.jsp?a=1&infoCC="));
        assertTrue(sessio, sessio.contains("sessio.redirectAvisosCDTO=cat.gencat.justicia.common.dto.ContextDTO"));
    }

    @Test
    public void realitzarCanviContextVaAUrlCanviContextAmbUrlDestiOSense() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // metode=realitzar redirects to the canviContext action both when a urlDesti is given and
        // when none is.
        for (String urlDesti : new String[] {"&urlDesti=/TRA2/index.jsp", ""}) {
            assertEquals("http://localhost:8080/portal/AppJava/canviContextAction.do?reqCode=canviContext",
                    ubicacio(navegador, "&idUnitat=10&metode=realitzar" + urlDesti));
        }
    }

    @Test
    public void alModulDExtranetLUsuariEsUnUsuariExtranet() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // A change to TTA followed by a plain request there must leave the extranet user DTO type
        // in the session.
        navegador.get("/TRA2" + CANVI + "&idUnitat=10&urlDesti=/TTA/initTTA.do");
        String pagina = navegador.get("/TTA/initTTA.do").body();
        assertTrue(pagina, pagina.contains("sessio.usuSessio=cat.gencat.justicia.common.dto.UsuariExtranetDTO@"));
    }

    @Test
    public void senseUnitatOTipusOAmbUnitatNoNumericaNoHiHaRedireccio() throws Exception {
        Navegador navegador = Navegador.ambUsuari();
        // The three cases are tipusCanvi missing, idUnitat missing and idUnitat not a number. Each
        // answers 200 with a SignatureException body instead of a redirect.
        for (String parametres : new String[] {"/canviContext.jsp?idUnitat=10&urlDesti=/portal/index.jsp",
                CANVI + "&urlDesti=/portal/index.jsp", CANVI + "&idUnitat=deu&urlDesti=/portal/index.jsp"}) {
            HttpResponse<String> resposta = navegador.get("/TRA2" + parametres);
            assertEquals(200, resposta.statusCode());
            assertTrue(resposta.body(), resposta.body().startsWith("SignatureException: "));
        }
    }

    /**
     * Location of a change started from TRA2; Optional.get throws NoSuchElementException if the
     * answer has no Location header.
     */
    private static String ubicacio(Navegador navegador, String parametres) throws Exception {
        return navegador.get("/TRA2" + CANVI + parametres).headers().firstValue("Location").get();
    }

    /** Torna a un modul amb una sessio nova, per un canvi de context fet des d'un altre, i en retorna paramsRetornSerialitzat. */
    private static String tornarAlModul(Navegador navegador, String modul, String origen) throws Exception {
        // The change is made first so the context exists. Then the target module's JSESSIONID is
        // dropped, so the page is served from a new session and must read the context afresh.
        navegador.get("/" + origen + CANVI + "&idUnitat=10&urlDesti=" + modul + "/index.jsp");
        navegador.oblidarSessio(modul);
        String pagina = navegador.get(modul + "/index.jsp").body();
        assertTrue(pagina, pagina.contains("ccDTO.idUnitatTreball=10"));
        // Takes the text between paramsRetornSerialitzat= and the next newline; the text null
        // means nothing was saved.
        return pagina.substring(pagina.indexOf("paramsRetornSerialitzat=") + "paramsRetornSerialitzat=".length(), pagina.indexOf("\n", pagina.indexOf("paramsRetornSerialitzat=")));
    }
}
