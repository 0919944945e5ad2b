/*
 * Turns a foreign-key element into a constraint holding the constrained columns (the inherited
 * list), the referenced table, the referenced columns and a delete rule. parse reads every part
 * from the element, validating the name through parseName, and attachToTableDefinition adds the
 * finished constraint to its table's foreign key list. The delete rule is fixed at construction,
 * while the referenced table, the referenced columns and the no-validate flag are set afterwards
 * through setters.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A foreign key, defined by a <code>foreign-key</code> element: attribute
 * <code>reference-table</code> names the referenced table, <code>on-delete</code> the delete rule
 * ("cascade", "setnull" or none), <code>no-validate="true"</code> skips checking existing rows;
 * <code>columnref</code> children list the constrained columns and <code>fk-columnref</code>
 * children the referenced ones.
 */
public class ForeignKeyConstraint extends Constraint
{
  /** What happens to the referencing rows when a referenced row is deleted. */
  public enum OnDelete
  {
    None, Cascade, SetNull;

    /**
     * @param value "cascade", "setnull"/"set null", or anything else for none
     */
    public static OnDelete fromString( String value )
    {
      if ( value == null )
      {
        return None;
      }
      // Blanks and underscores are removed and case is ignored, so "SET NULL", "set_null" and "
      // SetNull " all give SetNull.
      String v = value.trim().replace( " ", "" ).replace( "_", "" );
      if ( "cascade".equalsIgnoreCase( v ) )
      {
        return Cascade;
      }
      if ( "setnull".equalsIgnoreCase( v ) )
      {
        return SetNull;
      }
      return None;
    }
  }

  protected static final String XML_FOREIGN_KEY = "foreign-key";
  private static final String XML_REFERENCE_TABLE = "reference-table";
  private static final String XML_ON_DELETE = "on-delete";
  private static final String XML_NO_VALIDATE = "no-validate";
  private static final String XML_FK_COLUMNREF = "fk-columnref";

  private final OnDelete _onDelete;
  private String _referencedTableName;
  /**
   * Starts empty, and setFKColumnReferences turns null into a new empty list, so this field is
   * never null.
   */
  private List<ForeignKeyColumnReference> _fkColumnRefs = new ArrayList<>();
  private boolean _noValidate = false;

  public ForeignKeyConstraint( String constraintName, String tableName, List<ColumnReference> columnRefs,
                               boolean isNameGenerated, OnDelete onDelete )
  {
    super( constraintName, tableName, columnRefs, isNameGenerated );
    // A null rule is stored as None, so getOnDelete never returns null.
    _onDelete = onDelete == null ? OnDelete.None : onDelete;
  }

  @Override
  public String getElementName()
  {
    return XML_FOREIGN_KEY;
  }

  public OnDelete getOnDelete()
  {
    return _onDelete;
  }

  public String getReferencedTableName()
  {
    return _referencedTableName;
  }

  public void setReferencedTableName( String referencedTableName )
  {
    _referencedTableName = referencedTableName;
  }

  /**
   * @return the referenced columns, in the order of {@link #getColumnReferences()}
   */
  public List<ForeignKeyColumnReference> getFKColumnReferences()
  {
    return _fkColumnRefs;
  }

  public void setFKColumnReferences( List<ForeignKeyColumnReference> fkColumnRefs )
  {
    _fkColumnRefs = fkColumnRefs == null ? new ArrayList<ForeignKeyColumnReference>() : fkColumnRefs;
  }

  public boolean isNoValidate()
  {
    return _noValidate;
  }

  public void setNoValidate( boolean noValidate )
  {
    _noValidate = noValidate;
  }

  public static ForeignKeyConstraint parse( Element element, TableDefinition tableDef )
  {
    String name = parseName( element, tableDef );
    // A missing name attribute comes back from the DOM as an empty string, and that empty name
    // marks the name as generated by the database.
    ForeignKeyConstraint fk = new ForeignKeyConstraint( name, tableDef.getTableName(),
                                                        ColumnReference.parse( element, XML_COLUMNREF, XML_NAME ),
                                                        name.isEmpty(),
                                                        OnDelete.fromString( element.getAttribute( XML_ON_DELETE ) ) );
    fk.setReferencedTableName( element.getAttribute( XML_REFERENCE_TABLE ) );
    List<ForeignKeyColumnReference> fkRefs = new ArrayList<>();
    // The fk-columnref children are read as plain references and rewrapped; they pair with the
    // columnref list by position, e.g. the second fk-columnref is the column that the second
    // columnref points to.
    for ( ColumnReference ref : ColumnReference.parse( element, XML_FK_COLUMNREF, XML_NAME ) )
    {
      fkRefs.add( new ForeignKeyColumnReference( ref.getName() ) );
    }
    fk.setFKColumnReferences( fkRefs );
    // Only the value "true", in any case, sets the flag; an absent attribute or "yes" leaves it
    // off.
    fk.setNoValidate( "true".equalsIgnoreCase( element.getAttribute( XML_NO_VALIDATE ) ) );
    fk.setComment( element );
    fk.setAvailability( parseTypes( element ) );
    return fk;
  }

  @Override
  public void attachToTableDefinition( TableDefinition tableDef )
  {
    // Appends to the list the table returns, with no check for an equal constraint already there.
    tableDef.getForeignKeyConstraints().add( this );
  }

}
