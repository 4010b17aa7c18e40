/*
 * Unit tests of CriptoHelper. Encryption must yield text in the URL-safe Base64 alphabet that
 * decrypts back to the input, and input that encriptar did not produce must fail with
 * SignatureException. serializarObject must produce URL-safe Base64 of Java serialisation.
 */
package cat.gencat.justicia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.SignatureException;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * <p>CriptoHelperTest</p>
 * Xifrat 3DES de les cookies i dels tokens, i serialitzacio dels parametres de retorn.
 */
public class CriptoHelperTest {

    @Test
    public void xifraEnBase64SeguraPerUrlIDesxifra() throws Exception {
        String xifrat = CriptoHelper.encriptar("jgarcia||1000||2000");
        // Only letters, digits, - and _ are allowed, so no +, / or = padding appears and the token
        // can go into a URL unescaped.
        assertTrue(xifrat, xifrat.matches("[A-Za-z0-9_-]+"));
        assertEquals("jgarcia||1000||2000", CriptoHelper.desencriptar(xifrat));
    }

    @Test(expected = SignatureException.class)
    public void unTokenQueNoSurtDelXifratFalla() throws Exception {
        CriptoHelper.desencriptar("tokenAlie");
    }

    @Test
    public void serialitzaUnObjecteQueEsPotLlegir() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagina", "3");
        String serialitzat = CriptoHelper.serializarObject(params);
        assertTrue(serialitzat, serialitzat.matches("[A-Za-z0-9_-]+"));
        // Commons Codec's decodeBase64 accepts the URL-safe alphabet, so the plain decoder reads
        // the value back.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(serialitzat)));
        assertEquals(params, in.readObject());
    }
}
