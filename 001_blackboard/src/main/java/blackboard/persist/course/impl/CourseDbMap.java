/*
 * Describes how Course objects map to columns of the course_main table through one static
 * DbObjectMap, MAP. The static block fills MAP with one mapping per property: ids, strings, clobs,
 * dates, numbers, booleans and a file. It also adds enum mappings that bind each enum constant to
 * the code stored in its column. When rows are read, newObjectInstance uses the service level
 * mapping to choose whether a row becomes an Organization or a plain Course.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.data.course.Classification;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.data.course.Organization;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CourseDbMap extends DbBbObjectMap
{

  /**
   * Takes the data class and the table name; the only instance created here is MAP, for Course and
   * course_main.
   */
  public CourseDbMap(Class<?> inKey, String inTable)
  {
    super(inKey, inTable);
  }


  /**
   * Dynamically creates different object types based on type, Community or Course.
   * 
   * @see blackboard.persist.impl.mapping.DbObjectMap#newObjectInstance(ResultSet,
   *      String)
   */
  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // Reads the row's service_level column through the ServiceLevelType mapping added in the
    // static block, so that mapping must stay registered under this name. Example: a stored "C"
    // unmarshalls to COMMUNITY and the row becomes an Organization, while "F", "R", "T" or "S"
    // give a plain Course.
    Mapping map = getMapping("ServiceLevelType");
    Course.ServiceLevel type = (Course.ServiceLevel)map.unmarshall(null, rst, strTableAlias);

    return (Course.ServiceLevel.COMMUNITY == type) ? new Organization() : new Course();
  }

  /**
   * Created before the static block because static initializers run in textual order; moving this
   * line below the block would leave MAP null while mappings are added.
   */
  public final static DbObjectMap MAP = new CourseDbMap(Course.class, "course_main");

  /**
   * Blank finals, so the static block must assign each exactly once; as public fields they give
   * other code access to the enum bindings, and each is also added to MAP.
   */
  public final static BbEnumMapping ENROLLMENT_TYPE_MAPPING;
  public final static BbEnumMapping DURATION_TYPE_MAPPING;
  public final static BbEnumMapping PACE_TYPE_MAPPING;
  public final static BbEnumMapping SERVICE_LEVEL_TYPE_MAPPING;
  public final static BbEnumMapping NAV_STYLE_MAPPING;
  public final static BbEnumMapping CONTENTVIEW_TYPE_MAPPING;
  public final static BbEnumMapping ULTRA_STATUS_MAPPING;
  public final static BbEnumMapping COURSE_VIEW_OPTION_MAPPING;
  
  static
  {

    // The primary key pk1 has the usage pair Use.OUTPUT, Use.NONE and is the only mapping here
    // with true right after its usages; the two dates below use Use.NONE twice.
    MAP.addMapping(new IdMapping("id", Course.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("ButtonStyleId", ButtonStyle.DATA_TYPE, "buttonstyles_pk1", Use.INPUT, Use.INPUT,
                                 false));

    // The cartridge, import task, convert task and conversion report ids use
    // DataType.NULL_DATA_TYPE rather than the data type of a specific class.
    MAP.addMapping(new IdMapping("CartridgeId", DataType.NULL_DATA_TYPE, "cartridge_pk1", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new IdMapping("ClassificationId", Classification.DATA_TYPE, "classifications_pk1", Use.INPUT,
                                 Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "course_name", Use.INPUT, Use.INPUT, false, true));
    // CourseId has Use.NONE as its second usage, unlike Title and most other columns; Uuid below
    // has the same pair.
    MAP.addMapping(new StringMapping("CourseId", "course_id", Use.INPUT, Use.NONE, false));
    MAP.addMapping(new ClobMapping("Description", "course_desc", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
    // course_id and batch_uid mapped here are also the values CourseCache builds its lookup keys
    // from.
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Use.INPUT, Use.INPUT,false, true));

    // Every enum mapping follows one pattern: bind each constant to its column code, set a
    // fallback with setDefault, then add it to MAP. Example: Enrollment.SELF_ENROLLMENT is stored
    // in enroll_option as "S".
    ENROLLMENT_TYPE_MAPPING = new BbEnumMapping("EnrollmentType", "enroll_option", Use.INPUT,
        Use.INPUT, false);
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.INSTRUCTOR_LED, "I");
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.SELF_ENROLLMENT, "S");
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.EMAIL_ENROLLMENT, "E");
    ENROLLMENT_TYPE_MAPPING.setDefault(Course.Enrollment.DEFAULT);
    MAP.addMapping(ENROLLMENT_TYPE_MAPPING);

    DURATION_TYPE_MAPPING = new BbEnumMapping("DurationType", "duration", Use.INPUT, Use.INPUT, false);
    DURATION_TYPE_MAPPING.bind(Course.Duration.CONTINUOUS, "C");
    DURATION_TYPE_MAPPING.bind(Course.Duration.DATE_RANGE, "R");
    DURATION_TYPE_MAPPING.bind(Course.Duration.FIXED_NUM_DAYS, "D");
    DURATION_TYPE_MAPPING.bind(Course.Duration.USE_TERM, "T");
    DURATION_TYPE_MAPPING.setDefault(Course.Duration.DEFAULT);
    MAP.addMapping(DURATION_TYPE_MAPPING);

    PACE_TYPE_MAPPING = new BbEnumMapping("PaceType", "pace", Use.INPUT, Use.INPUT, false);
    // The code "I" also appears in the enrollment mapping; the two live in separate columns,
    // enroll_option and pace, so they don't clash.
    PACE_TYPE_MAPPING.bind(Course.Pace.INSTRUCTOR_LED, "I");
    PACE_TYPE_MAPPING.bind(Course.Pace.SELF_PACED, "S");
    PACE_TYPE_MAPPING.setDefault(Course.Pace.DEFAULT);
    MAP.addMapping(PACE_TYPE_MAPPING);

    SERVICE_LEVEL_TYPE_MAPPING = new BbEnumMapping("ServiceLevelType", "service_level", Use.INPUT,
        Use.INPUT, false);
    // COMMUNITY's "C" is the value newObjectInstance tests for; changing this code changes which
    // rows load as Organization.
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.COMMUNITY, "C");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.FULL, "F");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.REGISTERED, "R");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.TEST_DRIVE, "T");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.SYSTEM, "S");
    SERVICE_LEVEL_TYPE_MAPPING.setDefault(Course.ServiceLevel.DEFAULT);
    MAP.addMapping(SERVICE_LEVEL_TYPE_MAPPING);

    // Storage limits use LongMapping, so abs_limit, soft_limit and upload_limit are read as long
    // values.
    MAP.addMapping(new LongMapping("AbsoluteLimit", "abs_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("SoftLimit", "soft_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("UploadLimit", "upload_limit", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentStartDate", "enroll_start_date", Use.INPUT,
        Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentEndDate", "enroll_end_date", Use.INPUT, Use.INPUT,
        false));

    MAP.addMapping(new IntegerMapping("NumDaysOfUse", "days_of_use", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FloatMapping("Fee", "fee", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("EnrollmentAccessCode", "enroll_access_code", Use.INPUT,
        Use.INPUT, false, true));

    MAP.addMapping(new BbFileMapping("BannerImageFile", "banner_url", null, Use.INPUT, Use.INPUT,
        false, true));
    MAP.addMapping(new StringMapping("BannerAltText", "banner_alt", Use.INPUT, Use.INPUT, false,
        true));

    MAP.addMapping(new StringMapping("InstitutionName", "institution_name", Use.INPUT, Use.INPUT,
        false, true));

    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLocaleEnforced", "is_locale_enforced", Use.INPUT,
        Use.INPUT, false));

    NAV_STYLE_MAPPING = new BbEnumMapping("NavStyle", "navigation_style", Use.INPUT,
        Use.INPUT, false);
    // These codes are the full words BUTTON and TEXT rather than single letters, so
    // navigation_style holds these strings.
    NAV_STYLE_MAPPING.bind(Course.NavStyle.BUTTON, "BUTTON");
    NAV_STYLE_MAPPING.bind(Course.NavStyle.TEXT, "TEXT");
    NAV_STYLE_MAPPING.setDefault(Course.NavStyle.DEFAULT);
    MAP.addMapping(NAV_STYLE_MAPPING);
    
    MAP.addMapping(new StringMapping("NavColorFg", "textcolor", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("NavColorBg", "background_color", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsNavCollapsible", "collapsible_ind", Use.INPUT, Use.INPUT,
        false));

    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowInCatalog", "catalog_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLockedOut", "lockout_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("HasDescriptionPage", "desc_page_ind", Use.INPUT, Use.INPUT,
        false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT,
        false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT,Use.INPUT, 
        false));
    
    // Codes within one mapping must differ so that a stored value unmarshalls to only one
    // constant; TEXT_ICON_ONLY therefore takes "X", as "T" is TEXT_ONLY.
    CONTENTVIEW_TYPE_MAPPING = new BbEnumMapping("DefaultContentView", "default_content_view", Use.INPUT,
        Use.INPUT, false);
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.ICON_ONLY, "I");
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.TEXT_ONLY, "T");
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.TEXT_ICON_ONLY, "X");
    CONTENTVIEW_TYPE_MAPPING.setDefault(Course.ContentView.DEFAULT);
    MAP.addMapping(CONTENTVIEW_TYPE_MAPPING);
    
    MAP.addMapping(new LongMapping("AsmtUpgradeVersion", "asmt_upgrade_version", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("AsmtUpgradeFlags", "asmt_upgrade_flags", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new BooleanMapping("HonorTermAvailablity", "honor_term_avail_ind", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new IdMapping("CourseThemeId", CourseTheme.DATA_TYPE, "course_theme_pk1", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new IdMapping("ImportTaskId", DataType.NULL_DATA_TYPE, "import_task_pk1", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new IdMapping("ConvertTaskId", DataType.NULL_DATA_TYPE, "convert_task_pk1", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new IdMapping("UltraConversionReportId", DataType.NULL_DATA_TYPE, "ultra_conversion_report_id", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("Uuid", "uuid", Use.INPUT, Use.NONE, false, false));
    MAP.addMapping(new StringMapping("CopyFromUuid", "copy_from_uuid", Use.INPUT, Use.INPUT, false, false));
    
    // Unlike the earlier enum mappings, setDefault gets null here instead of a DEFAULT constant,
    // so no enum constant is named as the fallback; the same holds for UltraStatus below.
    COURSE_VIEW_OPTION_MAPPING = new BbEnumMapping("CourseViewOption", "course_view_option", Use.INPUT, Use.INPUT, false);
    COURSE_VIEW_OPTION_MAPPING.bind(Course.CourseViewOption.INSTRUCTOR_CHOICE, "I");
    COURSE_VIEW_OPTION_MAPPING.bind(Course.CourseViewOption.CHOOSE_ULTRA, "U");
    COURSE_VIEW_OPTION_MAPPING.bind(Course.CourseViewOption.CHOOSE_CLASSIC, "C");
    COURSE_VIEW_OPTION_MAPPING.setDefault(null);
    MAP.addMapping(COURSE_VIEW_OPTION_MAPPING);
    
    // UNDECIDED takes "N", while "U" belongs to ULTRA_DECIDED and "C" to CLASSIC_DECIDED, so each
    // stored code names one constant.
    ULTRA_STATUS_MAPPING = new BbEnumMapping("UltraStatus", "ultra_status", Use.INPUT, Use.INPUT, false);
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.UNDECIDED, "N");
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.CLASSIC_DECIDED, "C");
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.ULTRA_DECIDED, "U");
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.ULTRA_PREVIEW, "P");
    ULTRA_STATUS_MAPPING.setDefault(null);
    MAP.addMapping(ULTRA_STATUS_MAPPING);
    MAP.addMapping(new BooleanMapping("IsClosed", "is_closed_ind", Use.INPUT, Use.INPUT, false));
 }

}
