/*
 * Turns the current row of a result set into an object graph. init supplies the container and
 * result set, and unmarshall reads both, so init must run first. unmarshall builds the main object
 * from its map and table alias, then builds each registered nested object from the same row under
 * that nested mapping's own alias. Each nested object is stored on the main object under its name,
 * and the result's dirty flag is cleared.
 */
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.UnmarshallingPostProcessing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbBbObjectMapUnmarshaller implements DbObjectMapUnmarshaller
{
  protected Container _container = null;
  protected ResultSet _rst = null;
  protected DbObjectMap _map = null;

  /**
   * The empty alias is the default from the one-argument constructor.
   */
  protected String _strTableAlias = "";
	
  //////////////////////////////////////////////////////////////////////////////////

  protected List<NestedMapping> _nestedMappings = new ArrayList<NestedMapping>();

  //////////////////////////////////////////////////////////////////////////////////

  private static class NestedMapping
  {
    public String _strName = null;
    public DbObjectMap _nestedMap = null;
    public String _nestedTableAlias = null;

    protected NestedMapping(String strName, DbObjectMap map, String strTableAlias)
    {
      _strName = strName;
      _nestedMap = map;
      _nestedTableAlias = strTableAlias;
    }
  }
	
  //////////////////////////////////////////////////////////////////////////////////

  public DbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    this(map, "");
  }

  public DbBbObjectMapUnmarshaller(DbObjectMap map, String strTableAlias)
  {
    _map = map;
    _strTableAlias = strTableAlias;
  }

  //////////////////////////////////////////////////////////////////////////////////

  public void init(Container container, ResultSet rst)
  {
    _container = container;
    _rst = rst;
  }

  //////////////////////////////////////////////////////////////////////////////////

  public void addNestedMapping(String strName, DbObjectMap map,
      String strTableAlias)
  {
    // Nested mappings are unmarshalled and set in the order they were added; names are not checked
    // for duplicates.
    _nestedMappings.add(new NestedMapping(strName, map, strTableAlias));
  }

  //////////////////////////////////////////////////////////////////////////////////

  public Object unmarshall() 
    throws 
    PersistenceException, 
    SQLException
  {
    Object target = unmarshall(_map, _strTableAlias);

    for (NestedMapping mapping : _nestedMappings)
    {
      Object value = unmarshall(mapping._nestedMap, mapping._nestedTableAlias);
      // If the nested row's primary key column is null, the nested unmarshall returns null, and
      // that null is what gets stored under the name.
      _map.setTargetValue(target, mapping._strName, value);
    }

    // This runs only after every value, nested ones included, has been set, so the returned object
    // starts out not dirty.
    setIsDirty(target, false);
    
    return target;		
  }

  //////////////////////////////////////////////////////////////////////////////////
	
  protected Object unmarshall(DbObjectMap objectMap, String tableAlias) 
    throws
    SQLException, 
    PersistenceException
  {
    Object target = null;
    
    try 
    {
        // Runtime failures while instantiating are wrapped in PersistenceException; SQLException
        // passes through unchanged.
        target = objectMap.newObjectInstance(_rst, tableAlias);
    } catch(RuntimeException re) {
        throw new PersistenceException("Error instantiating object during " +
            "unmarshall.", re);
    }
    
    // get mapping list and iterate over it
    for(Mapping mapping : objectMap.getMappingList())
    {
      // skip mappings that are not used by the database
      if(mapping.getDatabaseUse() == Mapping.Use.NONE)
        continue;

      // A null primary key means this row holds no object for this map, so null is returned and
      // post-processing is skipped.
      Object obj = mapping.unmarshall(_container, _rst, tableAlias);
      if ( mapping.getIsPrimaryKey() && obj == null )
        return null;
      // Values are set through the objectMap being read, which may be a nested map.
      objectMap.setTargetValue(target, mapping.getName(), obj);
    }

    List<UnmarshallingPostProcessing> uppList = objectMap.getUnmarshallingPostProcessing();
    // Post-processing hooks run after all column values are set, in list order, against the same
    // row.
    for(int j = 0; j < uppList.size(); j++)
    {
      UnmarshallingPostProcessing upp = uppList.get(j);
      upp.unmarshallingPostProcessing(target, _container, _rst);
    }
    
    return target;
  }

  /**
   * Only the top-level map is returned, not the nested ones.
   */
  public DbObjectMap getDbObjectMap() 
  {
      return _map;
  }  
}
