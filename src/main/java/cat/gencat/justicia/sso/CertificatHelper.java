package cat.gencat.justicia.sso;

import org.apache.log4j.Logger;

/**
 * <p>CertificatHelper</p>
 * Classe que proporciona mètodes d'ajuda per els certificats.
 */
public final class CertificatHelper  {

    private static Logger log = Logger.getLogger(CertificatHelper.class);

    /**
     * <p> obtenerCertificadoDigital</p>
     * Mètode per obtenir les dades del certificat.
     * @param ax509certificate el certificat
     * @return el format del certificat
     */
    public static String obtenerCertificadoDigital(String ax509certificate) {
        log.debug("-> obtenerCertificadoDigital");
        String certificat = null;
        if ((ax509certificate != null) && (ax509certificate.indexOf("<ds:X509Certificate>") > -1)) {
            certificat = ax509certificate.substring(ax509certificate.indexOf("<ds:X509Certificate>") + "<ds:X509Certificate>".length(),
                    ax509certificate.indexOf("</ds:X509Certificate>"));
        }
        log.debug("<- obtenerCertificadoDigital: " + certificat);
        return certificat;
    }
}
