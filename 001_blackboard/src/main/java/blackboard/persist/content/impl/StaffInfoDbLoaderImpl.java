package blackboard.persist.content.impl;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads staff information (table staffinformation). The rows of a course are read at once and
 * linked into their tree, so every folder that comes back holds its children in position order.
 */
public class StaffInfoDbLoaderImpl extends NewBaseDbLoader<StaffInfo> implements StaffInfoDbLoader
{
  @Override
  public StaffInfo loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("id", id);
    StaffInfo item = loadObject(query, con);
    // Plain items are returned as read. A folder missing from the course tree falls back to the
    // row read here, without children.
    if (!item.getIsFolder())
    {
      return item;
    }
    // a folder: take it from the course's tree so that its children are attached
    return linkCourseTree(item.getCourseId(), con).getOrDefault(item.getId(), item);
  }

  @Override
  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws PersistenceException
  {
    // The parent's tree is loaded through loadById. A parent that is not a folder gives an empty
    // list. The copy keeps caller changes out of the folder.
    StaffInfo parent = loadById(parentId, con);
    if (parent instanceof StaffInfoFolder)
    {
      return new ArrayList<StaffInfo>(((StaffInfoFolder) parent).getChildren());
    }
    return new ArrayList<StaffInfo>();
  }

  @Override
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    return loadFolderByCourseId(courseId, con, true);
  }

  @Override
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection con, boolean failIfMissing)
    throws KeyNotFoundException, PersistenceException
  {
    // The root is a folder without a valid parent id. If several exist, HashMap order decides
    // which one is returned.
    Map<Id, StaffInfo> tree = linkCourseTree(courseId, con);
    for (StaffInfo item : tree.values())
    {
      if (item instanceof StaffInfoFolder && !Id.isValid(item.getParentId()))
      {
        return (StaffInfoFolder) item;
      }
    }
    // With failIfMissing false, a course without a root folder gives null.
    if (failIfMissing)
    {
      throw new KeyNotFoundException("No staff information folder for course " + courseId);
    }
    return null;
  }

  /**
   * Loads every staff information row of the course and adds each item to its parent folder.
   *
   * @return the items of the course by ID
   */
  private Map<Id, StaffInfo> linkCourseTree(Id courseId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Rows are linked in list order, so sorting by Position here is what puts each folder's
    // children in position order.
    query.addOrderBy("Position");
    List<StaffInfo> rows = loadList(query, con);
    Map<Id, StaffInfo> byId = new HashMap<Id, StaffInfo>();
    // All rows go into the map first so a child listed before its parent still finds it.
    for (StaffInfo row : rows)
    {
      byId.put(row.getId(), row);
    }
    for (StaffInfo row : rows)
    {
      // A row whose parent is absent from the course or is not a folder stays unattached, but it
      // is still in the returned map.
      StaffInfo parent = Id.isValid(row.getParentId()) ? byId.get(row.getParentId()) : null;
      if (parent instanceof StaffInfoFolder)
      {
        ((StaffInfoFolder) parent).addContent(row);
      }
    }
    return byId;
  }
}
