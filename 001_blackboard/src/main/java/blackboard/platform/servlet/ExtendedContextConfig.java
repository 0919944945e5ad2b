package blackboard.platform.servlet;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * How the container set up a web application's extended libraries: its context path, its root
 * folder, and the packages it provides to the other applications.
 */
public class ExtendedContextConfig
{
  private final String _contextPath;
  private final File _rootDir;
  private final Collection<String> _providedPackages;

  public ExtendedContextConfig(String contextPath, File rootDir, Collection<String> providedPackages)
  {
    _contextPath = contextPath;
    _rootDir = rootDir;
    // Null becomes an empty list. The view is read-only, but it is not a copy, so later changes to
    // the caller's collection show through.
    _providedPackages = providedPackages == null ? Collections.<String> emptyList()
                                                 : Collections.unmodifiableCollection(providedPackages);
  }

  public String getContextPath()
  {
    return _contextPath;
  }

  public File getRootDir()
  {
    return _rootDir;
  }

  public Collection<String> getProvidedPackages()
  {
    return _providedPackages;
  }
}
