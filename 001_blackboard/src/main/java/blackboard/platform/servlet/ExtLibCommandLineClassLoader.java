package blackboard.platform.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parent class loader of the plug-ins when the platform runs outside a servlet container (command
 * line tools): classes and resources come from the given parent first, then from the extended
 * libraries that the plug-ins registered with {@link ExtendedLibraryClassLoaderManager}.
 */
public class ExtLibCommandLineClassLoader extends ClassLoader
{
  static
  {
    // Registration must happen in this class's own static initializer, before any instance exists.
    // It lets loads of different class names proceed without one lock on the whole loader.
    ClassLoader.registerAsParallelCapable();
  }

  public ExtLibCommandLineClassLoader(ClassLoader parent)
  {
    super(parent);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException
  {
    // This is reached only after the parent has failed, because ClassLoader.loadClass asks the
    // parent first.
    return ExtendedLibraryClassLoaderManager.getInstance().loadExtendedClass(name, false);
  }

  @Override
  protected URL findResource(String name)
  {
    return ExtendedLibraryClassLoaderManager.getInstance().getExtendedResource(name);
  }

  @Override
  protected Enumeration<URL> findResources(String name) throws IOException
  {
    return ExtendedLibraryClassLoaderManager.getInstance().getExtendedResources(name);
  }

  @Override
  public InputStream getResourceAsStream(String name)
  {
    // The parent is asked first, as in getResources; the extended libraries are asked only when
    // the parent has nothing.
    InputStream in = getParent() == null ? null : getParent().getResourceAsStream(name);
    return in != null ? in : ExtendedLibraryClassLoaderManager.getInstance().getExtendedResourceAsStream(name);
  }

  /**
   * @return the resources of the parent followed by those of the extended libraries, without repeats
   */
  @Override
  public Enumeration<URL> getResources(String name) throws IOException
  {
    Set<URL> all = new LinkedHashSet<URL>();
    if (getParent() != null)
    {
      all.addAll(Collections.list(getParent().getResources(name)));
    }
    all.addAll(Collections.list(findResources(name)));
    return Collections.enumeration(all);
  }
}
