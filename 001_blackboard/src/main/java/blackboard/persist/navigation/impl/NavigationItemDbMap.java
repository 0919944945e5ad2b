/*
 * Declares the column mapping for navigation items, built once in the static block. The item
 * loader and persister pass it to their queries and to doPersist, and property names such as
 * InternalHandle, Family, Application and ComponentType are what the loader's where clauses refer
 * to. The two enum properties go through BbEnumMapping, which binds each enum constant to the
 * string stored in its column.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link NavigationItem} to the navigation_item table. An item is one entry point of the
 * platform's navigation (a tool link, a menu item, an admin panel entry), named by its internal
 * handle and grouped by family.
 */
public class NavigationItemDbMap
{
  /**
   * Must stay declared above the static block, which adds to it as static initialization proceeds
   * in textual order.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(NavigationItem.class, "navigation_item");

  /**
   * Public so that other code can use the same enum-to-string bindings. As final fields, each is
   * assigned exactly once, in the static block.
   */
  public static final BbEnumMapping COMPONENT_TYPE_MAPPING;
  public static final BbEnumMapping NAVIGATION_TYPE_MAPPING;

  static
  {
    // pk1 is marked Use.OUTPUT and Use.NONE, while every other column here uses Use.INPUT twice.
    MAP.addMapping(new IdMapping("id", NavigationItem.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Href", "href", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Family", "family", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("SubGroup", "subgroup", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsVisible", "visible_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("EntitlementUid", "entitlement_uid", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("LaunchInd", "launch_ind", Use.INPUT, Use.INPUT, false));

    // The three ComponentType constants are bound to strings equal to their names. A constant
    // added to the enum needs its own bind call here. MENU_ITEM is set as the default.
    COMPONENT_TYPE_MAPPING = new BbEnumMapping("ComponentType", "component_type", Use.INPUT, Use.INPUT, false);
    COMPONENT_TYPE_MAPPING.bind(NavigationItem.ComponentType.MENU_ITEM, "MENU_ITEM");
    COMPONENT_TYPE_MAPPING.bind(NavigationItem.ComponentType.COURSE_ENTRY, "COURSE_ENTRY");
    COMPONENT_TYPE_MAPPING.bind(NavigationItem.ComponentType.ADMIN_ENTRY, "ADMIN_ENTRY");
    COMPONENT_TYPE_MAPPING.setDefault(NavigationItem.ComponentType.MENU_ITEM);
    // Added to MAP only after its bindings and default are set.
    MAP.addMapping(COMPONENT_TYPE_MAPPING);

    // NavigationType binds two values, COURSE and SYSTEM, with SYSTEM as its default, whereas
    // ComponentType's default is MENU_ITEM.
    NAVIGATION_TYPE_MAPPING = new BbEnumMapping("NavigationType", "navigation_type", Use.INPUT, Use.INPUT, false);
    NAVIGATION_TYPE_MAPPING.bind(NavigationItem.NavigationType.COURSE, "COURSE");
    NAVIGATION_TYPE_MAPPING.bind(NavigationItem.NavigationType.SYSTEM, "SYSTEM");
    NAVIGATION_TYPE_MAPPING.setDefault(NavigationItem.NavigationType.SYSTEM);
    MAP.addMapping(NAVIGATION_TYPE_MAPPING);
  }
}
