package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradingSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the grading schemas of courses (gradebook_translator rows).
 */
public class GradingSchemaDAO extends SimpleDAO<GradingSchema>
{
  private static final String UNLINK_ITEMS =
      "UPDATE gradebook_main SET gradebook_translator_pk1 = NULL WHERE gradebook_translator_pk1 = ?";
  private static final String UNLINK_SECONDARY =
      "UPDATE gradebook_main SET secondary_translator_pk1 = NULL WHERE secondary_translator_pk1 = ?";

  private GradingSchemaDAO()
  {
    super(GradingSchema.class, "GradingSchema");
  }

  public static GradingSchemaDAO get()
  {
    return new GradingSchemaDAO();
  }

  /**
   * @return the schemas of the course, ordered by title
   */
  public List<GradingSchema> loadByCourseId(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("title", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @param courseId the course
   * @param title the stored title (for system schemas, the bundle key such as "Score.title")
   * @param systemDefinedFirst true to list the schemas created with the course before the
   *          user-defined ones, so the first entry is the course's own schema of that title
   * @return the schemas of the course with that title
   */
  public List<GradingSchema> loadByCourseIdAndTitle(Id courseId, String title, boolean systemDefinedFirst)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addWhere("title", title);
    q.addOrderBy("id", true);
    List<GradingSchema> schemas = getDAOSupport().loadList(q);
    if (!systemDefinedFirst)
    {
      return schemas;
    }
    List<GradingSchema> ordered = new ArrayList<>();
    for (GradingSchema schema : schemas)
    {
      if (!schema.isUserDefined())
      {
        ordered.add(schema);
      }
    }
    for (GradingSchema schema : schemas)
    {
      if (schema.isUserDefined())
      {
        ordered.add(schema);
      }
    }
    return ordered;
  }

  /**
   * Deletes the schema and its symbols; columns that used it, as their schema or as
   * their secondary display schema, are left without it.
   */
  @Override
  public void deleteById(Id id)
  {
    new JdbcQueryHelper(UNLINK_ITEMS).setId(1, id).executeUpdate();
    new JdbcQueryHelper(UNLINK_SECONDARY).setId(1, id).executeUpdate();
    GradingSchemeSymbolDAO.get().replaceSymbols(id, null);
    super.deleteById(id);
  }
}
