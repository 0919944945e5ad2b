package blackboard.platform.reporting;

import blackboard.platform.reporting.impl.ReportPackageClassLoader;
import blackboard.platform.reporting.util.ReportingPaths;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.collections.IteratorUtils;

/**
 * Logical definition of a report package
 * Physically a report package is a directory with description manifest.xml file
 * 
 *
 */
public class ReportPackage
{
  /**
   * One shared empty bundle is used by every package that has no common bundle.
   */
  private final static ResourceBundle NOOP_BUNDLE = new NoopResourceBundle();

  private static final String[] COMMON_PACKAGES = {"blackboard.common"};

  private final String      _name;
  private final ClassLoader _classLoader;
  private final File        _path;
  private final File        _manifest;
  private final long        _timeCreated;
  
  /**
   * Create a new report package with a given name
   * @param name the name of the package
   */
  @SuppressWarnings("removal")
  public ReportPackage(String name)
  {
    _name = name;
    _path = ReportingPaths.getReportDefRoot(_name);
    _manifest = new File(this.getPath(), "manifest.xml");
    _timeCreated = System.currentTimeMillis();

    // The class loader is created in a privileged block so that creating it is not limited by the
    // permissions of the calling code.
    _classLoader = AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> {
      return new ReportPackageClassLoader(ReportPackage.this);
    });
  }
  
  /**
   * @return the name of the package
   */
  public String getName()
  {
    return _name;
  }
  
  /**
   * @return the class loader for this report package
   */
  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  /**
   * @return the common resource bundle for this report package and locale
   */
  public ResourceBundle getCommonBundle(Locale locale)
  {
    try
    {
      // The no-fallback control keeps the lookup from falling back to the default locale's bundle,
      // so a missing locale goes to the base bundle or to NOOP_BUNDLE.
      ResourceBundle.Control rescCtrl = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

      return ResourceBundle.getBundle("common", locale, this.getClassLoader(), rescCtrl);
    }
    catch(MissingResourceException mre)
    {
      return NOOP_BUNDLE;
    }
  }
  
  /**
   * Utility method used to get the root path to this report definition
   * @return the real path to the folder containing resources associated with this report
   */
  public File getPath()
  {
    return _path;
  }

  /**
   * @return whether or not this package has been modified since instantiation
   */
  public boolean isModified()
  {
    try
    {
      // True only when manifest.xml changed after this object was built; lastModified returns 0
      // for a missing file, which gives false.
      return (_timeCreated < _manifest.lastModified());
    }
    catch (SecurityException se)
    {
      return false;
    }
  }

  /**
   * @return the names of any dependency java packages
   */
  public String[] getDependencies()
  {
    return COMMON_PACKAGES;
  }

  /**
   * An empty resource bundle so that we don't have to check for null
   */
  private static final class NoopResourceBundle extends ResourceBundle
  {
    @Override
    protected Object handleGetObject(String key)
    {
      // Throwing here makes every getString fail with MissingResourceException, which bundleLookup
      // handles by keeping the original text.
      throw new MissingResourceException("Noop resource bundle has no keys", "common", key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
      return IteratorUtils.asEnumeration(Collections.emptyList().iterator());
    }
  }
}
