/*
 * Loads lookup items linking course memberships to staged grading attempts, for one gradable item
 * and one grader, through named external queries. The individual and group loaders read the same
 * four columns: membership id, staged attempt id, status and draft-graded flag. They differ in
 * query name, table alias, the staged attempt id's data type and the group flag. Each result
 * handler appends rows to a local list, and that list is what is returned. A persistence failure
 * is logged, and whatever rows were gathered are returned, possibly none.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StudentToStagedAttemptLookupItemDAO
{
    
    public static StudentToStagedAttemptLookupItemDAO get()
    {
        return new StudentToStagedAttemptLookupItemDAO();
    }
    
    public List<StudentToStagedAttemptLookupItem> loadStagedAttemptLookupItems(Id gradableItemId, Id graderUserId)
    {
        // Null status turns off status filtering, so attempts in every status are returned.
        return _loadStagedAttemptDetailsByItemIdAndGraderUserId(gradableItemId, graderUserId, null);
    }
    
    private List<StudentToStagedAttemptLookupItem> _loadStagedAttemptDetailsByItemIdAndGraderUserId(Id gradableItemId, Id graderUserId, AttemptStatus status)
    {
        String queryName = "gradebook2/gradebook/gradebook.load_staged_attempts_by_course_user_and_item_and_grader";
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
        query.setValue("item_id", gradableItemId);
        query.setValue("grader_user_id", graderUserId);
        // Set as a variable, unlike the bound values above, so the alias is put into the query
        // text.
        query.setVariable("staged_table_alias", "asg");

        // The checkStatus flag tells the query whether to filter; attemptStatus is bound only when
        // filtering, as the status's integer database value.
        if(status != null)
        {
            query.setValue("checkStatus", Boolean.TRUE);
            query.setValue("attemptStatus", status.getDbIntValue());
        }
        else
        {
            query.setValue("checkStatus", Boolean.FALSE);
        }

        // Filled by the result handler; the handler's own return value is an empty list and is not
        // what this method returns.
        final List<StudentToStagedAttemptLookupItem> lookupItems = new ArrayList<>();
        query.setResultHandler(
            (selectQuery, rst) ->
            {
                JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst);
                // Column order is fixed: 1 membership id, 2 staged attempt id, 3 status as a
                // string database value, 4 yes/no draft-graded flag.
                while(rst.next())
                {
                    StudentToStagedAttemptLookupItem lookupItem = new StudentToStagedAttemptLookupItem();
                    lookupItem.setCourseMembershipId(resultSetHelper.getId(1, CourseMembership.DATA_TYPE));
                    lookupItem.setStagedAttemptId(resultSetHelper.getId(2, AttemptStagedGrading.DATA_TYPE));
                    // Marks individual attempts so callers can tell them apart from group ones.
                    lookupItem.setIsGroupStagedAttempt(false);
                    lookupItem.setStatus(AttemptStatus.fromDbValue(resultSetHelper.getString(3)));
                    lookupItem.setIsDraftGraded(resultSetHelper.getYesNo(4));

                    lookupItems.add(lookupItem);
                }
                return Collections.emptyList();
            }
        );

        try
        {
            query.run();
        }
        catch(PersistenceException e)
        {
            // After a logged failure, callers get the rows read so far, so an empty result may
            // mean a failure rather than no attempts.
            LogServiceFactory.getInstance().logError("Failed to load lookupItems", e);
        }

        return lookupItems;
    }

    public List<StudentToStagedAttemptLookupItem> loadStagedGroupAttemptLookupItems(
        Id gradableItemId, Id graderUserId)
    {
        // Group variant: same parameters and columns, but a different query and the gasg alias.
        String queryName = "gradebook2/gradebook/gradebook.load_staged_group_attempts_by_course_users_and_item_and_grader";
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);

        query.setValue("item_id", gradableItemId);
        query.setValue("grader_user_id", graderUserId);
        query.setVariable("staged_table_alias", "gasg");

        final List<StudentToStagedAttemptLookupItem> lookupItems = new ArrayList<>();
        query.setResultHandler((selectQuery, rst) ->
        {
            JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst);

            while (rst.next())
            {
                StudentToStagedAttemptLookupItem lookupItem = new StudentToStagedAttemptLookupItem();
                lookupItem.setCourseMembershipId(resultSetHelper.getId(1, CourseMembership.DATA_TYPE));
                // Column 2 is typed as a group staged grading id, not an individual one.
                lookupItem.setStagedAttemptId(resultSetHelper.getId(2, GroupAttemptStagedGrading.DATA_TYPE));
                lookupItem.setStatus(AttemptStatus.fromDbValue(resultSetHelper.getString(3)));
                lookupItem.setIsDraftGraded(resultSetHelper.getYesNo(4));
                // Flagged as a group staged attempt, so callers can tell the two kinds apart.
                lookupItem.setIsGroupStagedAttempt(true);

                lookupItems.add(lookupItem);
            }
            return Collections.emptyList();
        });

        try
        {
            query.run();
        }
        catch (PersistenceException e)
        {
            // As above, the failure is only logged, and the partly filled or empty list is still
            // returned.
            LogServiceFactory.getInstance()
                .logError("Failed to lookup staged group attempt item info", e);
        }

        return lookupItems;
    }
    
}
