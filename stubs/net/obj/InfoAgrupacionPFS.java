// Stand-in for the framework's grouping of two natural persons and their demands (principal and secondary), under the AGR_PFS_... keys.
package net.obj;

public class InfoAgrupacionPFS extends InfoBase {
  public void setPfsPrincipal(InfoPfs pfs) {
    put("AGR_PFS_PRINCIPAL", pfs);
  }

  public void setPfsSecundaria(InfoPfs pfs) {
    put("AGR_PFS_SECUNDARIA", pfs);
  }

  public InfoDem getDemandaPrincipal() {
    return (InfoDem) get("AGR_PFS_DEMANDA_PRINCIPAL");
  }

  public void setDemandaPrincipal(InfoDem dem) {
    put("AGR_PFS_DEMANDA_PRINCIPAL", dem);
  }

  public InfoDem getDemandaSecundaria() {
    return (InfoDem) get("AGR_PFS_DEMANDA_SECUNDARIA");
  }

  public void setDemandaSecundaria(InfoDem dem) {
    put("AGR_PFS_DEMANDA_SECUNDARIA", dem);
  }
}
