// Stand-in for the framework's user session: the logged-in user, the managing entity, the user's
// actions and blocks, plus the code tables and parameters it serves as InterfaceTV.
package local.seguridad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.interfaces.InterfaceTV;

public interface InterfaceSesionUsuario extends InterfaceTV {
  void loginUsuario(Map dades);

  Map getDatosUsuario();

  HashMap getDatosEntidadGestoraUsuario();

  String getLogin();

  String getPassword();

  boolean isLoginExtern();

  String getIdUsuario();

  String getIdioma();

  int getCodigoIdioma();

  String getPath();

  boolean esTutor();

  String getIdEntidadGestora();

  String getIdEntidadGestoraGenerica();

  String getCodigoEntidadGestora();

  String getCodigoUAGEntidadGestora();

  String getCodigoMunicipioEntidad();

  String getCodigoComunidadOrigen();

  String getTipoDeCentroEntidadGestora();

  List getEntidadesVinculadas();

  Map getAccionesVigentes();

  String getAmbitoTratamientoRegistros(String modulo, String proceso);

  List getAmbitoTratamientoGrupos(String modulo, String accion);

  void putProceso(String proceso);

  boolean esServicioBloqueado(String proceso, String srvCod);

  boolean esItinerariBloquejat(String proceso, String itiRegSocCod);

  Map getDisponibilidadEspecifica(String codigo);

  String getDesCod(String tabla, String codigo, Integer idioma);

  String getElementoConCaducados(String tabla, String codigo, String padre, String campo);
}
