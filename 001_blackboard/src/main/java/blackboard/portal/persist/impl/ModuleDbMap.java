/*
 * Builds, once at class load, the static map between Module's attribute keys and portal_modules
 * columns; ModuleDbLoaderImpl selects with it.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Module;

/**
 * Maps {@link Module} (a portal module) to the portal_modules table.
 */
public final class ModuleDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( Module.class, "portal_modules" );

  static
  {
    // Each name here must equal the key Module's constructor and accessors use, such as "ExtRef"
    // for ext_ref. A differing name would bind a key that Module never reads.
    MAP.addMapping( new IdMapping( "id", Module.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "Title", "title", Use.INPUT, Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "Description", "description", Use.INPUT, Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "ExtRef", "ext_ref", Use.INPUT, Use.INPUT, false ) );
    // The Type attribute is stored in the module_type column.
    MAP.addMapping( new StringMapping( "Type", "module_type", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false ) );
  }

  private ModuleDbMap()
  {
  }
}
