/*
 * Substitut (stand-in) del client del servei remot POR, que aquí no es pot tenir:
 * només els membres que crida EJBHelper.
 */
package es.tsystems.por.ejb;

import es.tsystems.por.model.xmlbeans.PorGuardarSessioDocument;
import es.tsystems.por.model.xmlbeans.PorGuardarSessioRetornDocument;
import es.tsystems.por.model.xmlbeans.PorObtenirDadesUsuariIntranetDocument;
import es.tsystems.por.model.xmlbeans.PorObtenirDadesUsuariIntranetRetornDocument;
import es.tsystems.por.model.xmlbeans.PorRecuperarSessioDocument;
import es.tsystems.por.model.xmlbeans.PorRecuperarSessioRetornDocument;

import java.rmi.RemoteException;

/**
 * <p>POREJBRemote</p>
 * Servei POR del portal: estat de sessió desat i preferències de l'usuari.
 */
public interface POREJBRemote {

    PorGuardarSessioRetornDocument guardarSessio(PorGuardarSessioDocument peticio) throws RemoteException;

    PorRecuperarSessioRetornDocument recuperarSessio(PorRecuperarSessioDocument peticio) throws RemoteException;

    PorObtenirDadesUsuariIntranetRetornDocument obtenirDadesUsuariIntranet(PorObtenirDadesUsuariIntranetDocument peticio) throws RemoteException;
}
