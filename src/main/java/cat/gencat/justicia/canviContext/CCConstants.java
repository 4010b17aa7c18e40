package cat.gencat.justicia.canviContext;

/**
 * Classe que conté les constants que fa servir la classe <code>CanviContext</code>
 */
public final class CCConstants {
    
    /**
     * Nom de la cookie que fa servir el Canvi de Context
     */
    public static final String COOKIE_CC_NAME = "cookieCC";   
    
    /**
     * Tipos de comunicacion para el canvi de contexto:<br/>
     * - Cookie
     * - URL
     */
    public static int TIPUS_COMUNICACIO = 1;
    
    /**
     * Etiqueta en que guarda el tipo de cambio de contexto
     */
    public static final String tipusCanvi = "tipusCanvi";
    
    
    /**
     * Etiqueta en que guarda el id de la unidad a la que debe direccionar
     */
    public static final String idUnitat = "idUnitat";
    
    
    /**
     * Etiqueta en que guarda la url donde retornar
     */
    public static final String urlRetorn = "urlRetorn";
    
    
    /**
     * Etiqueta en que guarda la url donde redireccionar
     */
    public static final String urlDesti = "urlDesti";
    
    
    /**
     * Etiqueta en que guarda los parámetros 
     */
    public static final String paramsDesti = "paramsDesti";
    
    
    /**
     * Etiqueta en que guarda los parámetros de retorno
     */
    public static final String paramsRetorn = "paramsRetorn";
      
    
    /**
     * Separador para valor clave^valor
     */
    public static final String sepValor = "^";
    
    
    /**
     * Separador para clave-valor$clave-valor
     */
    public static final String sepCamp = "$";
    
    
    /**
     * Separador para mapas clave^valor*clave^valor
     */
    public static final String sepMap = "*";
    
    
    /**
     * Valor de la clave si el propio valor es nulo 
     */
    public static final String NUL = "--NUL--";
    
    
    /**
     * Valor de la clave si el propio valor es blanco 
     */
    public static final String BLANC = "--BLANC--";
    
    
    /**
     * Indica si va a encriptar
     */
    public static boolean encriptar = true;
}
