/*
 * Adds six string fields to the user data inherited from UsuariDTO. Each has a getter and setter
 * that store and return the value unchanged, with no validation or defaults, so any field may be
 * null.
 */
package cat.gencat.justicia.common.dto;

public class UsuariExtranetDTO extends UsuariDTO {

	/**
	 * Java serialization compares this fixed id with the one in a stream, so changing it makes
	 * instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -1984530130728897789L;

	private String identificadorExtranet;

	private String tipusColaborador;

	private String codiColegi;

	private String codiColegiat;

	private String email;

	private String certificat;

	public String getIdentificadorExtranet() {
		return identificadorExtranet;
	}

	public void setIdentificadorExtranet(String identificadorExtranet) {
		this.identificadorExtranet = identificadorExtranet;
	}

	public String getTipusColaborador() {
		return tipusColaborador;
	}

	public void setTipusColaborador(String tipusColaborador) {
		this.tipusColaborador = tipusColaborador;
	}

	public String getCodiColegi() {
		return codiColegi;
	}

	public void setCodiColegi(String codiColegi) {
		this.codiColegi = codiColegi;
	}

	public String getCodiColegiat() {
		return codiColegiat;
	}

	public void setCodiColegiat(String codiColegiat) {
		this.codiColegiat = codiColegiat;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCertificat() {
		return certificat;
	}

	public void setCertificat(String certificat) {
		this.certificat = certificat;
	}

}
