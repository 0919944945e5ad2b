/*
 * Models a CHECK constraint that limits one column to a list of values: parse reads it from its
 * definition element, equals compares it together with its values, and attachToTableDefinition
 * hands it to the matching column definition. The constrained column is the first column
 * reference, and the accepted values keep their document order, which counts in equality.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A CHECK constraint that limits a column to a list of values. Defined by a
 * <code>value-constraint</code> element inside the column, with <code>accepted-value</code>
 * children whose <code>value</code> attribute holds a value.
 */
public class CheckValueConstraint extends Constraint
{
  /** One value the column accepts. */
  public static class AcceptedValue
  {
    private final String _value;

    public AcceptedValue( String value )
    {
      _value = value;
    }

    public String getValue()
    {
      return _value;
    }

    @Override
    public boolean equals( Object obj )
    {
      // Values compare through String.valueOf, so two null values are equal, and a null value also
      // equals the text null.
      return obj instanceof AcceptedValue && String.valueOf( _value ).equals( String.valueOf( ( (AcceptedValue) obj )._value ) );
    }

    @Override
    public int hashCode()
    {
      return _value == null ? 0 : _value.hashCode();
    }

    @Override
    public String toString()
    {
      return _value;
    }
  }

  protected static final String XML_VALUE_CONSTRAINT = "value-constraint";
  private static final String XML_ACCEPTED_VALUE = "accepted-value";
  private static final String XML_VALUE = "value";

  private List<AcceptedValue> _acceptedValues = new ArrayList<>();

  public CheckValueConstraint( String constraintName, String tableName, List<ColumnReference> columnRefs,
                               boolean isNameGenerated )
  {
    super( constraintName, tableName, columnRefs, isNameGenerated );
  }

  @Override
  public String getElementName()
  {
    return XML_VALUE_CONSTRAINT;
  }

  public List<AcceptedValue> getAcceptedValues()
  {
    return _acceptedValues;
  }

  public void setAcceptedValues( List<AcceptedValue> acceptedValues )
  {
    // null becomes an empty list, so equals never sees a null list.
    _acceptedValues = acceptedValues == null ? new ArrayList<AcceptedValue>() : acceptedValues;
  }

  /**
   * @return the constrained column (the first one)
   */
  public ColumnReference getColumnReference()
  {
    return getColumnReferences().isEmpty() ? null : getColumnReferences().get( 0 );
  }

  public static CheckValueConstraint parse( Element element, TableDefinition tableDef, ColumnReference column )
  {
    String name = parseName( element, tableDef );
    // An empty parsed name marks the name as generated; the column is added after construction
    // rather than passed in.
    CheckValueConstraint cv = new CheckValueConstraint( name, tableDef.getTableName(), null, name.isEmpty() );
    cv.getColumnReferences().add( column );
    List<AcceptedValue> values = new ArrayList<>();
    NodeList children = element.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      // Only direct element children named accepted-value count; one without a value attribute
      // adds an empty string, which is what DOM getAttribute returns for it.
      if ( child.getNodeType() == Node.ELEMENT_NODE && XML_ACCEPTED_VALUE.equals( child.getNodeName() ) )
      {
        values.add( new AcceptedValue( ( (Element) child ).getAttribute( XML_VALUE ) ) );
      }
    }
    cv.setAcceptedValues( values );
    cv.setComment( element );
    return cv;
  }

  @Override
  public boolean equals( Object obj )
  {
    // The values must also match, in the same order.
    return super.equals( obj ) && _acceptedValues.equals( ( (CheckValueConstraint) obj )._acceptedValues );
  }

  @Override
  public int hashCode()
  {
    // Using only the inherited hash keeps equal constraints hashing alike, since equality requires
    // super.equals.
    return super.hashCode();
  }

  @Override
  public void attachToTableDefinition( TableDefinition tableDef )
  {
    ColumnReference column = getColumnReference();
    ColumnDefinition colDef = column == null ? null : tableDef.getColumnDefinition( column.getName() );
    // Nothing happens when there is no column reference or the table has no column of that name.
    if ( colDef != null )
    {
      colDef.setCheckValueConstraint( this );
    }
  }

}
