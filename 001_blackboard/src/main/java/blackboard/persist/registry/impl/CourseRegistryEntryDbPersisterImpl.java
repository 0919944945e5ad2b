/*
 * Writes course registry entries using CourseRegistryEntryDbMap, and deletes them by id, by course
 * and key, or by key alone. Each successful persist also stores an object lifecycle event
 * describing the change, tagged with the user taken from the current context; none of the deletes
 * records an event. Each overload without a Connection passes null on to the matching two-argument
 * form, except deleteByKey, which has no such form and passes null itself.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.event.CourseRegistryLifecycleEvent;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;

public class CourseRegistryEntryDbPersisterImpl extends NewBaseDbPersister<CourseRegistryEntry> implements CourseRegistryEntryDbPersister
{
	/**
	 * Each persister instance has its own event DAO, and only fireLifecycleEvent uses it.
	 */
	private final ObjectLifecycleEventDAO _eventDao = new ObjectLifecycleEventDAO();

	@Override
	public void persist(CourseRegistryEntry target) throws ValidationException, PersistenceException
	{
		persist(target, null);
	}

	@Override
	public void persist(CourseRegistryEntry target, Connection con) throws ValidationException, PersistenceException
	{
		// The type is chosen before doPersist runs because the event reads target.getId() after
		// the save. An entry whose id is not a valid primary key counts as CREATE; one that
		// already has a valid id counts as UPDATE.
		BaseLifecycleEvent.EventType eventType = Id.isValidPkId(target.getId()) ? BaseLifecycleEvent.EventType.UPDATE : BaseLifecycleEvent.EventType.CREATE;

		super.doPersist(CourseRegistryEntryDbMap.MAP, target, con);

		// The event is fired only after doPersist returns, so a save that throws leaves no
		// lifecycle event behind.
		fireLifecycleEvent(target.getId(), target.getCourseId(), target.getKey(), target.getPersistentValue(), eventType);
	}

	@Override
	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
	{
		deleteById(id, null);
	}

	@Override
	public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
	{
		// The delete is built from the map and the single "id" parameter; unlike persist, no
		// lifecycle event is written.
		DeleteProcedureQuery query = new DeleteProcedureQuery(CourseRegistryEntryDbMap.MAP);
		query.addParameter("id", id);

		super.runQuery(query, con);
	}

	@Override
	public void deleteByKeyAndCourseId(final String strKey, final Id courseId) throws KeyNotFoundException, PersistenceException
	{
		deleteByKeyAndCourseId(strKey, courseId, null);
	}

	@Override
	public void deleteByKeyAndCourseId(final String strKey, final Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
	{
		// Both conditions must match, so entries with the same key in other courses are kept.
		SimpleDeleteQuery query = new SimpleDeleteQuery(CourseRegistryEntryDbMap.MAP);
		query.addWhere("CourseId", courseId);
		query.addWhere("Key", strKey);

		super.runQuery(query, con);
	}

	@Override
	public void deleteByKey(final String strKey) throws PersistenceException
	{
		SimpleDeleteQuery query = new SimpleDeleteQuery(CourseRegistryEntryDbMap.MAP);
		// Only the key is matched, so the entry is removed from every course that has it.
		query.addWhere("Key", strKey);

		super.runQuery(query, null);
	}
	
	/**
	 * The work runs inside doPrivileged, so the context lookup and the event write use this
	 * class's own permissions rather than those of the code that called persist.
	 */
	private void fireLifecycleEvent(Id id, Id courseId, String key, String value, BaseLifecycleEvent.EventType eventType)
    {
		AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
			public Object run()
			{
				// The modifying user comes from the current context, not from the entry being
				// saved.
				Id modifyingUserId = ContextManagerFactory.getInstance().getContext().getUserId();

				CourseRegistryLifecycleEvent event = new CourseRegistryLifecycleEvent(eventType, courseId, id, key, value, modifyingUserId);
				_eventDao.persist(event.toObjectLifecycleEvent());

				return null;
			}
        });
    }
	
	
}
