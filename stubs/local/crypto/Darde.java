// Stand-in for the DARDE fingerprint algorithm: the fingerprint of a document's data is the
// SHA-256 digest of its text (UTF-8), written as 64 upper-case hex digits.
package local.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Darde {
  public String getDarde(String datosEntrada) {
    try {
      byte[] huella = MessageDigest.getInstance("SHA-256").digest(datosEntrada.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : huella) {
        sb.append(String.format("%02X", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
