package blackboard.platform.plugin.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and saves the {@link ContentHandlerType} rows of content handlers.
 */
public class ContentHandlerTypeDAO extends SimpleDAO<ContentHandlerType>
{
  public ContentHandlerTypeDAO()
  {
    super(ContentHandlerType.class);
  }

  /**
   * @param contentHandlerIds ids of content handlers
   * @return the types of each handler that has any, by handler id; handlers without types are not
   *         in the map
   */
  public Map<Id, List<ContentHandlerType>> loadByContentHandlerIds(List<Id> contentHandlerIds)
  {
    Map<Id, List<ContentHandlerType>> result = new HashMap<>();
    // A null or empty list returns an empty map without querying, instead of issuing an IN with no
    // values.
    if (contentHandlerIds == null || contentHandlerIds.isEmpty())
    {
      return result;
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria criteria = q.getCriteria();
    criteria.add(criteria.in("contentHandlerId", contentHandlerIds.toArray()));
    for (ContentHandlerType type : getDAOSupport().loadList(q))
    {
      // Rows are grouped by handler id, and each list keeps the order of the query result.
      result.computeIfAbsent(type.getContentHandlerId(), k -> new ArrayList<>()).add(type);
    }
    return result;
  }

  /**
   * Removes every type row of the given content handler.
   */
  public void deleteByContentHandlerId(Id contentHandlerId)
  {
    // Issued directly rather than through the DbMap, so all of the handler's rows go in one
    // statement.
    final JdbcQueryHelper delete = new JdbcQueryHelper("delete from content_handler_types where content_handlers_pk1 = ?");
    delete.setId(1, contentHandlerId);
    delete.executeUpdate();
  }
}
