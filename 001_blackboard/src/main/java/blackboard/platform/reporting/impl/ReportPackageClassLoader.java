package blackboard.platform.reporting.impl;

import blackboard.platform.reporting.ReportPackage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of one report package: finds classes and resources (such as the package's
 * "common" bundles) in the package folder, after asking the platform's own class loader.
 */
public class ReportPackageClassLoader extends URLClassLoader
{
  private final ReportPackage _package;

  /**
   * Only the package folder is on its class path; jars under lib are not, unlike PackageURLs.
   */
  public ReportPackageClassLoader(ReportPackage reportPackage)
  {
    // The parent is the loader of the platform classes, so a class found both there and in the
    // package folder comes from the platform.
    super(new URL[] { toUrl(reportPackage.getPath()) }, ReportPackage.class.getClassLoader());
    _package = reportPackage;
  }

  /**
   * @return the package this loader reads from
   */
  public ReportPackage getReportPackage()
  {
    return _package;
  }

  private static URL toUrl(File dir)
  {
    try
    {
      return dir.toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException("Report package folder cannot be a class path entry: " + dir, e);
    }
  }
}
