/*
 * Builds, once when the class is initialized, the one shared map between ContentHandler objects
 * and rows of the content_handlers table. Each addMapping call ties a named ContentHandler field
 * to a column. The fields cover the pk1 key, string columns for handle, name, application, five
 * HTTP action columns and two icons, the ids of the owning plug-in and of proxy tool and LTI
 * placement rows, three indicator flags and the availability enum. The static block finishes
 * before any code can read MAP, so readers always see every mapping.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.navigation.ToolSettings;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.PlugIn;

/**
 * DbMap for {@link ContentHandler}: table content_handlers.
 */
public class ContentHandlerDbMap
{
  /**
   * Assigned once, by the static block below; callers share this single instance rather than
   * building their own.
   */
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(ContentHandler.class, "content_handlers");
    // The only mapping marked as the primary key (last argument true), and the only one that
    // passes OUTPUT and NONE rather than INPUT for both uses.
    MAP.addMapping(new IdMapping("id", ContentHandler.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Handle", "handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Application", "application", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionCreate", "http_actn_create", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionModify", "http_actn_modify", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionRemove", "http_actn_remove", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionView", "http_actn_view", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionCpView", "http_actn_cp_view", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("IconToolbar", "icon_toolbar", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("IconList", "icon_list", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Links the row to its plug-in through plugins_pk1, typed with PlugIn.DATA_TYPE, whereas the
    // next two id mappings carry NULL_DATA_TYPE.
    MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ProxyToolId", blackboard.persist.DataType.NULL_DATA_TYPE, "proxy_tools_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("BasicLTIPlacementId", blackboard.persist.DataType.NULL_DATA_TYPE, "blti_placement_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Available", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Alignable", "alignable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CanCopy", "can_copy_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Receives every constant of ToolSettings.Availability, the set it converts the availability
    // column to and from.
    MAP.addMapping(new JavaEnumMapping<ToolSettings.Availability>("Availability", "availability", Mapping.Use.INPUT,
                                                                  Mapping.Use.INPUT, ToolSettings.Availability.values()));
  }
}
