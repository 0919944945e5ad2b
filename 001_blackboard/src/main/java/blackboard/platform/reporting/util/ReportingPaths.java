package blackboard.platform.reporting.util;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;

/**
 * Where the reporting files live on disk. Report definitions are kept in packages, one folder per
 * package (holding manifest.xml, the report designs and their bundles), under the report
 * definition root.
 */
public final class ReportingPaths
{
  /** Folder of the report definition packages, relative to the platform home folder. */
  public static final String REPORT_DEF_DIR = "reporting" + File.separator + "reportdefs";

  private ReportingPaths()
  {
  }

  /**
   * @return the folder that holds every report definition package
   */
  public static File getReportDefRoot()
  {
    // Reads the platform folder from the configuration service on every call rather than keeping
    // it.
    return new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), REPORT_DEF_DIR);
  }

  /**
   * @param packageName name of a report package
   * @return the folder of that package
   */
  public static File getReportDefRoot(String packageName)
  {
    // A null packageName throws NullPointerException.
    return new File(getReportDefRoot(), packageName);
  }
}
