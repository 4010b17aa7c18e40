/*
 * Substitut (stand-in) del client del servei remot POR, que aquí no es pot tenir:
 * només els membres que crida EJBHelper.
 */
package es.tsystems.por.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * <p>POREJBRemoteHome</p>
 * Home del servei POR.
 */
public interface POREJBRemoteHome {

    POREJBRemote create() throws CreateException, RemoteException;
}
