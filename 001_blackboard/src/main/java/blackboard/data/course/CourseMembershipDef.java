/*
 * Declares the string names of course membership attributes as constants on an interface extending
 * BbObjectDef, so code that works with membership attributes by name uses one shared spelling for
 * each key. Only constants are declared, and they inline into callers at compile time.
 */
package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * The Interface CourseMembershipDef.
 */
@PublicAPI
public interface CourseMembershipDef extends BbObjectDef
{

  /**
   * The value is BatchUID, while CourseDef.BATCH_UID is BatchUid; since String comparison is
   * case-sensitive, the two constants are not interchangeable.
   */
  public static final String BATCH_UID = "BatchUID";
  public static final String BYPASS_COURSE_AVAILABILITY_UNTIL = "BypassCourseAvailabilityUntil";
  public static final String CHILD_COURSE_ID = "ChildCourseId";
  public static final String COLOR_INDEX = "ColorIndex";
  /**
   * Same text as CourseDef.COURSE_ID, and distinct from ChildCourseId on the line above.
   */
  public static final String COURSE_ID = "CourseId";
  public static final String DATA_SOURCE_ID = "DataSourceId";
  public static final String DISPLAY_ORDER = "DisplayOrder";
  public static final String DUE_DATE_ACCOMMODATION = "DueDateAccommodation";
  public static final String TIME_LIMIT_ACCOMMODATION = "TimeLimitAccommodation";
  public static final String ENROLLMENT_DATE = "EnrollmentDate";
  public static final String FAVORITE_LINKS = "FavoriteLinks";
  public static final String HAS_CARTRIDGE_ACCESS = "HasCartridgeAccess";
  public static final String IMAGE_FILE = "ImageFile";
  public static final String INCLUDED_IN_ROSTER = "IncludedInRoster";
  public static final String IS_LIMITED_GRADER = "IsLimitedGrader";

  public static final String INTRODUCTION = "Introduction";
  public static final String IS_AVAILABLE = "IsAvailable";
  public static final String LAST_ACCESS_DATE = "LastAccessDate";
  public static final String NOTES = "Notes";
  public static final String PERSONAL_INFO = "PersonalInfo";
  public static final String RECEIVE_EMAIL = "ReceiveEmail";
  public static final String ROLE = "Role";
  public static final String ROW_STATUS = "RowStatus";
  public static final String ROW_STATUS_CACHE = "RowStatusCache";
  public static final String ROW_STATUS_CRS_DISABLE = "RowStatusCrsDisable";
  public static final String USER = "User";
  public static final String USER_HAS_HIDDEN = "UserHasHidden";
  public static final String USER_ID = "UserId";

}
