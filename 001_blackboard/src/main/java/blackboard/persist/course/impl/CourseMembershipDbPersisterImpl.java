/*
 * Every public operation has an overload without a Connection that passes null down, and dao(conn)
 * hands that choice on to CourseMembershipDAO. Failures from the DAO come back as unchecked
 * PersistenceRuntimeException. The persist methods unwrap a validation failure into
 * ValidationException, while the delete methods only convert to PersistenceException.
 * Repositioning uses raw SQL on course_users: it reads the old position, shifts the rows between
 * the old and new places, writes the new position, and then empties the DAO's membership cache.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;

/**
 * The course membership persister. The writes go through {@link CourseMembershipDAO}, which owns
 * the insert/update transaction, the batch uid rows, the membership cache and the
 * courseMembershipPersistListener notifications; a given connection is handed on to the DAO.
 * Repositioning is done here, on course_users.display_order.
 */
public class CourseMembershipDbPersisterImpl extends NewBaseDbPersister<CourseMembership> implements
    CourseMembershipDbPersister
{
  /**
   * Each call builds the DAO view afresh from the singleton. The null passed by the no-connection
   * overloads reaches withConnection unchanged.
   */
  private static CourseMembershipDAO dao(Connection con)
  {
    return CourseMembershipDAO.get().withConnection(con);
  }

  /** Throws the DAO's unchecked failure as the checked exception it wraps. */
  private static void rethrow(PersistenceRuntimeException e) throws PersistenceException, ValidationException
  {
    // A wrapped validation failure is rethrown as its original ValidationException cause, so
    // callers can tell bad data from database trouble.
    if (e.getIsValidationException())
    {
      throw (ValidationException) e.getCause();
    }
    // Any other failure is turned into the checked PersistenceException by the exception itself.
    e.convertToCheckedPE();
  }

  @Override
  public void persist(CourseMembership membership) throws ValidationException, PersistenceException
  {
    // The cast is required: a bare null would match both persist(CourseMembership,
    // CourseMembership) and persist(CourseMembership, Connection), and the call would not compile.
    persist(membership, (CourseMembership) null);
  }

  /** The DAO loads the previous state itself when toUpdate is null and the row exists. */
  @Override
  public void persist(CourseMembership membership, CourseMembership toUpdate) throws ValidationException,
      PersistenceException
  {
    try
    {
      dao(null).persist(membership, toUpdate);
    }
    catch (PersistenceRuntimeException e)
    {
      rethrow(e);
    }
  }

  @Override
  public void persist(CourseMembership membership, Connection conn) throws ValidationException, PersistenceException
  {
    try
    {
      // No prior state is supplied here, so the DAO looks it up itself, as the two-membership
      // overload does with a null toUpdate.
      dao(conn).persist(membership, null);
    }
    catch (PersistenceRuntimeException e)
    {
      rethrow(e);
    }
  }

  /** Writes only last_access_date of the membership, from its LastAccessDate. */
  @Override
  public void persistLastAccess(CourseMembership membership) throws ValidationException, PersistenceException
  {
    try
    {
      dao(null).persistLastAccess(membership);
    }
    catch (PersistenceRuntimeException e)
    {
      rethrow(e);
    }
  }

  /** Stamps the memberships with the current time. */
  @Override
  public void persistLastAccessBatch(Collection<Id> memberships) throws ValidationException, PersistenceException
  {
    // Calendar.getInstance() gives the current time in the default time zone and locale.
    persistLastAccessBatch(memberships, Calendar.getInstance());
  }

  @Override
  public void persistLastAccessBatch(Collection<Id> courseMembershipIds, Calendar end) throws ValidationException,
      PersistenceException
  {
    // A null or empty collection returns before the DAO is touched, so no statement runs and
    // nothing is thrown.
    if (courseMembershipIds == null || courseMembershipIds.isEmpty())
    {
      return;
    }
    try
    {
      dao(null).persistLastAccessBatch(courseMembershipIds, end);
    }
    catch (PersistenceRuntimeException e)
    {
      rethrow(e);
    }
  }

  @Override
  public void deleteById(Id membershipId) throws KeyNotFoundException, PersistenceException
  {
    deleteById(membershipId, null);
  }

  @Override
  public void deleteById(Id membershipId, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      dao(conn).deleteById(membershipId);
    }
    catch (PersistenceRuntimeException e)
    {
      // Delete failures skip rethrow and never surface as ValidationException, which these
      // signatures do not declare.
      e.convertToCheckedPE();
    }
  }

  @Override
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  @Override
  public void deleteByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      dao(conn).deleteByCourseId(courseId);
    }
    catch (PersistenceRuntimeException e)
    {
      e.convertToCheckedPE();
    }
  }

  @Override
  public void deleteByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseIdAndUserId(courseId, userId, null);
  }

  @Override
  public void deleteByCourseIdAndUserId(Id courseId, Id userId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    try
    {
      dao(conn).deleteByCourseIdAndUserId(courseId, userId);
    }
    catch (PersistenceRuntimeException e)
    {
      e.convertToCheckedPE();
    }
  }

  @Override
  public void deleteByBatchUID(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUid, null);
  }

  @Override
  public void deleteByBatchUID(String batchUid, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      dao(conn).deleteByBatchUID(batchUid);
    }
    catch (PersistenceRuntimeException e)
    {
      e.convertToCheckedPE();
    }
  }

  @Override
  public void reposition(Id membershipId, int newPosition) throws KeyNotFoundException, PersistenceException
  {
    reposition(membershipId, newPosition, null);
  }

  /**
   * Moves the membership to newPosition among the memberships of its course and shifts those in
   * between by one. Without a connection the moves run in one transaction of their own.
   */
  @Override
  public void reposition(final Id membershipId, final int newPosition, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    try
    {
      // With a caller's connection, the statements run on it and become part of the caller's
      // transaction; nothing is committed here.
      if (conn != null)
      {
        doReposition(conn, membershipId, newPosition);
      }
      else
      {
        // Without a connection, the read and the two or three updates share one transaction, so a
        // failure part-way leaves no half-shifted positions.
        ConnectionManager.getDefaultInstance().performTransaction(
            new DatabaseTransaction("CourseMembershipDbPersisterImpl.reposition")
            {
              @Override
              public void run(Connection con) throws PersistenceException
              {
                doReposition(con, membershipId, newPosition);
              }
            });
      }
    }
    catch (ValidationException e)
    {
      // reposition does not declare ValidationException, so one coming out of the transaction call
      // is wrapped as a PersistenceException.
      throw new PersistenceException(e);
    }
    // Other memberships' positions changed too, so no cached membership can be trusted.
    CourseMembershipDAO.get().evictCache();
  }

  /**
   * Example with positions 1 to 5. Moving the row at 4 to 2 adds one to the rows at 2 and 3, which
   * become 3 and 4, and then sets the moved row to 2. Moving the row at 2 to 4 subtracts one from
   * the rows at 3 and 4, which become 2 and 3, and then sets it to 4. Equal positions shift
   * nothing.
   */
  private static void doReposition(Connection con, Id membershipId, int newPosition) throws PersistenceException
  {
    try
    {
      Id courseId;
      // Integer rather than int so that a missing display_order can be kept apart from position 0.
      Integer oldPosition;
      try (PreparedStatement stmt = con.prepareStatement(
          "select crsmain_pk1, display_order from course_users where pk1 = ?"))
      {
        Bb5Util.setId(stmt, 1, membershipId);
        try (ResultSet rs = stmt.executeQuery())
        {
          if (!rs.next())
          {
            // This is not a SQLException, so it passes the handler at the end unchanged.
            throw new KeyNotFoundException("Course membership not found: " + membershipId);
          }
          courseId = Id.generateId(Course.DATA_TYPE, rs.getString(1));
          int order = rs.getInt(2);
          // getInt returns 0 for SQL NULL, so wasNull is the only way to tell an unordered row
          // from one at position 0.
          oldPosition = rs.wasNull() ? null : order;
        }
      }

      // An unordered row pushes every row at or after newPosition down by one, with no upper
      // bound, because the fourth condition is left off.
      if (oldPosition == null || newPosition < oldPosition)
      {
        // Moving up (or placing an unordered membership): those from newPosition up to the old
        // position move one place down the list.
        String sql = "update course_users set display_order = display_order + 1"
                     + " where crsmain_pk1 = ? and pk1 <> ? and display_order >= ?"
                     + (oldPosition == null ? "" : " and display_order < ?");
        try (PreparedStatement stmt = con.prepareStatement(sql))
        {
          Bb5Util.setId(stmt, 1, courseId);
          // The pk1 <> ? condition keeps the moved row out of the shift, so only its neighbours
          // change before it is set explicitly.
          Bb5Util.setId(stmt, 2, membershipId);
          stmt.setInt(3, newPosition);
          if (oldPosition != null)
          {
            // The fourth placeholder exists only when the SQL above added the upper bound, so it
            // is bound under the same condition.
            stmt.setInt(4, oldPosition);
          }
          stmt.executeUpdate();
        }
      }
      else if (newPosition > oldPosition)
      {
        // Moving down: those after the old position up to newPosition move one place up.
        try (PreparedStatement stmt = con.prepareStatement(
            "update course_users set display_order = display_order - 1"
            + " where crsmain_pk1 = ? and pk1 <> ? and display_order > ? and display_order <= ?"))
        {
          Bb5Util.setId(stmt, 1, courseId);
          Bb5Util.setId(stmt, 2, membershipId);
          stmt.setInt(3, oldPosition);
          stmt.setInt(4, newPosition);
          stmt.executeUpdate();
        }
      }

      // This update runs in every case, including when the old and new positions are equal.
      try (PreparedStatement stmt = con.prepareStatement("update course_users set display_order = ? where pk1 = ?"))
      {
        stmt.setInt(1, newPosition);
        Bb5Util.setId(stmt, 2, membershipId);
        stmt.executeUpdate();
      }
    }
    catch (SQLException e)
    {
      // The membership id goes into the message, and the SQLException is kept as the cause.
      throw new PersistenceException("Could not reposition course membership " + membershipId, e);
    }
  }
}
