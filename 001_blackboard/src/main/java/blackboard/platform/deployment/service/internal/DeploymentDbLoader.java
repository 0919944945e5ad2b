package blackboard.platform.deployment.service.internal;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.impl.DeploymentDefSearch;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads deployments (with their response and recipient counts). Overloads without a Connection
 * let the loader choose one.
 */
public interface DeploymentDbLoader extends Loader
{
  /** The loader's type in the persistence bindings. */
  String TYPE = "DeploymentDbLoader";

  Deployment loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * Passing a Connection lets the load run on the caller's connection, for example inside its
   * transaction.
   */
  Deployment loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * @param workContextId the deployer's context; an invalid id matches any context
   * @return the deployment of the instrument collection with that name, or null
   */
  Deployment load( String name, String instrumentType, String collectionKey, Id workContextId, Connection con )
      throws PersistenceException;

  /** @return the deployments copied from the given one */
  List<Deployment> loadChildDeployments( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  List<Deployment> loadByDeploymentCollectionKey( String key, Id deployerContextId )
      throws KeyNotFoundException, PersistenceException;

  List<Deployment> loadByDeploymentCollectionKey( String key, Id deployerContextId, Connection con )
      throws KeyNotFoundException, PersistenceException;

  /** @return the deployments of the collection in the context that also meet the search */
  List<Deployment> loadBySearch( String instrumentKey, Id contextId, DeploymentDefSearch search )
      throws KeyNotFoundException, PersistenceException;

  /**
   * Use a fresh DeploymentDefSearch for each call. The collection and context conditions the
   * loader adds to its query stay there and pile up on reuse.
   */
  List<Deployment> loadBySearch( String instrumentKey, Id contextId, DeploymentDefSearch search, Connection con )
      throws KeyNotFoundException, PersistenceException;

  List<Deployment> loadByContextId( Id contextId ) throws KeyNotFoundException, PersistenceException;

  List<Deployment> loadByContextId( Id contextId, Connection con ) throws KeyNotFoundException, PersistenceException;

  /** @return the created deployments whose scheduled start has passed */
  List<Deployment> loadScheduledToStart() throws PersistenceException;

  /** @return the deployed deployments whose scheduled end has passed */
  List<Deployment> loadScheduledToStop() throws PersistenceException;

  /** @return the deployments released to the course (id, instrument type and collection key only) */
  List<Deployment> loadReleasedDeploymentsByCourseId( Id courseId ) throws PersistenceException;

  /** @return the deployments of the collection released to the course */
  List<Deployment> loadReleasedDeploymentsByCourseIdAndInstrument( Id courseId, String deploymentMappingKey )
      throws PersistenceException;

  /** Hands out the loader bound to {@link #TYPE}. */
  final class Default
  {
    private Default()
    {
    }

    /**
     * The loader is looked up from the persistence bindings on every call. If TYPE is bound to
     * another kind of loader, the cast throws ClassCastException.
     */
    public static DeploymentDbLoader getInstance() throws PersistenceException
    {
      return (DeploymentDbLoader) PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader( TYPE );
    }
  }
}
