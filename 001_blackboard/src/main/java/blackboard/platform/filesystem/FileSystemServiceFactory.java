/*
 * Static access point that looks up the file system service in the platform's service manager on
 * each call.
 */
package blackboard.platform.filesystem;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the registered {@link FileSystemService}.
 */
public class FileSystemServiceFactory
{
  /**
   * Private so the class is used only through its static lookup.
   */
  private FileSystemServiceFactory()
  {
  }

  public static FileSystemService getInstance()
  {
    return BbServiceManager.safeLookupService(FileSystemService.class);
  }
}
