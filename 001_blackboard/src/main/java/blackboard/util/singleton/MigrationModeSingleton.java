/*
 * Runs the dual file and Redis lock, and after closing it also deletes the file lock's file, so no
 * lock file is left behind once released.
 */
package blackboard.util.singleton;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

/**
 * Migration mode singleton, allows an install to gracefully transition to and from redis mode.
 *
 */
public final class MigrationModeSingleton extends DualModeSingleton
{
  public MigrationModeSingleton(String key)
  {
    super(key);
  }
  
  @Override
  public void close()
  {
    super.close();
    deleteLockFile();
  }
  
  private void deleteLockFile()
  {
    try
    {
      // removeLock(true) throws if deletion fails; the catch below only logs it, so close does not
      // fail because the file could not be removed.
      if (_fileLock != null && _fileLock.lockFileExists())
      {
        _fileLock.removeLock(true);
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError(getLockMessage("error deleting file lock during migration"), t);
    }
  }
}
