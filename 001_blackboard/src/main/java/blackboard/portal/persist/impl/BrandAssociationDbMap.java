/*
 * Builds, once at class load, the static map from a brand association's attribute names to
 * brand_association columns. BrandAssociationDbLoaderImpl's select and
 * BrandAssociationDbPersisterImpl's save and delete all use this map.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;

/**
 * Maps {@link BrandAssociation} to the brand_association table. A null institution role means the
 * association applies to all roles.
 */
public final class BrandAssociationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( BrandAssociation.class, "brand_association" );

  static
  {
    // The final true marks pk1 as the key column behind the "id" name that the loader orders by
    // and the persister's delete filters on.
    MAP.addMapping( new IdMapping( "id", BrandAssociation.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    // Holds the date that BrandAssociationDbPersisterImpl stamps just before each save.
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "PortalBrandingId", PortalBranding.DATA_TYPE, "portal_branding_pk1", Use.INPUT,
                                   Use.INPUT, false ) );
    // This column may be left unset; the loader reads such rows as applying to every role on their
    // host.
    MAP.addMapping( new IdMapping( "PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Use.INPUT,
                                   Use.INPUT, false ) );
    // Host names are compared without regard to case in the loader's memory scan, not in SQL.
    MAP.addMapping( new StringMapping( "HostName", "host_name", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false ) );
  }

  private BrandAssociationDbMap()
  {
  }
}
