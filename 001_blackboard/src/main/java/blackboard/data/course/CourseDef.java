/*
 * Declares the string names of course attributes as constants on an interface that extends
 * BbObjectDef, so code that reads or sets course attributes by name shares one spelling for each
 * key. The interface holds only constants and adds no methods. Most values are the constant name
 * written in camel case, but several differ, so a key must be taken from its constant rather than
 * rebuilt from the constant's name.
 */
package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * The Interface CourseDef.
 */
@PublicAPI
public interface CourseDef extends BbObjectDef
{

  /**
   * Interface fields are implicitly public, static and final, so these modifiers change nothing;
   * each is a compile-time String constant that the compiler inlines into calling classes, so
   * changing a value only takes effect in callers after they are recompiled.
   */
  public static final String ABSOLUTE_LIMIT = "AbsoluteLimit";
  public static final String ALLOW_GUESTS = "AllowGuests";
  public static final String ALLOW_OBSERVERS = "AllowObservers";
  /**
   * The value shortens Assessment to Asmt, as does the flags key on the next line, so neither can
   * be spelled out from the constant name.
   */
  public static final String ASSESSMENT_UPGRADE_VERSION = "AsmtUpgradeVersion";
  public static final String ASSESSMENT_UPGRADE_FLAGS = "AsmtUpgradeFlags";
  public static final String BANNER_ALT_TEXT = "BannerAltText";
  public static final String BANNER_IMAGE_FILE = "BannerImageFile";
  public static final String BATCH_UID = "BatchUid";
  public static final String BUTTON_STYLE = "ButtonStyle";
  public static final String BUTTON_STYLE_ID = "ButtonStyleId";
  public static final String CARTRIDGE = "Cartridge";
  public static final String CARTRIDGE_ID = "CartridgeId";
  public static final String CLASSIFICATION = "Classification";
  public static final String CLASSIFICATION_ID = "ClassificationId";
  public static final String CONVERT_TASK_ID = "ConvertTaskId";
  public static final String COPY_FROM_UUID = "CopyFromUuid";
  public static final String COURSE_ID = "CourseId";
  public static final String COURSE_THEME_ID = "CourseThemeId";
  public static final String COURSE_VIEW_OPTION = "CourseViewOption";
  public static final String DATA_SOURCE_ID = "DataSourceId";
  public static final String DEFAULT_CONTENT_VIEW = "DefaultContentView";
  public static final String DESCRIPTION = "Description";
  public static final String DURATION_TYPE = "DurationType";
  public static final String END_DATE = "EndDate";
  public static final String ENROLLMENT_ACCESS_CODE = "EnrollmentAccessCode";
  public static final String ENROLLMENT_END_DATE = "EnrollmentEndDate";
  public static final String ENROLLMENT_START_DATE = "EnrollmentStartDate";
  public static final String ENROLLMENT_TYPE = "EnrollmentType";
  public static final String FEE = "Fee";
  public static final String HAS_DESCRIPTION_PAGE = "HasDescriptionPage";
  public static final String HONOR_TERM_AVAILABILITY = "HonorTermAvailablity";
  public static final String IMPORT_TASK_ID = "ImportTaskId";
  public static final String INSTITUTION_NAME = "InstitutionName";
  public static final String INSTRUCTORS = "Instructors";
  public static final String IS_CLOSED = "IsClosed";
  public static final String IS_LOCALE_ENFORCED = "IsLocaleEnforced";
  public static final String IS_AVAILABLE = "IsAvailable";
  public static final String IS_LOCKED_OUT = "IsLockedOut";
  public static final String IS_NAV_COLLAPSIBLE = "IsNavCollapsible";
  public static final String LOCALE = "Locale";
  public static final String NAV_COLOR_BG = "NavColorBg";
  public static final String NAV_COLOR_FG = "NavColorFg";
  public static final String NAV_STYLE = "NavStyle";
  public static final String NUM_DAYS_OF_USE = "NumDaysOfUse";
  public static final String PACE_TYPE = "PaceType";
  /**
   * The READONLY_ prefix exists only in the constant names; the values are IsParentCourseFlag and
   * ParentCourseId.
   */
  public static final String READONLY_IS_PARENT = "IsParentCourseFlag";
  public static final String READONLY_PARENT_ID = "ParentCourseId";
  public static final String REGISTRY = "Registry";
  public static final String ROW_STATUS = "RowStatus";
  public static final String SERVICE_LEVEL_TYPE = "ServiceLevelType";
  public static final String SHOW_IN_CATALOG = "ShowInCatalog";
  public static final String SOFT_LIMIT = "SoftLimit";
  public static final String START_DATE = "StartDate";
  public static final String TARGET_AUDIENCE_ID = "TargetAudienceId";
  public static final String TITLE = "Title";
  public static final String ULTRA_CONVERSION_REPORT_ID = "UltraConversionReportId";
  public static final String ULTRA_STATUS = "UltraStatus";
  public static final String UPLOAD_LIMIT = "UploadLimit";
  /**
   * Plain Uuid is a separate key from CopyFromUuid above; the two are not interchangeable.
   */
  public static final String UUID = "Uuid";
  /**
   * Unlike the entries above it, this key sits outside the alphabetical order of the list.
   */
  public static final String BULK_DELETE_TASK_ID = "BulkDeleteTaskId";

}
