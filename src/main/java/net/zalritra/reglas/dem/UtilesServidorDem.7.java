package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDem;
import net.obj.InfoError;

import org.apache.log4j.Logger;

/**
 * Stateless helpers for renewal rules. Every lookup scans a list of row maps and stops at the
 * first row whose code matches, ignoring case.
 */
public class UtilesServidorDem {
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

    /**
     * Delegates to the five-argument overload with true, then copies any errors it returns into
     * the process error map. The result map is returned unchanged, so callers still see the
     * "ERROR" entry.
     */
    public HashMap comprobarRenovacionAutomatica(InterfaceInfoProceso oInfoProceso,
                                                 InterfaceSesionUsuario oSesionUsuario,
                                                 InfoDem infoDemAnt,
                                                 InfoDem infoDem) throws Exception {

        if (myLog.isDebugEnabled()) myLog.debug("Inicio: comprobarRenovacionAutomatica(oInfoProceso, true, "+
                                                "oSesionUsuario, infoDemAnt, infoDem)");
        HashMap hHashRetorno = this.comprobarRenovacionAutomatica(oInfoProceso, true,
                                                                  oSesionUsuario, infoDemAnt, infoDem);
        // Los errores devueltos se pasan al mapa de errores del proceso
        ArrayList error=(ArrayList)hHashRetorno.get("ERROR");
		// The errors are forwarded only when the list exists, is non-empty and its first entry is
		// non-null. A list whose first entry is null is not forwarded, even if later entries hold
		// errors. Otherwise the whole list is added at once.
		if(error!=null && !error.isEmpty() && error.get(0)!=null){
            if (myLog.isDebugEnabled()) myLog.debug("Existen errores: "+error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}
        return hHashRetorno;
    }

    /**
     * M&eacute;todo que obtiene de cierta lista de par&aacute;metros la acci&oacute;n de
     * renovaci&oacute;n para un colectivo espec&iacute;fico.
     * </p>
     * S&oacute;lo se obtendr&aacute; alguna acci&oacute;n de la lista si "anaEli" tiene
     * los valores "A" &oacute; "E"; en otro caso se devuelve el valor por defecto.
     * </p>
     * @param aParRenCol ArrayList de HashMap's que se supone que ya est&aacute; consultado.
     * @param codColEsp C&oacute;digo del colectivo espec&iacute;fico que hemos consultado.
     * @param anaEli Valor si estamos recorriendo la estructura en la parte de alta de l&iacute;neas (valor "A")
     *               o si estamos recorriendo la parte de baja de l&iacute;neas (valor "E").
     * @param accDef Valor por defecto de la acci&oacute;n de renovaci&oacute;n para este colectivo espec&iacute;fico.
     *               Se devuelve si no existe fila para el c&oacute;digo de colectivo espec&iacute;fico
     *               o si la fila no tiene valor en la acci&oacute;n de renovaci&oacute;n.
     * @throws Exception
     * @return Valor de acci&oacute;n de renovaci&oacute;n.
     */
    public String obtenerAccionRenovacionColEsp(ArrayList aParRenCol, String codColEsp, String anaEli, String accDef) throws Exception {

        if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerAccionRenovacionColEsp");
        if (myLog.isDebugEnabled()) myLog.debug("aParRenCol"+aParRenCol);
        if (myLog.isDebugEnabled()) myLog.debug("codColEsp:"+codColEsp);
        if (myLog.isDebugEnabled()) myLog.debug("anaEli:"+anaEli);
        if (myLog.isDebugEnabled()) myLog.debug("accDef:"+accDef);

        String valorAna="A";
        String valorEli="E";

        // Inicialmente tendra el valor del parametro por defecto...
        String accRen=null;
        // An empty default counts as no default. With accDef "" and no usable row value, the
        // method returns null, not "".
        if (accDef!=null && !accDef.equals("")) {
            accRen=accDef;
        }

        // A null or empty list, a null code, or anaEli other than "A"/"E" (case-insensitive) skips
        // the scan and returns the default as it stands.
        if (aParRenCol!=null && !aParRenCol.isEmpty() && codColEsp !=null &&
            anaEli!=null && (anaEli.equalsIgnoreCase(valorAna) || anaEli.equalsIgnoreCase(valorEli))) {
            // Recorremos
            HashMap hParRenCol=null;
            String codColEspPar = null;
            String accAnaPar = null;
            String accEliPar = null;

            boolean colectivoEncontrado = false;
            // Only the first matching row is used; later duplicates are never read. Example: rows
            // {COD "X1", ANA ""} and {COD "x1", ANA "R"}, with code "X1", anaEli "A" and default
            // "D", return "D". The first row matches, its empty value keeps the default, and the
            // loop ends there.
            for (int i = 0;i<aParRenCol.size() && !colectivoEncontrado;i++) {
                // Each element must be a HashMap. A null element throws NullPointerException on
                // get, and any other type throws ClassCastException.
                hParRenCol=(HashMap)aParRenCol.get(i);

                codColEspPar=(String)hParRenCol.get("CAM_DEM_PAR_COL_COD_COL_ESP");
                // Si finalmente hemos encontrado el colectivo...
                if (codColEspPar!=null && codColEspPar.equalsIgnoreCase(codColEsp)) {
                    colectivoEncontrado=true;
                    if (myLog.isDebugEnabled()) myLog.debug("colectivoEncontrado:"+colectivoEncontrado);
                    // "A" and "E" exclude each other, so each call reads only one of the two
                    // action columns.
                    if (anaEli!=null && anaEli.equalsIgnoreCase(valorAna)) {
                        // Leemos el posible valor de la columna ANA...
                        accAnaPar=(String)hParRenCol.get("CAM_DEM_PAR_COL_ACC_REN_ANA_VAL");
                        if (myLog.isDebugEnabled()) myLog.debug("accAnaPar:"+accAnaPar);
                        // A matched row with a null or empty action leaves the default in place,
                        // so a row cannot clear the default.
                        if (accAnaPar!=null && !accAnaPar.equals("")) {
                            accRen=accAnaPar;
                        }
                    }
                    if (anaEli!=null && anaEli.equalsIgnoreCase(valorEli)) {
                        // Leemos el posible valor de la columna ELI...
                        accEliPar=(String)hParRenCol.get("CAM_DEM_PAR_COL_ACC_REN_ELI_VAL");
                        if (myLog.isDebugEnabled()) myLog.debug("accEliPar:"+accEliPar);
                        if (accEliPar!=null && !accEliPar.equals("")) {
                            accRen=accEliPar;
                        }
                    }

                }
            }
        }
        if (myLog.isDebugEnabled()) myLog.debug("Fin: obtenerAccionRenovacionColEsp. Accion devuelta:"+accRen);
        return accRen;
    }

    /**
     * M&eacute;todo que obtiene de cierta lista de par&aacute;metros el per&iacute;odo de exclusi&oacute;n de
     * renovaci&oacute;n para un colectivo espec&iacute;fico.
     * </p>
     * @param aParRenCol ArrayList de HashMap's que se supone que ya est&aacute; consultado.
     * @param codColEsp C&oacute;digo del colectivo espec&iacute;fico que hemos consultado.
     * @throws Exception
     * @return Valor del per&iacute;odo de exclusi&oacute;n de renovaci&oacute;n.
     */
    public String obtenerPeriodoRenovacionColEsp(ArrayList aParRenCol, String codColEsp) throws Exception {

        if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerPeriodoRenovacionColEsp");
        if (myLog.isDebugEnabled()) myLog.debug("aParRenCol"+aParRenCol);
        if (myLog.isDebugEnabled()) myLog.debug("codColEsp:"+codColEsp);

        // There is no default here: null means no matching row was found.
        String perRen=null;

        if (aParRenCol!=null && !aParRenCol.isEmpty() && codColEsp !=null) {
            // Recorremos
            HashMap hParRenCol=null;
            String codColEspPar = null;

            boolean colectivoEncontrado = false;
            for (int i = 0;i<aParRenCol.size() && !colectivoEncontrado;i++) {
                hParRenCol=(HashMap)aParRenCol.get(i);

                codColEspPar=(String)hParRenCol.get("CAM_DEM_PAR_COL_COD_COL_ESP");
                // Si finalmente hemos encontrado el colectivo...
                if (codColEspPar!=null && codColEspPar.equalsIgnoreCase(codColEsp)) {
                    colectivoEncontrado=true;
                    if (myLog.isDebugEnabled()) myLog.debug("colectivoEncontrado:"+colectivoEncontrado);
                    // Leemos el periodo de exclusion de renovacion automatica.
                    perRen=(String)hParRenCol.get("CAM_DEM_PAR_COL_PER_EXC_REN");
                }
            }
        }
        if (myLog.isDebugEnabled()) myLog.debug("Fin: obtenerPeriodoRenovacionColEsp. Periodo devuelto:"+perRen);
        return perRen;
    }

      /**
     * M&eacute;todo que obtiene de cierta lista de par&aacute;metros la acci&oacute;n de
     * renovaci&oacute;n para un ambito business espec&iacute;fico.
     * </p>
     * S&oacute;lo se obtendr&aacute; alguna acci&oacute;n de la lista si "anaEli" tiene
     * los valores "A" &oacute; "E"; en otro caso se devuelve el valor por defecto.
     * </p>
     * @param aParRenAmb ArrayList de HashMap's que se supone que ya est&aacute; consultado.
     * @param codAmbBus C&oacute;digo del ambito business espec&iacute;fico que hemos consultado.
     * @param anaEli Valor si estamos recorriendo la estructura en la parte de alta de l&iacute;neas (valor "A")
     *               o si estamos recorriendo la parte de baja de l&iacute;neas (valor "E").
     * @param accDef Valor por defecto de la acci&oacute;n de renovaci&oacute;n para este ambito business espec&iacute;fico.
     *               Se devuelve si no existe fila para el c&oacute;digo de ambito business espec&iacute;fico
     *               o si la fila no tiene valor en la acci&oacute;n de renovaci&oacute;n.
     * @throws Exception
     * @return Valor de acci&oacute;n de renovaci&oacute;n.
     */
    public String obtenerAccionRenovacionAmbBus(ArrayList aParRenAmb, String codAmbBus, String anaEli, String accDef) throws Exception {

        if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerAccionRenovacionAmbBus");
        if (myLog.isDebugEnabled()) myLog.debug("aParRenAmb"+aParRenAmb);
        if (myLog.isDebugEnabled()) myLog.debug("codAmbBus:"+codAmbBus);
        if (myLog.isDebugEnabled()) myLog.debug("anaEli:"+anaEli);
        if (myLog.isDebugEnabled()) myLog.debug("accDef:"+accDef);

        String valorAna="A";
        String valorEli="E";

        // Inicialmente tendra el valor del parametro por defecto...
        String accRen=null;
        if (accDef!=null && !accDef.equals("")) {
            accRen=accDef;
        }

        // Same rules as the collective lookup, but keyed on the business-scope code columns. An
        // empty list, a null code or an unrecognised anaEli returns the default without scanning.
        if (aParRenAmb!=null && !aParRenAmb.isEmpty() && codAmbBus !=null &&
            anaEli!=null && (anaEli.equalsIgnoreCase(valorAna) || anaEli.equalsIgnoreCase(valorEli))) {
            // Recorremos
            HashMap hParRenAmb=null;
            String codAmbBusPar = null;
            String accAnaPar = null;
            String accEliPar = null;

            boolean ambitoEncontrado = false;
            // Stops at the first row whose scope code matches, ignoring case. Later rows with the
            // same code are ignored.
            for (int i = 0;i<aParRenAmb.size() && !ambitoEncontrado;i++) {
                hParRenAmb=(HashMap)aParRenAmb.get(i);

                codAmbBusPar=(String)hParRenAmb.get("CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP");
                // Si finalmente hemos encontrado el ambito business...
                if (codAmbBusPar!=null && codAmbBusPar.equalsIgnoreCase(codAmbBus)) {
                    ambitoEncontrado=true;
                    if (myLog.isDebugEnabled()) myLog.debug("ambitoEncontrado:"+ambitoEncontrado);
                    if (anaEli!=null && anaEli.equalsIgnoreCase(valorAna)) {
                        // Leemos el posible valor de la columna ANA...
                        accAnaPar=(String)hParRenAmb.get("CAM_DEM_PAR_AMB_ACC_REN_ANA_VAL");
                        if (myLog.isDebugEnabled()) myLog.debug("accAnaPar:"+accAnaPar);
                        // A null or empty column value keeps the default, so the result is never
                        // "".
                        if (accAnaPar!=null && !accAnaPar.equals("")) {
                            accRen=accAnaPar;
                        }
                    }
                    if (anaEli!=null && anaEli.equalsIgnoreCase(valorEli)) {
                        // Leemos el posible valor de la columna ELI...
                        accEliPar=(String)hParRenAmb.get("CAM_DEM_PAR_AMB_ACC_REN_ELI_VAL");
                        if (myLog.isDebugEnabled()) myLog.debug("accEliPar:"+accEliPar);
                        if (accEliPar!=null && !accEliPar.equals("")) {
                            accRen=accEliPar;
                        }
                    }

                }
            }
        }
        if (myLog.isDebugEnabled()) myLog.debug("Fin: obtenerAccionRenovacionAmbBus. Accion devuelta:"+accRen);
        return accRen;
    }

    /**
     * M&eacute;todo que obtiene de cierta lista de par&aacute;metros el per&iacute;odo de exclusi&oacute;n de
     * renovaci&oacute;n para un ambito business espec&iacute;fico.
     * </p>
     * @param aParRenAmb ArrayList de HashMap's que se supone que ya est&aacute; consultado.
     * @param codAmbBus C&oacute;digo del ambito business espec&iacute;fico que hemos consultado.
     * @throws Exception
     * @return Valor del per&iacute;odo de exclusi&oacute;n de renovaci&oacute;n.
     */
    public String obtenerPeriodoRenovacionAmbBus(ArrayList aParRenAmb, String codAmbBus) throws Exception {

        if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerPeriodoRenovacionAmbBus");
        if (myLog.isDebugEnabled()) myLog.debug("aParRenAmb"+aParRenAmb);
        if (myLog.isDebugEnabled()) myLog.debug("codAmbBus:"+codAmbBus);

        String perRen=null;

        if (aParRenAmb!=null && !aParRenAmb.isEmpty() && codAmbBus !=null) {
            // Recorremos
            HashMap hParRenAmb=null;
            String codAmbBusPar = null;

            boolean ambitoEncontrado = false;
            for (int i = 0;i<aParRenAmb.size() && !ambitoEncontrado;i++) {
                hParRenAmb=(HashMap)aParRenAmb.get(i);

                codAmbBusPar=(String)hParRenAmb.get("CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP");
                // Si finalmente hemos encontrado el ambito business...
                if (codAmbBusPar!=null && codAmbBusPar.equalsIgnoreCase(codAmbBus)) {
                    ambitoEncontrado=true;
                    if (myLog.isDebugEnabled()) myLog.debug("ambitoEncontrado:"+ambitoEncontrado);
                    // Leemos el periodo de exclusion de renovacion automatica.
                    perRen=(String)hParRenAmb.get("CAM_DEM_PAR_AMB_PER_EXC_REN");
                }
            }
        }
        if (myLog.isDebugEnabled()) myLog.debug("Fin: obtenerPeriodoRenovacionAmbBus. Periodo devuelto:"+perRen);
        return perRen;
    }

}
