package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A select whose rows are turned into objects by DbUnmarshallers: the query's own unmarshaller
 * ({@link #createUnmarshaller()} or {@link #setUnmarshaller}) and those of any added maps. When a
 * row gives more than one object they are combined by {@link #transformRow(List)}.
 */
public abstract class UnmarshallSelectQuery extends SelectQuery
{
  private DbUnmarshaller _unmarshaller;
  private final List<DbUnmarshaller> _extraUnmarshallers = new ArrayList<>();
  /**
   * Unmarshallers are initialised once per result set; processResults resets this flag.
   */
  private boolean _initialized = false;

  /**
   * Replaces the main object read from a row by the result the query keeps.
   */
  public interface CustomResultHandler
  {
    Object handleResult( Object unmarshalled, ResultSet rst ) throws SQLException, PersistenceException;
  }

  private CustomResultHandler _customResultHandler;

  public UnmarshallSelectQuery()
  {
  }

  /**
   * Sets the handler that turns each unmarshalled main object into the result kept.
   */
  protected void setCustomResultHandler( CustomResultHandler handler )
  {
    _customResultHandler = handler;
  }

  /**
   * @return the unmarshaller of the query's main objects
   */
  protected abstract DbUnmarshaller createUnmarshaller();

  /**
   * Replaces the unmarshaller of the main objects.
   */
  public void setUnmarshaller( DbUnmarshaller unmarshaller )
  {
    _unmarshaller = unmarshaller;
    _unmarshallerSet = true;
  }

  private boolean _unmarshallerSet = false;

  /**
   * @return true when the caller replaced the main unmarshaller (which then reads any joined
   *         objects itself, e.g. as nested mappings)
   */
  protected boolean isUnmarshallerSet()
  {
    return _unmarshallerSet;
  }

  /**
   * @return the unmarshaller of the main objects
   */
  protected DbUnmarshaller getUnmarshaller()
  {
    if ( _unmarshaller == null )
    {
      // The unmarshaller is created lazily, not in the constructor, because subclass fields such
      // as SimpleSelectQuery's map are set only after this constructor runs.
      _unmarshaller = createUnmarshaller();
    }
    return _unmarshaller;
  }

  /**
   * Adds the unmarshaller of another object read from each row.
   */
  protected void addUnmarshaller( DbUnmarshaller unmarshaller )
  {
    _extraUnmarshallers.add( unmarshaller );
  }

  /**
   * @return true when other objects than the main one are read from each row
   */
  protected boolean hasAddedUnmarshallers()
  {
    return !_extraUnmarshallers.isEmpty();
  }

  /**
   * Sets up the unmarshallers of the other objects for the given rows.
   */
  protected void initAddedUnmarshallers( Container container, ResultSet rst )
  {
    for ( DbUnmarshaller u : _extraUnmarshallers )
    {
      u.init( container, rst );
    }
  }

  /**
   * @return the objects of the current row: the given main object, then the other objects
   */
  protected List<Object> rowObjects( Object main ) throws SQLException, PersistenceException
  {
    List<Object> objects = new ArrayList<>();
    objects.add( main );
    for ( DbUnmarshaller u : _extraUnmarshallers )
    {
      // Extra objects follow the order in which their unmarshallers were added.
      objects.add( u.unmarshall() );
    }
    return objects;
  }

  @Override
  protected void processResults() throws SQLException, PersistenceException
  {
    // The reset makes a rerun initialise the unmarshallers against the new result set.
    _initialized = false;
    super.processResults();
  }

  @Override
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
    // A row handler takes precedence, and the unmarshallers are not used.
    if ( getRowHandler() != null )
    {
      super.processRow( rst );
      return;
    }
    if ( !_initialized )
    {
      // Initialisation happens with the first row's result set and is then reused for every later
      // row.
      getUnmarshaller().init( getContainer(), rst );
      initAddedUnmarshallers( getContainer(), rst );
      _initialized = true;
    }
    Object main = getUnmarshaller().unmarshall();
    if ( _customResultHandler != null )
    {
      main = _customResultHandler.handleResult( main, rst );
    }
    // With a single object and no transformer, the object is kept as is.
    if ( _extraUnmarshallers.isEmpty() && getRowTransformer() == null )
    {
      // Null results are dropped, here and after transformRow.
      if ( main != null )
      {
        addResult( main );
      }
      return;
    }
    // For example, a main object and one extra give [main, extra].
    Object result = transformRow( rowObjects( main ) );
    if ( result != null )
    {
      addResult( result );
    }
  }

  /**
   * Combines the objects of a row: through the RowTransformer when one is set, else the row's
   * objects as a list, main object first (as the DAOs that read joined rows expect: List of rows,
   * each a List of objects).
   */
  protected Object transformRow( List<Object> objects )
  {
    if ( getRowTransformer() != null )
    {
      return getRowTransformer().transformRow( objects );
    }
    return objects;
  }
}
