package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

import java.util.List;

/**
 * Reads the affiliates of one kind as they apply at nodes. At a node, an affiliate takes the value
 * of the nearest node (the node itself, else its closest ancestor) that holds one, unless an
 * ancestor locked it: then the highest locking ancestor's value applies, except where the nearest
 * value is or lies under a node lock override.
 *
 * @param <T> the affiliate type
 */
public interface NodeAffiliateManager<T extends NodeAffiliate>
{
  /**
   * @param nodeId the node
   * @param affiliateIdentifier the affiliate
   * @param objectType the object type the value is for, null for any
   * @return the affiliate as it applies at the node, or null when no node up to the root holds it
   * @throws PersistenceException if a persistence-related error occurs
   */
  ContextualizedNodeAffiliate<T> loadContextualizedAffiliate(Id nodeId, String affiliateIdentifier,
                                                             AssociatedObjectType objectType)
    throws PersistenceException;

  /**
   * @param nodeId the node
   * @param objectType the object type the values are for, null for all
   * @return every affiliate of the kind as it applies at the node
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<ContextualizedNodeAffiliate<T>> loadContextualizedAffiliates(Id nodeId, AssociatedObjectType objectType)
    throws PersistenceException;

  /**
   * Like {@link #loadContextualizedAffiliates(Id, AssociatedObjectType)}; each result carries the
   * full node that holds its value.
   */
  List<ContextualizedNodeAffiliate<T>> loadHeavyContextualizedAffiliates(Id nodeId, AssociatedObjectType objectType)
    throws PersistenceException;

  /**
   * Gives the node its own value of the affiliate when it has none yet; a node that holds a value
   * keeps it.
   *
   * @param affiliate the affiliate with the value to introduce
   * @param nodeId the node
   * @throws PersistenceException if a persistence-related error occurs
   */
  void introduceAffiliate(T affiliate, Id nodeId) throws PersistenceException;
}
