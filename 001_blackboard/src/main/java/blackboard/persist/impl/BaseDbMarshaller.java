package blackboard.persist.impl;

import blackboard.db.DbType;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class BaseDbMarshaller
  implements DbMarshaller
  {
    //******************************************************************************
    /**
     * 
     * Constructor takes a DbObjectMap which defines the mapping between a data 
     * objects property and it's associated database column.
     * 
     */
    //******************************************************************************
  public BaseDbMarshaller(DbObjectMap map)
  {
    // The map is fixed for the life of the marshaller, while container, statement and database
    // type are replaced on each init().
    _map = map;
  }

    //******************************************************************************
    /**
     * 
     * Initializes the marshaller with a pre-prepared PreparedStatement.
     * 
     * @param container  The data container of the data object currently
     *                   being marshalled
     * @param stmt       A prepared PreparedStatement that the DbObjectMap
     *                   requires
     * 
     */
    //******************************************************************************
  public void init(Container container, PreparedStatement stmt)
  {
    _container = container;
    _stmt = stmt;
    // realize the dbtype of this container so that we don't have to keep 
    // asking the container for the dbtype for each property
    _dbType = ((DatabaseContainer) _container).getBbDatabase().getType();
  }

    //******************************************************************************
    /**
     * 
     * Marshalls the given objects properties by using the DbObjectMap to 
     * retrieve the necessary data from the object.  init() must be called 
     * prior to this method being called.
     * 
     */
    //******************************************************************************
  public void marshall(Object target, Map<String, Integer> transientColumnsData, Type type) throws
    PersistenceException,
    SQLException
  {
    // The use is chosen per mapping from the statement type, so the same map serves both inserts
    // and updates without rewriting SQL.
    Mapping.Use  use = null;
    // the start position carries over to mappings whose column is not in the map
    int startPos = 0;
    // get mapping list and iterate over it
    for(Mapping mapping : _map.getMappingList())
      { 
       	// Any type other than Insert falls to the update use, so a new Type value would be treated
       	// as an update.
       	if(type == Type.Insert) use = mapping.getInsertUse();
       	else use = mapping.getUpdateUse();
       		
       	// find the starting position needed to properly marshall.  This stops from having to
       	// rewrite SQL for every instance.
       	String mappingCol = mapping.getColumns()[0];
       	// A column absent from transientColumnsData keeps the previous mapping's start position;
       	// e.g. with {"name": 3} every later unlisted column also binds at 3 until another listed
       	// column is reached.
       	if(transientColumnsData.containsKey(mappingCol))
       	  startPos = transientColumnsData.get(mappingCol);
       	
        if(use == Mapping.Use.INPUT) // marshall as input type
          {
            Object obj = _map.getTargetValue(target, mapping.getName());
            mapping.marshall(_container, _stmt, startPos, obj);
          }
        else // see if we're output and not using a result set
        if((use == Mapping.Use.OUTPUT) &&
           !_dbType.getFunctions().requiresResultSetForProcedureOutput())
          {
            // registerOutParameter only works for callable statements
            mapping.registerOutParameter((CallableStatement)_stmt, startPos);
          }
      }
  }
  
  
  //////////////////////
  // member variables //
  //////////////////////
  
  private final DbObjectMap _map;
  private Container  _container;
  private PreparedStatement _stmt;
  private DbType _dbType;
  
  }
