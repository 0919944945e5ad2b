/*
 * Loads Deployment records for the deployment service by building select queries and handing them
 * to the inherited loadObject and loadList. Most queries start from
 * DeploymentMappingFactory.getLoaderMap() and filter on mapped property names such as "contextId"
 * and "deploymentCollectionKey". Each overload without a Connection passes null to its
 * connection-taking twin, so both share one query definition. The two released-deployment loaders
 * instead run named external queries and build each Deployment from result-set columns in their
 * own row handlers.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

public class DeploymentDbLoaderImpl extends NewBaseDbLoader<Deployment> implements
    DeploymentDbLoader {

/* (non-Javadoc)
 * @see blackboard.persist.BaseDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
 */
@Override
public Deployment loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException {
  // Unlike load below, a missing row is not caught here, so the KeyNotFoundException in the
  // signature reaches the caller.
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  query.addWhere("id", id);
  return loadObject(query, con);
}

@Override
public Deployment load(String name, String instrumentType, String collectionKey, Id workContextId, Connection con)
        throws PersistenceException {
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  query.addWhere("name", name);
  query.addWhere("instrumentType", instrumentType);
  query.addWhere("deploymentCollectionKey", collectionKey);
  // The context filter is optional: with an invalid or absent workContextId, a deployment matching
  // name, instrument type and collection key in any context can be returned.
  if (Id.isValidPkId(workContextId)) {
    query.addWhere("contextId", workContextId);
  }
  // A miss is turned into null rather than KeyNotFoundException, so callers must null-check
  // instead of catching.
  try {
    return loadObject(query, con);
  } catch (KeyNotFoundException e) {
    return null;
  }
}




/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadChildDeployments(blackboard.persist.Id, java.sql.Connection)
 */
@Override
public List<Deployment> loadChildDeployments(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException {
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  // Only direct children whose parentDeploymentId equals id are returned; grandchildren are not
  // followed.
  query.addWhere("parentDeploymentId", id);
  return loadList(query, con);
}
/* (non-Javadoc)
 * @see blackboard.persist.BaseDbLoader#loadById(blackboard.persist.Id)
 */
@Override
public Deployment loadById(Id id) throws KeyNotFoundException,
    PersistenceException {
  // Passes a null Connection, leaving the choice of connection to the base loader.
  return loadById(id, null);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadByDeploymentCollectionKey(java.lang.String, blackboard.persist.Id)
 */
@Override
public List<Deployment> loadByDeploymentCollectionKey(String key, Id deployerContextId) throws KeyNotFoundException, PersistenceException {
  return loadByDeploymentCollectionKey(key, deployerContextId, null);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadByDeploymentCollectionKey(java.lang.String, blackboard.persist.Id, java.sql.Connection)
 */
@Override
public List<Deployment> loadByDeploymentCollectionKey(String key, Id deployerContextId, Connection con) throws KeyNotFoundException, PersistenceException {
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  query.addWhere("deploymentCollectionKey", key);
  // As in load, the context condition is added only for a valid pk id, so an invalid
  // deployerContextId returns every deployment with this key.
  if(Id.isValidPkId(deployerContextId)) {
    query.addWhere("contextId", deployerContextId);
  }
  return loadList(query, con);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadBySearch(java.lang.String, blackboard.persist.Id, blackboard.platform.deployment.service.impl.DeploymentDefSearch)
 */
@Override
public List<Deployment> loadBySearch(String instrumentKey, Id contextId, DeploymentDefSearch search) throws KeyNotFoundException, PersistenceException  {
  return loadBySearch(instrumentKey, contextId, search, null);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadBySearch(java.lang.String, blackboard.persist.Id, blackboard.platform.deployment.service.impl.DeploymentDefSearch, java.sql.Connection)
 */
@Override
public List<Deployment> loadBySearch(String instrumentKey, Id contextId, DeploymentDefSearch search, Connection con) throws KeyNotFoundException, PersistenceException  {
  // The search supplies the starting query, and the key and optional context conditions are added
  // to its criteria. The instrumentKey argument is matched against the deploymentCollectionKey
  // property.
  SimpleSelectQuery query = search.getQuery();
  Criteria c = query.getCriteria();
  c.add(c.createBuilder().equal("deploymentCollectionKey", instrumentKey));
  if(Id.isValidPkId(contextId)) {
    c.add(c.createBuilder().equal("contextId", contextId));
  }
  return loadList(query, con);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadByContextId(blackboard.persist.Id)
 */
@Override
public List<Deployment> loadByContextId(Id contextId) throws KeyNotFoundException, PersistenceException {
  return loadByContextId(contextId, null);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadByContextId(blackboard.persist.Id, java.sql.Connection)
 */
@Override
public List<Deployment> loadByContextId(Id contextId, Connection con) throws KeyNotFoundException, PersistenceException {
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  query.addWhere("contextId", contextId);
  return loadList(query, con);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadScheduledToStart()
 */
@Override
public List<Deployment> loadScheduledToStart() throws PersistenceException {
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  // Picks deployments still in Created whose scheduled start date lies before the moment of this
  // call; the Calendar is taken fresh on each call.
  query.addWhere("status", Deployment.Status.Created);
  query.addDateBeforeWhere("scheduledStartDate", Calendar.getInstance());
  return loadList(query, null);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadScheduledToStop()
 */
@Override
public List<Deployment> loadScheduledToStop() throws PersistenceException {
  SimpleSelectQuery query = new SimpleSelectQuery(DeploymentMappingFactory.getLoaderMap());
  // The stop counterpart: Deployed deployments whose scheduled end date lies before the moment of
  // this call.
  query.addWhere("status", Deployment.Status.Deployed);
  query.addDateBeforeWhere("scheduledEndDate", Calendar.getInstance());
  return loadList(query, null);
}


/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadReleasedDeploymentsByCourseId(blackboard.persist.Id)
 */
@Override
public List<Deployment> loadReleasedDeploymentsByCourseId(final Id courseId) throws PersistenceException {

  // Uses a named external query rather than the loader map, so the row handler below must read
  // columns in the order that query selects them.
  ExternalSelectQuery q = ExternalQueryFactory.getInstance().loadSelect("deployment/deployment_distribution/released_deployments_by_course");

  // "now" is bound to the current time at the call, which the named query can compare against
  // deployment dates.
  q.setValue("now", Calendar.getInstance());
  q.setValue("course_id", courseId);

  // Columns are read by position: 1 is the numeric id wrapped as a Deployment Id, 2 the instrument
  // type, 3 the collection key. Every other Deployment field keeps its default.
  q.setRowHandler((query, rst) -> {
      Deployment d = new Deployment();
      d.setId(Id.generateId(Deployment.DATA_TYPE, rst.getLong(1)));
      d.setInstrumentType(rst.getString(2));
      d.setDeploymentCollectionKey(rst.getString(3));

      return d;
  });

  return loadList(q, null);
}

/* (non-Javadoc)
 * @see blackboard.platform.deployment.service.internal.DeploymentDbLoader#loadReleasedDeploymentsByCourseIdAndInstrument(blackboard.persist.Id, java.lang.String)
 */
@Override
public List<Deployment> loadReleasedDeploymentsByCourseIdAndInstrument(final Id courseId, final String deploymentMappingKey) throws PersistenceException {

  // Same pattern as loadReleasedDeploymentsByCourseId, but this query also filters on a collection
  // key and returns a far fuller Deployment per row.
  ExternalSelectQuery q = ExternalQueryFactory.getInstance().loadSelect("deployment/deployment_distribution/released_deployments_by_course_and_key");


  q.setValue("now", Calendar.getInstance());
  q.setValue("course_id", courseId);
  // The key is passed wrapped in a StringWrapper with a false flag rather than as a bare String.
  q.setValue("collectionKey", new StringWrapper(deploymentMappingKey, false));

  // Unlike the handler above, only id and name are read by position; all other fields are read by
  // column name.
  q.setRowHandler((query, rst) -> {
      Deployment dep = new Deployment();
      dep.setId(Id.generateId(Deployment.DATA_TYPE, rst.getLong(1)));
      dep.setName(rst.getString(2));
      
      // Status codes are compared case-insensitively: "DP" maps to Deployed, "CR" to Created, and
      // any other value to Complete.
      if(rst.getString("status").equalsIgnoreCase("DP"))
      {
        dep.setStatus(Deployment.Status.Deployed);
      }
      else if(rst.getString("status").equalsIgnoreCase("CR"))
      {
        dep.setStatus(Deployment.Status.Created);
      }
      else
      {
        dep.setStatus(Deployment.Status.Complete);
      }
      
      // each date gets its own Calendar so later dates don't overwrite earlier ones
      Calendar cal =  Calendar.getInstance();
      
      // Each nullable timestamp is checked first; a null column explicitly sets the matching date
      // to null rather than leaving it unset.
      if(rst.getTimestamp("start_date") != null )
      {
        // start_date reuses the Calendar created above; each later date creates a new one before
        // setting it.
        cal.setTime(rst.getTimestamp("start_date"));
        dep.setStartDate(cal);
      }
      else
      {
        dep.setStartDate(null);
      }
      
      if(rst.getTimestamp("end_date") != null )
      {
        cal = Calendar.getInstance();
        cal.setTime(rst.getTimestamp("end_date"));
        dep.setEndDate(cal);
      }
      else
      {
        dep.setEndDate(null);
      }
      if(rst.getTimestamp("scheduled_start_date") != null )
      {
        cal = Calendar.getInstance();
        cal.setTime(rst.getTimestamp("scheduled_start_date"));
        dep.setScheduledStartDate(cal);
      }
      else
      {
        dep.setScheduledStartDate(null);
      }
      if(rst.getTimestamp("scheduled_end_date") != null )
      {
        cal = Calendar.getInstance();
        cal.setTime(rst.getTimestamp("scheduled_end_date"));
        dep.setScheduledEndDate(cal);
      }
      else
      {
        dep.setScheduledEndDate(null);
      }
      
      // Only "Y" in any case yields true; every other value, including "N", yields false. The
      // three deployment indicator flags below use the same rule.
      if(rst.getString("is_email_deploy").equalsIgnoreCase("Y"))
      {
        dep.setIsEmailDeployment(true);
      }
      else
      {
        dep.setIsEmailDeployment(false);
      }
      
      if(rst.getTimestamp("dtmodified") != null )
      {
        cal = Calendar.getInstance();
        cal.setTime(rst.getTimestamp("dtmodified"));
        dep.setModifiedDate(cal);
      }
      else
      {
        dep.setModifiedDate(null);
      }
      
      if(rst.getString("course_deployment_ind").equalsIgnoreCase("Y"))
      {
        dep.setCourseDeployment(true);
      }
      else
      {
        dep.setCourseDeployment(false);
      }
      if(rst.getString("org_deployment_ind").equalsIgnoreCase("Y"))
      {
        dep.setOrgDeployment(true);
      }
      else
      {
        dep.setOrgDeployment(false);
      }
      if(rst.getString("user_deployment_ind").equalsIgnoreCase("Y"))
      {
        dep.setUserDeployment(true);
      }
      else
      {
        dep.setUserDeployment(false);
      }
      // getInt returns 0 when the column is SQL NULL, so a missing count reads as zero.
      dep.setResponseCount(rst.getInt("response_count"));
      return dep;
  });
    
  // As elsewhere, a null Connection is passed to loadList, leaving connection handling to the base
  // loader.
  return loadList(q, null);
}


}
