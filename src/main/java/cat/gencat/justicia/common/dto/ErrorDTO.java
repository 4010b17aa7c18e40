/*
 * Holds one error as three independent strings (a code, a key and a description), with plain
 * accessors and a bracketed toString for logging.
 */
package cat.gencat.justicia.common.dto;

public class ErrorDTO {
	private String codiError;
	private String clauError;
	private String descError;

	public String getCodiError() {
		return codiError;
	}

	public void setCodiError(String codiError) {
		this.codiError = codiError;
	}

	public String getClauError() {
		return clauError;
	}

	public void setClauError(String clauError) {
		this.clauError = clauError;
	}

	public String getDescError() {
		return descError;
	}

	public void setDescError(String descError) {
		this.descError = descError;
	}

	public String toString() {
		// Nulls print as "null", so a missing key gives "[E01,null,desc]".
		return "["+codiError+","+clauError+","+descError+"]";
	}

}
