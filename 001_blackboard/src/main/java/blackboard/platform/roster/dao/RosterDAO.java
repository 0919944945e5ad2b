/*
 * Loads a course roster by running a named external select query bound to the course primary key.
 * A result handler, set before the query runs, turns each row into a RosterUser by column
 * position, and loadRoster returns the list that handler builds.
 */
package blackboard.platform.roster.dao;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;

import java.util.ArrayList;
import java.util.List;

public class RosterDAO {

    /**
     * Loads the roster by the course's PK using the external roster query.
     * @param courseId the course's PK
     * @return the roster users of the course
     */
    public List<RosterUser> loadRoster(Id courseId) throws PersistenceException
    {
         // The handler reads this query's columns by position, so its column order must match the
         // handler.
         String queryName = "roster/roster/roster.load.all";
         ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
         query.setValue("course_id", courseId);

         // Must come before run, since the handler is what builds RosterUser objects from the
         // rows.
         setResultHandler(query);

         query.run();

         List<RosterUser> results = query.getResults();

         return results;

    }

    /**
     * Sets the RosterUser result handler on the query
     * @param query the query to set the handler on
     */
    private void setResultHandler(ExternalSelectQuery query) {
        query.setResultHandler((innerQuery, rst) -> {
            // Stays empty when the course has no roster rows, so the caller gets an empty list.
            List<Object>  results = new ArrayList<>();
            while(rst.next())
            {
                    RosterUser ru = new RosterUser();
                    // Columns are read by position: 1 last name, 2 first name, 3 user id, 4 email,
                    // 5 role, 6 show-email flag, 7 user primary key, 8 middle name, 9 title, 10
                    // other name, 11 suffix.
                    ru.setUserLastName(rst.getString(1));
                    ru.setUserFirstName(rst.getString(2));
                    ru.setUserId(rst.getString(3));
                    ru.setUserEmail(rst.getString(4));
                    ru.setUserRole(rst.getString(5));
                    // Only the exact string "Y" turns showEmail on; "N", "y" or any other value
                    // turns it off.
                    if (rst.getString(6).equals("Y"))
                    {
                        ru.setShowEmail(true);
                    }else
                    {
                        ru.setShowEmail(false);
                    }
                    // The raw key is wrapped as a User Id and stored in its external string form,
                    // not as the raw column value.
                    Id userId = Id.generateId(User.DATA_TYPE, (rst.getString(7)));
                    ru.setUserPk1(userId.getExternalString());
                    ru.setUserMiddleName(rst.getString(8));
                    ru.setUserTitle(rst.getString(9));
                    ru.setUserOtherName(rst.getString(10));
                    ru.setUserSuffix(rst.getString(11));



                    results.add(ru);

            }
            return results;
        });
    }
}
