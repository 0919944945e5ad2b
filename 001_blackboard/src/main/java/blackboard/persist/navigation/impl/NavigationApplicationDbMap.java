/*
 * Builds the column mapping that the navigation application loader and persister hand to their
 * queries and to doPersist. The mapping is filled once, in the static block, when the class is
 * first initialized. Each mapping pairs a property name with a column. The loader's where clauses
 * (Application, PlugInId, ProxyToolId, IsCourseTool, IsOrgTool, IsSystemTool) use these same
 * property names, so renaming one here breaks those queries.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.proxytool.dao.ProxyTool;

/**
 * Maps {@link NavigationApplication} (a tool of the platform) to the navigation_application table.
 * The availability settings are stored as the names of {@link Availability}.
 */
public class NavigationApplicationDbMap
{
  /**
   * Must stay declared above the static block, because static initialization runs in textual
   * order. The static block and addAvailability add to MAP as that initialization proceeds; with
   * the declaration moved below, addAvailability would add to a null field.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(NavigationApplication.class, "navigation_application");

  static
  {
    // The key column pk1 is the only mapping here with Use.OUTPUT and Use.NONE; every other
    // mapping in the block uses Use.INPUT twice.
    MAP.addMapping(new IdMapping("id", NavigationApplication.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false));
    // Label and Description take a sixth argument, true, that the other string mappings leave out.
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("LargeIcon", "large_icon", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("SmallIcon", "small_icon", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TreeIcon", "tree_icon", Use.INPUT, Use.INPUT, false));
    // These links to what provides the tool can be null. loadByTypeAndFilter's BB filter selects
    // exactly the rows where PlugInId and ProxyToolId are both null.
    MAP.addMapping(new IdMapping("BasicLTIPlacementId", BasicLTIPlacement.DATA_TYPE, "blti_placement_pk1", Use.INPUT,
                                 Use.INPUT, false));
    MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ProxyToolId", ProxyTool.DATA_TYPE, "proxy_tools_pk1", Use.INPUT, Use.INPUT, false));
    // loadByTypeAndFilter queries one of IsCourseTool, IsOrgTool or IsSystemTool, and any type
    // other than COURSE or ORG falls to IsSystemTool. IsGroupTool and IsDisabled are not queried
    // by that method.
    MAP.addMapping(new BooleanMapping("IsSystemTool", "system_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsCourseTool", "course_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrgTool", "org_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsGroupTool", "group_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsDisabled", "disabled_ind", Use.INPUT, Use.INPUT, false));
    // Nine Availability columns, one for each context (system, course, org) and each kind of
    // access (enabled, guest, observer), all added through addAvailability.
    addAvailability("SystemEnabledStatus", "system_enabled");
    addAvailability("SystemGuestAccessEnabledStatus", "system_guest_enabled");
    addAvailability("SystemObserverAccessEnabledStatus", "system_observer_enabled");
    addAvailability("CourseEnabledStatus", "course_enabled");
    addAvailability("CourseGuestAccessEnabledStatus", "course_guest_enabled");
    addAvailability("CourseObserverAccessEnabledStatus", "course_observer_enabled");
    addAvailability("OrgEnabledStatus", "org_enabled");
    addAvailability("OrgGuestAccessEnabledStatus", "org_guest_enabled");
    addAvailability("OrgObserverAccessEnabledStatus", "org_observer_enabled");
    // The course and org group settings cover the same three kinds of access, but as boolean
    // indicators rather than Availability values.
    MAP.addMapping(new BooleanMapping("CourseGroupEnabled", "course_group_enabled_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CourseGroupGuestAccessEnabled", "course_group_guest_enabled_ind", Use.INPUT,
                                      Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CourseGroupObserverAccessEnabled", "course_group_obsrvr_enabled_ind",
                                      Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("OrgGroupEnabled", "org_group_enabled_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("OrgGroupGuestAccessEnabled", "org_group_guest_enabled_ind", Use.INPUT,
                                      Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("OrgGroupObserverAccessEnabled", "org_group_obsrvr_enabled_ind", Use.INPUT,
                                      Use.INPUT, false));
  }

  /**
   * Keeps each of the nine availability columns to one name and column pair. Every one of them is
   * given the full Availability.values() array, and, unlike the other mappings, no trailing
   * boolean.
   */
  private static void addAvailability(String name, String column)
  {
    MAP.addMapping(new JavaEnumMapping<Availability>(name, column, Use.INPUT, Use.INPUT, Availability.values()));
  }
}
