/*
 * On clone reset, deletes every peer service entry by loading them all and removing each by id.
 */
package blackboard.platform.discovery.impl;

import blackboard.platform.discovery.PeerService;
import blackboard.platform.install.CloneResetHandler;

public class PeerDiscoveryResetHandler implements CloneResetHandler
{
  public void onReset()
  {
    PeerServiceDAO dao = PeerServiceDAO.get();
    for (PeerService service : dao.loadAll()) {
      dao.deleteById(service.getId());
    }
  }
}
