// Stand-in for the framework's string helpers: null-safe emptiness and equality tests.
package net.util;

public class StringUtils {
  /** Null, empty or only blanks. */
  public static boolean isEmpty(String valor) {
    return valor == null || valor.trim().length() == 0;
  }

  public static boolean isNotEmpty(String valor) {
    return !isEmpty(valor);
  }

  /** Equal texts, two nulls included. */
  public static boolean areStringsEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
