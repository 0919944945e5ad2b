package blackboard.platform.context;

import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;

/**
 * The installation a context runs in.
 */
public interface SystemContext
{
  /** @return the virtual host of the context */
  VirtualHost getVirtualHost() throws VirtualSystemException, PersistenceException;

  /** @return the virtual installation of the context */
  VirtualInstallation getVirtualInstallation() throws VirtualSystemException, PersistenceException;

  /** @return the container collecting audit information for the context's work */
  AuditContainer getAuditContainer();
}
