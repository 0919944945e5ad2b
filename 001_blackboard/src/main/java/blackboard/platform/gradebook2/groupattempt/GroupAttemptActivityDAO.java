package blackboard.platform.gradebook2.groupattempt;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.query.Criteria;

import java.util.Calendar;
import java.util.List;
import java.util.Optional;

/**
 * Each activity row is one user's place in a group attempt's lock queue; the group attempt row
 * points to the row holding the lock.
 */
public class GroupAttemptActivityDAO extends SimpleDAO<GroupAttemptActivity>{
    /**
     * Expired Period, 2mins by default. After this ms, the reservation will be expired
     */
    public static int ACTIVITY_EXPIRED_PERIOD_MS = 2 * 60 * 1000;

    public GroupAttemptActivityDAO() {
        super(GroupAttemptActivity.class);
    }
   
    /**
     * Get the specified user's activity for the specified GroupAttempt
     * @param groupAttemptId
     * @param userId
     * @return the GroupAttemptActivity if it exists; an empty Optional if not
     */
    public Optional<GroupAttemptActivity> loadByUserAttempt(Id groupAttemptId, Id userId){
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        q.addWhere("groupAttemptId", groupAttemptId);
        q.addWhere("userId", userId);
        List<GroupAttemptActivity> results = getDAOSupport().loadList(q);
        if (results.isEmpty()){
            return Optional.empty();
        }
        // Only the first row is returned if more than one matches.
        return Optional.of(results.get(0));
    }
    
    public void deleteByUserAttempt(Id groupAttemptId, Id userId)
    {
      DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
      Criteria c = q.getCriteria();
      c.add(c.createBuilder().equal("groupAttemptId", groupAttemptId ));
      c.add(c.createBuilder().equal("userId", userId ));
      getDAOSupport().delete(q);
    }
    
    public List<GroupAttemptActivity> loadByGroupAttemptId(Id groupAttemptId)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        q.addWhere("groupAttemptId", groupAttemptId);
        // Ordered by id, so the queue order shown by peek follows row id order.
        q.addOrderBy("id", true);
        return getDAOSupport().loadList(q);
    }
    
    /**
     * Delete the expired activities
     */
    public void deleteExpiredActivities( Id groupAttemptId) throws PersistenceException
    {
        DeleteQuery query =  new DeleteQuery(getDAOSupport().getMap());
        Criteria c = query.getCriteria();
        
        Calendar expired = Calendar.getInstance();
        // Cutoff is now minus the expiry period; rows last accessed before it are deleted.
        expired.add(Calendar.MILLISECOND, 0 - ACTIVITY_EXPIRED_PERIOD_MS);
        
        c.add(c.lessThan("lastAccessedDate", expired));
        c.add(c.equal("groupAttemptId", groupAttemptId));
        query.run();
    }

    /**
     * Deletes waiting activities in the activity queue
     */
    public void deleteWaitingActivities(Id groupAttemptId)
    {
      // Keeps only the row the group attempt's lock points to; if the lock is null the subquery
      // yields null, the comparison is never true and nothing is deleted.
      JdbcQueryHelper deleteQuery = new JdbcQueryHelper("DELETE FROM group_attempt_activity WHERE group_attempt_pk1 = ? AND pk1 <>" +
        " ( SELECT locked_grp_atmpt_actvty_pk1 FROM group_attempt WHERE pk1 = ? )");
      try
      {
        deleteQuery.setId(1, groupAttemptId);
        deleteQuery.setId(2, groupAttemptId);
        deleteQuery.executeUpdate();
      }
      finally
      {
        deleteQuery.close();
      }
    }
    
    /**
     * Elects a new owner of the group attempt from the waiting queue
     * @param groupAttemptId
     * @throws PersistenceException
     */
    public void giveControlToNextUserInWaitingQueue(Id groupAttemptId) throws PersistenceException
    {
      ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("group/groupattempt_activities_db_specific/groupattempt.elect.newowner");
      query.setValue("groupAttemptId", groupAttemptId);     
      query.run();
    }
    
    
    /**
     * give the Group Attempt control to a specified user.
     * @param groupAttemptId
     * @param nextUserId
     */
    public void giveControlToSpecifiedUser(Id groupAttemptId, Id nextUserId)
    {
      GroupAttemptActivity activity = addUserIntoWaitingQueue( groupAttemptId, nextUserId);
      // The IS NULL condition makes this a no-op if someone still holds the lock, so control is
      // only taken when the lock is free.
      JdbcQueryHelper updateQuery = new JdbcQueryHelper("UPDATE group_attempt SET locked_grp_atmpt_actvty_pk1 = ? WHERE pk1 = ? AND locked_grp_atmpt_actvty_pk1 IS NULL");
      try
      {
        updateQuery.setId(1, activity.getId());
        updateQuery.setId(2, groupAttemptId);
        updateQuery.executeUpdate();
      }
      finally
      {
        updateQuery.close();
      }
    }
    
    /**
     * Makes sure a user is in the waiting queue
     * @param groupAttemptId the group attempt
     * @param userId the user id
     */
    
    public GroupAttemptActivity addUserIntoWaitingQueue( Id groupAttemptId, Id userId)
    {
      Optional<GroupAttemptActivity> logResult = loadByUserAttempt(groupAttemptId, userId);
      GroupAttemptActivity log = null;
      // An existing row just gets its access date refreshed, so a user never holds two places.
      if (logResult.isPresent()){//the client has occpuied one position, update the access date
          log = logResult.get();
          log.setLastAccessedDate(Calendar.getInstance());
      }
      else{//not waiting in queue, add one
          log = new GroupAttemptActivity();
          log.setGroupAttemptId(groupAttemptId);
          log.setUserId(userId);
      }
      persist(log);
      return log;
    }
    
    /**
     * Persists modifications to group attempt activities
     * Only members of the group attempt or of its group are allowed to save anything
     */
    @Override
    public void persist(GroupAttemptActivity t) throws PersistenceRuntimeException
    {
      GroupAttempt currentGroupAttempt = GroupAttemptDAO.get().loadById(t.getGroupAttemptId());
      // Refuses the write unless the user belongs to the group attempt or to its group.
      if ( !GroupAttemptDAO.get().isMemberOfGroupAttempt(t.getGroupAttemptId(), t.getUserId()) &&
           !GroupMembershipDAO.get().isUserAMemberOfGroup(currentGroupAttempt.getGroupId(), t.getUserId()) )
      {
        throw new PersistenceRuntimeException("CONSTRAINT_VIOLATION_ACTIVITY_MEMBER_OF_GROUP_ATTEMT");
      }
      else
      {
        super.persist(t);
      }
    }
}
