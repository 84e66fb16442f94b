// Stand-in for the natural person data tier's local queries; its only caller just builds it for a session.
package net.intermediacion.personaFisica.local;

import local.seguridad.InterfaceSesionUsuario;

public class PersonaFisicaConsultas {
  public PersonaFisicaConsultas(InterfaceSesionUsuario isu) {
  }
}
