package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.HeavyNodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;

import java.util.List;

/**
 * Data access for NodeAffiliateContext rows; simple lookups use mapped select queries, while
 * hierarchy-aware loads and child updates run named external queries.
 */
public class NodeAffiliateContextDAO extends SimpleDAO<NodeAffiliateContext>
{
  public NodeAffiliateContextDAO()
  {
    super(NodeAffiliateContext.class);
  }

  /**
   * Exposes the DAO's object map so other code can build queries against the same column mapping.
   */
  public DbObjectMap getMap()
  {
    return this.getDAOSupport().getMap();
  }

  /**
   * This method will load affiliate groups NodeAffiliateContext data using node ID, affiliate group
   * ID and an optional associated object type.
   *
   * @param affiliateGroupId          An affiliate group identifier
   * @param nodeId                    A tree node identifier
   * @param associatedObjectType      The type of entity the object is associated with
   * @return          NodeAffiliateContext objects for the affiliate group that are associated
   *                  with the give node.
   */
  public List<NodeAffiliateContext> loadAffiliateGroupContext(String affiliateGroupId, Id nodeId,
      AssociatedObjectType associatedObjectType)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("nodeId", nodeId);
    query.addWhere("affiliateGroupId", affiliateGroupId);
    // A null type leaves the type unfiltered, so contexts of every associated object type for the
    // node and group are returned.
    if(associatedObjectType != null)
    {
      query.addWhere("associatedObjectType", associatedObjectType);
    }
    return getDAOSupport().loadList(query);
  }

  /**
   * This method will load NodeAffiliateContext data using node ID, affiliate ID,
   * affiliate group ID and an optional associated object type.
   *
   * @param affiliateGroupIdentifier         An affiliate group identifier
   * @param affiliateIdentifier    An affiliate identifier
   * @param nodeId                 A tree node identifier
   * @param associatedObjectType   The type of entity the object is associated with
   * @return          NodeAffiliateContext object for the affiliate which is associated with
   *                  the give node, or null if none is found.
   */
  public NodeAffiliateContext loadAffiliateContextByNode(String affiliateGroupIdentifier, String affiliateIdentifier, Id nodeId,
      AssociatedObjectType associatedObjectType)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("nodeId", nodeId);
    query.addWhere("affiliateId", affiliateIdentifier);
    query.addWhere("affiliateGroupId", affiliateGroupIdentifier);
    // As above, a null type widens the match across all associated object types, which makes
    // several rows more likely.
    if(associatedObjectType != null)
    {
      query.addWhere("associatedObjectType", associatedObjectType);
    }
    List<NodeAffiliateContext> nodeAffiliateContextList = getDAOSupport().loadList(query);
    if (CollectionUtils.notEmpty(nodeAffiliateContextList))
    {
      if(nodeAffiliateContextList.size() > 1)
      {
        // Duplicates are logged as a recurring error rather than thrown, so callers still get a
        // usable row; nodeId is dereferenced here, so a null nodeId would fail only on this
        // duplicate path.
        LogServiceFactory.getInstance().logRecurringError(String.format(
            "NodeAffiliateContextDAO.loadAffiliateContextByNode error: for given affiliateGroupIdentifier: %s, affiliateIdentifier: %s, nodeId: %s and associatedObjectType: %s, we have duplicated records returned",
            affiliateGroupIdentifier, affiliateIdentifier, nodeId.toExternalString(), associatedObjectType));
      }
      // With duplicates the first row of the list is returned; the query sets no order, so which
      // duplicate wins is not fixed by this code.
      return nodeAffiliateContextList.get(0);
    }
    else
    {
      return null;
    }
  }

  /**
   * This method will load override sensitive NodeAffiliateContext data using node ID, affiliate ID,
   * affiliate group ID and an optional associated object type.
   *
   * @param affiliateIdentifier            An affiliate identifier
   * @param affiliateGroupIdentifier         An affiliate group identifier
   * @param nodeId                         a tree node identifier
   * @param associatedObjectType           The type of entity the object is associated with
   * @return  Node affiliate context for given affiliate considering the hierarchical overriding.
   */
  public NodeAffiliateContext loadOverrideSensitiveAffiliateContextByNode(String affiliateIdentifier, String affiliateGroupIdentifier, Id nodeId,
      AssociatedObjectType associatedObjectType) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy/load.context.affiliate");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId",  nodeId);
    // Identifiers are wrapped with StringWrapper and the flag false before binding; every external
    // query in this class binds affiliate and group identifiers the same way, so new parameters
    // should follow it.
    query.setValue("affiliateId", new StringWrapper(affiliateIdentifier, false));
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    // The variable and the value must stay in step: the flag tells the external query whether to
    // include the associated object type condition, and the value is bound only when that
    // condition is present.
    query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
    if(associatedObjectType != null)
    {
      query.setValue("associatedObjectType", associatedObjectType);
    }
    query.run();
    // The single result is cast directly; the external query defines which context wins when
    // hierarchical overrides apply, and what comes back when nothing matches.
    return ((NodeAffiliateContext)query.getResult());
  }

  /**
   * This method will load NodeAffiliateContext data for specified affiliate(s) using the given
   * affiliate group identifier, node ID and an optional associated object type.
   *
   * @param affiliateGroupIdentifier The affiliate group identifier.
   * @param nodeId node identifier
   * @param associatedObjectType The the associated object type (AssociatedObjectType)
   * @return the list of NodeAffiliateContext
   * @throws PersistenceException
   */
  public List<NodeAffiliateContext> loadAffiliateContextListByNode(String affiliateGroupIdentifier, Id nodeId,
      AssociatedObjectType associatedObjectType) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy/load.context.affiliate.list");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId",  nodeId);
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
    if(associatedObjectType != null)
    {
      query.setValue("associatedObjectType", associatedObjectType);
    }
    query.run();
    return new QueryLoader<NodeAffiliateContext>().getResults(query);
  }

  /**
   * This method will load NodeAffiliateContext data for specified affiliate(s) using the given
   * affiliate group identifier, node ID and an optional associated object type. Each result also
   * carries the NodeInternal data of its node.
   *
   * @param affiliateGroupIdentifier                  The affiliate group identifier.
   * @param nodeId                                    The node identifier
   * @param associatedObjectType                      The associated object type (AssociatedObjectType)
   * @return                                          A List<HeavyNodeAffiliateContext>
   * @throws                            PersistenceException
   */
  public List<HeavyNodeAffiliateContext> loadAffiliateContextListByNodeHeavy(String affiliateGroupIdentifier, Id nodeId,
      AssociatedObjectType associatedObjectType) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy/load.context.affiliate.list.heavy");
    query.addMap(getDAOSupport().getMap());
    // The NodeInternal map is added second because the row transformer reads the context at index
    // 0 and the node at index 1; reordering these maps would break the casts below.
    query.addMap(AnnotationMappingFactory.getMap(NodeInternal.class));

    query.setValue("nodeId",  nodeId);
    query.setValue("affiliateGroupId", new StringWrapper(affiliateGroupIdentifier, false));
    query.setVariable("includeAssociatedObjectType", associatedObjectType != null);
    if(associatedObjectType != null)
    {
      query.setValue("associatedObjectType", associatedObjectType);
    }

    // Each row is turned into a HeavyNodeAffiliateContext that pairs the context with its node
    // bean parsed from NodeInternal, so callers avoid a separate node lookup.
    query.setRowTransformer((objects -> {
      NodeAffiliateContext nodeAffiliateContext = (NodeAffiliateContext)objects.get(0);
      NodeInternal nodeInternal = (NodeInternal)objects.get(1);
      return new HeavyNodeAffiliateContext(nodeAffiliateContext, NodeInternal.parseNodeBean(nodeInternal));
    }));

    query.run();
    return new QueryLoader<HeavyNodeAffiliateContext>().getResults(query);
  }

  /**
   * Changes the context override ID on all child NodeAffiliateContext instances matching the given
   * NodeAffiliateContext. If contextOverrideId is NULL, then overrides are removed from children.
   *
   * @param context                   A NodeAffiliateContext instance
   * @param contextOverrideId        The contextOverrideId to set on the children
   * @throws PersistenceException
   */
  public void setChildContextOverrides(NodeAffiliateContext context, Id contextOverrideId)
      throws PersistenceException
  {
    // The update runs from the given context's node, group, affiliate and type, so those fields
    // must be set on the context before calling.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "institutional_hierarchy/institutional_hierarchy_db_specific/update.child.contexts");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId", context.getNodeId());
    query.setValue("affiliateGroupId", new StringWrapper(context.getAffiliateGroupId(), false));
    query.setValue("affiliateId", new StringWrapper(context.getAffiliateIdentifier(), false));
    // The associated object type is bound even when null; only the includeAssociatedObjectType
    // variable decides whether the statement uses it.
    query.setValue("associatedObjectType", context.getAssociatedObjectType());
    query.setValue("contextOverrideId", contextOverrideId);
    query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
    // A null override id flips the statement into clearing mode, removing the override from
    // children instead of writing a null value through the bound parameter.
    query.setVariable("setNull", contextOverrideId == null);

    query.run();
  }

  /**
   * Changes the node lock override ID on all child NodeAffiliateContext instances matching the given
   * NodeAffiliateContext. If nodeLockOverrideId is NULL, then overrides are removed from children.
   *
   * @param context                   A NodeAffiliateContext instance
   * @param nodeLockOverrideId        The nodeLockOverrideId to set on the children
   * @throws PersistenceException
   */
  public void setChildNodeLockOverrides(NodeAffiliateContext context, Id nodeLockOverrideId)
      throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "institutional_hierarchy/institutional_hierarchy_db_specific/update.child.node.lock.override.contexts");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId", context.getNodeId());
    query.setValue("affiliateGroupId", new StringWrapper(context.getAffiliateGroupId(), false));
    query.setValue("affiliateId", new StringWrapper(context.getAffiliateIdentifier(), false));
    query.setValue("associatedObjectType", context.getAssociatedObjectType());
    query.setValue("nodeLockOverrideId", nodeLockOverrideId);
    query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
    // As with context overrides, a null nodeLockOverrideId removes node lock overrides from the
    // matching children.
    query.setVariable("setNull", nodeLockOverrideId == null);

    query.run();
  }

  /**
   * Loads child NodeAffiliateContext instances matching the node, affiliate group, affiliate id
   * and lock profile.
   *
   * @param context         A NodeAffiliateContext instance
   * @param lockProfile           The LockProfile to filter results against
   * @throws PersistenceException
   */
  public List<NodeAffiliateContext> loadChildAffiliateContextsByLockProfile(NodeAffiliateContext context,
      NodeAffiliateContext.LockProfile lockProfile) throws PersistenceException
  {
    // Children are matched on the parent's node, group, affiliate and optional type, as in the
    // override updates.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "institutional_hierarchy/institutional_hierarchy_db_specific/load.child.contexts.by.lockprofile");
    query.addMap(getDAOSupport().getMap());
    query.setValue("nodeId", context.getNodeId());
    query.setValue("affiliateGroupId", new StringWrapper(context.getAffiliateGroupId(), false));
    query.setValue("affiliateId", new StringWrapper(context.getAffiliateIdentifier(), false));
    query.setValue("associatedObjectType", context.getAssociatedObjectType());
    query.setVariable("includeAssociatedObjectType", context.getAssociatedObjectType() != null);
    // Only the nodeLocked part of the lock profile is sent to the query, so children are filtered
    // on that flag alone.
    query.setValue("nodeLocked", Boolean.valueOf(lockProfile.nodeLocked));

    query.run();

    return new QueryLoader<NodeAffiliateContext>().getResults(query);
  }
}
