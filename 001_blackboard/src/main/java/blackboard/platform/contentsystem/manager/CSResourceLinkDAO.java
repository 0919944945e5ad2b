package blackboard.platform.contentsystem.manager;

import blackboard.base.GenericFieldComparator;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleExistsQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.metadata.impl.CourseEntityMapFactory;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access for content system resource links, covering lookups by course, parent and resource
 * id, batch loading of parent entities, and deletes.
 */
public class CSResourceLinkDAO extends SimpleDAO<CSResourceLink>
{

  public CSResourceLinkDAO()
  {
    super(CSResourceLink.class);
  }

  public DbObjectMap getDbObjectMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * This method may return out-of-course links.
   */
  public List<CSResourceLink> loadByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int revisionId)
  {
    // Requires a valid parent id or a non-empty resource id; with neither, the query would match
    // every link, so an empty list is returned instead.
    boolean validParentId = Id.isValid(parentId);
    boolean validResourceId = StringUtil.notEmpty(resourceId);
    if (!validParentId && !validResourceId)
    {
      return new ArrayList<CSResourceLink>();
    }
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    if (validParentId)
    {
      query.addWhere("parentId", parentId);
    }
    if (validResourceId)
    {
      query.addWhere("resourceId", resourceId);
    }
    // A revision of zero or less means an unversioned link, so the query matches a null version
    // column rather than a version number.
    if (revisionId > 0)
    {
      query.addWhere("version", revisionId);
    }
    else
    {
      query.addNullWhere("version");
    }
    // Only PUBLIC links are loaded, so private links are never returned here.
    query.addWhere("storageType", CSResourceLink.StorageType.PUBLIC); // non-public resource may be out of course
    return getDAOSupport().loadList(query);
  }

  /**
   * An invalid course id or parent id is simply left out of the filter; when both are invalid the
   * query is unfiltered and loads every link.
   */
  public List<CSResourceLink> loadByCourseIdAndParentId(Id courseId, Id parentId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    if (Id.isValid(courseId))
    {
      query.addWhere("courseId", courseId);
    }
    if (Id.isValid(parentId))
    {
      query.addWhere("parentId", parentId);
    }
    return getDAOSupport().loadList(query);
  }

  /**
   * Unlike the load methods, the resource id is matched by prefix, so links stored under the bare
   * resource id still match when a permanent id carries a trailing version.
   */
  public boolean existsByCourseIdAndResourceId(Id courseId, String resourceId, int revisionId)
  {

    SimpleExistsQuery query = new SimpleExistsQuery(getDAOSupport().getMap(), "link");
    Criteria criteria = query.getCriteria();

    if (Id.isValid(courseId))
    {
      criteria.add(criteria.equal("courseId", courseId));
    }
    if (StringUtil.notEmpty(resourceId))
    {
      // The like pattern is the resource id plus "%", so for example "abc" would also match
      // "abc_2" and "abcd" as well as any versioned form.
      criteria.add(criteria.like("resourceId", ResourceUtil.getResourceIdFromPermanentId(resourceId) + "%", false,
          false, false));// permanentId may end at version number, which is omitted private resource Id
    }
    if (revisionId > 0)
    {
      criteria.add(criteria.equal("version", Integer.valueOf(revisionId)));
    }
    else
    {
      criteria.add(criteria.isNull("version"));
    }
    criteria.add(criteria.equal("storageType", CSResourceLink.StorageType.PUBLIC));

    getDAOSupport().execute(query);

    return (Boolean) query.getResult();
  }

  /**
   * This may return out-of-course links.
   */
  public List<CSResourceLink> loadByCourseIdAndResourceId(Id courseId, String resourceId, int revisionId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    if (Id.isValid(courseId))
    {
      query.addWhere("courseId", courseId);
    }
    if (StringUtil.notEmpty(resourceId))
    {
      query.addWhere("resourceId", resourceId);
    }
    if (revisionId > 0)
    {
      query.addWhere("version", revisionId);
    }
    else
    {
      query.addNullWhere("version");
    }
    query.addWhere("storageType", CSResourceLink.StorageType.PUBLIC); // non-public resource may be out of course
    return getDAOSupport().loadList(query);
  }

  /**
   * Throws IllegalArgumentException unless a valid course id or non-empty resource id is given, or
   * when the version is negative. A null or zero version applies no version filter, unlike the
   * other lookups, which match null versions.
   */
  public List<CSResourceLink> loadBySearch(ResourceLinkSearch search)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria criteria = query.getCriteria();
    boolean validSearch = false;
    if (Id.isValid(search.getCourseId()))
    {
      criteria.add(criteria.equal("courseId", search.getCourseId()));
      validSearch = true;
    }
    if (StringUtil.notEmpty(search.getResourceId()))
    {
      // this could be a permanentId which ends at version number
      criteria.add(criteria.like("resourceId",
          ResourceUtil.getResourceIdFromPermanentId(search.getResourceId()) + "%", false, false, false));
      validSearch = true;
    }
    // Zero and null both mean no version filter here, while the check below rejects negative
    // values before any query runs.
    if (search.getVersion() != null && search.getVersion().intValue() != 0)
    {
      if (search.getVersion().intValue() < 0)
      {
        throw new IllegalArgumentException("ResourceLinkSearch requires a non-negative version.");
      }
      criteria.add(criteria.equal("version", search.getVersion()));
    }
    // The check runs after the criteria are built, but nothing has been executed yet, so the
    // exception leaves no side effects.
    if (!validSearch)
    {
      throw new IllegalArgumentException(
          "ResourceLinkSearch requires that a valid courseId or resourceId be set.");
    }
    if (search.getStorageType() != null)
    {
      criteria.add(criteria.equal("storageType", search.getStorageType()));
    }
    if (search.getCourseIdNotNull())
    {
      criteria.add(criteria.isNotNull("courseId"));
    }

    // Order bys are applied in the order the search lists them.
    search.getOrderBys().forEach((orderBy) -> {
      query.addOrderBy(orderBy.getOrderByField().getName(), orderBy.isAscending(), orderBy.getNullsLast());
    });

    return getDAOSupport().loadList(query);
  }

  /**
   * This may return out-of-course links.
   */
  public List<CSResourceLink> loadByCourseId(Id courseId)
  {
    // The course id is added without any validity check, so an invalid id is passed straight into
    // the where clause.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    return getDAOSupport().loadList(query);
  }

  public List<CSResourceLinkWrapper> loadWrapperByCourseId(Id courseId)
  {
    return loadWrapperByCourseId(courseId, false);
  }

  /**
   * Inner-joins links to their course, loads each link's parent entity, then sorts by resource id.
   * Links whose course or parent entity is missing are dropped. The public-only restriction is
   * lifted only when shouldLoadPublicAndPrivateLinks is true.
   */
  public List<CSResourceLinkWrapper> loadWrapperByCourseId(Id courseId, boolean shouldLoadPublicAndPrivateLinks)
  {
    // This method should not return out-of-course links
    List<CSResourceLinkWrapper> result = loadWrapperLinksWithCoursesByResourceIdAndCourseId(null, courseId,
        shouldLoadPublicAndPrivateLinks);
    // Returns early because loadAllEntities reads the first element and would fail on an empty
    // list.
    if (result.isEmpty())
    {
      return new ArrayList<>(0);
    }
    // Sorting happens after entity loading because loadAllEntities depends on the parent-type
    // order the query produced.
    result = loadAllEntities(result);
    GenericFieldComparator<CSResourceLinkWrapper> resourIdComparator = new GenericFieldComparator<CSResourceLinkWrapper>(
        true, "getResourceId", CSResourceLinkWrapper.class);
    Collections.sort(result, resourIdComparator);
    return result;
  }

  public boolean existsByResourceId(String resourceId)
  {
    SimpleExistsQuery query = new SimpleExistsQuery(getDAOSupport().getMap(), "link");
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("resourceId", resourceId));
    this.getDAOSupport().execute(query);
    return (Boolean) query.getResult();
  }

  /**
   * An empty resource id returns an empty list at once; without this the join query would return
   * links for every resource.
   */
  public List<CSResourceLinkWrapper> loadWrapperByResourceId(String resourceId)
  {
    // !!!IMPORTANT This callback method is called from different contexts.
    // !!!Make sure it is harmless when invoked form any context!
    if (StringUtil.isEmpty(resourceId))
    {
      return new ArrayList<>(0);
    }
    List<CSResourceLinkWrapper> links = loadWrapperLinksWithCoursesByResourceIdAndCourseId(resourceId, null);
    if (links.isEmpty())
    {
      return new ArrayList<>(0);
    }
    return loadAllEntities(links);
  }

  /**
   * The inner join on course drops links whose course id is null or has no matching course. A null
   * or empty permanentResourceId and an invalid course id each leave that filter out.
   */
  public List<CSResourceLinkWrapper> loadWrapperLinksWithCoursesByResourceIdAndCourseId(
      String permanentResourceId, Id pkCourseId, boolean shouldLoadPublicAndPrivateLinks)
  {
    // !!!IMPORTANT This method is called from different contexts. Make sure it is harmless!
    // Might not return out-of-course links if a valid courseId is passed.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "link")
    {
      @Override
      protected Object transformRow(List<Object> objects)
      {
        // Row values arrive in join order: the link first, then the joined course.
        CSResourceLink link = (CSResourceLink) objects.get(0);
        Course course = (Course) objects.get(1);
        return new CSResourceLinkWrapper(link, course, null);
      }
    };
    // The inner join on course is what drops links with a missing or unknown course.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseDbMap.MAP, "course", "id", "courseId", true);
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("link");
    if (StringUtil.notEmpty(permanentResourceId))
    {
      criteria.add(builder.equal("resourceId", permanentResourceId));
    }
    if (Id.isValidPkId(pkCourseId))
    {
      criteria.add(builder.equal("courseId", pkCourseId));
    }

    if (!shouldLoadPublicAndPrivateLinks) {
      criteria.add(builder.equal("storageType", CSResourceLink.StorageType.PUBLIC));
    }

    OrderBy order = query.getOrderBy();
    // Sorting by parent data type keeps each type contiguous, which loadAllEntities needs in order
    // to batch one query per type.
    order.add(orderBy -> {
      // Sorting by parent data type first keeps links with the same parent type and parent together
      return "link.parent_data_type ASC, link.parent_pk1 ASC";
    });
    getDAOSupport().execute(query);
    return query.getResults();
  }

  /**
   * Returns all public resource links iff the resource has a resource link with CourseId stored in COURSE_ID in the
   * course_id column and the courseId matches the passed in courseId or the passed in courseId is not valid pk id. For
   * permanentResourceId, if the courseId is valid pk id, then the course is resource's course and the returned
   * resourcelinks will be all course links of this resource. If the courseId is invalid, the returned
   * resourcelinks will be all links whose courseIds are valid.
   *
   * @param permanentResourceId
   *          this is optional (no constraint). It is used to find links of a resource.
   * @param pkCourseId
   *          this is optional (no constraint). It is used to find links of a resource in this course.
   * @return a list of resourcelink wrappers.
   */
  public List<CSResourceLinkWrapper> loadWrapperLinksWithCoursesByResourceIdAndCourseId(
      String permanentResourceId, Id pkCourseId)
  {
    return loadWrapperLinksWithCoursesByResourceIdAndCourseId(permanentResourceId, pkCourseId, false);
  }

  /**
   * After we get public/private resourceLinks, it is necessary to find entities referenced by these links. Entities with
   * same type can be grouped together in one query to get entities. Therefore, we
   * need to distribute the parentIds into certain groups based on their types. Then we do query for each group to find
   * their parent entities and assign them to their respective links. Links whose parent entity is not found are
   * dropped from the result.
   * 
   * @param links
   *          resourcelinks
   * @return list of resourcelink wrappers.
   */
  private List<CSResourceLinkWrapper> loadAllEntities(List<CSResourceLinkWrapper> links)
  {
    // Groups consecutive links by parent data type, then runs one entity query per run of the same
    // type. The caller must pass a non-empty list sorted by parent data type; otherwise the same
    // type is queried more than once. The result order follows the loaded entities, not the input
    // order.
    List<CSResourceLinkWrapper> result = new ArrayList<CSResourceLinkWrapper>();
    Map<Id, List<CSResourceLinkWrapper>> parentIdToLinkListMap = new HashMap<Id, List<CSResourceLinkWrapper>>();
    CSResourceLinkWrapper linkWrapper = links.get(0);
    List<CSResourceLinkWrapper> linkList = new ArrayList<CSResourceLinkWrapper>();
    linkList.add(linkWrapper);
    Id parentId = linkWrapper.getLink().getParentId();
    parentIdToLinkListMap.put(parentId, linkList);
    DataType dataType = parentId.getDataType();

    for (int i = 1; i < links.size(); i++)
    {
      linkWrapper = links.get(i);
      parentId = linkWrapper.getLink().getParentId();
      if (!dataType.equals(parentId.getDataType()))
      {
        // result all collected for this type
        result.addAll(loadEntitiesByType(dataType, parentIdToLinkListMap));
        parentIdToLinkListMap = new HashMap<Id, List<CSResourceLinkWrapper>>();
        dataType = parentId.getDataType();
      }
      // linkList is replaced only when the parent id is new to this group; otherwise the current
      // list is reused. A repeated parent id therefore joins the same list only if it is adjacent
      // in the input.
      if (null == parentIdToLinkListMap.get(parentId))
      {
        linkList = new ArrayList<CSResourceLinkWrapper>();
      }
      linkList.add(linkWrapper);
      parentIdToLinkListMap.put(parentId, linkList);
    }
    // The final run of a type is still pending when the loop ends, so it is flushed here.
    if (!parentIdToLinkListMap.isEmpty()) // load the last collected group
    {
      result.addAll(loadEntitiesByType(dataType, parentIdToLinkListMap));
    }
    return result;
  }

  /**
   * Load course entities for a list of ids with the same type.
   * 
   * @param entityDataType
   *          datatype of ids, this is implemented for fetching course top level entities.
   * @param idLinkMap
   *          with parent entity ids as key and the links referencing the entities as value.
   * @return ResourceLinkWrapper results whose parent entity was found, with the parent entity set.
   */
  private List<CSResourceLinkWrapper> loadEntitiesByType(DataType entityDataType,
      Map<Id, List<CSResourceLinkWrapper>> idLinkMap)
  {
    // A null map means the data type has no course entity mapping, so every link of that type is
    // dropped.
    DbObjectMap map = new CourseEntityMapFactory(entityDataType).createDbObjectMap();
    if (null != map)
    {
      List<CSResourceLinkWrapper> validLinks = new ArrayList<CSResourceLinkWrapper>();

      List loadEntitiesResult = loadEntitiesByIds(map, idLinkMap.keySet());
      for (Object object : loadEntitiesResult)
      {
        Identifiable entity = (Identifiable) object;
        // The lookup relies on the loaded entity's id being equal to the link's parent id used as
        // the map key.
        List<CSResourceLinkWrapper> linkList = idLinkMap.get(entity.getId());
        for (CSResourceLinkWrapper link : linkList)
        {
          link.setParentEntity(entity);
        }
        validLinks.addAll(linkList);
      }
      return validLinks;
    }
    return new ArrayList<CSResourceLinkWrapper>(0);
  }

  /**
   * load entities by their ids in batch manner.
   * 
   * @param map
   *          dbObjectMap to load objects.
   * @param ids
   *          collection of IDs of the entities.
   * @return list of entities of the type of objects defined in map.
   */
  private List<Object> loadEntitiesByIds(DbObjectMap map, Collection<Id> ids)
  {
    // Ids are split into batches no larger than the database's IN-list parameter limit, so a large
    // id set does not exceed it. For example, 2500 ids with a limit of 1000 give three queries of
    // 1000, 1000 and 500.
    List<Object> results;
    if (ids != null && ids.size() > 0)
    {
      DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
      int batchSize = dml.getDefaultInExpressionParameterLimit();
      results = new ArrayList<Object>();

      List<List<Id>> subLists = CollectionUtils.splitListIntoGroups(
          (ids instanceof List) ? (List<Id>) ids : new ArrayList<Id>(ids), batchSize);
      for (List<Id> subList : subLists)
      {
        SimpleSelectQuery query = new SimpleSelectQuery(map);
        Criteria criteria = query.getCriteria();
        CriterionBuilder builder = criteria.createBuilder();
        criteria.add(builder.in("id", subList.toArray()));
        query.addOrderBy("id");
        this.getDAOSupport().execute(query);
        results.addAll(query.getResults());
      }

    }
    else
      results = new ArrayList<Object>();
    return results;
  }

  /**
   * Each invalid or empty argument is omitted from the filter, and a version of zero or less adds
   * no version filter. With all three unset, every link is deleted.
   */
  public void deleteByParentIdAndResourceId(Id parentId, String resourceId, int resourceVersion)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    if (Id.isValidPkId(parentId))
    {
      query.addWhere("parentId", parentId);
    }
    if (StringUtil.notEmpty(resourceId))
    {
      query.addWhere("resourceId", resourceId);
    }
    if (resourceVersion > 0)
    {
      query.addWhere("version", resourceVersion);
    }
    getDAOSupport().delete(query);
  }

  /**
   * The course id is used unchecked, unlike the other delete methods.
   */
  public void deleteByCourseId(Id courseId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    getDAOSupport().delete(query);
  }

  public void deleteByCourseIdAndParentId(Id courseId, Id parentId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    // Nothing is deleted unless both ids are valid primary keys.
    if (Id.isValidPkId(courseId) && Id.isValidPkId(parentId))
    {
      query.addWhere("courseId", courseId);
      query.addWhere("parentId", parentId);
      getDAOSupport().delete(query);
    }
  }

  public void deleteByParentId(Id parentId)
  {
    if (Id.isValidPkId(parentId))
    {
      SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
      query.addWhere("parentId", parentId);
      getDAOSupport().delete(query);
    }
  }
}
