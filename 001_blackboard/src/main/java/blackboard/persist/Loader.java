package blackboard.persist;

import blackboard.base.AppVersion;

/**
 * A loader reads persistent objects of one kind. The BbPersistenceManager creates each loader from
 * its binding and calls {@link #init} before handing it out.
 */
public interface Loader
{
  /**
   * Binds the loader to the manager whose Container it reads and to the application version.
   */
  void init( BbPersistenceManager pm, AppVersion appVersion );

  /**
   * @return the application version given to init
   */
  AppVersion getAppVersion();
}
