package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * A setting or object that nodes of the institutional hierarchy hold and that child nodes inherit
 * from their ancestors (tool availability, content handler availability, ...). Each node may hold
 * its own value, stored as a {@link NodeAffiliateContext}.
 */
public interface NodeAffiliate
{
  /**
   * @return the identifier of the affiliate within its affiliate group
   */
  String getAffiliateIdentifier();

  /**
   * @return the type of node object (course, organization...) the affiliate applies to, or null
   *         when it applies to all
   */
  AssociatedObjectType getApplicableNodeObjectType();
}
