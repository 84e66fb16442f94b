// Stand-in for the WebLogic T3 file stores: each named store ("usuarios", "modulos") is a directory,
// set by the system property t3.<store>.dir, by default ./data/<store>.
package local.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.naming.NamingException;
import org.apache.log4j.Logger;

public class T3Util {
  private static final Logger myLog = Logger.getLogger(T3Util.class);

  /** Writes the text to the file of the store; 0 when written, -1 on failure. */
  public static int escribeFichero(String almacen, String pathFichero, String contenidoFichero) {
    try (OutputStream os = getOutputStream(almacen, pathFichero)) {
      os.write(contenidoFichero.getBytes(StandardCharsets.UTF_8));
      return 0;
    } catch (Exception e) {
      myLog.error("escribeFichero(" + almacen + ", " + pathFichero + ")", e);
      return -1;
    }
  }

  /** Stream of the file of the store, or null when it does not exist. */
  public static InputStream getInputStream(String almacen, String pathFichero) {
    try {
      return new FileInputStream(fichero(almacen, pathFichero));
    } catch (IOException e) {
      return null;
    }
  }

  public static OutputStream getOutputStream(String almacen, String pathFichero) throws IOException, NamingException {
    File f = fichero(almacen, pathFichero);
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    return new FileOutputStream(f);
  }

  public static String getPathAbsoluto(String almacen, String pathFichero) throws NamingException, IOException {
    return fichero(almacen, pathFichero).getCanonicalPath();
  }

  /** Reads the whole stream and closes it; null on failure. */
  public static byte[] getTotalBytesFichero(InputStream ficheroInputStream) {
    try (InputStream is = ficheroInputStream) {
      return is.readAllBytes();
    } catch (Exception e) {
      return null;
    }
  }

  /** The store's file; one the module ships (resource /t3/<store>/<path>) is put in the store on first use. */
  private static File fichero(String almacen, String pathFichero) {
    String dir = System.getProperty("t3." + almacen + ".dir", "data" + File.separator + almacen);
    File f = new File(dir, pathFichero);
    if (!f.exists()) {
      try (InputStream enviado = T3Util.class.getResourceAsStream("/t3/" + almacen + "/" + pathFichero)) {
        if (enviado != null) {
          f.getParentFile().mkdirs();
          java.nio.file.Files.copy(enviado, f.toPath());
        }
      } catch (IOException e) {
        myLog.error("fichero(" + almacen + ", " + pathFichero + ")", e);
      }
    }
    return f;
  }
}
