package blackboard.platform.cx;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Stores the course auto-archive settings in the system registry; values read back fall to the
 * defaults below when no entry is stored.
 */
public class AutoArchiveSettingsManager
{

  private static final String MAX_AGE_VALUE_IN_DAYS_KEY = "auto.archive.client.max.age.days";

  private static final String EXPORT_EXTERNAL_KEY = "auto.archive.client.export.external.content";

  private static final String DEFAULT_MAX_COURSE_AGE = "3650";

  public static int MAX_ALLOWED_MAX_ARCHIVE_AGE = 36500;

  private static final String DEFAULT_EXPORT_EXTERNAL_VALUE = "true";

  /**
   * Factory to get instance of this class.
   */
  public static IFactory<AutoArchiveSettingsManager> Factory = SingletonFactory.getFactory(AutoArchiveSettingsManager.class);

  /**
   * Min allowed max age for automatic archving.
   * The configuration is in days
   */
  public int getMinAllowedMaxArchiveAge()
  {
    // Read on every call, so a changed rolling age takes effect without a restart; a non-numeric
    // setting makes parseInt throw NumberFormatException.
    final String roll = ConfigurationServiceFactory.getInstance().getBbProperty(
        "bbconfig.course.auto.archive.rolling_age_days", "30");
    return Integer.parseInt(roll);
  }

  /**
   * Set the max course age in days for automatic archiving.
   * 
   * @param maxCourseAutoArchiveAge must lie between the min allowed age and MAX_ALLOWED_MAX_ARCHIVE_AGE
   */
  public void setMaxCourseAutoArchiveAge(final int maxCourseAutoArchiveAge) {

    // Both bounds are inclusive: with the default minimum of 30, values 30 through 36500 are
    // accepted and 29 is rejected.
    if ((maxCourseAutoArchiveAge < getMinAllowedMaxArchiveAge()) || (maxCourseAutoArchiveAge > MAX_ALLOWED_MAX_ARCHIVE_AGE)) {
      throw new IllegalArgumentException("Failed setMaxCourseAutoArchiveAge - out of allowed bounds");
    }

    // Stored as a decimal string, so the getter must parse it back.
    SystemRegistryUtil.setString(MAX_AGE_VALUE_IN_DAYS_KEY, String.valueOf(maxCourseAutoArchiveAge));

  }

  /**
   * Get the max course age configuration for automatic archiving
   */
  public int getMaxCourseAutoArchiveAge() {
    // A stored value that is not a number throws NumberFormatException here; with no entry the
    // default of 3650 days is used.
    return Integer.valueOf(SystemRegistryUtil.getString(MAX_AGE_VALUE_IN_DAYS_KEY, DEFAULT_MAX_COURSE_AGE));

  }

  /**
   * Set whether external course content is exported when archiving.
   * 
   * @param exportExternal
   */
  public void setArchiveExternalCourseCountent(final boolean exportExternal) {
    SystemRegistryUtil.setString(EXPORT_EXTERNAL_KEY, String.valueOf(exportExternal));
  }

  /**
   * Whether external course content is exported when archiving.
   */
  public boolean getArchiveExternalCourseCountent() {
    // Any stored text other than "true" (ignoring case) reads as false; with no entry the default
    // is true.
    return Boolean.valueOf(SystemRegistryUtil.getString(EXPORT_EXTERNAL_KEY, DEFAULT_EXPORT_EXTERNAL_VALUE));
  }
}
