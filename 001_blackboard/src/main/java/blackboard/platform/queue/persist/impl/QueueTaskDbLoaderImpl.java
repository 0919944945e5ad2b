/*
 * Implements the queue task loader by building a SimpleSelectQuery over the shared task mapping,
 * or over a reduced copy or filter of it, adding where clauses and ordering, and handing the query
 * to the inherited loadObject or loadList. Most list queries sort oldest first by creation date.
 * The waiting-by-title lookup sorts newest first. The status lookup swaps in a row handler so that
 * it returns ids instead of tasks, and the search lookup simply runs the prebuilt search query.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.queue.persist.QueueTaskSearch;

import java.util.List;

public class QueueTaskDbLoaderImpl
	extends	NewBaseDbLoader<QueueTask>
	implements	QueueTaskDbLoader
{
	@Override
	public final QueueTask loadById(final Id id) throws KeyNotFoundException, PersistenceException
	{
		final	SimpleSelectQuery	query = new SimpleSelectQuery(QueueTaskDbMap.MAP);

		query.addWhere("id", id);

		// loadObject is used here because the id where clause selects at most one row.
		return super.loadObject(query, null);
	}

	@Override
	public final List<QueueTask>	loadByIds(Id[] ids)	throws KeyNotFoundException, PersistenceException
	{
		final	SimpleSelectQuery	query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
		
		final Criteria	crit = query.getCriteria();
		// The cast makes the array itself the varargs value list, so each id becomes one IN value
		// rather than the whole array becoming a single value.
		crit.add(crit.in("id", (Object[])ids));
		
		return super.loadList(query, null);
	}
	
	@Override
	public List<QueueTask>	loadByEntryNodeAndStatus(final String strNodeName, final QueueTask.Status status)
	  throws KeyNotFoundException, PersistenceException
	{
		final	SimpleSelectQuery	query = new SimpleSelectQuery(QueueTaskDbMap.MAP);

		query.addWhere("EntryNode", strNodeName);
		query.addWhere("Status", status);

		// Ascending creation date gives oldest-first order, which the node-based lookups share.
		query.addOrderBy("createdDate", true);

		return super.loadList(query, null);
	}

	@Override
	public List<QueueTask>	loadByProcessingNodeAndStatus(final String strNodeName, final QueueTask.Status status)
			throws PersistenceException
	{
		final	SimpleSelectQuery	query = new SimpleSelectQuery(QueueTaskDbMap.MAP);

		query.addWhere("ProcessNode", strNodeName);
		query.addWhere("Status", status);

		query.addOrderBy("createdDate", true);

		return super.loadList(query, null);
	}
	
	@Override
	public List<QueueTask> loadAllLight() throws KeyNotFoundException, PersistenceException {
      // The columns are removed from the clone rather than from the static MAP that every other
      // query here uses. Dropping both CLOB mappings keeps these rows small.
      final DbObjectMap lightMap = (DbObjectMap)QueueTaskDbMap.MAP.clone();
      lightMap.removeMapping("Arguments");
      lightMap.removeMapping("Results");
      
      final SimpleSelectQuery query = new SimpleSelectQuery(lightMap);
      query.addOrderBy("createdDate", true);
      return super.loadList(query, null);		
	}
	
	@Override
	public List<Id> loadByStatus(QueueTask.Status status) throws PersistenceException {
      // Only the id mapping is selected, so the first result column is pk1, which the row handler
      // reads.
      final FilteredDbObjectMap filteredMap = new FilteredDbObjectMap(QueueTaskDbMap.MAP, new String[]{"id"});
      final SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);
      query.addWhere("Status", status);
      query.setRowHandler((q, rst) -> {
        // Each row becomes an Id that is tagged with the QueueTask data type, built from that
        // single long key.
        return Id.generateId(QueueTask.DATA_TYPE, rst.getLong(1));
      });
      // A separate QueryLoader typed to Id is needed because rows are turned into Ids, not
      // QueueTask objects.
      return new QueryLoader<Id>().loadList(this, query, null);
	}
	
	@Override
	public List<QueueTask> loadByType(String typeCode) throws KeyNotFoundException, PersistenceException {
      final SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addOrderBy("createdDate", true);
      query.addWhere("Type", typeCode);
      return super.loadList(query, null);		
	}
	
	@Override
	public List<QueueTask> loadByStatusAndType(QueueTask.Status[] statuses, String typeCode) throws KeyNotFoundException, PersistenceException {
      final SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addOrderBy("createdDate", true);
      final Criteria criteria = query.getCriteria();
      criteria.add(criteria.equal("Type", typeCode));
      // Type must match exactly, and status may be any value in the given array.
      criteria.add(criteria.in("Status", (Object[]) statuses));
      return super.loadList(query, null);		
	}

	@Override
	public List<QueueTask> loadWaitingByTitle(final String strTitle) throws KeyNotFoundException, PersistenceException
	{
		final	SimpleSelectQuery	query = new SimpleSelectQuery(QueueTaskDbMap.MAP);

		// Descending order, unlike the other lists, returns the newest waiting tasks first.
		query.addOrderBy("createdDate", false);

		query.addWhere("Status", QueueTask.Status.WAITING);
		// The title is matched with a case-insensitive LIKE rather than an exact equality.
		query.addCaseInsensitiveLikeWhere("Title", strTitle);

		return super.loadList(query, null);
	}

	@Override
	public List<QueueTask>	loadAll() throws KeyNotFoundException, PersistenceException
	{
    final DbObjectMap lightMap = (DbObjectMap)QueueTaskDbMap.MAP.clone();

    // Unlike loadAllLight, this keeps Arguments and drops only Results.
    lightMap.removeMapping("Results");

    final SimpleSelectQuery query = new SimpleSelectQuery(lightMap);

    query.addOrderBy("createdDate", true);

    return super.loadList(query, null);
	}
	
	@Override
	public List<QueueTask> loadByTaskSearch(QueueTaskSearch qts) throws PersistenceException
	{
    return super.loadList(qts.getQuery(), null);
	}
}
