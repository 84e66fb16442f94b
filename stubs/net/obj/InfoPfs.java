// Stand-in for the framework's natural-person (PFS) data object: a map keyed CAM_PFS_... with its protected-collective conditions, flags and errors.
package net.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class InfoPfs extends InfoBase {
  /** Phone fields: read as stored, written trimmed. */
  private static final List CAMPOS_TE_GET = Arrays.asList(new String[] {"CAM_PFS_TLF_CON_1", "CAM_PFS_TLF_CON_2", "CAM_PFS_TLF_CON_3", "CAM_PFS_TLF_CON_4"});
  /** Mail and SMS fields: written trimmed. */
  private static final List CAMPOS_TE_PUT = Arrays.asList(new String[] {"CAM_PFS_COR_ELE", "CAM_PFS_SMS"});

  public static Collection getCamposTEget() {
    return CAMPOS_TE_GET;
  }

  public static Collection getCamposTEput() {
    return CAMPOS_TE_PUT;
  }

  /** Phone and mail values are kept trimmed, a blank one as null. */
  public Object put(Object clave, Object valor) {
    if (valor instanceof String && (CAMPOS_TE_GET.contains(clave) || CAMPOS_TE_PUT.contains(clave))) {
      String s = ((String) valor).trim();
      valor = s.length() == 0 ? null : s;
    }
    return super.put(clave, valor);
  }

  public void putAll(Map m) {
    for (java.util.Iterator it = m.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      put(e.getKey(), e.getValue());
    }
  }

  /** Protected-collective conditions (rows CAM_PFS_COD_COL_PRO, CAM_PFS_FEC_INI_COL_PRO). */
  public ArrayList getCondicionesEspeciales() {
    return getLista("AGR_PFS_COL_PRO");
  }

  public boolean tieneCondicionesEspeciales_Si_Protegidas() {
    return !UtilesInfo.obtenerItemsNoBorrados(getCondicionesEspeciales()).isEmpty();
  }

  public boolean getConfidencialidad() {
    return esSi("CAM_PFS_IND_CONF");
  }

  /** Whether the user may see the person; accessible unless CAM_PFS_IND_ACC is "N". */
  public boolean getAccesible() {
    return !"N".equalsIgnoreCase(getString("CAM_PFS_IND_ACC"));
  }

  /** Found in the own (local) database, CAM_PFS_IND_EXI_LOC "S". */
  public boolean getExisteLocal() {
    return esSi("CAM_PFS_IND_EXI_LOC");
  }

  /** Nationality CAM_PFS_NAC is a European Union country (table TBXCPAIS-PARACEE). */
  public boolean esCEE() {
    String nacionalidad = getString("CAM_PFS_NAC");
    if (nacionalidad == null || getInterfaceTV() == null) return false;
    Map paises = getInterfaceTV().getElementos("TBXCPAIS-PARACEE", (String) null);
    return paises != null && paises.containsKey(nacionalidad);
  }
}
