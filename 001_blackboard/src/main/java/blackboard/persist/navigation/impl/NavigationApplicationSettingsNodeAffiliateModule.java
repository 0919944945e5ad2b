package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationApplicationSetting;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * Stores the tool settings of nodes (enabled, guest access, observer access) as node affiliates of
 * the group "navigation_application_setting": the affiliate identifier names the tool and the
 * setting, the value is the availability, and the associated object type tells courses from
 * organizations. A locked availability locks the setting for the node's descendants.
 */
public class NavigationApplicationSettingsNodeAffiliateModule implements NodeAffiliateModule<NavigationApplicationSetting>
{
  public static final String AFFILIATE_GROUP_ID = "navigation_application_setting";

  @Override
  public String getAffiliateGroupId()
  {
    return AFFILIATE_GROUP_ID;
  }

  @Override
  public String getAffiliateValue(NavigationApplicationSetting affiliate)
  {
    // createAffiliate parses this name back with Availability.valueOf, so both must keep using the
    // constant name. An unknown name makes valueOf throw IllegalArgumentException.
    return affiliate.getEnabled().name();
  }

  @Override
  public NavigationApplicationSetting createAffiliate(NodeAffiliateContext context)
  {
    Availability enabled = Availability.valueOf(context.getAffiliateValue());
    // Every type other than Organization, null included, is treated as a course.
    boolean isCourse = context.getAssociatedObjectType() != AssociatedObjectType.Organization;
    return NavigationApplicationSetting.fromAffiliateIdentifier(context.getAffiliateIdentifier(), enabled, isCourse);
  }

  @Override
  public NodeAffiliateContext.LockProfile getDefaultLockProfile(NavigationApplicationSetting affiliate)
  {
    // Only the availability decides the default lock: a locked value locks the setting below the
    // node.
    return new NodeAffiliateContext.LockProfile(affiliate.getEnabled().isLocked());
  }
}
