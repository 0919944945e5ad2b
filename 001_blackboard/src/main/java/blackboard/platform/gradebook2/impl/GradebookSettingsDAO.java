/*
 * Reads and writes the single gradebook settings row of a course, always matched on the course id
 * column crsmain_pk1. Loading the whole GradebookSettings object goes through the annotation
 * mapping and a criteria query. Single settings are read and changed with handwritten SQL through
 * JdbcQueryHelper, bypassing the mapping. No state is kept between calls, and get() builds a new
 * instance each time. Each update only changes an existing row, so a course with no settings row
 * matches zero rows and nothing is inserted.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Types;

/**
 * Gradebook Settings DAO
 */
public class GradebookSettingsDAO extends SimpleDAO<GradebookSettings>
{
    /**
     * Table alias given to the select query in getSettingsForCourse.
     */
    private static final String GRADEBOOK_SETTINGS = "gs";

    private static final String UPDATE_NUM_FROZEN_COLUMNS = "UPDATE gradebook_settings SET num_frozen_columns = ? WHERE crsmain_pk1 = ?";

    /**
     * Both default-view columns are set in one statement, so updateDefaultView always writes the
     * pair together.
     */
    private static final String UPDATE_DEFAULT_VIEW = "UPDATE gradebook_settings SET default_grading_period_pk1 = ?, default_custom_view_pk1 = ?  WHERE crsmain_pk1 = ?";

    private static final String UPDATE_PUBLIC_ITEM = "UPDATE gradebook_settings SET public_item_pk1 = ? WHERE crsmain_pk1 = ?";

    public static GradebookSettingsDAO get()
    {
        return new GradebookSettingsDAO();
    }

    public GradebookSettingsDAO()
    {
        super(GradebookSettings.class, "GradebookSettings");
    }


    /**
     * Mapping built from the annotations on GradebookSettings; getSettingsForCourse uses it to
     * build its select.
     */
    public DbObjectMap getMap()
    {
        return AnnotationMappingFactory.getMap(GradebookSettings.class);
    }

    /**
     * Filters on courseId through the mapping and loads one settings object for that course.
     */
    public GradebookSettings getSettingsForCourse(Id courseId)
    {
        final SimpleSelectQuery q = new SimpleSelectQuery(this.getMap(), GRADEBOOK_SETTINGS);
        final Criteria crit = q.getCriteria();
        final CriterionBuilder activityBuilder = crit.createBuilder();
        // The filter uses courseId as named in the GradebookSettings mapping, while the raw SQL
        // below uses the column crsmain_pk1.
        crit.add(activityBuilder.equal("courseId", courseId));
        try
        {
            return getDAOSupport().load(q);
        }
        catch (PersistenceException e)
        {
            // Wraps the checked exception so that callers need no throws clause.
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Update number of frozen columns setting for course.
     *
     * @param courseId
     * @param numFrozenColumns
     */
    public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_NUM_FROZEN_COLUMNS);
        query.setInt(1, numFrozenColumns);
        query.setId(2, courseId);
        query.executeUpdate();
    }

    /**
     * Update default view for a course.
     *
     * @param courseId
     * @param defaultGradingPeriod
     * @param defaultCustomView
     */
    public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_DEFAULT_VIEW);
        try
        {
            // An absent id is bound as a NUMERIC SQL NULL, so passing null clears that stored
            // default instead of leaving it as it was.
            if (null != defaultGradingPeriod)
            {
                query.setId(1, defaultGradingPeriod);
            }
            else
            {
                query.setNull(1, Types.NUMERIC);
            }

            if (null != defaultCustomView)
            {
                query.setId(2, defaultCustomView);
            }
            else
            {
                query.setNull(2, Types.NUMERIC);
            }
            query.setId(3, courseId);
            query.executeUpdate();
        }
        finally
        {
            // Releases the helper whether executeUpdate succeeds or throws.
            query.close();
        }
    }

    /**
     * Update public item id for a course.
     *
     * @param courseId
     * @param publicItemId
     */
    public void updatePublicItemId(Id courseId, Id publicItemId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_PUBLIC_ITEM);
        query.setId(1, publicItemId);
        query.setId(2, courseId);
        query.executeUpdate();
    }

    public boolean isPublicForced(Id courseId) {
        final JdbcQueryHelper query = new JdbcQueryHelper("select public_forced_ind from gradebook_settings where crsmain_pk1 = ?");
        // Reads the first column of the first row as a yes/no flag, with false passed in as the
        // default.
        return query.setId(1, courseId).getFirstYesNo(false);
    }

    public void setPublicForced(Id courseId, boolean isPublicForced) {
        final JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_settings set public_forced_ind = ? where crsmain_pk1 = ?");
        query.setYesNo(1, isPublicForced);
        query.setId(2, courseId);
        query.executeUpdate();
    }
    public int getUpgradeVersion(final Id courseId)
    {
        final JdbcQueryHelper query = new JdbcQueryHelper("select upgrade_version from gradebook_settings where crsmain_pk1 = ?");
        // Same single-value read as isPublicForced, with 0 passed in as the default integer.
        return query.setId(1, courseId).getFirstInt(0);
    }

    public void setUpgradeVersion(final Id courseId, final int version)
    {
        // Negative versions are stopped here only when the JVM runs with assertions enabled;
        // otherwise the value is written as given.
        assert version >= 0;

        final JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_settings set upgrade_version = ? where crsmain_pk1 = ?");
        // The values are bound in placeholder order: version first, then courseId.
        query.setParameters(version, courseId).executeUpdate();
    }

    public Boolean getEnableAutomaticZero(final Id courseId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("select enable_automatic_zero from gradebook_settings where crsmain_pk1 = ?");
        return query.setId(1, courseId).getFirstYesNo(false);
    }

    /**
     * Written as a yes/no flag, the same form getEnableAutomaticZero reads back.
     */
    public void updateEnableAutomaticZero(final Id courseId, final Boolean enable_automatic_zero)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_settings set enable_automatic_zero = ? where crsmain_pk1 = ?");
        query.setYesNo(1, enable_automatic_zero);
        query.setId(2, courseId);
        query.executeUpdate();
    }

}
