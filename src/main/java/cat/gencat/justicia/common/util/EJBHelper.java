/*
 * Authenticates users and keeps their portal state by calling two remote EJB services, one (GUS)
 * for credential validation and user, group and unit data, the other (POR) for saved session data
 * and user preferences. A static initializer reads the JNDI names from an environment-specific
 * properties file. Before each remote call a method re-creates the needed stub through
 * inicialitzarPOR or inicialitzarGUS, which overwrite static fields shared by every instance.
 * Public methods do not throw: they report results in a map with "codi", "key" and "desc" entries.
 * The validation path stores the built user object and its id in the HTTP session under
 * "usuSessio" and "usuId".
 */
package cat.gencat.justicia.common.util;

import cat.gencat.gus.model.xmlbeans.GusValidacioUsuariGICARPeticioDocument;
import cat.gencat.justicia.common.dto.UsuariDTO;
import cat.gencat.justicia.common.dto.UsuariExtranetDTO;
import cat.gencat.justicia.common.dto.UsuariIntranetDTO;
import cat.gencat.justicia.sso.CertificatHelper;

import es.tsystems.gus.ejb.GUSServiceEJB;
import es.tsystems.gus.ejb.GUSServiceEJBHome;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetDocument;
import es.tsystems.gus.model.xmlbeans.GusObtenirDadesUsuariIntranetRetornDocument;
import es.tsystems.por.ejb.POREJBRemote;
import es.tsystems.por.ejb.POREJBRemoteHome;
import es.tsystems.por.model.xmlbeans.PorGuardarSessioDocument;
import es.tsystems.por.model.xmlbeans.PorGuardarSessioRetornDocument;
import es.tsystems.por.model.xmlbeans.PorObtenirDadesUsuariIntranetDocument;
import es.tsystems.por.model.xmlbeans.PorObtenirDadesUsuariIntranetRetornDocument;
import es.tsystems.por.model.xmlbeans.PorRecuperarSessioDocument;
import es.tsystems.por.model.xmlbeans.PorRecuperarSessioRetornDocument;

import java.io.InputStream;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase para realizar llamadas a los servicios por EJB.
 */
public class EJBHelper extends CommonHelper
{
  /**
   * Set once by the static initializer below and left null if the properties file cannot be read;
   * every later lookup uses these values as the JNDI name.
   */
  private static String jndiPOR = null;
  private static String jndiGUS = null;

  /**
   * Static, so one stub is shared by all instances and threads; each inicialitzarGUS call replaces
   * it with a freshly created bean, and callers use it right after initializing.
   */
  private static GUSServiceEJB serveiGUS = null;  
  
  /**
   * Same sharing as the GUS stub: replaced on every inicialitzarPOR call and read immediately
   * afterwards by the calling method.
   */
  private static POREJBRemote serveiPOR = null;  
    
  private static Log logging = LogFactory.getLog(EJBHelper.class);
  
  /** Lee el fichero de propiedades del entorno y configura los nombres JNDI de los servicios. */
  static
  {
    try
    {
      Properties props = new Properties();
      // The file name depends on the JVM system property "entorn": with entorn=pre it is
      // "/configurationDades.pre.properties", and if the property is unset, string concatenation
      // gives "/configurationDades.null.properties".
      String fitxer = "/configurationDades." + System.getProperty("entorn") + ".properties";
      // The leading slash makes the name resolve from the classpath root rather than from this
      // class's package; try-with-resources closes the stream after loading.
      try (InputStream in = EJBHelper.class.getResourceAsStream(fitxer))
      {
        props.load(in);
      }
      jndiPOR = props.getProperty("jndiPOR");
      jndiGUS = props.getProperty("jndiGUS");
    }
    catch (Exception e)
    {
      // A missing file (null stream) ends here too, and the JNDI names stay null.
      logging.error("ERROR :Error al llegir el fitxer de propietats: " + e.getMessage());
    }
  }
  
  public EJBHelper()
  {
  }
  
  /** Inicitaliza el servicio POR. */
  public void inicialitzarPOR() throws NamingException, CreateException, RemoteException
  {
    InitialContext jndiContext = new InitialContext();
    // The home object found in JNDI must go through PortableRemoteObject.narrow before the cast,
    // because over RMI-IIOP a plain cast of the looked-up reference can fail; create() then
    // returns a new remote bean on every call.
    Object ref = jndiContext.lookup(EJBHelper.jndiPOR);
    POREJBRemoteHome serveiHome = (POREJBRemoteHome) PortableRemoteObject.narrow(ref, POREJBRemoteHome.class);
    serveiPOR = (POREJBRemote) PortableRemoteObject.narrow(serveiHome.create(), POREJBRemote.class);
  }   
      
  /** Inicitaliza el servicio GUS. */
  public void inicialitzarGUS() throws NamingException, CreateException, RemoteException
  {
    InitialContext jndiContext = new InitialContext();
    // Same lookup, narrow and create sequence as for POR, using the GUS name and home interface.
    Object ref = jndiContext.lookup(EJBHelper.jndiGUS);
    GUSServiceEJBHome serveiHome = (GUSServiceEJBHome) PortableRemoteObject.narrow(ref, GUSServiceEJBHome.class);
    serveiGUS = (GUSServiceEJB) PortableRemoteObject.narrow(serveiHome.create(), GUSServiceEJB.class);
  }
  
  /* ############### METODOS DE MANTENIMIENTO DE USUARIOS ############### */    
  
  /** Obtiene el contextRoot de destino de una unidad. */
  public String obtenirContextRootDesti(String contextPath, int idUnitat)
  {
    // Stays null when contextPath is blank, when it starts with "/portal", or when any step below
    // fails, so callers must treat null as "no target context root". For example, "/portal/inici"
    // returns null without any remote call.
    String newContextRoot = null;
    boolean methodAvailable = false;
    
    try
    {
      if (StringUtils.isNotBlank(contextPath) && !contextPath.startsWith("/portal"))
      {
        try
        {
          inicialitzarGUS();
          try
          {            
            // Class.getMethod throws NoSuchMethodException when the GUS interface lacks a method
            // with signature (int, String); in that case methodAvailable stays false and the
            // remote call is skipped.
            if (GUSServiceEJB.class.getMethod("obtenirContextRootDesti", new Class[] {int.class, String.class}) != null)
            {
              methodAvailable = true;
              // Llamada para obtener el nuevo contextRoot.
              newContextRoot = serveiGUS.obtenirContextRootDesti(idUnitat, contextPath);              
            }
          }
          catch (NoSuchMethodException e)
          {
            pintarInfoCondicionat("OIT-PROG: no s'ha trobat el m\u00e8tode obtenirContextRootDesti() " + e.getMessage());
          }
        }
        catch (Exception e)
        {
          // Naming, creation and remote failures all end here; the stack trace is logged and null
          // is returned.
          pintarStackTrace(e);
        }        
      }
    }
    finally
    {
      // Runs on every path, including early exits and caught failures, so each call leaves one log
      // line with its inputs, whether the method was found, and the result.
      pintarWarnCondicionat("OIT: obtenirContextRootDesti(contextPath=" + contextPath + ", idUnitat=" + idUnitat + ", methodAvailable=" + methodAvailable + "): newContextRoot=" + newContextRoot);
    }
    
    return newContextRoot;    
  }
  
  /* ############### METODOS DE MANTENIMIENTO DE DATOS DE USUARIO ############### */    
  
  public Map<String, String> recuperarDadesEstat(long id, String modul, String idUsuari){
    // Result contract: codi "0" with the saved data in "desc"; an empty map when the service
    // reports code 1 (no saved session); otherwise the service code or "-200" together with key
    // "error.sso.cridaEJB".
    Map<String, String> mapError = new HashMap<String, String>(); 
    PorRecuperarSessioDocument porbeansDoc;
    PorRecuperarSessioDocument.PorRecuperarSessio porbeans;
    PorRecuperarSessioRetornDocument ret;

    try{
      pintarDebug("Parametres entrada: " + id + ","+ modul + ","+ idUsuari);     
      // Input is rejected before any remote work: id must be strictly positive and modul and
      // idUsuari non-null. For example, id = 0 returns codi "-200" without a JNDI lookup.
      if (id > 0 && modul != null && idUsuari != null){
        
        porbeansDoc = PorRecuperarSessioDocument.Factory.newInstance();
        porbeans = porbeansDoc.addNewPorRecuperarSessio();
        porbeans.setId(id);
        porbeans.setModul(modul);
        porbeans.setUsuari(idUsuari);
        // The flag is false only for modules named exactly "POR" or "portal" (case-sensitive); any
        // other module, such as "POR2", sends true.
        porbeans.setEsborrable(!modul.equals("POR") && !modul.equals("portal"));

        // The stub is created only after the request document is built, so invalid input never
        // reaches JNDI.
        inicialitzarPOR(); 
        
        // Llamada para recuperar los datos de sesion
        ret = serveiPOR.recuperarSessio(porbeansDoc);    
        // All three levels must be present before the code is read; a missing response, body or
        // code is reported as an output error with codi "-200".
        if (ret != null && ret.getPorRecuperarSessioRetorn() != null && ret.getPorRecuperarSessioRetorn().getCodiRetorn() != null){
          if (ret.getPorRecuperarSessioRetorn().getCodiRetorn().intValue() == 0){
            mapError.put("codi", "0");
            mapError.put("desc", ret.getPorRecuperarSessioRetorn().getDadesSessio().getDades());
          }else if (ret.getPorRecuperarSessioRetorn().getCodiRetorn().intValue() == 1){
            pintarDebug("No existeix la sessio gaurdada a base de dades");   
          }else{
            pintarDebug("Error intern a la crida recuperarDades: " + ret.getPorRecuperarSessioRetorn().getCodiRetorn().intValue());
            mapError.put("codi", ret.getPorRecuperarSessioRetorn().getCodiRetorn().toString());
            mapError.put("key", "error.sso.cridaEJB");
            mapError.put("desc", ret.getPorRecuperarSessioRetorn().getDescRetorn());             
          }            
        }else{
          pintarDebug("Error en els parametres de sortida de la crida recuperarDades");
          mapError.put("codi", "-200");
          mapError.put("key", "error.sso.cridaEJB");
          mapError.put("desc", "Error en els parametres de sortida de la crida recuperarDades");
        }
      }else{
        pintarDebug("Error en els parametres d'entrada de la crida recuperarDades");
        mapError.put("codi", "-200");
        mapError.put("key", "error.sso.cridaEJB");
        mapError.put("desc", "Error en els parametres d'entrada de la crida recuperarDades");
      }
    } catch (RemoteException re) {
      pintarError("RemoteException a la crida recuperarDades: " + re.getMessage());
      pintarStackTrace(re);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "RemoteException a la crida recuperarDades: " + re.getMessage());
    } catch (NamingException ne) {
      pintarError("NamingException a la crida recuperarDades: " + ne.getMessage());
      pintarStackTrace(ne);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "NamingException a la crida recuperarDades: " + ne.getMessage());        
    } catch (CreateException ce) {
      pintarError("CreateException a la crida recuperarDades: " + ce.getMessage());
      pintarStackTrace(ce);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "CreateException a la crida recuperarDades: " + ce.getMessage());        
    }

    return mapError;
  }
  

  /**
   * Uses the same map contract as recuperarDadesEstat, except that success always carries codi "0"
   * and desc "TOT OK" and no code returns an empty map; dades is not checked and is sent as given.
   */
  public Map<String, String> guardarDadesEstat(long id, String modul, String idUsuari, String dades){
      Map<String, String> mapError = new HashMap<String, String>(); 
      PorGuardarSessioDocument porbeansDoc;
      PorGuardarSessioDocument.PorGuardarSessio porbeans;
      PorGuardarSessioRetornDocument ret;
 
      try {
          // Same input rule as for retrieval: a positive id and non-null modul and user id; dades
          // may be null.
          if (id > 0 && modul != null && idUsuari != null){
            
            porbeansDoc = PorGuardarSessioDocument.Factory.newInstance();
            porbeans = porbeansDoc.addNewPorGuardarSessio();
            porbeans.setId(id);
            porbeans.setModul(modul);
            porbeans.setUsuari(idUsuari);
            porbeans.setDades(dades);

            inicialitzarPOR(); 
            
            // Llamada para guardar datos de sesion 
            ret = serveiPOR.guardarSessio(porbeansDoc);    
            if (ret != null && ret.getPorGuardarSessioRetorn() != null && ret.getPorGuardarSessioRetorn().getCodiRetorn() != null){
              // Any non-zero service code is copied into the map as text along with the service
              // description, so a service code 5 yields codi "5".
              if (ret.getPorGuardarSessioRetorn().getCodiRetorn().intValue() != 0){
                pintarDebug("Error intern a la crida guardarSessio: " + ret.getPorGuardarSessioRetorn().getCodiRetorn().intValue());
                mapError.put("codi", ret.getPorGuardarSessioRetorn().getCodiRetorn().toString());
                mapError.put("key", "error.sso.cridaEJB");
                mapError.put("desc", ret.getPorGuardarSessioRetorn().getDescRetorn());               
              }else{
                mapError.put("codi", "0");
                mapError.put("desc", "TOT OK");                       
              }
            }else{
              pintarDebug("Error en els parametres de sortida de la crida guardarSessio");
              mapError.put("codi", "-200");
              mapError.put("key", "error.sso.cridaEJB");
              mapError.put("desc", "Error en els parametres de sortida de la crida guardarSessio");
            }
          }else{
            pintarDebug("Error en els parametres d'entrada de la crida guardarSessio");
            mapError.put("codi", "-200");
            mapError.put("key", "error.sso.cridaEJB");
            mapError.put("desc", "Error en els parametres d'entrada de la crida guardarSessio");
          }        
      } catch (RemoteException re) {
        pintarError("RemoteException a la crida guardarDadesEstat: " + re.getMessage());
        pintarStackTrace(re);
        mapError.put("codi", "-200");
        mapError.put("key", "error.sso.cridaEJB");
        mapError.put("desc", "RemoteException a la crida guardarSessio: " + re.getMessage());
      } catch (NamingException ne) {
        pintarError("NamingException a la crida guardarDadesEstat: " + ne.getMessage());
        pintarStackTrace(ne);
        mapError.put("codi", "-200");
        mapError.put("key", "error.sso.cridaEJB");
        mapError.put("desc", "NamingException a la crida guardarSessio: " + ne.getMessage());        
      } catch (CreateException ce) {
        pintarError("CreateException a la crida guardarDadesEstat: " + ce.getMessage());
        pintarStackTrace(ce);
        mapError.put("codi", "-200");
        mapError.put("key", "error.sso.cridaEJB");
        mapError.put("desc", "CreateException a la crida guardarSessio: " + ce.getMessage());        
      }    
    
      return mapError;
  }  
  
  /* ############### METODOS DE MANTENIMIENTO DE DATOS DE USUARIO ############### */    
  
  /** Comprueba si el usuario está autorizado y si lo está lee sus datos desde GUS.  
   * Si hay un error se devuelve en el mapa.
   */
  public Map<String, String> validaUsuari(HttpServletRequest httpRequest,boolean intranet, String usuariIdentificador, String usuariPassword, String usuariCertificat, String certificat)
  { 
    Map<String, String> mapError = new HashMap<String, String>();
       
    // The password is masked as "****" when present and logged as null when absent; the other
    // credentials are logged as received.
    pintarDebug("OIT#: usuariIdentificador=" + usuariIdentificador + " | usuariPassword=" + (usuariPassword != null ? "****" : null) + " | usuariCertificat=" + usuariCertificat + " | certificat=" + certificat);
           
    try
    {      
      // Contingency login needs either a certificate or both user id and password; a user id with
      // no password, and no certificate, is not contingency.
      boolean entrandoPorContigencia = (usuariCertificat != null) || (usuariIdentificador != null && usuariPassword != null);
      // getSession() creates a session if none exists; GICAR login is detected only by the
      // "usuariGICAR" session attribute.
      boolean entrandoPorGicar = (httpRequest.getSession().getAttribute("usuariGICAR") != null);
      // When neither path applies, no GUS validation happens and the user is rebuilt from the
      // "usuId" already in the session.
      boolean validar = entrandoPorContigencia || entrandoPorGicar;
      
      pintarDebug("OIT#: entrandoPorContingencia = " + entrandoPorContigencia);
      pintarDebug("OIT#: entrandoPorGicar = " + entrandoPorGicar);
      pintarDebug("OIT#: validar = " + validar);
      
      if (validar)
      {
        inicialitzarGUS();
      
        GusValidacioUsuariGICARPeticioDocument paramEntradaDocument = GusValidacioUsuariGICARPeticioDocument.Factory.newInstance();   
        GusValidacioUsuariGICARPeticioDocument.GusValidacioUsuariGICARPeticio paramEntrada = paramEntradaDocument.addNewGusValidacioUsuariGICARPeticio();
        
        if (entrandoPorContigencia)
        {
          // When both a user/password pair and a certificate arrive, the pair is used and the
          // certificate is ignored.
          if (usuariIdentificador != null && usuariPassword != null)
          {
            paramEntrada.setUsername(usuariIdentificador);
            paramEntrada.setPassword(usuariPassword);
          }
          else // Viene por certificado
          {
            paramEntrada.setCertificat(usuariCertificat);
          }
          
          // Only contingency requests carry this "S" marker; GICAR requests send just the
          // username.
          paramEntrada.setIndContingencia("S");
        }
        else
        {
          // On the GICAR path the username comes from the session attribute, not from request
          // parameters.
          paramEntrada.setUsername((String) httpRequest.getSession().getAttribute("usuariGICAR"));
        }
        
        // The validation reply has the same structure as the GUS user-data reply, which lets it be
        // passed to generarUsuariIntranet so the user data is not fetched from GUS a second time.
        GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn validacioUsuariRetorn = serveiGUS.gusPeticioValidacioUsuariGICAR(paramEntradaDocument).getGusObtenirDadesUsuariIntranetRetorn();

        pintarDebug("serveiGUS.gusPeticioValidacioUsuariGICAR sortida = " + validacioUsuariRetorn);
                
        BigInteger codiRetorn = validacioUsuariRetorn.getCodiRetorn();
        // Only an exact zero counts as success; any other code is reported as "-301" with the
        // service's error description.
        if (codiRetorn.equals(new BigInteger("0")))
        {
          String usuId = validacioUsuariRetorn.getDadesUsuariIntranet().getLoginUsuari();
          pintarDebug("usuId = " + usuId);
          
          // On failure generarUsuariIntranet writes its own error into mapError and returns null,
          // so the session attributes below are set only when a user object was built.
          UsuariDTO dadesUsuariEJCAT = generarUsuariIntranet(usuId, mapError, validacioUsuariRetorn);
          pintarDebug("dadesUsuariEJCAT = " + dadesUsuariEJCAT);
          
          if (dadesUsuariEJCAT != null)
          { 
            // After success the map stays empty, and an empty map is how callers know validation
            // succeeded.
            httpRequest.getSession().setAttribute("usuSessio", dadesUsuariEJCAT);
            httpRequest.getSession().setAttribute("usuId", usuId);
            pintarDebug("guardamos en session usuSessio y usuId");
          }
        }
        else
        {
          mapError.put("codi", "-301");
          mapError.put("key", "error.sso.cridaEJB");
          mapError.put("desc", validacioUsuariRetorn.getDescError());
        }
      }
      else // Entrando sin usuario
      {
        // The whole map is replaced by the one returned from generarUsuariDTO, which fails with
        // codi "-200" when the session has no "usuId".
        mapError = this.generarUsuariDTO(httpRequest, intranet);
      }
    } 
    catch (RemoteException re) 
    {
      pintarError("RemoteException a la crida validaUsuari: " + re.getMessage());
      pintarStackTrace(re);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "RemoteException a la crida generarUsuariDTO: " + re.getMessage());
    } 
    catch (NamingException ne) 
    {
      pintarError("NamingException a la crida validaUsuari: " + ne.getMessage());
      pintarStackTrace(ne);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "NamingException a la crida generarUsuariDTO: " + ne.getMessage());        
    } 
    catch (CreateException ce) 
    {
      pintarError("CreateException a la crida validaUsuari: " + ce.getMessage());
      pintarStackTrace(ce);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "CreateException a la crida generarUsuariDTO: " + ce.getMessage());        
    }    
    
    return mapError;
  }  
  
  /** Comprueba si el usuario está autorizado y si lo está lee sus datos desde GUS.  
   * Si hay un error se devuelve en el mapa.
   */
  public Map<String, String> validaUsuari(HttpServletRequest httpRequest, boolean intranet)
  {    
    // Mapa para volcar los posibles errores al crear el objeto usuario
    Map<String, String> mapError = new HashMap<String, String>();
        
    // Cadena con el certificado del usuario. Solo llega si se otorgó el acceso al usuario por certificado 
    String cadenaCertificat = httpRequest.getParameter("firmaConCertificado");
       
    // Cadena con el identificador de usuario. Solo llega si se otorgó el acceso al usuario por usuario y contraseña.
    String usuariIdentificador = httpRequest.getParameter("codiUsuari");
        
    // Cadena con el password. Solo llega si se otorgó el acceso al usuario por usuario y contraseña.
    String usuariPassword = httpRequest.getParameter("passUsuari");
    
    // Certificado digital obtenido a partir de la cadena del certificado
    String usuariCertificat = CertificatHelper.obtenerCertificadoDigital(cadenaCertificat);
    
    // Both the certificate derived from the request string and the raw string are forwarded; the
    // raw string is only logged by the six-argument method.
    return validaUsuari(httpRequest, intranet, usuariIdentificador, usuariPassword, usuariCertificat, cadenaCertificat);
  }
  
  /** Genera el usuario de sesion a partir del usuId guardado en la sesion. */
  public Map<String, String> generarUsuariDTO(HttpServletRequest httpRequest, boolean intranet)
  {    
    // Rebuilds the session user from a "usuId" stored earlier, typically by validaUsuari, without
    // validating credentials again.
    pintarDebug("generarUsuariDTO");
    
    // Mapa para volcar los posibles errores al crear el objeto usuario
    Map<String, String> mapError = new HashMap<String, String>();
    UsuariDTO dadesUsuariEJCAT = null;    
    // A missing attribute is the only input error here and gives codi "-200" without any remote
    // call.
    String usuId = (String) httpRequest.getSession().getAttribute("usuId");
          
    try
    {
      if (usuId != null)
      { 
        // Inicializa los servicios POR y GUS
        inicialitzarPOR();      
        // Both stubs are created up front because generarUsuariIntranet, called with no GUS reply,
        // uses the GUS stub to fetch user data and the POR stub to fetch preferences.
        inicialitzarGUS();     

        pintarDebug("generarUsuariDTO | intranet = " + intranet);
        if (intranet)
        {         
          // Passing null for the GUS reply makes generarUsuariIntranet query GUS itself, and the
          // login field is then left unset on the result.
          dadesUsuariEJCAT = this.generarUsuariIntranet(usuId, mapError, null);
          if (dadesUsuariEJCAT != null)
          { 
            httpRequest.getSession().setAttribute("usuSessio", dadesUsuariEJCAT);
          }
        }
        else
        {
          // The extranet user is an empty object filled with no remote data.
          dadesUsuariEJCAT = new UsuariExtranetDTO();
          if (dadesUsuariEJCAT != null)
          { 
            httpRequest.getSession().setAttribute("usuSessio", dadesUsuariEJCAT);
          }
        }        
      }
      else
      {
        mapError.put("codi", "-200");
        mapError.put("key", "error.sso.cridaEJB");
        mapError.put("desc", "Error en els parametres d'entrada de la crida generarUsuariDTO");
      }        
    } 
    catch (RemoteException re) 
    {
      pintarError("RemoteException a la crida generarUsuariDTO: " + re.getMessage());
      pintarStackTrace(re);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "RemoteException a la crida generarUsuariDTO: " + re.getMessage());
    } 
    catch (NamingException ne) 
    {
      pintarError("NamingException a la crida generarUsuariDTO: " + ne.getMessage());
      pintarStackTrace(ne);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "NamingException a la crida generarUsuariDTO: " + ne.getMessage());        
    } 
    catch (CreateException ce) 
    {
      pintarError("CreateException a la crida generarUsuariDTO: " + ce.getMessage());
      pintarStackTrace(ce);
      mapError.put("codi", "-200");
      mapError.put("key", "error.sso.cridaEJB");
      mapError.put("desc", "CreateException a la crida generarUsuariDTO: " + ce.getMessage());        
    }    
    
    return mapError;
  }
  
  /** Metodo que instancia el usuario desde GUS. El objeto sera de tipo UsuariIntranetDTO. */
  private UsuariDTO generarUsuariIntranet(String usuId, Map<String, String> mapError, GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn gusXml)
  {
    // Returns null and records codi, key and desc in mapError when either service reports an error
    // or any exception occurs. The caller must have initialized the GUS stub whenever gusXml is
    // null.
    pintarDebug("generarUsuariIntranet");      
    
    UsuariIntranetDTO usuIntranet = null;
    
    try
    {
      GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn outGusXml = null;
      
      // With a reply already given, only POR still needs a stub; GUS was initialized by the
      // validating caller.
      if (gusXml != null)
      {
        outGusXml = gusXml;
        inicialitzarPOR();
      }
      else
      {
        // Consultem el servei gus.obtenirDadesUsuariIntranet 
        GusObtenirDadesUsuariIntranetDocument inGusXml = GusObtenirDadesUsuariIntranetDocument.Factory.newInstance();
        GusObtenirDadesUsuariIntranetDocument.GusObtenirDadesUsuariIntranet dadesGusUsuari = inGusXml.addNewGusObtenirDadesUsuariIntranet();
        dadesGusUsuari.setCodiUsuari(usuId);
        // Fetches the same user data from GUS that the validation reply would have carried.
        outGusXml = serveiGUS.obtenirDadesUsuariIntranet(inGusXml).getGusObtenirDadesUsuariIntranetRetorn();
      }
      
      // Consultem el servei por.obtenirDadesUsuariIntranet 
      PorObtenirDadesUsuariIntranetDocument inPorXml = PorObtenirDadesUsuariIntranetDocument.Factory.newInstance();
      PorObtenirDadesUsuariIntranetDocument.PorObtenirDadesUsuariIntranet dadesPorUsuari = inPorXml.addNewPorObtenirDadesUsuariIntranet();
      dadesPorUsuari.setCodiUsuari(usuId);        
      // POR supplies preferences such as language and font size, which GUS does not provide.
      PorObtenirDadesUsuariIntranetRetornDocument.PorObtenirDadesUsuariIntranetRetorn outPorXml = serveiPOR.obtenirDadesUsuariIntranet(inPorXml).getPorObtenirDadesUsuariIntranetRetorn();     
            
      pintarDebug("serveiPOR.obtenirDadesUsuariIntranet sortida = " + outPorXml);
          
      // Both replies must exist, carry a code, and have code 0; otherwise the error branch below
      // fills mapError and null is returned.
      if (outGusXml != null && outGusXml.getCodiRetorn() != null && outGusXml.getCodiRetorn().intValue() == 0 && outPorXml != null && outPorXml.getCodiRetorn() != null && outPorXml.getCodiRetorn().intValue() == 0)
      {
        usuIntranet = new UsuariIntranetDTO();
        
        //Llistat de grups GUS
        GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet du = outGusXml.getDadesUsuariIntranet();
        GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet.Grups.Grup[] gr = du.getGrups().getGrupArray();
        List<Integer> llistaGrups = new ArrayList<Integer>();
        for(int i = 0; i < gr.length; i ++)
        {
          // Every group id from GUS becomes one entry of the profile list, kept in reply order.
          llistaGrups.add(new Integer(gr[i].getIdGrup().intValue()));
        }
       
        // Llistat de perfils i llistat d'unitats de cada grup
        usuIntranet.setPerfils(llistaGrups);
        Map<Integer, List<Integer>> mapUnitats = new HashMap<Integer, List<Integer>>();
        // Units are optional: without them the user gets an empty unit map and not null.
        if (du.getUnitatsPerfils() != null)
        {
          GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet.UnitatsPerfils.UnitatPerfils[] up = du.getUnitatsPerfils().getUnitatPerfilsArray();                        

          if (up != null)
          {
            for (int i = 0; i < up.length; i++)
            {
              List<Integer> listPerfils = new ArrayList<Integer>();
              GusObtenirDadesUsuariIntranetRetornDocument.GusObtenirDadesUsuariIntranetRetorn.DadesUsuariIntranet.UnitatsPerfils.UnitatPerfils.ListPerfils.Perfil[] perf = up[i].getListPerfils().getPerfilArray();
              for(int j = 0; j < perf.length; j++)
              {
                listPerfils.add(new Integer(perf[j].getIdPerfil().intValue()));
              }
              // The unit id is converted from long to Integer through its decimal text, so 42
              // becomes key 42; an id outside int range throws NumberFormatException, which ends
              // as codi "-1". A repeated unit id keeps only the last profile list.
              mapUnitats.put(new Integer(Long.toString(up[i].getIdUnitat())), listPerfils);
            }        
          }
        }
        usuIntranet.setUnitatsPerfils(mapUnitats);
        usuIntranet.setNom(du.getNom());
        usuIntranet.setCognoms(du.getCognoms());
        usuIntranet.setDni(du.getDni());
        // Language and font size are null when POR returns no user data block.
        usuIntranet.setIdioma(outPorXml.getDadesUsuariIntranet() != null ? outPorXml.getDadesUsuariIntranet().getIdioma() : null);
        
        usuIntranet.setDataHoraConnexio(null);
        usuIntranet.setCodiUsuari(usuId);
        usuIntranet.setMidaLletra(outPorXml.getDadesUsuariIntranet() != null ? outPorXml.getDadesUsuariIntranet().getMidaLletra() : null);
        
        // Valor del login de usuario obtenido de GUS        
        if (gusXml != null)
        {
          usuIntranet.setLoginUsuari(du.getLoginUsuari());
          usuIntranet.setCodiUsuari(usuId);
        }
      }
      else
      {                     
        // A non-zero GUS code takes precedence; the POR code and description are reported only
        // when GUS succeeded or gave no code.
        if (outGusXml != null && outGusXml.getCodiRetorn() != null && outGusXml.getCodiRetorn().intValue() != 0)
        {
          mapError.put("codi", outGusXml.getCodiRetorn().toString());
          mapError.put("key", "error.sso.gusError");
          mapError.put("desc", outGusXml.getDescError());          
        }
        else
        {
          // If the POR reply or its code is missing, this line throws, and the catch below records
          // codi "-1" instead.
          mapError.put("codi", outPorXml.getCodiRetorn().toString());
          mapError.put("key", "error.sso.porError");
          mapError.put("desc", outPorXml.getDescRetorn()); 
        }
      }
    }
    catch (Exception e)
    {
      pintarStackTrace(e);
      
      // Every unexpected exception, including a failure inside POR handling, is reported with key
      // "error.sso.gusError" and the exception message as description.
      mapError.put("codi", "-1");
      mapError.put("key", "error.sso.gusError");
      mapError.put("desc", e.getMessage());
    }
    
    return usuIntranet;
  }
     
}
