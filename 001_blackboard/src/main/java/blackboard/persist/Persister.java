package blackboard.persist;

import blackboard.base.AppVersion;

/**
 * A persister saves and deletes persistent objects of one kind. The BbPersistenceManager creates
 * each persister from its binding and calls {@link #init} before handing it out.
 */
public interface Persister
{
  /**
   * Binds the persister to the manager whose Container it writes and to the application version.
   */
  void init( BbPersistenceManager pm, AppVersion appVersion );

  /**
   * @return the application version given to init
   */
  AppVersion getAppVersion();
}
