package blackboard.platform.institutionalhierarchy;

/**
 * Tells the affiliate manager how one kind of {@link NodeAffiliate} is stored: its affiliate group,
 * and how an affiliate is turned into the value a node holds and back.
 *
 * @param <T> the affiliate type
 */
public interface NodeAffiliateModule<T extends NodeAffiliate>
{
  /**
   * @return the identifier of the group that holds this kind of affiliate
   */
  String getAffiliateGroupId();

  /**
   * @param affiliate an affiliate
   * @return the value to store for it at a node
   */
  String getAffiliateValue(T affiliate);

  /**
   * @param context a stored value of an affiliate at a node
   * @return the affiliate that the value describes
   */
  T createAffiliate(NodeAffiliateContext context);

  /**
   * @param affiliate an affiliate introduced at a node with no value of its own
   * @return whether the node's new value locks the affiliate for the node's descendants
   */
  NodeAffiliateContext.LockProfile getDefaultLockProfile(T affiliate);
}
