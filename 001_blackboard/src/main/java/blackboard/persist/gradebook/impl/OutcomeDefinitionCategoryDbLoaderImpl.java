/*
 * Loads outcome definition categories through OutcomeDefinitionCategoryDbMap by id, by course, or
 * by course and title. Each lookup is a single SimpleSelectQuery run through loadObject for one
 * category or loadList for many. Overloads without a connection pass null, and loadByCourseId
 * always does, since it has no connection parameter.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads outcome definition categories (gradebook_type rows) through OutcomeDefinitionCategoryDbMap.
 */
public class OutcomeDefinitionCategoryDbLoaderImpl extends NewBaseDbLoader<OutcomeDefinitionCategory>
    implements OutcomeDefinitionCategoryDbLoader
{
  @Override
  public OutcomeDefinitionCategory loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public OutcomeDefinitionCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionCategoryDbMap.MAP);
    query.addWhere("id", id);
    // Matches on the id field of the mapping and returns one category.
    return super.loadObject(query, con);
  }

  @Override
  public List<OutcomeDefinitionCategory> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionCategoryDbMap.MAP);
    query.addWhere("courseId", courseId);
    // Ascending by title, so a course's categories are listed alphabetically in the database's
    // sort order.
    query.addOrderBy("title", true);
    return super.loadList(query, null);
  }

  @Override
  public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndTitle(courseId, title, null);
  }

  @Override
  public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionCategoryDbMap.MAP);
    query.addWhere("courseId", courseId);
    // Both conditions apply, and the title must match exactly as stored. The category is then
    // looked up as a single object.
    query.addWhere("title", title);
    return super.loadObject(query, con);
  }
}
