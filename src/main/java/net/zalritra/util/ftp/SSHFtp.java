package net.zalritra.util.ftp;

import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.AbstractKnownHostsKeyVerification;
import com.sshtools.sftp.SftpClient;
import com.sshtools.sftp.SftpStatusException;
import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.components.SshPublicKey;
import java.io.File;
import java.io.IOException;
import org.apache.log4j.Logger;

/** Cliente SFTP (usuario y contraseña) para dejar y borrar ficheros en un servidor remoto. */
public class SSHFtp {
  static Logger myLog = Logger.getLogger(SSHFtp.class);

  private final String host;
  private final int port;
  private final String user;
  private final String pass;

  private SshClient ssh;
  private SftpClient sftp;

  public SSHFtp(String host, int port, String user, String pass) {
    this.host = host;
    this.port = port;
    this.user = user;
    this.pass = pass;
  }

  /**
   * Abre la conexión SSH, se autentica con la contraseña y abre el canal SFTP. La clave del servidor
   * ha de estar en el known_hosts de sicas.tramitador.knownHosts (por defecto ~/.ssh/known_hosts);
   * con una clave desconocida o cambiada la conexión se corta antes de enviar la contraseña.
   */
  public void connect() throws IOException, SshException, SftpStatusException, ChannelOpenException {
    if (myLog.isDebugEnabled()) myLog.debug("connect() " + user + "@" + host + ":" + port);
    SshConnector con = SshConnector.createInstance();
    con.getContext().setHostKeyVerification(new AbstractKnownHostsKeyVerification(System.getProperty("sicas.tramitador.knownHosts")) {
      public void onHostKeyMismatch(String servidor, SshPublicKey conocida, SshPublicKey recibida) throws SshException {
        throw new SshException("La clave de " + servidor + " no es la de known_hosts", SshException.CONNECT_FAILED);
      }

      public void onUnknownHost(String servidor, SshPublicKey recibida) throws SshException {
        throw new SshException("La clave de " + servidor + " no está en known_hosts", SshException.CONNECT_FAILED);
      }
    });
    ssh = con.connect(new SocketTransport(host, port), user, true);
    PasswordAuthentication pwd = new PasswordAuthentication();
    pwd.setPassword(pass);
    if (ssh.authenticate(pwd) != SshAuthentication.COMPLETE) {
      throw new SshException("Autenticación SFTP rechazada para " + user + "@" + host, SshException.CONNECT_FAILED);
    }
    sftp = new SftpClient(ssh);
  }

  /** Cierra el canal y la conexión. Se puede llamar aunque connect() haya fallado. */
  public void disconnect() throws SshException {
    try {
      if (sftp != null && !sftp.isClosed()) sftp.quit();
    } finally {
      if (ssh != null) ssh.disconnect();
      sftp = null;
      ssh = null;
    }
  }

  /**
   * Sube rutaLocal/nomFichero a rutaRemota/nomFichero.
   * @param intentos número de intentos antes de dar el envío por fallido
   * @param binario  true para transferencia binaria, false para texto
   * @return true si el fichero ha quedado en el servidor
   */
  public boolean putFile(String nomFichero, String rutaLocal, String rutaRemota, int intentos, boolean binario) {
    sftp.setTransferMode(binario ? SftpClient.MODE_BINARY : SftpClient.MODE_TEXT);
    String local = new File(rutaLocal, nomFichero).getPath();
    for (int i = 1; i <= Math.max(1, intentos); i++) {
      try {
        sftp.put(local, rutaRemota(nomFichero, rutaRemota));
        return true;
      } catch (Exception e) {
        myLog.warn("putFile(). Intento " + i + " fallido para " + local, e);
      }
    }
    return false;
  }

  /** Borra rutaRemota/nomFichero del servidor. */
  public void removeRemoteFile(String nomFichero, String rutaRemota) throws SftpStatusException, SshException {
    sftp.rm(rutaRemota(nomFichero, rutaRemota));
  }

  private static String rutaRemota(String nomFichero, String rutaRemota) {
    if (rutaRemota == null || rutaRemota.length() == 0) return nomFichero;
    return rutaRemota.endsWith("/") ? rutaRemota + nomFichero : rutaRemota + "/" + nomFichero;
  }
}
