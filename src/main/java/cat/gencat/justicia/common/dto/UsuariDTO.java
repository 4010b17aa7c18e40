/*
 * Serializable data holder for the connected user's identity, language, profile ids, connection
 * time and login, with plain accessors. There is no validation, and each field stays null until it
 * is set.
 */
package cat.gencat.justicia.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UsuariDTO implements Serializable {

	private static final long serialVersionUID = 4380279218390375601L;

	private String nom;

	private String cognoms;

	private String dni;

	private String idioma;

	/**
	 * The list is stored by reference, so later changes the caller makes to it show through the
	 * getter.
	 */
	private List<Integer> perfils;

	/**
	 * This Date is held by reference, like the list, so a caller that mutates it changes the
	 * stored time.
	 */
	private Date dataHoraConnexio;

	private String loginUsuari;

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getCognoms() {
		return cognoms;
	}

	public void setCognoms(String cognoms) {
		this.cognoms = cognoms;
	}

	public String getDni() {
		return dni;
	}

	public void setDni(String dni) {
		this.dni = dni;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	public List<Integer> getPerfils() {
		return perfils;
	}

	public void setPerfils(List<Integer> perfils) {
		this.perfils = perfils;
	}

	public Date getDataHoraConnexio() {
		return dataHoraConnexio;
	}

	public void setDataHoraConnexio(Date dataHoraConnexio) {
		this.dataHoraConnexio = dataHoraConnexio;
	}

	public String getLoginUsuari() {
		return loginUsuari;
	}

	public void setLoginUsuari(String loginUsuari) {
		this.loginUsuari = loginUsuari;
	}

}
