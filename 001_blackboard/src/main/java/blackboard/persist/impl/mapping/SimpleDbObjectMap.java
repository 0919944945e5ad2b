package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseDbMarshaller;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.platform.log.LogServiceFactory;

import com.esotericsoftware.reflectasm.ConstructorAccess;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Mappings are kept by name in insertion order, and that order is followed by getMappingList and
 * getPrimaryKeyMapping.
 */
public class SimpleDbObjectMap
	extends AbstractDbObjectMap
	{

	/**
	 * Create a new map.
	 *
	 * @param objectClass
	 * The class for this mapping.
	 *
	 * @param tableName
	 * The database table name.
	 *
	 * @param valueHandler
	 * Pluggable object that will append data to the data object instances.
	 */
	public SimpleDbObjectMap( Class<?> objectClass,
	                          String tableName, ValueHandler valueHandler )
		{
		// An empty alias means no table alias.
		this( objectClass, tableName, "", valueHandler );
		}

	/**
	 * Create a new map.
	 *
	 * @param objectClass
	 * The class for this mapping.
	 *
	 * @param tableName
	 * The database table name.
	 *
	 * @param tableAlias
	 * The table alias.
	 *
	 * @param valueHandler
	 * Pluggable object that will append data to the data object instances.
	 */
	public SimpleDbObjectMap( Class<?> objectClass,
	                          String tableName, String tableAlias, ValueHandler valueHandler )
		{
		_objectClass = objectClass;
		// Must follow the assignment of _objectClass, which this method reads.
		initObjectConstructor();
		_tableName = tableName;
		_tableAlias = tableAlias;
		_mapping = new LinkedHashMap<String, Mapping>();
		_valueHandler = valueHandler;
		}

	protected void initObjectConstructor()
		{
		try {
			// If the fast accessor cannot be created, it is left null and newObjectInstance falls
			// back to Class.newInstance.
			_objectConstructor = AccessController.doPrivileged( (PrivilegedAction<ConstructorAccess<?>>) () -> ConstructorAccess.get( _objectClass ));
		}
		catch(RuntimeException e)
			{
			_objectConstructor = null;
			LogServiceFactory.getInstance().logError("Problem getting ConstructorAccess, falling back to newInstance for object creation",e);
			}
		}

	/**
	 * Return the database table name.
	 *
	 * @return table name.
	 */
	public String getTableName()
		{
		return _tableName;
		}

	protected ValueHandler getValueHandler()
		{
		return _valueHandler;
		}

	/**
	 * Return the table alias.
	 *
	 * @return table alias.
	 */
	public String getAliasTableName()
		{
		return _tableAlias;
		}

	/**
	 * Create a new object instance from this map.
	 *
	 * @param rst
	 * Database result set that may be used to determine the subclass to return, or
	 * null
	 *
	 * @param aliasColumnPrefix
	 * Parameter to indicate whether a table alias will/should be appended to
	 * column names.
	 *
	 * @return New object instance.
	 */
	public Object newObjectInstance( ResultSet rst, String aliasColumnPrefix )
		throws PersistenceException, SQLException
		{
		try
			{
			// The rst and aliasColumnPrefix arguments are not used here, so the same class is
			// always instantiated.
			return null == _objectConstructor
			       ? _objectClass.newInstance() : _objectConstructor.newInstance();
			}
		catch( Exception e )
			{
			String msg = "Could not instantiate object of type: " + _objectClass + ": " + e.getMessage();
			throw new PersistenceException( msg, e );
			}

		}

	/**
	 * Add another mapping to this map.
	 *
	 * @param mapping
	 * Mapping to add.
	 */
	public void addMapping( Mapping mapping )
		{

		// the same name should not appear more than once
		if( _mapping.containsKey( mapping.getName() ) )
			{
			// Names are unique. A duplicate is rejected, and the existing mapping is kept.
			throw new RuntimeException( "A mapping with same name [" + mapping.getName() +
			                            "] already exists." );
			}

		_mapping.put( mapping.getName(), mapping );

		if( mapping instanceof IDbLobMapping )
			{
			// Once set, this is never cleared, not even by removeMapping.
			_hasLobs = true;
			}
		}

	/**
	 * Remove a mapping that is part of this map.
	 *
	 * @param name
	 * Name of the mapping to remove
	 */
	public void removeMapping( String name )
		{
		Mapping existing = getMapping( name );

		if( existing != null )
			{
			_mapping.remove( name );
			}
		}

	/**
	 * Get the mapping of the named property.
	 *
	 * @param name
	 * Name of the mapped property.
	 *
	 * @return Mapping of the named property. null if the named property is not
	 * mapped by this map.
	 */
	public Mapping getMapping( String name )
		{
		return _mapping.get( name );
		}

	/**
	 * Get the mapping list. This method returns all mapping in the map.
	 *
	 * @return Copy of the mapping list. This is never null, only empty.
	 */
	public List<Mapping> getMappingList()
		{
		// The caller can modify the copy without affecting the map, but the Mapping objects
		// themselves are shared.
		return new ArrayList<Mapping>( _mapping.values() );
		}

	/**
	 * Add post unmarshalling processing object.
	 *
	 * @param process Post unmarshalling processing object.
	 */
	public void addUnmarshallingPostProcessing( UnmarshallingPostProcessing process )
		{
		_unmarshallingPostProcessingList.add( process );
		}

	/**
	 * Get a list of classes implementing UnmarshallingPostProcessing that
	 * will be used to perform any additional unmarshalling not specifically
	 * handled by Mapping implementations.
	 *
	 * @return List of classes that perform additional unmarshalling
	 */
	public List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing()
		{
		// Returns the live list, so changes by the caller affect this map.
		return _unmarshallingPostProcessingList;
		}

	/**
	 * Supports cloning.
	 *
	 * @return Clone of this object.
	 */
	public Object clone()
		{
		SimpleDbObjectMap map = (SimpleDbObjectMap)super.clone();

		// The containers are copied so that adding to or removing from the clone leaves the
		// original untouched. Mapping and post-processing objects are still shared.
		map._mapping = (LinkedHashMap<String, Mapping>)_mapping.clone();
		map._unmarshallingPostProcessingList = (ArrayList<UnmarshallingPostProcessing>)_unmarshallingPostProcessingList.clone();

		return map;
		}

	public boolean hasLobs()
		{
		return _hasLobs;
		}

	/**
	 * Create an instance of DbMarshaller suitable for this implementation.
	 *
	 * @return Suitable mapping marshaller.
	 */
	public DbMarshaller getMarshaller()
		{
		return new BaseDbMarshaller( this );
		}

	/**
	 * Create an instance of DbUnmarshaller suitable for this implementation.
	 *
	 * @return Suitable mapping unmarshaller.
	 */
	public DbUnmarshaller getUnmarshaller()
		{
		return new DbBbObjectMapUnmarshaller( this );
		}

	/**
	 * Create an instance of DbUnmarshaller suitable for this implementation.
	 *
	 * @param columnPrefix
	 * If passed, the passed value is appended to column names as a prefix.
	 *
	 * @return Suitable mapping unmarshaller.
	 */
	public DbUnmarshaller getUnmarshaller( String columnPrefix )
		{
		return new DbBbObjectMapUnmarshaller( this, columnPrefix );
		}

	/**
	 * Get the mapping for the primary key of this data type.
	 *
	 * @return Mapping for key or null if none specified
	 */
	public Mapping getPrimaryKeyMapping()
		{
		// Returns the first key mapping in insertion order, even if several mappings are flagged
		// as keys.
		for( Mapping entry : _mapping.values() )
			{
			if( entry.getIsPrimaryKey() )
				{
				return entry;
				}
			}

		return null;
		}

	/**
	 * Gets a target value through the value handler.
	 * Can be overridden for performance enhancement or other adaptations.
	 */
	@Override
	public Object getTargetValue(Object target, String mappingName)
		throws PersistenceException
		{
		return getValueHandler().getTargetValue(target, this, mappingName);
		}

	/**
	 * Sets a target value through the value handler.
	 * Can be overridden for performance enhancement or other adaptations.
	 */
	@Override
	public void setTargetValue(Object target, String mappingName, Object obj)
		throws PersistenceException
		{
		getValueHandler().setTargetValue(target, this, mappingName, obj);
		}

	/**
	 * indicate whether this map contains at least one mapping that deals with LOBs.
	 */
	private boolean _hasLobs = false;

	/**
	 * Pluggable handler for appending data to objects.
	 */
	private final ValueHandler _valueHandler;

	/**
	 * Unmarshalling post processing list.
	 */
	private ArrayList<UnmarshallingPostProcessing> _unmarshallingPostProcessingList =
	        new ArrayList<>();

	/**
	 * Mappings by name.
	 */
	protected HashMap<String, Mapping> _mapping;

	/**
	 * Database table name backed by this map.
	 */
	protected final String _tableName;

	/**
	 * Table alias
	 */
	protected final String _tableAlias;

	/**
	 * Class referenced by this map.
	 */
	protected final Class<?> _objectClass;

	/**
	 * Class constructor accessor
	 */
	protected ConstructorAccess<?> _objectConstructor;
	}
