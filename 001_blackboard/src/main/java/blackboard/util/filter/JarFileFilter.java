package blackboard.util.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the JAR files (name ending in ".jar", any case) of a folder.
 */
public class JarFileFilter implements FileFilter
{
  @Override
  public boolean accept(File file)
  {
    // isFile() excludes a folder named like "lib.jar"; the lower-casing accepts "APP.JAR".
    return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
  }
}
