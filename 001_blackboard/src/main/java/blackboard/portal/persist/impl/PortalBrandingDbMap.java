/*
 * Builds, once at class load, the static map between PortalBranding's attribute keys and
 * portal_branding columns. It covers the branding's name, virtual host, theme and color palette
 * ids, default flag and course-name setting.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.portal.data.PortalBranding;

/**
 * Maps {@link PortalBranding} to the portal_branding table.
 */
public final class PortalBrandingDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( PortalBranding.class, "portal_branding" );

  static
  {
    MAP.addMapping( new IdMapping( "id", PortalBranding.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    // PortalBrandingDbPersisterImpl sets this to the current time just before each save.
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "Name", "name", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "VirtualHost", "virtual_host", Use.INPUT, Use.INPUT, false ) );
    // The theme and color palette ids are typed with Theme's and ColorPalette's data types,
    // matching the keys PortalBranding sets to UNSET_ID in its constructor.
    MAP.addMapping( new IdMapping( "ThemeId", Theme.DATA_TYPE, "theme_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "ColorPaletteId", ColorPalette.DATA_TYPE, "color_palette_pk1", Use.INPUT,
                                   Use.INPUT, false ) );
    // Backs isDefault and setIsDefault through the DefaultInd key.
    MAP.addMapping( new BooleanMapping( "DefaultInd", "default_ind", Use.INPUT, Use.INPUT, false ) );
    // Reads and writes stored values against the constants returned by values(), so changing the
    // enum's constants changes what this mapping can load. A new branding starts as
    // COURSENAMEANDID.
    MAP.addMapping( new JavaEnumMapping<PortalBranding.CourseNameUsageType>( "CourseNameUsage", "course_name_usage",
        Use.INPUT, Use.INPUT, PortalBranding.CourseNameUsageType.values() ) );
  }

  private PortalBrandingDbMap()
  {
  }
}
