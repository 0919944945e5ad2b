/*
 * Declares how PlugIn properties map to columns of the plugins table. The map is built once in the
 * static initializer and shared by PlugInDbLoaderImpl for selects and for where clauses on the
 * property names "id" and "Handle".
 */
package blackboard.platform.plugin.impl;

import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;

/**
 * DbMap for {@link blackboard.platform.plugin.PlugIn}
 */
public class PlugInDbMap
{
  /** Model mapping */
  public static final DbObjectMap MAP;

  static
  {
    // Rows are read from and written to the plugins table for the PlugIn class.
    MAP = new DbBbObjectMap(PlugIn.class, "plugins");

    // The id uses OUTPUT and NONE, while every other mapping here uses INPUT for both settings.
    MAP.addMapping(new IdMapping("id", PlugIn.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Loaders filter on the property name "Handle", so renaming it here breaks handle lookups.
    MAP.addMapping(new StringMapping("Handle", "handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorId", "vendor_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorName", "vendor_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("VendorURL", "vendor_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new ClobMapping("VendorDescription", "vendor_description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("DefaultLocale", "default_locale", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionConfig", "action_http_config", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionRemove", "action_http_remove", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // A single Version property is spread across five columns: major, minor, patch, prerelease and
    // build metadata.
    MAP.addMapping(new VersionMapping("Version", "version_major", "version_minor", "version_patch", "version_prerelease", "version_build_metadata",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new ClobMapping("PermissionsString", "permissions", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new BooleanMapping("LegacyUi", "legacy_ui_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Hidden", "hidden_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Signed", "signed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The listener flag column is converted using the full set of PlugIn.ListenerAvailability
    // values.
    MAP.addMapping(new JavaEnumMapping("Listener", "listener_flag", Mapping.Use.INPUT, Mapping.Use.INPUT, PlugIn.ListenerAvailability.values()));

    BbEnumMapping STATUS_MAPPING = new BbEnumMapping("Status", "available_flag", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    STATUS_MAPPING.bind(PlugIn.Status.AVAILABLE, "Y");
    STATUS_MAPPING.bind(PlugIn.Status.UNAVAILABLE, "N");
    STATUS_MAPPING.bind(PlugIn.Status.INACTIVE, "I");
    STATUS_MAPPING.bind(PlugIn.Status.CORRUPT, "C");
    STATUS_MAPPING.setDefault(PlugIn.Status.DEFAULT);
    MAP.addMapping(STATUS_MAPPING);

    // Deploy type is stored as J, X or N, and PlugIn.DeployType.DEFAULT is set as this mapping's
    // default.
    BbEnumMapping DEPLOY_TYPE_MAPPING = new BbEnumMapping("DeployType", "deploy_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    DEPLOY_TYPE_MAPPING.bind(PlugIn.DeployType.JAVA_WEBAPP, "J");
    DEPLOY_TYPE_MAPPING.bind(PlugIn.DeployType.JAVA_EXT_WEBAPP, "X");
    DEPLOY_TYPE_MAPPING.bind(PlugIn.DeployType.NET_WEBAPP, "N");
    DEPLOY_TYPE_MAPPING.setDefault(PlugIn.DeployType.DEFAULT);
    MAP.addMapping(DEPLOY_TYPE_MAPPING);

    // The property name StatusOverride differs from its column manual_override, so code that uses
    // this map must refer to it by the property name.
    MAP.addMapping(new BooleanMapping("StatusOverride", "manual_override", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
