/*
 * Saves, deletes and reorders OutcomeDefinition rows, and recomputes category weights after saves
 * and deletes. Each public operation comes in two forms. The form without a Connection runs inside
 * AccessController.doPrivileged and opens a transaction whose callback calls the Connection form.
 * The Connection form, when given a null connection, calls back to the first form. Saves go
 * through OutcomeDefinitionDbMap.MAP, while deletes and reordering run stored procedures. After a
 * save or delete, OutcomeDefinitionCategoryWeightUpdater recomputes the course's weights on the
 * same connection, so both changes share one transaction.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeEventManager;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Handles persisting OutcomeDefinition objects
 */
@Deprecated
public class OutcomeDefinitionDbPersisterImpl extends NewBaseDbPersister<OutcomeDefinition> implements OutcomeDefinitionDbPersister
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("OutcomeDefinition");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(final OutcomeDefinition outcomeDefinition) throws ValidationException, PersistenceException
  {
    try
    {
      // doPrivileged wraps any checked exception thrown by run in a PrivilegedActionException; the
      // catch below unwraps it.
      AccessController.doPrivileged( new PrivilegedExceptionAction<Object>() 
      {
        public Object run() throws PersistenceException, ValidationException
        {
          _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("OutcomeDefinitionDbPersisterImpl.persist")
          {
            @Override
            public void run(Connection con) throws PersistenceException, ValidationException
            {
              // The transaction's own connection is passed, so the non-null branch of
              // persist(outcomeDefinition, con) runs and this method is not re-entered.
              persist(outcomeDefinition, con);
            }
          });
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // The cause is rethrown unchanged when it is a ValidationException or a
      // PersistenceException. Any other cause is wrapped in a new PersistenceException, so callers
      // only see the declared exception types.
      Throwable rootCause = e.getCause();
      if (rootCause instanceof ValidationException)
      {
        throw (ValidationException) rootCause;
      }
      else if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException) rootCause;
      }
      else
      {
        throw new PersistenceException(e.getCause());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(final OutcomeDefinition outcomeDefinition, Connection con) throws ValidationException, PersistenceException
  {
    if (con == null)
    {      
      // A null connection is routed to the overload that opens its own transaction. That overload
      // comes back here with a real connection, so null never reaches doPersist.
      persist(outcomeDefinition);
    }
    else
    {
      // doPersist runs before the weight recompute, so the saved row is already in the table when
      // weights are recomputed on this connection.
      super.doPersist(OutcomeDefinitionDbMap.MAP, outcomeDefinition, con);
      
      // update the weights of all outcome definitions
      Id courseId = outcomeDefinition.getCourseId();
      // The course id is taken from the object being saved, and weights are recomputed for that
      // whole course, not only for this item.
      OutcomeDefinitionCategoryWeightUpdater.recomputeOutcomeDefinitionWeights(courseId, _pm, con);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      AccessController.doPrivileged( new PrivilegedExceptionAction<Object>() 
      {
        public Object run() throws PersistenceException 
        {
          try
          {
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("OutcomeDefinitionDbPersisterImpl.deleteById")
            {
              @Override
              public void run(Connection con) throws PersistenceException
              {
                deleteById(id, con);
              }
            });
            return null;
          }
          catch (ValidationException e)
          {
            // This run may only throw PersistenceException, so a ValidationException from
            // performTransaction is wrapped here and reaches the caller as a PersistenceException.
            throw new PersistenceException(e);
          }
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Throwable rootCause = e.getCause();
      // KeyNotFoundException is tested before PersistenceException so that it is rethrown with its
      // own type.
      if (rootCause instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException) rootCause;
      }
      else if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException) rootCause;
      }
      else
      {
        throw new PersistenceException(e.getCause());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    if (con == null)
    {
      deleteById(id);
    }
    else
    {
      // The check is made in this overload, before anything is loaded or removed. Because
      // deleteById(id) also ends up here, the check covers callers that pass their own connection
      // too.
      SecurityUtil.checkPermission(_deletePermission);

      // get the course id of the item
      OutcomeDefinitionDbLoader odLoader = (OutcomeDefinitionDbLoader) _pm.getLoader("OutcomeDefinitionDbLoader");
      // The item is loaded before the delete query so its course id is read while the row still
      // exists; that id drives the weight recompute at the end.
      OutcomeDefinition outcomeDefinition = odLoader.loadById(id, con);
      Id courseId = outcomeDefinition.getCourseId();

      try
      {
        // The gradable item id reuses this id's external string with the GradableItem data type,
        // so the removal event is looked up by the same key value.
        Id gradableItemId = Id.generateId(GradableItem.DATA_TYPE, id.toExternalString());
        GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(
            GradableItemDAO.get().loadById(gradableItemId));
      }
      catch (Exception e)
      {
        // ignore, best effort only.
      }
      
      // The removal event above is sent before this query runs, while the gradable item can still
      // be loaded.
      DeleteByIdQuery query = new DeleteByIdQuery("gradebook_main_rm", id);

      super.runQuery(query, con);
      
      // update the weights of all outcome definitions
      OutcomeDefinitionCategoryWeightUpdater.recomputeOutcomeDefinitionWeights(courseId, _pm, con);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void reposition(final Id id, final int newPosition) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      AccessController.doPrivileged( new PrivilegedExceptionAction<Object>() 
      {
        public Object run() throws PersistenceException 
        {
          try
          {
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("OutcomeDefinitionDbPersisterImpl.reposition")
            {
              @Override
              public void run(Connection con) throws PersistenceException
              {
                // As in persist, the transaction's connection is passed, so the non-null branch
                // handles the work.
                reposition(id, newPosition, con);
              }
            });
            return null;
          }
          catch (ValidationException e)
          {
            // A ValidationException from performTransaction is wrapped, because this run may only
            // throw PersistenceException.
            throw new PersistenceException(e);
          }
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Throwable rootCause = e.getCause();
      if (rootCause instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException) rootCause;
      }
      else if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException) rootCause;
      }
      else
      {
        throw new PersistenceException(e.getCause());
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Unlike persist and deleteById, this overload does no permission check and no weight
    // recompute; it only runs the stored procedure.
    if (con == null)
    {
      reposition(id, newPosition);
    }
    else
    {
      // Build the query
      RepositionOutcomeDefinitionQuery query = new RepositionOutcomeDefinitionQuery(id, newPosition);
      
      // Run the query
      this.runQuery(query, con);
    }
  }
  
  /**
   * The query that updates the gradebook_main table
   */
  private static class RepositionOutcomeDefinitionQuery extends StoredProcedureQuery
  {
    /** The id of the outcome definition to reposition */
    private final Id _outcomeDefinitionId;
  
    /** The new position of the outcome definition to reposition */
    private final int _newPosition;
    
    /** The name of the outcome definition id parameter */
    private static final String OUTCOME_DEFINITION_ID_PARAMETER = "gradebook_main_pk1";
    
    /**
     * Names the position argument of the stored procedure; it is registered second in the
     * constructor.
     */
    private static final String NEW_POSITION_PARAMETER = "new_position";
    
    /**
     * Constructor
     * 
     * @param outcomeDefinitionId
     * @param newPosition
     */
    public RepositionOutcomeDefinitionQuery(Id outcomeDefinitionId, int newPosition) 
    {
      // Targets the reposition_gradebook_main stored procedure, with the two input parameters
      // registered below.
      super("reposition_gradebook_main");
      
      // Pay attention to the order here, must match the order of calling the params
      addInputParameter(OUTCOME_DEFINITION_ID_PARAMETER);
      // Registration order fixes each parameter's position, and marshallParams looks those
      // positions up by name through getColumnPosition.
      addInputParameter(NEW_POSITION_PARAMETER);
      
      _outcomeDefinitionId = outcomeDefinitionId;
      _newPosition = newPosition;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Binds the id and the new position at the positions recorded in the constructor, so
      // reordering the registrations changes where each value goes without editing this method.
      Bb5Util.setId(stmt, getColumnPosition(OUTCOME_DEFINITION_ID_PARAMETER), _outcomeDefinitionId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }
}
