// Stand-in for the framework's annulled demand itinerary: an itinerary read from the annulled history.
package net.obj;

import java.util.Map;

public class InfoItinAnulat extends InfoItinServer {
  public InfoItinAnulat() {
  }

  public InfoItinAnulat(Map info) {
    super(info);
  }
}
