/*
 * Builds one IpFilterManagerImpl when the class is initialised and returns that same instance from
 * every getInstance call.
 */
package blackboard.platform.ipfilter;

import blackboard.platform.ipfilter.impl.IpFilterManagerImpl;

/**
 * Hands out the IP filter manager.
 */
public class IpFilterManagerFactory
{
  private static final IpFilterManager INSTANCE = new IpFilterManagerImpl();

  private IpFilterManagerFactory()
  {
  }

  public static IpFilterManager getInstance()
  {
    return INSTANCE;
  }
}
