/*
 * Holds the state that mappings share: logical name, a physical name that starts equal to it,
 * insert, update and database use, and the primary-key flag. Subclasses supply the column
 * handling.
 */
package blackboard.persist.impl.mapping;

/**
 * Base of the mappings: name, insert/update/database use and primary key flag.
 */
public abstract class AbstractMapping implements Mapping
{
  protected String _strName;
  protected String _physicalName;
  protected Use _eInsertUse;
  protected Use _eUpdateUse;
  /**
   * Database use starts as INPUT, and only setDatabaseUse changes it afterwards.
   */
  protected Use _eDatabaseUse = Use.INPUT;
  protected boolean _bPrimaryKey;

  protected AbstractMapping( String strName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    _strName = strName;
    _physicalName = strName;
    _eInsertUse = eInsertUse;
    _eUpdateUse = eUpdateUse;
    _bPrimaryKey = bPrimaryKey;
  }

  @Override
  public String getName()
  {
    return _strName;
  }

  @Override
  public String getPhysicalName()
  {
    return _physicalName;
  }

  public void setPhysicalName( String physicalName )
  {
    _physicalName = physicalName;
  }

  @Override
  public Use getInsertUse()
  {
    return _eInsertUse;
  }

  @Override
  public Use getUpdateUse()
  {
    return _eUpdateUse;
  }

  @Override
  public Use getDatabaseUse()
  {
    return _eDatabaseUse;
  }

  /**
   * Setting NONE takes the mapping out of every statement.
   */
  public void setDatabaseUse( Use use )
  {
    _eDatabaseUse = use;
    // Insert and update use are cleared along with it. Setting another use later leaves them at
    // NONE, since no setter here restores them.
    if ( use == Use.NONE )
    {
      _eInsertUse = Use.NONE;
      _eUpdateUse = Use.NONE;
    }
  }

  @Override
  public boolean getIsPrimaryKey()
  {
    return _bPrimaryKey;
  }

  @Override
  public Prefix getPrefix()
  {
    return Prefix.NONE;
  }

  @Override
  public String toString()
  {
    // For a BooleanMapping named available, this yields BooleanMapping[available].
    return getClass().getSimpleName() + "[" + _strName + "]";
  }
}
