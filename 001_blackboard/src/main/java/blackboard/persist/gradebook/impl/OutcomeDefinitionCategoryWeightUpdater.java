/*
 * Recomputes the weight of each item relative to its course rather than to its category. The
 * single-argument entry point opens a transaction on the default connection manager and calls the
 * three-argument overload with the database persistence manager. That overload loads the course's
 * category weights and does nothing if there are none. Otherwise it clears the course's weights
 * and then writes one update per category, running both steps on the same connection.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.WeightedCategory;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Updates the category weight fields on the definitions.
 *
 */
public class OutcomeDefinitionCategoryWeightUpdater
{
  
  /**
   * Recomputes the weights to be the weight relative to the course (not the individual category weights).
   *
   * @throws PersistenceException 
   */
  public static void recomputeOutcomeDefinitionWeights(final Id courseId) throws PersistenceException
  {
    try
    {
      // Now perform the updates in a transaction.
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      
      // The anonymous transaction captures courseId, which is why the parameter is final.
      connMgr.performTransaction(new DatabaseTransaction("OutcomeDefinitionCategoryWeightUpdater")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          // The persistence manager is looked up inside run, so the loader uses the one current
          // when the transaction executes.
          BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
          
          OutcomeDefinitionCategoryWeightUpdater.recomputeOutcomeDefinitionWeights(courseId, pm, con);
        }

      });
    }
    catch(PersistenceException e) 
    {
      // Rethrown unchanged so that the catch-all below does not wrap it a second time.
      throw e;
    }
    catch (Throwable e)    // Bb catch-all
    {
      // The thread-death check runs before any other throwable is wrapped in a
      // PersistenceException.
      ExceptionUtil.checkForThreadDeath(e);
      throw new PersistenceException("Error while recomputing item weights: ", e);
    }
  }

  
  /**
   * Does the actual recompute operation against the specified connection.
   * 
   * @param courseId
   * @param pm
   * @param con
   * @throws PersistenceException
   */
  public static void recomputeOutcomeDefinitionWeights(Id courseId, BbPersistenceManager pm, Connection con) throws PersistenceException
  {
    CategoryItemWeightsLoader loader = new CategoryItemWeightsLoader(pm);
    List<WeightedCategory> categories = loader.loadCategoryWeights(courseId, con);
    
    // With an empty list it returns before clearing, so existing weights stay as they are.
    if(categories.size() == 0)
    { 
      // No work to do.
      return;
    }
    
    try
    {
      // Clearing runs before updating; an SQLException from either step is wrapped in a
      // PersistenceException.
      clearWeights(courseId, con);
      updateWeights(courseId, con, categories);
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Error while recomputing item weights: ", e);
    }

  }
  
  private static void clearWeights(Id courseId, Connection con) throws SQLException
  {
    PreparedStatement clearStmt = null;
    
    try
    {
      UpdateCategoryWeightClearQuery clearWeightQuery = new UpdateCategoryWeightClearQuery();
      clearStmt = (PreparedStatement)clearWeightQuery.prepareStatement(con);
      
      // The clear query takes the course id as its only parameter.
      Bb5Util.setId(clearStmt, 1, courseId);
      clearStmt.executeUpdate();
    }
    finally
    {
      // Closed in finally, so the statement is released even when executeUpdate throws.
      DbUtil.close(clearStmt);
    }
    
  }
  
  private static void updateWeights(Id courseId, Connection con, List<WeightedCategory> categories) throws SQLException
  {

    UpdateCategoryWeightQuery setWeightQuery = new UpdateCategoryWeightQuery();
    PreparedStatement updateStmt = null;
    
    try
    {
      // One prepared statement is reused for every category and rebound on each pass.
      updateStmt = (PreparedStatement)setWeightQuery.prepareStatement(con);
      
      for(WeightedCategory wc : categories)
      {
        // Positions 1 to 3 must follow the parameter order of UpdateCategoryWeightQuery: weight,
        // course id, category id.
        updateStmt.setBigDecimal(1, wc.getWeightPerOutcomeDefinitionBigDecimal());
        Bb5Util.setId(updateStmt, 2, courseId);
        updateStmt.setInt(3, wc.getCategoryId());
        // Each category runs its own update; an exception stops the loop, and the remaining
        // categories are not updated.
        updateStmt.executeUpdate();
      }
    }
    finally
    {
      DbUtil.close(updateStmt);
    }
  }
}
