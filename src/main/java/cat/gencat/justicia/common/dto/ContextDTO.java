/*
 * Serializable bean that carries one context change from the module that starts it to the
 * destination module. The tests show a change of type UNITAT set here, encoded by
 * CanviContext.establirParametres and decoded by recuperarParametres, with each field coming back
 * as it was set. It has no logic: every field starts null and each getter returns exactly what its
 * setter stored.
 */
package cat.gencat.justicia.common.dto;

import java.io.Serializable;
import java.util.Map;

public class ContextDTO implements Serializable {

	/**
	 * Fixed so that serialised instances stay readable while the class changes compatibly;
	 * changing it makes data serialised earlier fail to deserialise.
	 */
	private static final long serialVersionUID = -2751340872135306146L;

	/**
	 * Tipus de canvi de context; viatja pel seu nom (tipusCanvi^UNITAT).
	 */
	public enum TipusCanviContext {
		UNITAT
	}

	private TipusCanviContext tipusCanviContext;

	private String idUnitatTreball;

	private String urlRetorn;

	private String urlDesti;

	/**
	 * Stored as passed; CanviContextTest expects a blank value and a null value to survive the
	 * encode/decode trip with their keys kept.
	 */
	private Map<String, String> paramsDesti;

	/**
	 * Typed as Object, so whatever is stored here must itself be Serializable, or serialising the
	 * DTO fails.
	 */
	private Object paramsRetorn;

	/**
	 * Holds the return state as Base64 text of Java serialisation; CanviContextIT decodes it with
	 * ObjectInputStream and reads back a map.
	 */
	private String paramsRetornSerialitzat;

	private String modulDesti;

	public TipusCanviContext getTipusCanviContext() {
		return tipusCanviContext;
	}

	public void setTipusCanviContext(TipusCanviContext tipusCanviContext) {
		this.tipusCanviContext = tipusCanviContext;
	}

	public String getIdUnitatTreball() {
		return idUnitatTreball;
	}

	public void setIdUnitatTreball(String idUnitatTreball) {
		this.idUnitatTreball = idUnitatTreball;
	}

	public String getUrlRetorn() {
		return urlRetorn;
	}

	public void setUrlRetorn(String urlRetorn) {
		this.urlRetorn = urlRetorn;
	}

	public String getUrlDesti() {
		return urlDesti;
	}

	public void setUrlDesti(String urlDesti) {
		this.urlDesti = urlDesti;
	}

	public Map<String, String> getParamsDesti() {
		return paramsDesti;
	}

	public void setParamsDesti(Map<String, String> paramsDesti) {
		this.paramsDesti = paramsDesti;
	}

	public Object getParamsRetorn() {
		return paramsRetorn;
	}

	public void setParamsRetorn(Object paramsRetorn) {
		this.paramsRetorn = paramsRetorn;
	}

	public String getParamsRetornSerialitzat() {
		return paramsRetornSerialitzat;
	}

	public void setParamsRetornSerialitzat(String paramsRetornSerialitzat) {
		this.paramsRetornSerialitzat = paramsRetornSerialitzat;
	}

	public String getModulDesti() {
		return modulDesti;
	}

	public void setModulDesti(String modulDesti) {
		this.modulDesti = modulDesti;
	}

}
