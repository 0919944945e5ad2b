package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.util.ArrayList;
import java.util.List;

/**
 * Grading Period DAO
 */
public class GradingPeriodDAO extends SimpleDAO<GradingPeriod>
{
    private static final String GRADEBOOK_GRADING_PERIOD = "ggp";

    /**
     * Items whose due date falls within the period are tagged, with both bounds inclusive; items
     * without a due date fail both comparisons and are never matched.
     */
    private static final String ASSOCIATE_ITEMS_TO_PERIOD =
            "UPDATE gradebook_main "
                    + "  SET grading_term_pk1 = ? "
                    + "WHERE due_date <= ? "
                    + "  AND due_date >= "
                    + " ? "
                    + "  AND crsmain_pk1 = ?";

    private static final String UPDATE_POSITION = "UPDATE gradebook_grading_period SET position = ? WHERE pk1 = ?";
    private static final String DELETE_CUSTOM_VIEW_ALIAS = "DELETE FROM gb_custom_view_alias WHERE gb_grading_period_pk1 = ?";
    private static final String DELETE_FORMULA_ALIAS = "DELETE FROM gradebook_formula_alias WHERE gradebook_grading_period_pk1 = ?";

    public GradingPeriodDAO()
    {
        super(GradingPeriod.class, "GradingPeriod");
    }

    public static GradingPeriodDAO get()
    {
        return new GradingPeriodDAO();
    }

    /**
     * Get persister map
     *
     * @return
     */
    private DbObjectMap getMap()
    {
        return AnnotationMappingFactory.getMap(GradingPeriod.class);
    }

    /**
     * Load any GradingPeriod entities that belong to the specified Course entity.
     *
     * @param courseId A valid Course PK1 ID.
     * @return List of GradingPeriod objects for courseId.
     */
    public List<GradingPeriod> getGradingPeriodByCourse(Id courseId) throws PersistenceRuntimeException
    {
        // Only this loader rejects a null or unset course id; getGradingPeriodsByCourse passes it
        // straight to the query.
        if (courseId == null || !courseId.isSet())
        {
            throw new IllegalArgumentException("courseId=" + courseId);
        }

        SimpleSelectQuery q = new SimpleSelectQuery(getMap());
        Criteria c = q.getCriteria();
        c.add(c.createBuilder().equal("courseId", courseId));
        return getDAOSupport().loadList(q);
    }

    /**
     * Load Grading Periods by Course/CourseId.  This query will also order by position.
     *
     * @param courseId {!blackboard.persist.course.Course} course id to use for the query.
     * @return List of {!GradingPeriod} objects belonging to the passed in course.
     * @throws PersistenceRuntimeException
     */
    public List<GradingPeriod> getGradingPeriodsByCourse(Id courseId) throws PersistenceRuntimeException
    {
        // Same filter as getGradingPeriodByCourse, but results are sorted by ascending position,
        // so callers can rely on display order.
        final SimpleSelectQuery q = new SimpleSelectQuery(this.getMap(), GRADEBOOK_GRADING_PERIOD);
        final Criteria crit = q.getCriteria();
        final CriterionBuilder activityBuilder = crit.createBuilder();
        crit.add(activityBuilder.equal("courseId", courseId));
        OrderBy ob = q.getOrderBy();
        ob.add(ob.ascending("position"));
        return getDAOSupport().loadList(q);
    }

    /**
     * Get Max Position.
     *
     * @param courseId
     * @return the highest position in the course, or -1 if there is none
     */
    public int getMaxPosition(Id courseId)
    {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "gradebook2/gradebook/gradebook.get_max_period_position");

        // Keeps only the first row; an empty result set yields an empty list, which getMaxPosition
        // turns into -1.
        query.setResultHandler((innerQuery, rst) ->
        {
            List<Object> results = new ArrayList<>();
            if (rst.next())
            {
                results.add(rst.getInt(1));
            }
            return results;
        });

        query.setValue("course_id", courseId);
        try
        {
            query.run();
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
        List<Integer> results = new QueryLoader<Integer>().getResults(query);

        // Returning -1 on no rows lets callers add 1 and get 0 for a course's first period.
        if (results.isEmpty())
        {
            return -1;
        }

        return results.get(0);
    }

    /**
     * Make a call to associate Period to all items in the course within the duration of period.
     * @param gp
     */
    public void associatePeriodToItems(GradingPeriod gp){
        JdbcQueryHelper query = new JdbcQueryHelper(ASSOCIATE_ITEMS_TO_PERIOD);
        query.setId(1,gp.getId());
        // The end date binds to the upper bound and the start date to the lower bound, matching
        // the order in ASSOCIATE_ITEMS_TO_PERIOD.
        query.setCalendar(2,gp.getEndDate());
        query.setCalendar(3,gp.getStartDate());
        query.setId(4,gp.getCourseId());
        query.executeUpdate();
    }

    /**
     * Update position.
     *
     * @param gradingPeriodId
     * @param position
     */
    public void updatePostion(final Id gradingPeriodId, final int position)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_POSITION);
        query.setInt(1, position);
        query.setId(2, gradingPeriodId);
        query.executeUpdate();
    }

    /**
     * Correct grading period positions.
     *
     * @param courseId
     * @param gradingPeriodId
     */
    public void correctPositions(final Id courseId, final Id gradingPeriodId){
        // The position correction runs as an external query that takes the course and the period
        // just saved.
        ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook_db_specific/gradebook.correct_period_positions");
        query.setValue("course_id", courseId);
        query.setValue("period_id",gradingPeriodId);
        getDAOSupport().execute(query);
    }

    /**
     * Deletes the custom view and formula aliases that point at the period before deleting the
     * period row itself.
     */
    @Override
    public void deleteById(Id id) throws PersistenceRuntimeException
    {
        JdbcQueryHelper query = new JdbcQueryHelper(DELETE_CUSTOM_VIEW_ALIAS);
        query.setId(1,id);
        query.executeUpdate();

        query = new JdbcQueryHelper(DELETE_FORMULA_ALIAS);
        query.setId(1,id);
        query.executeUpdate();

        // The row itself goes last, after its dependent rows are cleared.
        getDAOSupport().deleteById(id);
    }
}
