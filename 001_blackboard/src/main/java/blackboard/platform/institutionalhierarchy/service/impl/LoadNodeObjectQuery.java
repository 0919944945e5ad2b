package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchHelper;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.AssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.PagedAssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LoadNodeObjectQuery<T extends Identifiable> extends PagedUnmarshallSelectQuery
{

  /**
   * Alias for the collection table.
   */
  private static final String COLL_TABLE_ALIAS = "d";

  /**
   * Alias for the object table.
   */
  private static final String OBJECT_TABLE_ALIAS = "o";

  /**
   * Object map for the specified object type.
   */
  private DbObjectMap _objectMap;

  /**
   * Domain for the the node.
   */
  private Id _domainId;

  /**
   * Object type for the current instance of a query for a node object.
   */
  private AssociatedObjectType _oType;

  /**
   * Type of association as it applies to the node.
   */
  private NodeAssociationManager.AssociationType _association;


  public LoadNodeObjectQuery(NodeInternal node, String[] propertyFilter, AssociatedObjectType oType,
      NodeAssociationManager.AssociationType association)
  {
    _domainId = node.getDomainId();
    _oType = oType;
    _association = association;
    _objectMap = oType.getDbObjectMap(propertyFilter);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected String generateSelectColumns()
  {
    // All selected columns come from the object table alias, so only the object's own properties
    // are loaded.
    return String.format("SELECT %s ", _objectMap.getSelectColumnListSql(OBJECT_TABLE_ALIAS));
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected String generateFromClause()
  {
    return new StringBuilder().append(" FROM ").append(_objectMap.getTableName()).append(" ").append(OBJECT_TABLE_ALIAS).toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String generateWhereClause()
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" WHERE ").append(OBJECT_TABLE_ALIAS).append(".pk1");
    sql.append(" IN ( ");
    // The subquery selects the IDs of objects associated with the node's domain from the type's
    // association table.
    sql.append(" SELECT ").append(COLL_TABLE_ALIAS).append(".").append(_oType.getObjectIdMapping().getName());
    sql.append(" FROM ").append(_oType.getAssociationTableName()).append(" ").append(COLL_TABLE_ALIAS);
    sql.append(" WHERE ");
    sql.append(COLL_TABLE_ALIAS).append(".domain_pk1 =  ? ");
    if (_association != null)
    {
      switch (_association)
      {
      case DIRECT:
        // A direct association is a row where the domain is its own parent domain, and an
        // inherited one is a row where they differ; a null association matches both.
        sql.append(" AND ").append(COLL_TABLE_ALIAS).append(".domain_pk1 = ").append(COLL_TABLE_ALIAS);
        sql.append(".parent_domain_pk1 ");
        break;
      case INHERITED:
        sql.append(" AND ").append(COLL_TABLE_ALIAS).append(".domain_pk1 != ").append(COLL_TABLE_ALIAS);
        sql.append(".parent_domain_pk1 ");
        break;
      default:
        break;
      }
    }
    sql.append(" ) ");
    // Only the domain ID is bound as a parameter, and it fills the single placeholder above.
    addParameter(_domainId);
    return sql.toString();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected String generateOrderByClause()
  {
    String sc;
    if (getSort() != null)
    {
      String sc1 = _oType.getSortByColumn(getSort());
      // Availability sorting for User, Course and Organization sorts by row status together with
      // availability, not by a single column.
      if (getSort().equals("IsAvailable") && _oType.equals(AssociatedObjectType.User))
      {
        return SearchHelper.generateOrderByStatusClause("o",
            _objectMap.getMapping("RowStatus").getColumns()[0], _objectMap.getMapping("IsAvailable").getColumns()[0],
            isAscending());
      }
      else if (getSort().equals("IsAvailable")
          && (_oType.equals(AssociatedObjectType.Course) || _oType.equals(AssociatedObjectType.Organization)))
      {
        return SearchHelper.generateOrderByStatusClause("o",
            _objectMap.getMapping("RowStatus").getColumns()[0], _objectMap.getMapping("IsAvailable").getColumns()[0],
            isAscending());
      }
      else
      {
        sc = OBJECT_TABLE_ALIAS + "." + sc1;
      }
    }
    else
    {
      StringBuilder sql = new StringBuilder();
      sql.append(OBJECT_TABLE_ALIAS).append(".").append(_oType.getDefaultSortByColumn());
      sc = sql.toString();
    }
    // An empty direction means ascending, which is the SQL default.
    return String.format(" order by %s %s ", sc, isAscending() ? "" : "desc");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return _objectMap.getUnmarshaller(OBJECT_TABLE_ALIAS);
  }


  static class LoadNodeObjectQueryHelper<T extends Identifiable>
      extends BaseSearch
  {
    /**
     * Gets object which are associated with the node.
     * 
     * @param nodeId
     *          identifier of the node
     * @param propertyFilter
     *          properties to load with the node objects
     * @param oType
     *          an {@link AssociatedObjectType} presenting the node object type
     * @param association
     *          direct or inherited association
     * @param ascending
     *          sort order
     * @param currentPage
     *          page to load; paging is only applied when greater than 0
     * @param resultsPerPage
     *          page size, -1 for no paging
     * @param sortColumn
     *          property to sort by
     * @return list of objects associated with the node
     * 
     * @throws PersistenceException
     * @throws InstitutionalHierarchyException
     */
    @SuppressWarnings("unchecked")
    protected PagedAssociatedNodeObject<T> getAssociatedObjects(Id nodeId, String[] propertyFilter, AssociatedObjectType oType,
        NodeAssociationManager.AssociationType association, boolean ascending, int currentPage, int resultsPerPage, String sortColumn)
            throws PersistenceException, InstitutionalHierarchyException
    {
      // Object types and properties are validated before the query is built, so invalid values
      // fail before any SQL runs.
      NodeInternal node = NodeManagerUtil.getNode(nodeId, false);
      oType.validateProperties(propertyFilter, sortColumn);

      // A page size of -1 turns paging off; paging is only configured when currentPage is above 0.
      boolean usePaging = resultsPerPage != -1;

      _query = new LoadNodeObjectQuery<>(node, propertyFilter, oType, association);
      _query.setAscending(ascending);
      _query.setSort(sortColumn);
      if(currentPage >0)
      {
          _query.setCurrentPage(currentPage);
          _query.setPageSize(resultsPerPage);
          _query.setUsePaging(usePaging);
      }
      _query.run();

      List<T> results = new QueryLoader<>().getResults(_query);

      List<AssociatedNodeObject<T>> associatedNodeObjects = new ArrayList<>();

      List<Id> objectIds = new ArrayList<>();
      // Without paging the ID list stays empty, and null is passed below so that node lookups
      // cover every object instead of a list of IDs.
      if(usePaging)
      {
        // If paging gather the Ids on page.
        for (T object : results)
        {
          objectIds.add(object.getId());
        }
      }
      int recordCount  = results.size();
      if (!results.isEmpty())
      {
        Map<Id, List<Node>> objectNodePairs =
            getObjectAssociatedNodes(node.getDomainId(),usePaging? objectIds:null, oType, association, propertyFilter);

        // objectNodePairs is a mapping of object IDs to the list of associated nodes
        for (T object : results)
        {
          // An object with no associated node row gets a null node list.
          associatedNodeObjects.add(new AssociatedNodeObject<>(object, objectNodePairs.get(object.getId())));
        }
      }
      if(currentPage >0)
      {
          //If paging we must grab total based on search.
          recordCount  = getTotalCount();
      }
      return new PagedAssociatedNodeObject<>(associatedNodeObjects,recordCount);
        
    }

    /**
     * Gets all the pairs containing object ID and all nodes associated with it.
     * 
     * @param nodeId
     *          the ID of the top node
     * @param objectIds
     *          a list containing all the object IDs
     * @param oType
     *          the associated object type
     * @param association
     *          direct or inherited
     * @param propertyFilter
     *          property filter for the object
     * @return an instance of a {@link Map} containing all nodes associated with an object
     * @throws PersistenceException
     *           if there was an error retrieving the associated nodes
     */
    @SuppressWarnings("unchecked")
    private Map<Id, List<Node>> getObjectAssociatedNodes(Id nodeId, List<Id> objectIds, AssociatedObjectType oType,
        NodeAssociationManager.AssociationType association, String[] propertyFilter)
        throws PersistenceException
    {
      final Map<Id, List<Node>> objectNodeMap = new HashMap<>();

      ExternalSelectQuery query = ExternalQueryFactory.getInstance()
          .loadSelect("institutional_hierarchy/institutional_hierarchy/load.associated.objects");
      query.addMap(oType.getDbObjectMap(propertyFilter));
      query.addMap(new FilteredDbObjectMap(AnnotationMappingFactory.getMap(NodeInternal.class), new String[] { "id", "name" }));
      query.setVariable("objectIdList", objectIds);
      query.setVariable("collTable", oType.getAssociationTableName());
      query.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
      // A null association is passed on as a null variable, so both direct and inherited rows match.
      query.setVariable("association", association == null ? null : association.name());
      query.setValue("nodeId", nodeId);
      // Each row holds the object and then a node; rows are grouped by object ID so that an object
      // gets every node it is associated with.
      query.setRowTransformer(objects ->
      {
        T nodeObj = (T) objects.get(0);
        Id objectId = nodeObj.getId();

        if(objectNodeMap.containsKey(objectId))
        {
          objectNodeMap.get(objectId).add(NodeInternal.parseNodeBean(objects.get(1)));
        }
        else
        {
          List<Node> assocNodes = new ArrayList<>();
          assocNodes.add(NodeInternal.parseNodeBean(objects.get(1)));
          objectNodeMap.put(objectId, assocNodes);
        }

        // Rows are collected into the map, so the transformer itself returns nothing.
        return null;
      });
      query.run();

      return objectNodeMap;
    }
  }

}
