/*
 * Reads, deletes and bulk-updates LTI placements. Most methods add field conditions to a query on
 * the mapped table and let the inherited DAO support run it. loadHeavyById loads one placement,
 * then fills in its linked content handler or navigation objects according to its type. Both
 * delete paths then refresh three named cached loaders on the persistence manager, so cached
 * navigation and plug-in data reloads after the rows are gone. The availability bulk update does
 * not trigger that refresh. One instance is built when the class is initialized and is handed out
 * through Factory.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.query.Criteria;

import java.util.List;

public class BasicLTIPlacementDAO extends SimpleDAO<BasicLTIPlacement> {

	private BasicLTIPlacementDAO() {
		super(BasicLTIPlacement.class);
	}

	/**
	 * Returns copy of object specified by id with child properties set. Important: 
	 * -the application is left unset if no NavigationApplication exists for its handle.
	 * -throws KeyNotFoundException when the placement is not found.
	 */
	public BasicLTIPlacement loadHeavyById(Id placementId) throws KeyNotFoundException {
		try{
			// A KeyNotFoundException from here, or from a nested loader below, is rethrown
			// unchanged by the first catch. Any other PersistenceException is wrapped as a runtime
			// exception.
			BasicLTIPlacement result = loadById(placementId);
			
			//populate references based on placement type
			switch (result.getType()){
				case ContentHandler:
				case ContentItemMessage:
					// Both content-handler types fall through to the same lookup by the stored
					// content handler handle.
					result.setContentHandler(ContentHandlerDbLoader.Default.getInstance().loadByHandle(result.getContentHandlerHandle()));
					break;
				case Application:
				case Administrator:
					//populate NavigationApplication item if it exists
					try{
						// A missing navigation application is swallowed, so the placement is
						// returned with no application set.
						result.setApplication(NavigationApplicationDbLoader.Default.getInstance().loadByApplication(result.getApplicationHandle()));
					}
					//if Navapp isn't found
					catch(KeyNotFoundException keyNotFoundException){
						//skip
					}
					
					// Unlike the application lookup, this call has no local catch. A failure to
					// find the navigation item therefore fails the whole load.
					result.setNavItem(NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(result.getNavItemHandle()));
					break;
				default:
					//we don't care about anything else.
					break;
			}
			
			return result;
		}
		catch(KeyNotFoundException ex){//bubble up
			throw ex;
		} catch (PersistenceException e) {
			throw new PersistenceRuntimeException(e);
		}
	}
	
	public List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("domainConfigId", domainConfigId);
		return getDAOSupport().loadList(query);
	}

	public List<BasicLTIPlacement> loadByLTIMessageId(Id ltiMessageId) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("ltiMessageId", ltiMessageId);
		return getDAOSupport().loadList(query);
	}
	
	/**
	 * Get all BasicLTIPlacements of the particular type
	 * @param type BasicLTIPlacement.Type of the placement
	 * @return List of BasicLTIPlacements that are of the provided type
	 */
	public List<BasicLTIPlacement> loadByType(BasicLTIPlacement.Type type) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("type", type);
		return getDAOSupport().loadList(query);
	}
	
	public BasicLTIPlacement loadByHandle(String handle) throws KeyNotFoundException {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("handle", handle);
		
		return getDAOSupport().load(query);
	}

	public List<BasicLTIPlacement> loadByName(String name) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		// The name is wrapped in wildcards, so the match is on a substring: searching "lab"
		// matches "Chem lab 2".
		query.addLikeWhere("name", "%" + name + "%");
		return getDAOSupport().loadList(query);
	}

	public List<BasicLTIPlacement> loadByAuthorId(Id authorId) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("authorId", authorId);
		return getDAOSupport().loadList(query);
	}

	public List<BasicLTIPlacement> loadBySearchCriteria(LTIPlacementSearch search) {
		// Each non-null field of the search adds one more condition. If every field is null, no
		// condition is added and every placement is loaded.
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		if (search.getAuthorId() != null) {
			query.addWhere("authorId", search.getAuthorId());
		}
		if (search.getName() != null) {
			query.addLikeWhere("name", "%" + search.getName() + "%");
		}
		if (search.getHandle() != null) {
			query.addWhere("handle", search.getHandle());
		}
		if (search.getType() != null) {
			query.addWhere("type", search.getType());
		}
		if (search.getAutoCreated() != null) {
			// A search for true matches only rows stored as true. A search for false also matches
			// rows where autoCreated is null, so unset rows count as not auto-created.
			if (search.getAutoCreated()) {
				query.addWhere("autoCreated", search.getAutoCreated());
			}
			else {
				Criteria criteria = query.getCriteria();
				criteria.add(criteria.or(criteria.createBuilder().equal("autoCreated", false), criteria.createBuilder().isNull("autoCreated")));
			}
		}
		return getDAOSupport().loadList(query);
	}

	@Override
	public void deleteById(Id id) {
		// The row is deleted first, then the caches are refreshed, so the reload cannot pick the
		// deleted placement up again.
		super.deleteById(id);
		refreshCachedLoaders();
	}

	/**
	 * Deletes any BasicLTIPlacement whose domainConfigId is set to domainConfigId. Refreshes all cache loaders.
	 * @param domainConfigId
	 */
	public void deleteByDomainConfigId(Id domainConfigId) {
		SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
		query.addWhere("domainConfigId", domainConfigId);
		getDAOSupport().execute(query);
		// The refresh runs once for the whole batch, after every matching row has been removed.
		refreshCachedLoaders();
	}

	public void bulkUpdateAvailability(List<Id> ids, boolean availability) {
		GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());
		query.set("availableInd", availability);
		Criteria criteria = query.getCriteria();
		// The id list is turned into an array for a single IN condition. No cached loader is
		// refreshed after this update.
		criteria.add(criteria.in("id", ids.toArray(new Object[ids.size()])));
		getDAOSupport().execute(query);
	}

	/**
	 * Refresh all the particular cached loaders.
	 * See description within the method for more details.
	 */
	private void refreshCachedLoaders() {
		try {
			// The loaders are refreshed by name through the DAO support's persistence manager. A
			// failure is wrapped as a runtime exception, which reaches the caller after the delete
			// has already run.
			BbPersistenceManager pm = getDAOSupport().getPersistenceManager();
			/*
			 * Refresh these loaders:
			 * 1. NavigationApplicationDbLoader
			 * 2. NavigationItemDbLoader
			 * 3. PlugInDbLoader
			 */
			pm.refreshLoader("NavigationApplicationDbLoader");
			pm.refreshLoader("NavigationItemDbLoader");
			pm.refreshLoader("PlugInDbLoader");
		} catch(PersistenceException ex) {
			throw new PersistenceRuntimeException(ex);
		}
	}

	public static final IFactory<BasicLTIPlacementDAO> Factory = SingletonFactory.getFactory(new BasicLTIPlacementDAO());
}
