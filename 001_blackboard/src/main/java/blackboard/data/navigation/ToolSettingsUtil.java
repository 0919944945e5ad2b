package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationApplicationSetting.SettingType;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.data.navigation.ToolSettings.NodeLockOverrideProfile;
import blackboard.data.navigation.ToolSettings.SettingsAttribute;
import blackboard.data.navigation.ToolSettings.Type;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;
import blackboard.platform.plugin.ContentHandlerSetting;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between the tool settings of nodes as the institutional hierarchy stores them
 * (node affiliates) and {@link ToolSettings}.
 */
public class ToolSettingsUtil
{
  /**
   * The node a course or organization is placed under directly and marked primary; the
   * association table is chosen by the service level (domain_course_coll or
   * domain_organization_coll).
   */
  private static final String PRIMARY_NODE =
      "SELECT mn.pk1 FROM mi_node mn JOIN %s d ON d.domain_pk1 = mn.domain_pk1 "
          + "WHERE d.course_main_pk1 = ? AND d.domain_pk1 = d.parent_domain_pk1 "
          + "ORDER BY CASE WHEN d.primary_ind = 'Y' THEN 0 ELSE 1 END, mn.pk1";

  private ToolSettingsUtil()
  {
  }

  /**
   * Groups node-level tool settings into ToolSettings: one per tool and type (courses or
   * organizations), whose enabled, guest and observer attributes come from the node values found;
   * an attribute with no node value keeps the tool's system-level value.
   *
   * @param rawSettings node-level tool settings as they apply at a node
   * @return for Course and Organization (always present, maybe empty), the settings by tool handle
   * @throws PersistenceException when a tool cannot be loaded
   */
  public static Map<Type, Map<String, ToolSettings>> convertToToolSettings(
      List<ContextualizedNodeAffiliate<NavigationApplicationSetting>> rawSettings)
    throws PersistenceException
  {
    Map<Type, Map<String, Map<SettingType, SettingsAttribute>>> grouped =
        new EnumMap<Type, Map<String, Map<SettingType, SettingsAttribute>>>(Type.class);
    // Both types are entered up front, so the result always holds Course and Organization, even
    // for null or empty input. Linked maps keep tools in order of first appearance.
    grouped.put(Type.Course, new LinkedHashMap<String, Map<SettingType, SettingsAttribute>>());
    grouped.put(Type.Organization, new LinkedHashMap<String, Map<SettingType, SettingsAttribute>>());
    if (rawSettings != null)
    {
      for (ContextualizedNodeAffiliate<NavigationApplicationSetting> raw : rawSettings)
      {
        NavigationApplicationSetting setting = raw.getNodeAffiliate();
        // Any setting that is not a course setting is grouped as an organization setting.
        Type type = setting.isCourse() ? Type.Course : Type.Organization;
        Map<SettingType, SettingsAttribute> attributes = grouped.get(type).get(setting.getApplication());
        if (attributes == null)
        {
          attributes = new EnumMap<SettingType, SettingsAttribute>(SettingType.class);
          grouped.get(type).put(setting.getApplication(), attributes);
        }
        // A later setting for the same tool, type and setting type overwrites an earlier one, so
        // the last one in the list wins.
        attributes.put(setting.getSettingType(), toAttribute(setting.getEnabled(), raw));
      }
    }

    Map<Type, Map<String, ToolSettings>> result = new EnumMap<Type, Map<String, ToolSettings>>(Type.class);
    // Each tool is loaded once, even when it appears under both types.
    Map<String, NavigationApplication> applications = new HashMap<String, NavigationApplication>();
    for (Map.Entry<Type, Map<String, Map<SettingType, SettingsAttribute>>> byType : grouped.entrySet())
    {
      Type type = byType.getKey();
      Map<String, ToolSettings> settings = new LinkedHashMap<String, ToolSettings>();
      for (Map.Entry<String, Map<SettingType, SettingsAttribute>> byTool : byType.getValue().entrySet())
      {
        NavigationApplication app = applications.get(byTool.getKey());
        if (app == null)
        {
          // A tool that cannot be loaded fails the whole conversion with PersistenceException.
          app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(byTool.getKey());
          applications.put(byTool.getKey(), app);
        }
        // This object only supplies the tool's system-level values for attributes that no node
        // set.
        ToolSettings base = new ToolSettings(app, type);
        Map<SettingType, SettingsAttribute> found = byTool.getValue();
        // For example, a tool with only a GUEST node value takes its enabled and observer
        // attributes from the system level.
        SettingsAttribute tool = found.getOrDefault(SettingType.TOOL, base.getToolEnabledSetting());
        SettingsAttribute guest = found.getOrDefault(SettingType.GUEST, base.getGuestAllowedSetting());
        SettingsAttribute observer = found.getOrDefault(SettingType.OBSERVER, base.getObserverAllowedSetting());
        settings.put(byTool.getKey(), new ToolSettings(app, type, tool, guest, observer));
      }
      result.put(type, settings);
    }
    return result;
  }

  private static SettingsAttribute toAttribute(Availability availability, ContextualizedNodeAffiliate<?> raw)
  {
    NodeAffiliateContext context = raw.getContext();
    SettingsAttribute attribute = new SettingsAttribute(availability, context.getNodeId());
    Node node = raw.getNode();
    // The node is attached only when it is the node the context names. Otherwise the attribute
    // carries just the node id.
    if (node != null && context.getNodeId() != null && context.getNodeId().equals(node.getNodeId()))
    {
      attribute.setNode(node);
    }
    // The lock profile comes from the context in which the value was found.
    attribute.setNodeLockOverrideProfile(new NodeLockOverrideProfile(context));
    return attribute;
  }

  /**
   * @param rawSetting a content handler's setting as it applies at a node
   * @return its availability
   */
  public static Availability convertToContentHandlerAvailability(ContextualizedNodeAffiliate<ContentHandlerSetting> rawSetting)
  {
    return rawSetting.getNodeAffiliate().getAvailability();
  }

  /**
   * @param allowed whether guests (or observers) may use the tool
   * @return the matching availability; the value is a default, so nodes below may change it
   */
  public static Availability convertToGuestObserverAccessAvailability(Boolean allowed)
  {
    // A null value counts as not allowed.
    return Availability.getAvailability(Boolean.TRUE.equals(allowed), false);
  }

  /**
   * Builds the node-level settings that copy a tool's settings to a node: enabled, and guest and
   * observer access where they apply to the tool.
   *
   * @param systemSetting the tool's settings (with an application)
   * @return the node-level settings
   */
  public static List<NavigationApplicationSetting> buildToolSettingsBundle(ToolSettings systemSetting)
  {
    String application = systemSetting.getIdentifier();
    // Every type except Organization, including null, is written as a course setting.
    boolean isCourse = systemSetting.getType() != Type.Organization;
    // The result holds at most three entries. The TOOL entry is always present; GUEST and OBSERVER
    // appear only where applicable.
    List<NavigationApplicationSetting> bundle = new ArrayList<NavigationApplicationSetting>(3);
    bundle.add(new NavigationApplicationSetting(application, SettingType.TOOL,
                                                systemSetting.getToolEnabledSetting().getAvailability(), isCourse));
    if (systemSetting.getGuestAllowedSetting().isApplicable())
    {
      bundle.add(new NavigationApplicationSetting(application, SettingType.GUEST,
                                                  systemSetting.getGuestAllowedSetting().getAvailability(), isCourse));
    }
    if (systemSetting.getObserverAllowedSetting().isApplicable())
    {
      bundle.add(new NavigationApplicationSetting(application, SettingType.OBSERVER,
                                                  systemSetting.getObserverAllowedSetting().getAvailability(),
                                                  isCourse));
    }
    return bundle;
  }

  /**
   * @param course a course or organization
   * @param rootIfNone true to get the root node when the course is placed under no node
   * @return the node the course is placed under directly (its primary one first), or the root node
   *         or null when there is none
   * @throws PersistenceException if a persistence-related error occurs
   */
  public static Id getPrimaryNodeId(Course course, boolean rootIfNone) throws PersistenceException
  {
    AssociatedObjectType type = course.isOrganization() ? AssociatedObjectType.Organization
                                                       : AssociatedObjectType.Course;
    Id nodeId;
    try
    {
      // The %s is filled with the type's association table, and the course id is bound as a
      // parameter. The ordering puts the primary node first, then the lowest pk1. For example,
      // with direct nodes 7 (not primary) and 9 (primary), the result is 9.
      nodeId = new JdbcQueryHelper(String.format(PRIMARY_NODE, type.getAssociationTableName()))
          .setParameters(course.getId()).getFirstId(Node.DATA_TYPE);
    }
    catch (PersistenceRuntimeException e)
    {
      // The runtime failure is rewrapped as the checked exception this method declares.
      throw new PersistenceException(e);
    }
    if (nodeId == null && rootIfNone)
    {
      // The root node is returned only when asked for. Otherwise a course with no direct node
      // gives null.
      return NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId();
    }
    return nodeId;
  }
}
