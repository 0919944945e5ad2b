package blackboard.platform.plugin.impl;

import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.plugin.ContentHandlerSetting;

/**
 * Stores the content handler availabilities of nodes as node affiliates of the group
 * "content_handler_setting": the affiliate identifier is the handle, the value the availability.
 * A locked availability locks it for the node's descendants.
 */
public class ContentHandlerSettingNodeAffiliateModule implements NodeAffiliateModule<ContentHandlerSetting>
{
  public static final String AFFILIATE_GROUP_ID = "content_handler_setting";

  @Override
  public String getAffiliateGroupId()
  {
    return AFFILIATE_GROUP_ID;
  }

  @Override
  public String getAffiliateValue(ContentHandlerSetting affiliate)
  {
    // The stored value is the enum constant's name. Renaming a constant makes valueOf throw for
    // rows already stored.
    return affiliate.getAvailability().name();
  }

  @Override
  public ContentHandlerSetting createAffiliate(NodeAffiliateContext context)
  {
    // The second argument is left null; only the handle and the availability come from the
    // affiliate.
    return new ContentHandlerSetting(context.getAffiliateIdentifier(), null,
                                     Availability.valueOf(context.getAffiliateValue()));
  }

  @Override
  public NodeAffiliateContext.LockProfile getDefaultLockProfile(ContentHandlerSetting affiliate)
  {
    // The lock follows the availability, so a locked availability locks it for descendants.
    return new NodeAffiliateContext.LockProfile(affiliate.getAvailability().isLocked());
  }
}
