// Stand-in for the framework's date value: a date-time read from "dd/MM/yyyy[ HH:mm[:ss]]" text (or dd-MM-yyyy, ddMMyyyy, yyyy-MM-dd[ HH:mm:ss.S]); null or blank text gives a null date.
package net.intermediacion.clases.fecha;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.intermediacion.clases.DatosException;

public class Fecha implements Serializable, Cloneable {

  public static final String FORMATO = "dd/MM/yyyy HH:mm";
  public static final String FORMATO_CORTO = "dd/MM/yyyy";

  // Optional time part shared by every accepted layout: " HH:mm", " HH:mm:ss" or " HH:mm:ss.SSS".
  private static final String HORA = "(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,3})\\d*)?)?)?";
  private static final Pattern DIA_MES_AGNO = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})" + HORA);
  private static final Pattern DIA_MES_AGNO_JUNTO = Pattern.compile("(\\d{2})(\\d{2})(\\d{4})" + HORA);
  private static final Pattern AGNO_MES_DIA = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})" + HORA);

  // null when the date is null (esNulo).
  private Calendar cal;

  /** The current date and time. */
  public Fecha() {
    cal = new GregorianCalendar();
  }

  public Fecha(String fecha) throws FechaException {
    parseString(fecha);
  }

  /** Reads the text into this date; null or blank text makes it a null date. */
  public void parseString(String fecha) throws FechaException {
    if (fecha == null || fecha.trim().length() == 0) {
      cal = null;
      return;
    }
    String s = fecha.trim();
    Matcher m;
    int dia, mes, agno;
    if ((m = DIA_MES_AGNO.matcher(s)).matches() || (m = DIA_MES_AGNO_JUNTO.matcher(s)).matches()) {
      dia = Integer.parseInt(m.group(1));
      mes = Integer.parseInt(m.group(2));
      agno = Integer.parseInt(m.group(3));
    } else if ((m = AGNO_MES_DIA.matcher(s)).matches()) {
      agno = Integer.parseInt(m.group(1));
      mes = Integer.parseInt(m.group(2));
      dia = Integer.parseInt(m.group(3));
    } else {
      throw new FechaException("Fecha no valida: " + fecha);
    }
    Calendar c = new GregorianCalendar();
    c.clear();
    c.setLenient(false);
    c.set(agno, mes - 1, dia, entero(m.group(4)), entero(m.group(5)), entero(m.group(6)));
    c.set(Calendar.MILLISECOND, m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "00").substring(0, 3)));
    try {
      c.getTimeInMillis();
    } catch (IllegalArgumentException e) {
      throw new FechaException("Fecha no valida: " + fecha);
    }
    c.setLenient(true);
    cal = c;
  }

  private static int entero(String s) {
    return s == null ? 0 : Integer.parseInt(s);
  }

  public Object clone() {
    Fecha copia = new Fecha();
    copia.cal = cal == null ? null : (Calendar) cal.clone();
    return copia;
  }

  public static String getFechaHoy() {
    return new SimpleDateFormat(FORMATO_CORTO).format(new Date());
  }

  public boolean esNulo() {
    return cal == null;
  }

  public Calendar getCalendar() {
    return cal;
  }

  public Date getFecha() {
    return cal == null ? null : cal.getTime();
  }

  public Date fecha2Date() {
    return getFecha();
  }

  public int getAgno() {
    return cal.get(Calendar.YEAR);
  }

  public int getMes() {
    return cal.get(Calendar.MONTH) + 1;
  }

  public int getDia() {
    return cal.get(Calendar.DAY_OF_MONTH);
  }

  public int getHora() {
    return cal.get(Calendar.HOUR_OF_DAY);
  }

  public int getMinuto() {
    return cal.get(Calendar.MINUTE);
  }

  public int getSegundo() {
    return cal.get(Calendar.SECOND);
  }

  /** Day of the week as Calendar numbers it: "1" Sunday, "2" Monday ... "7" Saturday. */
  public String getCodigoDia() {
    return String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
  }

  public boolean esDomingo() {
    return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
  }

  /** Monday to Friday. */
  public boolean esLaborable() {
    int d = cal.get(Calendar.DAY_OF_WEEK);
    return d != Calendar.SATURDAY && d != Calendar.SUNDAY;
  }

  // ---- formatting ----

  /** "dd/MM/yyyy HH:mm", or null for a null date. */
  public String fechaAString() throws FechaException {
    return formatea(FORMATO);
  }

  /** "dd/MM/yyyy". */
  public String getFechaCorta() {
    return formatea(FORMATO_CORTO);
  }

  public String getFechaCorta(String formato) {
    return formatea(formato);
  }

  /** "HH:mm". */
  public String getSoloHora() {
    return formatea("HH:mm");
  }

  private String formatea(String formato) {
    return cal == null ? null : new SimpleDateFormat(formato).format(cal.getTime());
  }

  public String toString() {
    return cal == null ? "" : formatea(FORMATO);
  }

  // ---- setting the time ----

  public void ponerHoraMinuto(int hora, int minuto) {
    ponerHoraMinutoSegundoMiliseg(hora, minuto, 0, 0);
  }

  public void ponerHoraMinutoSegundo(int hora, int minuto, int segundo) {
    ponerHoraMinutoSegundoMiliseg(hora, minuto, segundo, 0);
  }

  /** An empty date (esNulo) stays empty. */
  public void ponerHoraMinutoSegundoMiliseg(int hora, int minuto, int segundo, int miliseg) {
    if (cal == null) return;
    cal.set(Calendar.HOUR_OF_DAY, hora);
    cal.set(Calendar.MINUTE, minuto);
    cal.set(Calendar.SECOND, segundo);
    cal.set(Calendar.MILLISECOND, miliseg);
  }

  // ---- arithmetic ----

  public void sumaDias(int dias) throws DatosException {
    cal.add(Calendar.DAY_OF_MONTH, dias);
  }

  public void sumaAgnos(int agnos) throws DatosException {
    cal.add(Calendar.YEAR, agnos);
  }

  public void sumaMinutos(int minutos) {
    cal.add(Calendar.MINUTE, minutos);
  }

  /** Calendar days from otra to this one (positive when otra is earlier). */
  public int diferenciaDias(Fecha otra) {
    return (int) Math.round((soloDia(cal) - soloDia(otra.cal)) / 86400000d);
  }

  /** Whole months from otra to this one (positive when otra is earlier); 0 when either date is empty, which callers test afterwards. */
  public int diferenciaMeses(Fecha otra) throws FechaException {
    if (cal == null || otra == null || otra.cal == null) return 0;
    Calendar desde = otra.cal, hasta = cal;
    int signo = 1;
    if (desde.after(hasta)) {
      desde = cal;
      hasta = otra.cal;
      signo = -1;
    }
    int meses = (hasta.get(Calendar.YEAR) - desde.get(Calendar.YEAR)) * 12 + hasta.get(Calendar.MONTH) - desde.get(Calendar.MONTH);
    if (hasta.get(Calendar.DAY_OF_MONTH) < desde.get(Calendar.DAY_OF_MONTH)) {
      meses--;
    }
    return signo * meses;
  }

  /** Minutes from otra to this one (positive when otra is earlier). */
  public int diferenciaMinutos(Fecha otra) {
    return (int) ((cal.getTimeInMillis() - otra.cal.getTimeInMillis()) / 60000L);
  }

  // ---- comparisons ----

  /** -1, 0 or 1 comparing date and time. */
  public int comparaFechas(Fecha otra) throws FechaException {
    return comparaFechas(otra, true);
  }

  /** -1, 0 or 1; with conHora false only the day counts. */
  public int comparaFechas(Fecha otra, boolean conHora) throws FechaException {
    compruebaNoNulas(otra);
    long a = conHora ? cal.getTimeInMillis() : soloDia(cal);
    long b = conHora ? otra.cal.getTimeInMillis() : soloDia(otra.cal);
    return a < b ? -1 : (a == b ? 0 : 1);
  }

  private void compruebaNoNulas(Fecha otra) throws FechaException {
    if (cal == null || otra == null || otra.cal == null) {
      throw new FechaException("Fecha nula");
    }
  }

  // The instant of the day's start, so that two times of one day compare equal.
  private static long soloDia(Calendar c) {
    return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
  }

  /** Date and time within [inicio, fin], both ends included. */
  public boolean fechaEnIntervalo(Fecha inicio, Fecha fin) {
    long t = cal.getTimeInMillis();
    return inicio.cal.getTimeInMillis() <= t && t <= fin.cal.getTimeInMillis();
  }

  // The is... comparisons look at the day only.

  public boolean isEnIntervalo(Fecha inicio, Fecha fin) throws FechaException {
    return comparaFechas(inicio, false) >= 0 && comparaFechas(fin, false) <= 0;
  }

  public boolean isIgualQue(Fecha otra) throws FechaException {
    return comparaFechas(otra, false) == 0;
  }

  public boolean isMayorQue(Fecha otra) throws FechaException {
    return comparaFechas(otra, false) > 0;
  }

  public boolean isMayorIgualQue(Fecha otra) throws FechaException {
    return comparaFechas(otra, false) >= 0;
  }

  public boolean isMenorQue(Fecha otra) throws FechaException {
    return comparaFechas(otra, false) < 0;
  }

  public boolean isMenorIgualQue(Fecha otra) throws FechaException {
    return comparaFechas(otra, false) <= 0;
  }
}
