/*
 * Substitut (stand-in) del servei remot POR del portal, que aquí no es pot tenir: desa l'estat de
 * sessió en memòria i llegeix l'idioma i la mida de lletra de cada usuari de /por.properties (stubs/resources).
 */
package es.tsystems.por.ejb;

import es.tsystems.por.model.xmlbeans.PorGuardarSessioDocument;
import es.tsystems.por.model.xmlbeans.PorGuardarSessioRetornDocument;
import es.tsystems.por.model.xmlbeans.PorObtenirDadesUsuariIntranetDocument;
import es.tsystems.por.model.xmlbeans.PorObtenirDadesUsuariIntranetRetornDocument;
import es.tsystems.por.model.xmlbeans.PorRecuperarSessioDocument;
import es.tsystems.por.model.xmlbeans.PorRecuperarSessioRetornDocument;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <p>POREJBStub</p>
 * Home i servei POR alhora. L'estat es desa per (id, modul, usuari); cada usuari del fitxer de
 * dades és una línia <code>usuari.&lt;login&gt;=idioma|midaLletra</code>.
 */
public class POREJBStub implements POREJBRemoteHome, POREJBRemote {

    private static final Map<String, String> SESSIONS = Collections.synchronizedMap(new HashMap<String, String>());

    private final Properties preferencies = new Properties();

    public POREJBStub() throws IOException {
        try (InputStream in = POREJBStub.class.getResourceAsStream("/por.properties")) {
            preferencies.load(in);
        }
    }

    public POREJBRemote create() {
        return this;
    }

    public PorGuardarSessioRetornDocument guardarSessio(PorGuardarSessioDocument peticio) {
        PorGuardarSessioDocument.PorGuardarSessio p = peticio.getPorGuardarSessio();
        SESSIONS.put(p.getId() + "|" + p.getModul() + "|" + p.getUsuari(), p.getDades());
        PorGuardarSessioRetornDocument doc = PorGuardarSessioRetornDocument.Factory.newInstance();
        doc.addNewPorGuardarSessioRetorn().setCodiRetorn(BigInteger.ZERO);
        return doc;
    }

    /**
     * Retorna codi 0 amb les dades desades (i les esborra si és esborrable), o codi 1 si no n'hi ha.
     */
    public PorRecuperarSessioRetornDocument recuperarSessio(PorRecuperarSessioDocument peticio) {
        PorRecuperarSessioDocument.PorRecuperarSessio p = peticio.getPorRecuperarSessio();
        String clau = p.getId() + "|" + p.getModul() + "|" + p.getUsuari();
        PorRecuperarSessioRetornDocument doc = PorRecuperarSessioRetornDocument.Factory.newInstance();
        PorRecuperarSessioRetornDocument.PorRecuperarSessioRetorn retorn = doc.addNewPorRecuperarSessioRetorn();
        synchronized (SESSIONS) {
            if (!SESSIONS.containsKey(clau)) {
                retorn.setCodiRetorn(BigInteger.ONE);
                retorn.setDescRetorn("No hi ha cap sessio desada");
                return doc;
            }
            retorn.setCodiRetorn(BigInteger.ZERO);
            retorn.addNewDadesSessio().setDades(p.getEsborrable() ? SESSIONS.remove(clau) : SESSIONS.get(clau));
        }
        return doc;
    }

    public PorObtenirDadesUsuariIntranetRetornDocument obtenirDadesUsuariIntranet(PorObtenirDadesUsuariIntranetDocument peticio) {
        String linia = preferencies.getProperty("usuari." + peticio.getPorObtenirDadesUsuariIntranet().getCodiUsuari());
        PorObtenirDadesUsuariIntranetRetornDocument doc = PorObtenirDadesUsuariIntranetRetornDocument.Factory.newInstance();
        PorObtenirDadesUsuariIntranetRetornDocument.PorObtenirDadesUsuariIntranetRetorn retorn = doc.addNewPorObtenirDadesUsuariIntranetRetorn();
        retorn.setCodiRetorn(BigInteger.ZERO);
        if (linia != null) {
            String[] camps = linia.split("\\|");
            retorn.addNewDadesUsuariIntranet().setIdioma(camps[0]);
            retorn.getDadesUsuariIntranet().setMidaLletra(camps[1]);
        }
        return doc;
    }
}
