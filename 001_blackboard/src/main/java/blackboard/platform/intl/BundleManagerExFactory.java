package blackboard.platform.intl;

/**
 * Returns the {@link BundleManagerEx}, created on first use.
 */
public class BundleManagerExFactory
{
  /**
   * volatile lets the double-checked locking below publish a fully built instance.
   */
  private static volatile BundleManagerEx _instance;

  private BundleManagerExFactory()
  {
  }

  /**
   * @return the extended bundle manager
   */
  public static BundleManagerEx getInstance()
  {
    BundleManagerEx mgr = _instance;
    if (mgr == null)
    {
      synchronized (BundleManagerExFactory.class)
      {
        // Read again under the lock, since another thread may have created the instance after the
        // first check.
        mgr = _instance;
        if (mgr == null)
        {
          mgr = new BundleManagerExImpl();
          _instance = mgr;
        }
      }
    }
    return mgr;
  }
}
