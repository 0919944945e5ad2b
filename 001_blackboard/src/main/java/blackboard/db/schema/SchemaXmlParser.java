package blackboard.db.schema;

import blackboard.db.schema.SchemaElementDefinition.ElementType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the parts of a table definition from its <code>table</code> element: the direct children
 * named <code>column</code>, <code>unique-constraint</code>, <code>foreign-key</code> and
 * <code>index</code>.
 * <p>
 * An instance reads the <code>schema.xml</code> of each schema folder (a file with the updater's
 * database suffix wins, see {@link DbSchemaUpdater#getCustomSqlFile(File, String)}) into one
 * {@link SchemaDefinition}: every <code>table</code> element (plus its defaults table when it names
 * one), and for each {@link ElementType} the child elements of its parent element, whose files lie
 * in the type's subfolder of that schema folder. @@property@@ placeholders in the file are replaced
 * from the updater's configuration first (e.g. @@database.id.type@@).
 */
public class SchemaXmlParser
{
  public static final String SCHEMA_FILE = "schema.xml";

  private final DbSchemaUpdater _updater;

  public SchemaXmlParser( DbSchemaUpdater updater )
  {
    _updater = updater;
  }

  /**
   * @param schemaDirs the schema folders, in order; a folder without schema.xml adds nothing
   * @return the definitions of all the folders together
   */
  public SchemaDefinition parse( List<File> schemaDirs ) throws IOException, ParserConfigurationException,
      org.xml.sax.SAXException
  {
    SchemaDefinition schemaDef = new SchemaDefinition();
    // One builder parses every file in turn.
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    for ( File schemaDir : schemaDirs )
    {
      // The file with the updater's database suffix is used in place of plain schema.xml where it
      // exists.
      File schemaFile = _updater.getCustomSqlFile( schemaDir, SCHEMA_FILE );
      if ( !schemaFile.exists() )
      {
        // A folder without the file is skipped without a message.
        continue;
      }
      _updater.logDebug( "reading " + schemaFile );
      // Placeholders are replaced in the raw text before parsing, so they may stand in attribute
      // values too; unknown keys stay as literal @@key@@.
      String xml = MiscUtil.replaceProperties( MiscUtil.readStringFromFile( schemaFile ), _updater.getProperties() );
      // The text was read as UTF-8, so it is handed back to the parser as UTF-8 bytes.
      Document doc = builder.parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
      Element root = doc.getDocumentElement();

      // Unlike the children() lookups, this finds table elements at any depth.
      NodeList tables = root.getElementsByTagName( TableDefinition.XML_TABLE );
      for ( int i = 0; i < tables.getLength(); i++ )
      {
        Element tableElement = (Element) tables.item( i );
        // The base table is added first; the same element is then parsed again for its defaults
        // table.
        TableDefinition tableDef = TableDefinition.parse( tableElement, null );
        schemaDef.addTableDefinition( tableDef );
        if ( tableDef.hasDefaultsTable() )
        {
          schemaDef.addTableDefinition( TableDefinition.parse( tableElement, tableDef.getDefaultsTable() ) );
        }
      }

      // Per file, elements are grouped in ElementType declaration order; files add in folder
      // order.
      for ( ElementType type : ElementType.values() )
      {
        // A type's parent element may occur more than once; every occurrence is read.
        for ( Element parent : children( root, type.getParentElement() ) )
        {
          for ( Element e : children( parent, type.getElementName() ) )
          {
            // The schema folder is passed so the element's files resolve against it.
            schemaDef.addElement( SchemaElementDefinition.parse( e, schemaDir, type ), type );
          }
        }
      }
    }
    return schemaDef;
  }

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
      // Matches the node name exactly, prefix included, and only among direct children.
      if ( node.getNodeType() == Node.ELEMENT_NODE && tagName.equals( node.getNodeName() ) )
      {
        result.add( (Element) node );
      }
    }
    return result;
  }
}
