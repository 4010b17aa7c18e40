/*
 * Substitut (stand-in) del client del servei remot GUS, que aquí no es pot tenir:
 * només els membres que crida EJBHelper.
 */
package es.tsystems.gus.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * <p>GUSServiceEJBHome</p>
 * Home del servei GUS.
 */
public interface GUSServiceEJBHome {

    GUSServiceEJB create() throws CreateException, RemoteException;
}
