// Stand-in for the application server's JNDI naming context: "javax.transaction.UserTransaction" is the request's transaction.
package local.util;

import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ContextoInicial implements InitialContextFactory {
  public Context getInitialContext(Hashtable<?, ?> entorno) throws NamingException {
    return (Context) java.lang.reflect.Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
        (proxy, m, args) -> {
          if (m.getName().equals("lookup") && "javax.transaction.UserTransaction".equals(String.valueOf(args[0]))) {
            return FactoriaConexiones.getUserTransaction();
          }
          if (m.getName().equals("lookup")) throw new NameNotFoundException(String.valueOf(args[0]));
          if (m.getName().equals("close")) return null;
          // Other Context methods, getEnvironment and bind included, throw here, whereas a
          // server's naming context supports them.
          throw new javax.naming.OperationNotSupportedException(m.getName());
        });
  }
}
