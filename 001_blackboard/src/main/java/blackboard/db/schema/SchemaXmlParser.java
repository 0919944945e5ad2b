package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the parts of a table definition from its <code>table</code> element: the direct children
 * named <code>column</code>, <code>unique-constraint</code>, <code>foreign-key</code> and
 * <code>index</code>.
 */
public class SchemaXmlParser
{
  public static List<ColumnDefinition> getColumnDefinitions( Element tableElement, TableDefinition tableDef )
  {
    List<ColumnDefinition> columns = new ArrayList<>();
    for ( Element e : children( tableElement, ColumnDefinition.XML_COLUMN ) )
    {
      columns.add( ColumnDefinition.parse( e, tableDef ) );
    }
    return columns;
  }

  public static List<UniqueConstraint> getUniqueConstraints( Element tableElement, TableDefinition tableDef )
  {
    List<UniqueConstraint> constraints = new ArrayList<>();
    for ( Element e : children( tableElement, UniqueConstraint.XML_UNIQUE_CONSTRAINT ) )
    {
      constraints.add( UniqueConstraint.parse( e, tableDef ) );
    }
    return constraints;
  }

  public static List<ForeignKeyConstraint> getForeignKeyConstraints( Element tableElement, TableDefinition tableDef )
  {
    List<ForeignKeyConstraint> constraints = new ArrayList<>();
    for ( Element e : children( tableElement, ForeignKeyConstraint.XML_FOREIGN_KEY ) )
    {
      constraints.add( ForeignKeyConstraint.parse( e, tableDef ) );
    }
    return constraints;
  }

  public static List<IndexDefinition> getIndexDefinitions( Element tableElement, TableDefinition tableDef )
  {
    List<IndexDefinition> indexes = new ArrayList<>();
    for ( Element e : children( tableElement, IndexDefinition.XML_INDEX ) )
    {
      indexes.add( IndexDefinition.parse( e, tableDef ) );
    }
    return indexes;
  }

  /**
   * @return the direct child elements of the element with the given tag, in document order
   */
  protected static List<Element> children( Element parent, String tagName )
  {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for ( int i = 0; i < nodes.getLength(); i++ )
    {
      Node node = nodes.item( i );
      if ( node.getNodeType() == Node.ELEMENT_NODE && tagName.equals( node.getNodeName() ) )
      {
        result.add( (Element) node );
      }
    }
    return result;
  }
}
