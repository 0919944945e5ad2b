/*
 * Reads user registry entries by id, by key, by key and user, by user, by user and key pattern, by
 * key and value, or by key across a list of users. Each method builds a SimpleSelectQuery on the
 * user registry mapping, narrows it by mapped property names, and hands it to the base loader,
 * which returns either one object or a list. Methods that return a Registry wrap that list in one.
 * Overloads without a Connection pass null; loadRegistryByUserIdListAndKey has no such overload
 * and always passes null itself.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

public class UserRegistryEntryDbLoaderImpl extends NewBaseDbLoader<UserRegistryEntry> implements UserRegistryEntryDbLoader
{
	@Override
	public final UserRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
	{
		return loadById(id, null);
	}
	
	@Override
	public final UserRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
		// "id" is the property that UserRegistryEntryDbMap ties to the pk1 column.
		query.addWhere("id", id);
		
		return super.loadObject(query, con);
	}
	
	
	@Override
	public final List<UserRegistryEntry> loadByKey(final String strKey) throws KeyNotFoundException, PersistenceException
	{
		return loadByKey(strKey, null);
	}

	@Override
	public final List<UserRegistryEntry> loadByKey(final String strKey, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
		// "Key" and "UserId" are written with capitals, exactly as UserRegistryEntryDbMap
		// registers them, unlike "id".
		query.addWhere("Key", strKey);
	
		List<UserRegistryEntry> lst = super.loadList(query, con);
	
		return lst;
	}

	@Override
	public final UserRegistryEntry loadByKeyAndUserId(final String strKey, final Id userId) throws KeyNotFoundException, PersistenceException
	{
		return loadByKeyAndUserId(strKey, userId, null);
	}
	
	@Override
	public final UserRegistryEntry loadByKeyAndUserId(final String strKey, final Id userId, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
		query.addWhere("Key", strKey);
		// Adding the user id to the key narrows the query to one user's entry, which is why
		// loadObject is used here rather than loadList.
		query.addWhere("UserId", userId);

		return super.loadObject(query, con);
	}

	@Override
	public final Registry loadRegistryByUserId(Id userId) throws KeyNotFoundException, PersistenceException
	{
		return loadRegistryByUserId(userId, null);
	}
	
	@Override
	public final Registry loadRegistryByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
		query.addWhere("UserId", userId);
		
		// Every entry the user has, whatever its key, goes into the one Registry.
		return new Registry(super.loadList(query, con));
	}
	


	@Override
	public final Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern) throws KeyNotFoundException, PersistenceException
	{
		return loadRegistryByUserIdAndKeyPattern(userId, keyPattern, null);
	}
	
	@Override
	public final Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
		query.addWhere("UserId", userId);
		// The user id must match exactly, while the key is matched with addLikeWhere using
		// keyPattern unchanged.
		query.addLikeWhere("Key", keyPattern);
		
		return new Registry(super.loadList(query, con));
	}

	@Override
	public final List<UserRegistryEntry> loadRegistryByUserIdListAndKey(List<Id> userIds, String key) throws KeyNotFoundException, PersistenceException
	{
		// The filtered map is used here, in which UserId is read from users_pk1 alone rather than
		// from MAP's two-column mapping.
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.getFilteredMap());
		
		Criteria crit = query.getCriteria();
		
		// Criteria are built directly rather than through addWhere so that the user ids can go
		// into an in() condition. The list is passed as an array, combined with an equality test
		// on the key.
		crit.add(crit.equal("Key", key));
		crit.add(crit.in("UserId", userIds.toArray()));
		
		return super.loadList(query, null);
	}

	@Override
	public final List<UserRegistryEntry> loadByKeyAndValue(final String strKey, final String value) throws KeyNotFoundException, PersistenceException
	{
		return loadByKeyAndValue(strKey, value, null);
	}

	@Override
	public final List<UserRegistryEntry> loadByKeyAndValue(final String strKey, final String value, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
		query.addWhere("Key", strKey);
		// Only the exact registry_value is compared; the registry_long_value CLOB plays no part in
		// this match.
		query.addWhere("Value", value);

		return super.loadList(query, con);
	}

}
