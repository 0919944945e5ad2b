/*
 * Defines a reduced mapping of User onto the users table that covers only the id, login name, name
 * parts and modified date. The static block fills the shared MAP once, when the class loads, so
 * the map is complete before any caller can read it.
 */
package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class UserDbMapLite
{

  public static final DbBbObjectMap MAP = new DbBbObjectMap(User.class, "users");

  static
  {
    // The key column pk1 maps to id with OUTPUT as its first use, the only mapping here with that
    // setting.
    MAP.addMapping(new IdMapping("id", User.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Login name and the six name columns all take INPUT for both uses, and the column names come
    // from the UserColumnMapping enum names.
    MAP
        .addMapping(new StringMapping("UserName", UserColumnMapping.user_id.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GivenName", UserColumnMapping.firstname.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("MiddleName", UserColumnMapping.middlename.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("FamilyName", UserColumnMapping.lastname.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Title", UserColumnMapping.title.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("OtherName", UserColumnMapping.othername.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Suffix", UserColumnMapping.suffix.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The modified date is mapped with NONE for both uses, unlike the name columns.
    MAP.addMapping(new CalendarMapping("modifiedDate", UserColumnMapping.dtmodified.name(), Mapping.Use.NONE, Mapping.Use.NONE, false));
  }

}
