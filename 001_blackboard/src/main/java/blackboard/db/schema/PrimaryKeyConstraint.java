/*
 * Builds a table's primary key from its primary-key element and hands it to the table through the
 * table's setter. The reverse-index flag is read after construction and kept as a setting queried
 * through getUseReverseIndex.
 */
package blackboard.db.schema;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The primary key of a table. Defined by a <code>primary-key</code> element with
 * <code>columnref</code> children; <code>reverse-index="true"</code> asks for a reverse key index
 * where the database has one.
 */
public class PrimaryKeyConstraint extends Constraint
{
  protected static final String XML_PRIMARY_KEY = "primary-key";
  private static final String XML_REVERSE_INDEX = "reverse-index";

  private boolean _useReverseIndex = false;

  public PrimaryKeyConstraint( String constraintName, String tableName, List<ColumnReference> columnRefs,
                               boolean isNameGenerated )
  {
    super( constraintName, tableName, columnRefs, isNameGenerated );
  }

  @Override
  public String getElementName()
  {
    return XML_PRIMARY_KEY;
  }

  public boolean getUseReverseIndex()
  {
    return _useReverseIndex;
  }

  public void setUseReverseIndex( boolean useReverseIndex )
  {
    _useReverseIndex = useReverseIndex;
  }

  public static PrimaryKeyConstraint parse( Element element, TableDefinition tableDef )
  {
    String name = parseName( element, tableDef );
    // A missing name attribute gives an empty name, which marks the name as left to the database
    // to generate.
    PrimaryKeyConstraint pk = new PrimaryKeyConstraint( name, tableDef.getTableName(),
                                                        ColumnReference.parse( element, XML_COLUMNREF, XML_NAME ),
                                                        name.isEmpty() );
    // Only "true", in any case, enables the reverse index; any other value, including an absent
    // attribute, leaves it off.
    pk.setUseReverseIndex( "true".equalsIgnoreCase( element.getAttribute( XML_REVERSE_INDEX ) ) );
    pk.setComment( element );
    pk.setAvailability( parseTypes( element ) );
    return pk;
  }

  @Override
  public void attachToTableDefinition( TableDefinition tableDef )
  {
    // Goes through the table's setter for its one primary key, where foreign keys are added to a
    // list instead.
    tableDef.setPrimaryKeyConstraint( this );
  }

}
