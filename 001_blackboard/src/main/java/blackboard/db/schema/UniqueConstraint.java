/*
 * Describes a unique constraint read from a schema XML element. parse gathers the element's name,
 * column references, comment and availability types into a new constraint. attachToTableDefinition
 * then adds the constraint to the owning table's unique-constraint collection.
 */
package blackboard.db.schema;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A unique constraint, defined by a <code>unique-constraint</code> element with
 * <code>columnref</code> children.
 */
public class UniqueConstraint extends Constraint
{
  protected static final String XML_UNIQUE_CONSTRAINT = "unique-constraint";

  public UniqueConstraint( String constraintName, String tableName, List<ColumnReference> columnRefs,
                           boolean isNameGenerated )
  {
    super( constraintName, tableName, columnRefs, isNameGenerated );
  }

  @Override
  public String getElementName()
  {
    return XML_UNIQUE_CONSTRAINT;
  }

  public static UniqueConstraint parse( Element element, TableDefinition tableDef )
  {
    String name = parseName( element, tableDef );
    // An empty parsed name is what marks the constraint's name as generated rather than given in
    // the element.
    UniqueConstraint uq = new UniqueConstraint( name, tableDef.getTableName(),
                                                ColumnReference.parse( element, XML_COLUMNREF, XML_NAME ), name.isEmpty() );
    uq.setComment( element );
    uq.setAvailability( parseTypes( element ) );
    return uq;
  }

  @Override
  public void attachToTableDefinition( TableDefinition tableDef )
  {
    tableDef.getUniqueConstraints().add( this );
  }

}
