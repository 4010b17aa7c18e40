/*
 * Substitut (stand-in) del client del servei remot GUS, que aquí no es pot tenir:
 * només els membres que crida EJBHelper.
 */
package es.tsystems.gus.ejb;

import cat.gencat.gus.model.xmlbeans.GusValidacioUsuariGICARPeticioDocument;

import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetDocument;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument;

import java.rmi.RemoteException;

/**
 * <p>GUSServiceEJB</p>
 * Servei GUS de gestió d'usuaris.
 */
public interface GUSServiceEJB {

    GusObtenirDadesUsuariIntranetRetornDocument gusPeticioValidacioUsuariGICAR(GusValidacioUsuariGICARPeticioDocument peticio) throws RemoteException;

    GusObtenirDadesUsuariIntranetRetornDocument obtenirDadesUsuariIntranet(GusObtenirDadesUsuariIntranetDocument peticio) throws RemoteException;

    String obtenirContextRootDesti(int idUnitat, String contextPath) throws RemoteException;
}
