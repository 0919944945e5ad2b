/*
 * Builds the static map from ModuleGroup's attribute keys to module_group columns.
 * ModuleGroupDbLoaderImpl and ModuleGroupDbPersisterImpl both use it.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.ModuleGroup;

/**
 * Maps {@link ModuleGroup} to the module_group table.
 */
public final class ModuleGroupDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( ModuleGroup.class, "module_group" );

  static
  {
    MAP.addMapping( new IdMapping( "id", ModuleGroup.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "Title", "title", Use.INPUT, Use.INPUT, false ) );
    // PortalRoleId is the key that ModuleGroup's accessors and the loader's role filter both use.
    // It is stored in institution_roles_pk1 and typed as a PortalRole id.
    MAP.addMapping( new IdMapping( "PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Use.INPUT,
                                   Use.INPUT, false ) );
  }

  private ModuleGroupDbMap()
  {
  }
}
