/*
 * Adds codiUsuari, midaLletra and a map from unit to profile list to the user data inherited from
 * UsuariDTO. Its toString combines these with the inherited values from getNom, getCognoms,
 * getDni, getIdioma and getPerfils into a multi-line dump of "label:value" lines. Profiles are
 * nested by indentation under each unit.
 */
package cat.gencat.justicia.common.dto;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsuariIntranetDTO extends UsuariDTO{
	private static final long serialVersionUID = -5069239352078700132L;

	private String codiUsuari;

	private String midaLletra;

	/**
	 * Maps each unit id to a list of profile ids; the setter and getter pass the same map object,
	 * so callers share it.
	 */
	private Map<Integer, List<Integer>> unitatsPerfils;
	
	public String getCodiUsuari() {
		return codiUsuari;
	}
	public void setCodiUsuari(String codiUsuari) {
		this.codiUsuari = codiUsuari;
	}
	public String getMidaLletra() {
		return midaLletra;
	}
	public void setMidaLletra(String midaLletra) {
		this.midaLletra = midaLletra;
	}
	
	public Map<Integer, List<Integer>> getUnitatsPerfils() {
		return unitatsPerfils;
	}
	public void setUnitatsPerfils(Map<Integer, List<Integer>> unitatsPerfils) {
		this.unitatsPerfils = unitatsPerfils;
	}

	public String toString(){
		int i;
		StringBuilder sb = new StringBuilder();
		sb.append("codi usuari:").append(getCodiUsuari()).append("\n");
		sb.append("nom usuari:").append(getNom()).append("\n");
		sb.append("cognom usuari:").append(getCognoms()).append("\n");
		sb.append("dni:").append(getDni()).append("\n");
		sb.append("mida lletra:").append(getMidaLletra()).append("\n");
		sb.append("idioma:").append(getIdioma()).append("\n");
		sb.append("perfils:").append("\n");
		if (getPerfils()!=null){
			for (i=0; i<(getPerfils()).size(); i++){
				sb.append("    perfil:").append((getPerfils()).get(i)).append("\n");
			}
		}
		Iterator<Integer> it;
		Integer unitat = null;
		List<Integer> perfils = null;
		// A null map is read as empty, so the header still prints with no unit lines, and unit
		// order follows the map's own key iteration.
		it = (getUnitatsPerfils() != null ? getUnitatsPerfils().keySet() : Collections.<Integer>emptySet()).iterator();
		sb.append("unitats-perfils:").append("\n");
		while (it.hasNext()){
			unitat = it.next();
			sb.append("    unitat:").append(unitat).append("\n");
			perfils = getUnitatsPerfils().get(unitat);
			// A unit whose list is null or empty prints only its own line, so {5=[]} gives "
			// unitat:5" and nothing under it.
			if ((perfils!=null) && (perfils.size()>0)){
				for (i=0; i<perfils.size(); i++){
					sb.append("        perfil:").append(perfils.get(i)).append("\n");
				}
			}
		}				
		return sb.toString();
	}	
}
