package blackboard.persist.impl.external;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.db.MaxResultLimitedSql;
import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Turns the text of a named query into a statement and binds its values.
 * <p>
 * The text is first rendered as a Velocity template whose context holds the query's variables
 * ({@link #setVariable(String, Object)}) and, under their names, its values. A variable holding a
 * {@link Criteria} renders as the criteria's SQL; its placeholders are bound by a
 * {@link StatementPreparer} from {@link #createStatementPreparer(Criteria...)}.
 * <p>
 * In the rendered text, <code>:name</code> (outside of quotes, and not part of a
 * <code>::type</code> cast) is a parameter bound to the value set under that name. A collection or
 * array value expands to one placeholder per element (for <code>IN (:ids)</code>). Values bind by
 * their type: {@link Id} as its key, {@link StringWrapper} as (national) text, Boolean as 'Y'/'N',
 * Calendar and Date as timestamps, numbers and text as themselves, {@code null} as SQL NULL.
 */
public class ExternalQueryHelper
{
  private static final char MARK = '\u0001';

  private static final VelocityEngine ENGINE = createEngine();

  private final ExternalQueryDefinition _definition;
  private final Map<String, Object> _values = new LinkedHashMap<>();
  private final Map<String, Object> _variables = new LinkedHashMap<>();
  private int _maxResults = 0;

  /** Values in bind order, filled by {@link #buildSql(DbType)}. */
  private final List<Object> _bindValues = new ArrayList<>();
  /** First placeholder of each rendered criteria, filled by {@link #buildSql(DbType)}. */
  private final Map<Criteria, Integer> _criteriaStart = new IdentityHashMap<>();
  /** First placeholder of each later rendering of a criteria, filled by {@link #buildSql(DbType)}. */
  private final Map<Criteria, List<Integer>> _criteriaRepeats = new IdentityHashMap<>();

  public ExternalQueryHelper( ExternalQueryDefinition definition )
  {
    _definition = definition;
  }

  private static VelocityEngine createEngine()
  {
    Properties props = new Properties();
    props.setProperty( "resource.loaders", "string" );
    props.setProperty( "resource.loader.string.class",
                       "org.apache.velocity.runtime.resource.loader.StringResourceLoader" );
    props.setProperty( "runtime.strict_mode.enable", "false" );
    VelocityEngine engine = new VelocityEngine( props );
    engine.init();
    return engine;
  }

  public ExternalQueryDefinition getDefinition()
  {
    return _definition;
  }

  /**
   * Sets the value bound to the parameter <code>:name</code>.
   */
  public void setValue( String name, Object value )
  {
    _values.put( name, value );
  }

  /**
   * Sets a variable of the template.
   */
  public void setVariable( String name, Object value )
  {
    _variables.put( name, value );
  }

  /**
   * Limits the rows the query returns; 0 or less for no limit.
   */
  public void setMaxResults( int maxResults )
  {
    _maxResults = maxResults;
  }

  public int getMaxResults()
  {
    return _maxResults;
  }

  public Map<String, Object> getValues()
  {
    return _values;
  }

  public Map<String, Object> getVariables()
  {
    return _variables;
  }

  /**
   * Renders the query for the database type and records the order of its parameters.
   *
   * @return the SQL, with <code>?</code> placeholders
   */
  public String buildSql( DbType dbType )
  {
    String template = _definition.getSql( dbType );
    List<Criteria> criteriaSlots = new ArrayList<>();

    VelocityContext context = new VelocityContext();
    for ( Map.Entry<String, Object> e : _values.entrySet() )
    {
      if ( e.getValue() != null )
      {
        context.put( e.getKey(), e.getValue() );
      }
    }
    for ( Map.Entry<String, Object> e : _variables.entrySet() )
    {
      Object value = e.getValue();
      if ( value instanceof Criteria )
      {
        value = new CriteriaText( (Criteria) value, criteriaSlots );
      }
      if ( value != null )
      {
        context.put( e.getKey(), value );
      }
    }
    context.put( "dbType", dbType == null ? "" : dbType.getUnderlyingDbType().getTypeName() );

    StringWriter writer = new StringWriter();
    ENGINE.evaluate( context, writer, _definition.getKey(), template );
    String sql = bindNamedParameters( writer.toString(), criteriaSlots );
    if ( _maxResults > 0 && dbType != null )
    {
      MaxResultLimitedSql limited = dbType.getLimit().limitMaximumResults( sql, _maxResults );
      sql = limited.getLimitedSql();
      if ( limited.shouldBindFirst() )
      {
        _bindValues.add( 0, _maxResults );
        for ( Map.Entry<Criteria, Integer> e : _criteriaStart.entrySet() )
        {
          e.setValue( e.getValue() + 1 );
        }
        for ( List<Integer> starts : _criteriaRepeats.values() )
        {
          starts.replaceAll( p -> p + 1 );
        }
      }
      else
      {
        _bindValues.add( _maxResults );
      }
    }
    return sql;
  }

  private String bindNamedParameters( String text, List<Criteria> criteriaSlots )
  {
    _bindValues.clear();
    _criteriaStart.clear();
    _criteriaRepeats.clear();
    StringBuilder sql = new StringBuilder( text.length() );
    int position = 0; // placeholders so far
    char quote = 0;
    int len = text.length();
    for ( int i = 0; i < len; i++ )
    {
      char c = text.charAt( i );
      if ( quote != 0 )
      {
        sql.append( c );
        if ( c == quote )
        {
          quote = 0;
        }
        continue;
      }
      if ( c == '\'' || c == '"' )
      {
        quote = c;
        sql.append( c );
      }
      else if ( c == MARK )
      {
        int end = text.indexOf( MARK, i + 1 );
        int slot = Integer.parseInt( text.substring( i + 1, end ) );
        Criteria rendered = criteriaSlots.get( slot );
        if ( _criteriaStart.containsKey( rendered ) )
        {
          _criteriaRepeats.computeIfAbsent( rendered, k -> new ArrayList<>() ).add( position + 1 );
        }
        else
        {
          _criteriaStart.put( rendered, position + 1 );
        }
        i = end;
      }
      else if ( c == '?' )
      {
        position++;
        _bindValues.add( Unbound.INSTANCE );
        sql.append( c );
      }
      else if ( c == ':' && i + 1 < len && Character.isJavaIdentifierStart( text.charAt( i + 1 ) )
                && ( i == 0 || text.charAt( i - 1 ) != ':' ) )
      {
        int end = i + 1;
        while ( end < len && Character.isJavaIdentifierPart( text.charAt( end ) ) )
        {
          end++;
        }
        String name = text.substring( i + 1, end );
        if ( !_values.containsKey( name ) )
        {
          throw new IllegalStateException( "Query " + _definition.getKey() + ": no value for parameter :" + name );
        }
        Object value = _values.get( name );
        Collection<?> elements = asCollection( value );
        if ( elements == null )
        {
          sql.append( '?' );
          _bindValues.add( value );
          position++;
        }
        else if ( elements.isEmpty() )
        {
          // an empty list matches nothing
          sql.append( "NULL" );
        }
        else
        {
          boolean first = true;
          for ( Object element : elements )
          {
            sql.append( first ? "?" : ", ?" );
            _bindValues.add( element );
            position++;
            first = false;
          }
        }
        i = end - 1;
      }
      else
      {
        sql.append( c );
      }
    }
    return sql.toString();
  }

  private static Collection<?> asCollection( Object value )
  {
    if ( value instanceof Collection )
    {
      return (Collection<?>) value;
    }
    if ( value instanceof Object[] )
    {
      return Arrays.asList( (Object[]) value );
    }
    return null;
  }

  /**
   * Binds the named values of the last {@link #buildSql(DbType)} into the statement.
   */
  public void bindValues( PreparedStatement stmt, BbDatabase db ) throws SQLException
  {
    for ( int i = 0; i < _bindValues.size(); i++ )
    {
      Object value = _bindValues.get( i );
      if ( value != Unbound.INSTANCE )
      {
        bindValue( stmt, i + 1, value, db );
      }
    }
  }

  /**
   * Binds one value at the index by its type.
   */
  public static void bindValue( PreparedStatement stmt, int index, Object value, BbDatabase db ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.NULL );
    }
    else if ( value instanceof Id )
    {
      Bb5Util.setId( stmt, index, (Id) value );
    }
    else if ( value instanceof StringWrapper )
    {
      StringWrapper sw = (StringWrapper) value;
      if ( sw.isMultiByte() )
      {
        DbUtil.setNString( db, stmt, index, sw.getValue() );
      }
      else
      {
        DbUtil.setString( stmt, index, sw.getValue() );
      }
    }
    else if ( value instanceof String )
    {
      stmt.setString( index, (String) value );
    }
    else if ( value instanceof Character )
    {
      stmt.setString( index, value.toString() );
    }
    else if ( value instanceof Boolean )
    {
      stmt.setString( index, DbUtil.booleanToYN( (Boolean) value ) );
    }
    else if ( value instanceof Integer || value instanceof Short || value instanceof Byte )
    {
      stmt.setInt( index, ( (Number) value ).intValue() );
    }
    else if ( value instanceof Long )
    {
      stmt.setLong( index, (Long) value );
    }
    else if ( value instanceof BigDecimal )
    {
      stmt.setBigDecimal( index, (BigDecimal) value );
    }
    else if ( value instanceof Double || value instanceof Float )
    {
      stmt.setDouble( index, ( (Number) value ).doubleValue() );
    }
    else if ( value instanceof Calendar )
    {
      stmt.setTimestamp( index, new Timestamp( ( (Calendar) value ).getTimeInMillis() ) );
    }
    else if ( value instanceof Timestamp )
    {
      stmt.setTimestamp( index, (Timestamp) value );
    }
    else if ( value instanceof java.util.Date )
    {
      stmt.setTimestamp( index, new Timestamp( ( (java.util.Date) value ).getTime() ) );
    }
    else if ( value instanceof Enum )
    {
      stmt.setString( index, ( (Enum<?>) value ).name() );
    }
    else
    {
      stmt.setObject( index, value );
    }
  }

  /**
   * @return a preparer that binds the placeholders of the given criteria where the template
   *         rendered them; {@code null} entries (and criteria the template did not render) are
   *         skipped
   */
  public StatementPreparer createStatementPreparer( Criteria... criteria )
  {
    final Criteria[] list = criteria == null ? new Criteria[0] : criteria.clone();
    return stmt -> bindCriteria( stmt, list );
  }

  /**
   * Binds the placeholders of the criteria where the last {@link #buildSql(DbType)} rendered them.
   */
  public void bindCriteria( PreparedStatement stmt, Criteria... criteria ) throws SQLException
  {
    for ( Criteria c : criteria )
    {
      if ( c == null )
      {
        continue;
      }
      Integer start = _criteriaStart.get( c );
      if ( start != null )
      {
        c.bind( stmt, new BindIndex( start ) );
      }
      List<Integer> repeats = _criteriaRepeats.get( c );
      if ( repeats != null )
      {
        for ( Integer repeat : repeats )
        {
          c.bind( stmt, new BindIndex( repeat ) );
        }
      }
    }
  }

  /** Marks a placeholder that the named values do not bind. */
  private enum Unbound
  {
    INSTANCE
  }

  /**
   * Stands for a criteria variable in the template: renders as a position mark followed by the
   * criteria's SQL.
   */
  public static final class CriteriaText
  {
    private final Criteria _criteria;
    private final List<Criteria> _slots;

    private CriteriaText( Criteria criteria, List<Criteria> slots )
    {
      _criteria = criteria;
      _slots = slots;
    }

    public boolean isEmpty()
    {
      return _criteria.isEmpty();
    }

    public Criteria getCriteria()
    {
      return _criteria;
    }

    @Override
    public String toString()
    {
      int slot = _slots.size();
      _slots.add( _criteria );
      return MARK + Integer.toString( slot ) + MARK + _criteria.generateSql();
    }
  }
}
