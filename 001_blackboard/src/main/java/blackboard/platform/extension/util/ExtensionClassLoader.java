package blackboard.platform.extension.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the classes of a plug-in's web application: WEB-INF/classes, then the jars of WEB-INF/lib
 * (in name order), after the parent loader.
 */
public class ExtensionClassLoader extends URLClassLoader
{
  static
  {
    // Must run in this class's static initializer to take effect; it lets classes of different
    // names load at once.
    ClassLoader.registerAsParallelCapable();
  }

  private final String _contextPath;

  /**
   * @param parent the parent loader
   * @param webappDir the web application's folder
   * @param contextPath the application's context path (or unique handle), for diagnostics
   */
  public ExtensionClassLoader(ClassLoader parent, File webappDir, String contextPath)
  {
    // Parent first, as URLClassLoader delegates, so a class the parent has wins over a copy in the
    // web application.
    super(urlsOf(webappDir), parent);
    _contextPath = contextPath;
  }

  private static URL[] urlsOf(File webappDir)
  {
    List<URL> urls = new ArrayList<URL>();
    try
    {
      File classes = new File(webappDir, "WEB-INF/classes");
      // A missing classes folder is skipped.
      if (classes.isDirectory())
      {
        urls.add(classes.toURI().toURL());
      }
      // listFiles gives null when lib is missing or cannot be read; then no jars are added. The
      // suffix match ignores case.
      File[] jars = new File(webappDir, "WEB-INF/lib").listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
      if (jars != null)
      {
        // Sorted by path, so the order of jars, and so which copy of a duplicated class wins, does
        // not depend on the file system.
        Arrays.sort(jars);
        for (File jar : jars)
        {
          urls.add(jar.toURI().toURL());
        }
      }
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException("Bad web application folder " + webappDir, e);
    }
    return urls.toArray(new URL[0]);
  }

  public String getContextPath()
  {
    return _contextPath;
  }

  @Override
  public String toString()
  {
    return "ExtensionClassLoader[" + _contextPath + "]";
  }
}
