/*
 * Builds the attribute-to-column map for course_users rows once, when the class is first
 * initialized, so any reader of MAP sees every mapping already registered. Other queries name
 * columns through the attribute names registered here. GroupMembershipDAO and
 * GroupMembershipDbLoaderImpl join this map as "cu" and filter on "RowStatus", "UserId" and
 * "Role", so renaming one of these attributes breaks those criteria.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.TimeLimitAccomodationMapping;

/**
 * Maps CourseMembership attributes to the course_users table. The role is stored as the course
 * role identifier ("P", "S", ...), which is also what the Role attribute holds.
 */
public class CourseMembershipDbMap
{
  /** Full membership map over course_users. */
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseMembership.class, "course_users");

  /**
   * The mappings are added in the order of the calls below. MAP is final but is still filled in
   * here, after the field initializer has created it.
   */
  static
  {
    // Only the id mapping combines Use.OUTPUT with Use.NONE and passes true as its last flag. It
    // is set up unlike every attribute column, which all pass false.
    MAP.addMapping(new IdMapping("id", CourseMembership.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // The modification date is the only attribute mapped with Use.NONE in both use positions,
    // where every other attribute column uses Use.INPUT twice.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // Each IdMapping carries the data type of the object it points to, so users_pk1 is read back
    // as a user Id rather than a bare key.
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    // Both CourseId and ChildCourseId are typed as course Ids, on separate columns.
    MAP.addMapping(new IdMapping("ChildCourseId", Course.DATA_TYPE, "child_crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    // The role column holds the identifier string. GroupMembershipDbLoaderImpl compares it with
    // role.getIdentifier(), so the two must stay in the same form.
    MAP.addMapping(new StringMapping("Role", "role", Use.INPUT, Use.INPUT, false));
    // Unlike the other mappings, the file mapping takes a null third argument and two trailing
    // flags.
    MAP.addMapping(new BbFileMapping("ImageFile", "image", null, Use.INPUT, Use.INPUT, false, true));
    // The three long-text attributes (Introduction, Notes and PersonalInfo) pass an extra trailing
    // true that the Role mapping does not.
    MAP.addMapping(new StringMapping("Introduction", "intro", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Notes", "notes", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("PersonalInfo", "pinfo", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("HasCartridgeAccess", "cartridge_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ReceiveEmail", "receive_email_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IncludedInRoster", "roster_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLimitedGrader", "limited_grader_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("DisplayOrder", "display_order", Use.INPUT, Use.INPUT, false));
    // The group membership queries treat RowStatus 0 as an enabled course membership and drop
    // every other value.
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatusCrsDisable", "row_status_crs_disable", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentDate", "enrollment_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastAccessDate", "last_access_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("BypassCourseAvailabilityUntil", "bypass_course_avail_until", Use.INPUT,
                                       Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ColorIndex", "color_index", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("UserHasHidden", "user_has_hidden_ind", Use.INPUT, Use.INPUT, false));
    // The due-date accommodation is a plain integer column.
    MAP.addMapping(new IntegerMapping("DueDateAccommodation", "due_date_exception", Use.INPUT, Use.INPUT, false));
    // The time-limit accommodation is read and written through its own mapping type instead of
    // IntegerMapping.
    MAP.addMapping(new TimeLimitAccomodationMapping("TimeLimitAccommodation", "time_limit_exception", Use.INPUT,
                                                    Use.INPUT, false));
  }
}
