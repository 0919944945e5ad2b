package blackboard.persist;

import blackboard.base.AppVersion;

/**
 * The Container that stands for every remote virtual installation. Its Ids are database keys, but
 * no query runs on it from here: the data lives in a database this host does not reach.
 */
public class RemoteDbContainer extends AbstractDbContainer
{
  /**
   * Created eagerly, so every caller shares this one instance.
   */
  private static final RemoteDbContainer DEFAULT = new RemoteDbContainer();

  protected RemoteDbContainer()
  {
  }

  /**
   * @return the one Container of the remote installations
   */
  public static RemoteDbContainer getDefaultInstance()
  {
    return DEFAULT;
  }

  /**
   * A remote installation runs the same version as this host; the local database's version is
   * returned.
   */
  @Override
  public AppVersion getAppVersion()
  {
    // Needs a current context whose installation has a registered database. Otherwise
    // getBbDatabase throws IllegalStateException.
    return DatabaseContainer.getDefaultInstance().getAppVersion();
  }

  @Override
  public String toString()
  {
    return "RemoteDbContainer";
  }
}
