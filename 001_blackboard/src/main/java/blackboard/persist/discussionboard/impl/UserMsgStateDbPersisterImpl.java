/*
 * Keeps each user's read state for discussion board messages in the user_msg_state table. Rows are
 * saved through the mapped persist. Reads are set one message at a time by a criteria update, per
 * thread by a stored procedure, and per forum and author by raw SQL that updates existing rows and
 * then inserts missing ones. Read counts are raised in chunks through queries loaded by name. When
 * the single-message update throws, the code treats the failure as duplicate rows for one user and
 * message: it merges the wanted state into them, then deletes the rows holding the opposite state.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;

import com.google.common.annotations.VisibleForTesting;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class UserMsgStateDbPersisterImpl extends NewBaseDbPersister<UserMsgState> implements UserMsgStateDbPersister
{
  /**
   * Checked by both persist overloads; the insert in updateReadStatusByMsgId goes through persist,
   * so it is checked there too.
   */
  private final PersistPermission  _persistPermission = new PersistPermission("UserMsgState", "persist");
  /**
   * Checked by all three deleteBy... methods that take a Connection; the overloads without one
   * reach the check by passing null.
   */
  private final PersistPermission  _deletePermission  = new PersistPermission("UserMsgState", "delete");
  /**
   * Placeholders in order are read flag, user, forum and author; only rows for PUBLISHED messages
   * by that author in that forum change.
   */
  private static final String  UPDATE_STATE           = "update user_msg_state set read_state_ind = ? where users_pk1 = ?  and msgmain_pk1 in ( select pk1 from msg_main where forummain_pk1 = ? and lifecycle='PUBLISHED' and users_pk1=? )";
  /**
   * The left join keeps only published messages by the author in the forum that have no row yet
   * for this user. %s takes the database's current-time function. Placeholders in order are user,
   * read flag, user (for the join), author and forum.
   */
  private static final String  INSERT_STATE           = "insert into user_msg_state (dtcreated, users_pk1, msgmain_pk1, read_state_ind )  (select %s, ?, m.pk1, ? from msg_main m left join user_msg_state s on s.msgmain_pk1 = m.pk1 and s.users_pk1 = ? where s.pk1 is null and m.users_pk1 = ? and forummain_pk1 = ? and lifecycle='PUBLISHED')";
  /**
   * Used on databases without auto-increment keys; the first %s takes a sequence next-value
   * expression that supplies pk1 for each inserted row.
   */
  private static final String  INSERT_STATE_WITH_PK   = "insert into user_msg_state (pk1, dtcreated, users_pk1, msgmain_pk1, read_state_ind )  (select %s, %s, ?, m.pk1, ? from msg_main m left join user_msg_state s on s.msgmain_pk1 = m.pk1 and s.users_pk1 = ? where s.pk1 is null and m.users_pk1 = ? and forummain_pk1 = ? and lifecycle='PUBLISHED')";

  public UserMsgStateDbPersisterImpl()
  {
  }

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  @Override
  public void persist(UserMsgState userMsgState) throws ValidationException, PersistenceException
  {
    // A null connection is handed on to the two-argument overload.
    this.persist(userMsgState, null);
  }

  @Override
  public void persist(UserMsgState userMsgState, Connection con) throws ValidationException, PersistenceException
  {
    // The permission check runs before any mapping or database work.
    SecurityUtil.checkPermission(_persistPermission);
    super.doPersist(UserMsgStateDbMap.MAP, userMsgState, con);
  }

  @Override
  public void updateReadStatusByMsgId(boolean read, Id msgId, Id userId) throws PersistenceException
  {
    this.updateReadStatusByMsgId(read, msgId, userId, null);
  }

  /**
   * 1. When read = true, update user_msg_state table for the record if it exists, against msgId and userId; insert a record if
   * user_msg_state record doesn't exist
   * 2. When read = false, only update user_msg_state table; nothing is inserted if the user_msg_state record doesn't exist.
   * 3. It is possible that two records for the same userId and messageId exist when users read and unread messages
   * simultaneously on multiple browser tabs/windows. The method will catch the issue nicely with returned error and
   * use merge query to import the correct readInd into existing record and then delete the duplication.
   */
  @Override
  public void updateReadStatusByMsgId(boolean read, Id msgId, Id userId, Connection con) throws PersistenceException
  {
    // Targets the single row for this message and user; the flag is written through the map's
    // read_state_ind column.
    GenericUpdateQuery updateQuery = new GenericUpdateQuery(UserMsgStateDbMap.MAP);
    updateQuery.set("read_state_ind", read);
    Criteria updateCriteria = updateQuery.getCriteria();
    updateCriteria.add(updateCriteria.equal("msgmain_id", msgId));
    updateCriteria.add(updateCriteria.equal("user_id", userId));
    boolean isMergeUpdated = false;
  
    try
    {
      // Any PersistenceException here is taken to mean duplicate rows for the pair, and the merge
      // below is tried.
      runQuery(updateQuery, con);
    }
    catch (PersistenceException e)
    {
      try
      {
        LogServiceFactory.getInstance()
          .logWarning(String.format("Failed to update user_msg_state record, messageId:%s, userId:%s, read_ind: %s", msgId, userId, read), e);
        // The merge is given no connection, so it does not use the caller's con.
        mergeDuplicationRecords(userId, msgId, read);
        // Set only if the merge and the delete both return normally; it blocks the insert below.
        isMergeUpdated = true;
      }
      catch (Exception mergeException)
      {
        // A merge failure is logged and not rethrown, so the method goes on to the insert check
        // with isMergeUpdated still false.
        LogServiceFactory.getInstance()
          .logError(String.format("Failed to merge and delete duplicate user_msg_state record, messageId:%s, userId:%s, read_ind: %s", msgId, userId, read),
              mergeException);
      }
    }
  
    // A row is created only when marking as read, the update changed no rows and no merge ran.
    // Marking as unread never creates a row.
    if (updateQuery.getRowsModified() == 0 && read && !isMergeUpdated)
    {
      UserMsgState state = new UserMsgState();
      state.setMsgMainId(msgId);
      state.setUserId(userId);
      state.setReadState(true);
      try
      {
        // Goes through the single-argument persist, so the insert runs with a null connection
        // rather than con and needs the persist permission.
        persist(state);
      }
      catch (ValidationException e)
      {
        throw new PersistenceException(e);
      }
    }
  }

  @Override
  public void updateThreadReadStatusByTopMsgIdAndAuthorId(boolean read, Id topMsgId, Id userId, Id authorId)
      throws PersistenceException
  {
    updateThreadReadStatusByTopMsgIdAndAuthorId(read, topMsgId, userId, authorId, null);

  }

  @Override
  public void updateThreadReadStatusByTopMsgIdAndAuthorId(boolean read, Id topMsgId, Id userId, Id authorId,
      Connection con) throws PersistenceException
  {
    // Passes the author, so the procedure gets a non-null author_pk1.
    UpdateThreadReadStatusQuery query = new UpdateThreadReadStatusQuery(topMsgId, userId, authorId, read);
    runQuery(query, con);
  }

  @Override
  public void updateThreadReadStatusByTopMsgId(boolean read, Id topMsgId, Id userId) throws PersistenceException
  {
    updateThreadReadStatusByTopMsgId(read, topMsgId, userId, null);

  }

  @Override
  public void updateThreadReadStatusByTopMsgId(boolean read, Id topMsgId, Id userId, Connection con)
      throws PersistenceException
  {
    // Uses the three-argument constructor, which passes null as the author.
    UpdateThreadReadStatusQuery query = new UpdateThreadReadStatusQuery(topMsgId, userId, read);
    runQuery(query, con);
  }

  @Override
  public void updateReadStatusByForumIdAndAuthorId(boolean read, Id forumId, Id userId, Id authorId) throws PersistenceException
  {
    //update existing UserMsgState records for user and forum; msgMainId in ( message ids of a given forum and authorId)
    JdbcQueryHelper updateExistingStatuses = new JdbcQueryHelper(UPDATE_STATE);
    // The read flag is bound as the char 'Y' or 'N', in the order of UPDATE_STATE's placeholders.
    updateExistingStatuses.setParameters((read ? 'Y' : 'N'), userId, forumId, authorId)
      .executeUpdate();

    //only 'read' uses below queries
    if (read)
    {
      // The default database type picks the current-time function and how new primary keys are
      // made.
      DbType dbType = BbDatabase.getDefaultInstance().getType();
      String now = dbType.getFunctions().now();

      String sql = dbType.getProperties().usesAutoIncrementPrimaryKeys() ? String.format(INSERT_STATE, now)
          : String.format(INSERT_STATE_WITH_PK, dbType.getDML().sequenceNextVal("user_msg_state"), now);

      //insert rows for the user only for messages that don't have UserMsgState
      JdbcQueryHelper insertNewStatuses = new JdbcQueryHelper(sql);
      // Always 'Y', because this insert runs only on the read path. Parameters follow the
      // placeholder order of INSERT_STATE.
      insertNewStatuses.setParameters(userId, 'Y', userId, authorId, forumId)
          .executeUpdate();
    }
  }

  /**
   * Calls the thread_update_read_state procedure. Its four inputs are registered by name, and
   * marshallParams binds them by looking up each name's position.
   */
  private static class UpdateThreadReadStatusQuery extends StoredProcedureQuery
  {

    private final Id      _topMsgId;
    private final Id      _userId;
    private final Id      _authorId;
    private final boolean _read;

    public UpdateThreadReadStatusQuery(Id topMsgId, Id userId, boolean read)
    {
      this(topMsgId, userId, null, read);
    }

    public UpdateThreadReadStatusQuery(Id topMsgId, Id userId, Id authorId, boolean read)
    {
      // The names must match those used in marshallParams, since positions are found by name.
      super("thread_update_read_state");
      addInputParameter("msg_pk1");
      addInputParameter("usr_pk1");
      addInputParameter("author_pk1");
      addInputParameter("read_state");
      _topMsgId = topMsgId;
      _userId = userId;
      _authorId = authorId;
      _read = read;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("msg_pk1"), _topMsgId);
      Bb5Util.setId(stmt, getColumnPosition("usr_pk1"), _userId);
      Bb5Util.setId(stmt, getColumnPosition("author_pk1"), _authorId);
      // The flag is sent as a single 'Y' or 'N' char, as in the SQL updates.
      DbUtil.setChar(stmt, getColumnPosition("read_state"), _read ? 'Y' : 'N');
    }
  }

  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId) throws PersistenceException
  {
    this.incrementMessagesReadCount(messageIds, userId, null);
  }

  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, Connection con) throws PersistenceException
  {
    this.incrementMessagesReadCount(messageIds, userId, con, false);
  }

 /* (non-Javadoc)
  * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#incrementMessagesReadCount(java.util.List, blackboard.persist.Id, boolean)
  */
  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, boolean setReadIndToTrue)
      throws PersistenceException
  {
    this.incrementMessagesReadCount(messageIds, userId,null, setReadIndToTrue);
  }

  @Override
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, Connection con, boolean setReadIndToTrue)
      throws PersistenceException
  {
    // A null or empty list returns at once without touching the database.
    if (null != messageIds && messageIds.size() > 0)
    {
      //setting chunk size to 100
      int chunkSize = 100;
      //split the list into several sublists when the list is too long
      List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(messageIds, chunkSize);
      // Each group from splitListIntoGroups gets its own freshly loaded query and its own database
      // call.
      for (List<Id> sublist : sublists)
      {
        ExternalModificationQuery query = ExternalQueryFactory.getInstance()
            .loadModify("discussionboard/message_db_specific/increase.message.read.count");
        // Builds an IN condition on the map's id column from this group of ids. The same criteria
        // fills the inClause variable and feeds the statement preparer that binds its values.
        Criteria criteria = QueryUtil.createInCriteria(UserMsgStateDbMap.MAP, null, "id", sublist);
        query.setVariable("inClause", criteria);
        query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), false, criteria));
        query.setValue("userId", userId);
        query.setVariable("readtotrue", setReadIndToTrue);
        // Runs through the persistence manager; con is not handed to it.
        _pm.runDbQuery(query);
      }
    }
  }

  /**
   * The order matters: the merge writes the wanted state first. The delete then removes rows
   * holding the opposite state, and only while the user and message pair still has more than one
   * row.
   */
  @VisibleForTesting
  void mergeDuplicationRecords(Id userId, Id messageId, boolean readIndReserved) throws PersistenceException
  {
    //Use merge update query to import the correct reading status into an existing user_msg_state record
    runMergeDuplicationQuery(userId, messageId, readIndReserved);
    //Delete existing duplicate user_msg_state records
    deleteDuplicationByUserIdMessageIdAndReadStatus(userId, messageId, !readIndReserved);
  }

  @VisibleForTesting
  void runMergeDuplicationQuery(Id userId, Id messageId, boolean readIndReserved) throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance()
        .loadModify("discussionboard/message/mergeUserMsgStateDuplication.update");
    query.setValue("users_pk1", userId);
    query.setValue("msgmain_pk1", messageId);
    // The wanted state is sent as the string "Y" or "N".
    query.setValue("read_state_ind", new StringWrapper((readIndReserved ? "Y" : "N"), false));
    _pm.runDbQuery(query);
  }

  @Override
  public void updateReadStatusToUnreadForAllUsers(Id msgId) throws PersistenceException
  {
    this.updateReadStatusToUnreadForAllUsers(msgId, null);
  }

  @Override
  public void updateReadStatusToUnreadForAllUsers(Id msgId, Connection con) throws PersistenceException
  {
    // Sets every existing row for the message to unread, for all users; no rows are created or
    // deleted.
    GenericUpdateQuery updateQuery = new GenericUpdateQuery(UserMsgStateDbMap.MAP);
    updateQuery.set("read_state_ind", false);
    Criteria updateCriteria = updateQuery.getCriteria();
    updateCriteria.add(updateCriteria.equal("msgmain_id", msgId));
    runQuery(updateQuery, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    this.deleteById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteByUserId(blackboard.persist.Id)
   */
  @Override
  public void deleteByUserId(Id id) throws KeyNotFoundException, PersistenceException
  {
    this.deleteByUserId(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserMsgStateDbPersister#deleteByUserId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void deleteByUserId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    query.addParameter("user_id", id);
    super.runQuery(query, con);
  }

  /**
   * The EXISTS clause makes the delete fire only while the pair has more than one row, so a lone
   * row is never removed. For example, with two rows Y and N and Y wanted, readInd is false, the
   * count is 2, and the N row is deleted.
   */
  private static final String DELETE_DUPLICATION_WITH_USERID_MESSAGEID_READIND =
      "delete from user_msg_state where users_pk1=? and msgmain_pk1=? and read_state_ind=?"
      + "and exists (select users_pk1 from user_msg_state where users_pk1=? and msgmain_pk1=? group by users_pk1,msgmain_pk1 having count(users_pk1) > 1)";

  private void deleteDuplicationByUserIdMessageIdAndReadStatus(Id userId, Id messageId, boolean readInd)
  {
    JdbcQueryHelper deleteDupQuery = new JdbcQueryHelper(DELETE_DUPLICATION_WITH_USERID_MESSAGEID_READIND);
    // Parameters in order are user, message and read flag for the delete, then user and message
    // again for the EXISTS subquery.
    deleteDupQuery.setParameters(userId, messageId, readInd, userId, messageId)
      .executeUpdate();
  }

  @Override
  public void deleteByMsgMainId(Id id) throws KeyNotFoundException, PersistenceException
  {
    this.deleteByMsgMainId(id, null);
  }

  @Override
  public void deleteByMsgMainId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete permission is checked before the procedure removes every row for the message.
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    query.addParameter("msgmain_id", id);
    super.runQuery(query, con);
  }
}
