/*
 * Maps UserRegistryEntry properties to user_registry columns, and also supplies a variant of that
 * mapping for multi-user loads. The static block fills MAP once, when the class loads.
 * getFilteredMap copies MAP and replaces only its UserId mapping. Loaders refer to properties by
 * the names registered here, such as "Key", "Value" and "UserId".
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class UserRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(UserRegistryEntry.class, "user_registry");

  static
  {
    MAP.addMapping(new IdMapping("id", UserRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));

    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));

    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // UserId spans two columns here, users_pk1 and users_sos_id_pk2.
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", "users_sos_id_pk2", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isRequired", "required_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new ClobMapping("longValue", "registry_long_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }

  public static DbObjectMap getFilteredMap()
  {
    // The change is made on a clone, so MAP keeps its two-column UserId mapping.
    DbObjectMap map = (DbObjectMap) MAP.clone();
    map.removeMapping("UserId");
    // The replacement UserId reads users_pk1 alone and uses OUTPUT in both positions, where MAP's
    // mapping uses INPUT.
    map.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    return map;
  }
}
