/*
 * Builds, once in a static initializer, the single DbObjectMap that ties each User attribute to a
 * users column, together with how that column takes part in inserts and updates. Most columns take
 * the object's value on both. Some are handled differently: pk1 is only read back, uuid is written
 * only on insert, and the created, modified and last login dates are left out of both. The
 * system_role column goes through SYSTEM_ROLE_MAPPING, which converts between User.SystemRole
 * constants and their stored identifiers. That mapping is also exposed as its own public field.
 */
package blackboard.persist.user.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps User properties to the columns of the users table. Each mapping name is the name of the
 * User attribute it reads and writes; the loaders and searches address columns by these names.
 */
public class UserDbMap
{
  /** Full user map over the users table. */
  public static final DbObjectMap MAP = new DbBbObjectMap(User.class, "users");

  /** Binds User.SystemRole values to the system_role column. */
  public static final BbEnumMapping SYSTEM_ROLE_MAPPING;

  /**
   * Runs once at class initialization, so every mapping is in MAP before any other class can reach
   * MAP or SYSTEM_ROLE_MAPPING.
   */
  static
  {
    // The primary key is read back from the database and never written from the object.
    MAP.addMapping(new IdMapping("id", User.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // Both uses are NONE, so the User's creation and modification dates are not written through
    // this map on insert or on update.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));

    // The user_id column holds the login name, not the key; the numeric key is pk1 above, so a
    // condition on "UserName" compares names.
    MAP.addMapping(new StringMapping("UserName", "user_id", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Password", "passwd", Use.INPUT, Use.INPUT, false));
    // UserCache stores each user under its batch uid and its uuid as well, and skips either key
    // when the value is null.
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Use.INPUT, Use.INPUT, false, true));
    // The uuid is set once on insert and never updated.
    MAP.addMapping(new StringMapping("Uuid", "uuid", Use.INPUT, Use.NONE, false));
    // Stored as an Id of BbDataSource's data type; UserRoleDbMap maps a data_src_pk1 column of its
    // own under the same mapping name.
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT,
                                 false));
    // This column holds the user's primary institution role; secondary roles are separate
    // user_roles rows mapped by UserRoleDbMap under the same name, PortalRoleId.
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Use.INPUT,
                                 Use.INPUT, false));

    // Assigned exactly once, as the static final field requires, and fully bound and given its
    // default before it joins MAP below.
    SYSTEM_ROLE_MAPPING = new BbEnumMapping("SystemRole", "system_role", Use.INPUT, Use.INPUT, false);
    // Stored values are the identifiers of the system_roles table (User.SystemRole.getIdentifier()).
    // NONE shares USER's identifier; it is bound first so that the code reads back as USER.
    SYSTEM_ROLE_MAPPING.bind(User.SystemRole.NONE, User.SystemRole.NONE.getIdentifier());
    // Keep USER in this array and keep the NONE binding before the loop: as noted above, the order
    // of binds decides which constant the shared identifier reads back as.
    for (User.SystemRole role : new User.SystemRole[] { User.SystemRole.SYSTEM_ADMIN, User.SystemRole.SYSTEM_SUPPORT,
        User.SystemRole.ACCOUNT_ADMIN, User.SystemRole.COURSE_CREATOR, User.SystemRole.COURSE_SUPPORT,
        User.SystemRole.USER, User.SystemRole.OBSERVER, User.SystemRole.GUEST })
    {
      SYSTEM_ROLE_MAPPING.bind(role, role.getIdentifier());
    }
    // A value with no binding reads as the default role.
    SYSTEM_ROLE_MAPPING.setDefault(User.SystemRole.DEFAULT);
    // Registered under the attribute name SystemRole, so queries address this column by that name
    // like any other mapping.
    MAP.addMapping(SYSTEM_ROLE_MAPPING);

    // These name, contact and address strings are written on both insert and update, and unlike
    // Locale and the columns after it they pass a sixth argument of true.
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GivenName", "firstname", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("MiddleName", "middlename", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("FamilyName", "lastname", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("OtherName", "othername", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Suffix", "suffix", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Email", "email", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("StudentId", "student_id", Use.INPUT, Use.INPUT, false, true));
    // Unlike createdDate and modifiedDate, the birth date is a Calendar taken from the User on
    // both insert and update.
    MAP.addMapping(new CalendarMapping("BirthDate", "birthdate", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Company", "company", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("JobTitle", "job_title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Department", "department", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Street1", "street_1", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Street2", "street_2", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("City", "city", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("State", "state", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ZipCode", "zip_code", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Country", "country", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("BusinessPhone1", "b_phone_1", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("BusinessPhone2", "b_phone_2", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("BusinessFax", "b_fax", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("HomePhone1", "h_phone_1", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("HomePhone2", "h_phone_2", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("MobilePhone", "m_phone", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("WebPage", "webpage", Use.INPUT, Use.INPUT, false, true));
    // Locale through CloudId omit the sixth argument that the name and contact strings above pass
    // as true.
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("CDRomDrivePC", "cdromdrive_pc", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("CDRomDriveMac", "cdromdrive_mac", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("CloudAvatarURL", "cloud_avatar_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("CloudId", "cloud_id", Use.INPUT, Use.INPUT, false));

    // Each of these flags is stored in an *_ind column and converted by BooleanMapping, and each
    // is written on insert and on update.
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsInfoPublic", "public_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowEmailInfo", "show_email_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowAddressInfo", "show_address_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowWorkInfo", "show_work_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowAddContactInfo", "show_add_contact_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ReceiveEmail", "receive_email_ind", Use.INPUT, Use.INPUT, false));
    // Spelled RowStatus here and in UserRoleDbMap, while both observer maps spell theirs
    // rowStatus, so a query must use the spelling of the map it runs against.
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
    // The last login date is written by its own update statement, never through this map.
    MAP.addMapping(new CalendarMapping("LastLoginDate", "last_login_date", Use.NONE, Use.NONE, false));
  }
}
