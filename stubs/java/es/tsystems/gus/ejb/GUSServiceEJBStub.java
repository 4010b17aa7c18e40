/*
 * Substitut (stand-in) del servei remot GUS, un servei d'identificació que aquí no es pot tenir.
 * Llegeix els usuaris i els context roots del fitxer de dades /gus.properties (stubs/resources).
 */
package es.tsystems.gus.ejb;

import cat.gencat.gus.model.xmlbeans.GusValidacioUsuariGICARPeticioDocument.GusValidacioUsuariGICARPeticio;
import cat.gencat.gus.model.xmlbeans.GusValidacioUsuariGICARPeticioDocument;

import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetDocument;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet.Grups;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet.UnitatsPerfils;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet.UnitatsPerfils.UnitatPerfils.ListPerfils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Properties;

/**
 * <p>GUSServiceEJBStub</p>
 * Home i servei GUS alhora. Cada usuari del fitxer de dades és una línia
 * <code>usuari.&lt;login&gt;=password|certificat|nom|cognoms|dni|grups|unitat:perfil,perfil;unitat:perfil</code>,
 * i cada context root <code>contextRoot.&lt;contextPath&gt;.&lt;unitat&gt;=&lt;contextRoot&gt;</code>.
 */
public class GUSServiceEJBStub implements GUSServiceEJBHome, GUSServiceEJB {

    private final Properties dades = new Properties();

    public GUSServiceEJBStub() throws IOException {
        try (InputStream in = GUSServiceEJBStub.class.getResourceAsStream("/gus.properties")) {
            dades.load(in);
        }
    }

    /**
     * Returns this same object on every call and declares no exceptions, so neither create nor any
     * service call here ever fails with CreateException or RemoteException, unlike a remote EJB,
     * where a communication failure throws RemoteException.
     */
    public GUSServiceEJB create() {
        return this;
    }

    /**
     * Valida l'usuari: per contingència (indContingencia S) amb el seu password o el seu certificat;
     * si no, com a usuari GICAR, n'hi ha prou que existeixi.
     */
    public GusObtenirDadesUsuariIntranetRetornDocument gusPeticioValidacioUsuariGICAR(GusValidacioUsuariGICARPeticioDocument peticio) {
        GusValidacioUsuariGICARPeticio p = peticio.getGusValidacioUsuariGICARPeticio();
        boolean contingencia = "S".equals(p.getIndContingencia());
        String login = p.getUsername();
        if (login == null && contingencia) {
            for (String clau : dades.stringPropertyNames()) {
                if (clau.startsWith("usuari.") && camps(clau.substring(7))[1].equals(p.getCertificat())) {
                    login = clau.substring(7);
                }
            }
            if (login == null) {
                return resposta(1, "Certificat no reconegut", null, null);
            }
        }
        String[] camps = camps(login);
        if (camps == null) {
            return resposta(1, "Usuari desconegut: " + login, null, null);
        }
        if (contingencia && p.getUsername() != null && !camps[0].equals(p.getPassword())) {
            return resposta(2, "Password incorrecte per a l'usuari " + login, null, null);
        }
        return resposta(0, null, login, camps);
    }

    public GusObtenirDadesUsuariIntranetRetornDocument obtenirDadesUsuariIntranet(GusObtenirDadesUsuariIntranetDocument peticio) {
        String login = peticio.getGusObtenirDadesUsuariIntranet().getCodiUsuari();
        String[] camps = camps(login);
        return camps == null ? resposta(1, "Usuari desconegut: " + login, null, null) : resposta(0, null, login, camps);
    }

    public String obtenirContextRootDesti(int idUnitat, String contextPath) {
        return dades.getProperty("contextRoot." + contextPath + "." + idUnitat);
    }

    private String[] camps(String login) {
        String linia = login == null ? null : dades.getProperty("usuari." + login);
        return linia == null ? null : linia.split("\\|", -1);
    }

    private GusObtenirDadesUsuariIntranetRetornDocument resposta(int codi, String descError, String login, String[] camps) {
        GusObtenirDadesUsuariIntranetRetornDocument doc = GusObtenirDadesUsuariIntranetRetornDocument.Factory.newInstance();
        GusObtenirDadesUsuariIntranetRetorn retorn = doc.addNewGusObtenirDadesUsuariIntranetRetorn();
        retorn.setCodiRetorn(BigInteger.valueOf(codi));
        if (camps == null) {
            retorn.setDescError(descError);
            return doc;
        }
        DadesUsuariIntranet du = retorn.addNewDadesUsuariIntranet();
        du.setLoginUsuari(login);
        du.setNom(camps[2]);
        du.setCognoms(camps[3]);
        du.setDni(camps[4]);
        Grups grups = du.addNewGrups();
        for (String grup : camps[5].split(",")) {
            grups.addNewGrup().setIdGrup(new BigInteger(grup));
        }
        UnitatsPerfils unitats = du.addNewUnitatsPerfils();
        for (String unitat : camps[6].split(";")) {
            String[] up = unitat.split(":");
            UnitatsPerfils.UnitatPerfils unitatPerfils = unitats.addNewUnitatPerfils();
            unitatPerfils.setIdUnitat(Long.parseLong(up[0]));
            ListPerfils perfils = unitatPerfils.addNewListPerfils();
            for (String perfil : up[1].split(",")) {
                perfils.addNewPerfil().setIdPerfil(new BigInteger(perfil));
            }
        }
        return doc;
    }
}
