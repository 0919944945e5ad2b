package blackboard.db.schema;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A named constraint on columns of a table.
 */
public abstract class Constraint extends AbstractTableObjectDefinition
{
  protected static final String XML_NAME = "name";
  protected static final String XML_COLUMNREF = "columnref";

  private final String _constraintName;
  private List<ColumnReference> _columnRefs;
  private final boolean _isNameGenerated;

  /**
   * @param constraintName name of the constraint
   * @param tableName the constrained table
   * @param columnRefs the constrained columns; {@code null} starts an empty list to add to
   * @param isNameGenerated whether the name is left to the database
   */
  protected Constraint( String constraintName, String tableName, List<ColumnReference> columnRefs,
                        boolean isNameGenerated )
  {
    _constraintName = constraintName;
    setTableName( tableName );
    // A null list is replaced by a fresh one, so the column references are never null and can be
    // added to.
    _columnRefs = columnRefs == null ? new ArrayList<ColumnReference>() : columnRefs;
    _isNameGenerated = isNameGenerated;
  }

  public String getConstraintName()
  {
    return _constraintName;
  }

  /**
   * @return the constrained columns (a live list)
   */
  public List<ColumnReference> getColumnReferences()
  {
    return _columnRefs;
  }

  public void setColumnReferences( List<ColumnReference> columnRefs )
  {
    _columnRefs = columnRefs == null ? new ArrayList<ColumnReference>() : columnRefs;
  }

  public boolean isNameGenerated()
  {
    return _isNameGenerated;
  }

  /**
   * Reads the name of a constraint element, validated and mapped for a defaults table.
   */
  protected static String parseName( Element element, TableDefinition tableDef )
  {
    String name = element.getAttribute( XML_NAME );
    // The name is validated both as written and after mapping.
    validateIdentifier( name );
    // An empty name (attribute absent) is left unmapped; callers take the empty name to mean a
    // database-generated one.
    if ( tableDef.isDefaultsTable() && !name.isEmpty() )
    {
      name = tableDef.getDefaultsTableName( name );
      validateIdentifier( name );
    }
    return name;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    Constraint that = (Constraint) obj;
    // Only the exact class, the table name and the constraint name (both ignoring case) and the
    // column references in order are compared; generated-name flag and subclass fields are not.
    return String.valueOf( getTableName() ).equalsIgnoreCase( String.valueOf( that.getTableName() ) )
           && String.valueOf( _constraintName ).equalsIgnoreCase( String.valueOf( that._constraintName ) )
           && _columnRefs.equals( that._columnRefs );
  }

  @Override
  public int hashCode()
  {
    // Columns are left out of the hash, which still agrees with equals. Tables "T" and "t" with
    // the same constraint name hash alike.
    return ( getTableName() == null ? 0 : getTableName().toLowerCase( Locale.ROOT ).hashCode() ) * 31
           + ( _constraintName == null ? 0 : _constraintName.toLowerCase( Locale.ROOT ).hashCode() );
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper( this ).add( "tableName", getTableName() ).add( "constraintName", _constraintName )
        .add( "columnRefs", _columnRefs ).toString();
  }

  /**
   * Puts this constraint, as read from the database, into the definition of its table.
   */
  public abstract void attachToTableDefinition( TableDefinition tableDef );

}
