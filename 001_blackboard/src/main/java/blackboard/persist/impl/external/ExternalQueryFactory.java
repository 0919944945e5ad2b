package blackboard.persist.impl.external;

import blackboard.persist.impl.mapping.DbObjectMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Makes queries from named SQL kept outside of the code. A query's key is
 * <code>area/file/name</code>: the query <code>name</code> of the query file
 * <code>queries/area/file.xml</code> on the class path (the query files ship with the main code).
 * <p>
 * A query file looks like this:
 *
 * <pre>
 * &lt;queries&gt;
 *   &lt;query name="group.sync"&gt;&lt;![CDATA[
 *     UPDATE groups SET ... WHERE set_pk1 = :groupSetId #if($onlyAvailable) AND available_ind = 'Y' #end
 *   ]]&gt;&lt;/query&gt;
 *   &lt;query name="group.sync" db="oracle"&gt;...&lt;/query&gt;
 * &lt;/queries&gt;
 * </pre>
 *
 * The text is an Apache Velocity template over the query's variables (see
 * {@link ExternalQueryHelper}); <code>:name</code> marks a parameter bound to the value set under
 * that name. A query with a <code>db</code> attribute (a database type name: pgsql, oracle, mssql)
 * replaces the generic one on that database.
 */
public final class ExternalQueryFactory
{
  /** Folder of the query files on the class path. */
  public static final String QUERY_ROOT = "queries/";

  private static final ExternalQueryFactory INSTANCE = new ExternalQueryFactory();

  /**
   * One entry per query file, each parsed once. If loadFile throws, computeIfAbsent records
   * nothing, so the next lookup of that file tries again.
   */
  private final Map<String, Map<String, ExternalQueryDefinition>> _files = new ConcurrentHashMap<>();

  private ExternalQueryFactory()
  {
  }

  public static ExternalQueryFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @return a new select query for the named SQL
   * @throws IllegalArgumentException if there is no such query
   */
  public ExternalSelectQuery loadSelect( String key )
  {
    return new ExternalSelectQuery( getDefinition( key ) );
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @param map the map that reads the selected rows into objects
   * @return a new select query for the named SQL
   */
  public ExternalSelectQuery loadSelect( String key, DbObjectMap map )
  {
    ExternalSelectQuery query = loadSelect( key );
    query.addMap( map );
    return query;
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @param map the map that reads the selected rows into objects
   * @param tableAlias the alias under which the query selects the map's columns
   * @return a new select query for the named SQL
   */
  public ExternalSelectQuery loadSelect( String key, DbObjectMap map, String tableAlias )
  {
    ExternalSelectQuery query = loadSelect( key );
    query.addMap( map, tableAlias );
    return query;
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @return a new typed select query for the named SQL
   */
  public <T> TypedExternalSelectQuery<T> loadTypedSelect( String key )
  {
    return new TypedExternalSelectQuery<>( getDefinition( key ) );
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @return a new insert, update or delete query for the named SQL
   */
  public ExternalModificationQuery loadModify( String key )
  {
    return new ExternalModificationQuery( getDefinition( key ) );
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @param map the map of the modified table
   * @return a new insert, update or delete query for the named SQL
   */
  public ExternalModificationQuery loadModify( String key, DbObjectMap map )
  {
    ExternalModificationQuery query = loadModify( key );
    query.addMap( map );
    return query;
  }

  /**
   * @param key the query's key, <code>area/file/name</code>
   * @return the named SQL
   * @throws IllegalArgumentException if there is no such query
   */
  public ExternalQueryDefinition getDefinition( String key )
  {
    // keys are relative to the query folder; a leading slash names the same query
    if ( key != null && key.startsWith( "/" ) )
    {
      key = key.substring( 1 );
    }
    int last = key == null ? -1 : key.lastIndexOf( '/' );
    // Needs at least one slash, neither first nor last. For example, "course/group/group.sync"
    // splits into file "course/group" and name "group.sync", read from queries/course/group.xml.
    // "a/b" is also accepted, as file "a", name "b".
    if ( last <= 0 || last == key.length() - 1 )
    {
      throw new IllegalArgumentException( "Query keys have the form area/file/name: " + key );
    }
    String file = key.substring( 0, last );
    String name = key.substring( last + 1 );
    // The first key of a file loads every query in it. A missing file or a parse failure reaches
    // the caller unchanged.
    Map<String, ExternalQueryDefinition> queries = _files.computeIfAbsent( file, this::loadFile );
    ExternalQueryDefinition def = queries.get( name );
    if ( def == null )
    {
      throw new IllegalArgumentException( "No query '" + name + "' in " + QUERY_ROOT + file + ".xml" );
    }
    return def;
  }

  private Map<String, ExternalQueryDefinition> loadFile( String file )
  {
    String resource = QUERY_ROOT + file + ".xml";
    // Class loader resources take no leading slash and resolve from the class path root.
    ClassLoader loader = ExternalQueryFactory.class.getClassLoader();
    try ( InputStream in = loader.getResourceAsStream( resource ) )
    {
      if ( in == null )
      {
        throw new IllegalArgumentException( "Query file " + resource + " not found on the class path" );
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware( false );
      // Any DOCTYPE fails the parse, so no DTD or entity declaration in a query file is ever
      // processed.
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse( in );

      Map<String, Map<String, String>> texts = new HashMap<>();
      NodeList nodes = doc.getDocumentElement().getChildNodes();
      for ( int i = 0; i < nodes.getLength(); i++ )
      {
        Node node = nodes.item( i );
        // Only direct query children of the root are read. Other nodes and nested elements are
        // ignored.
        if ( node.getNodeType() != Node.ELEMENT_NODE || !"query".equals( node.getNodeName() ) )
        {
          continue;
        }
        Element e = (Element) node;
        String name = e.getAttribute( "name" );
        // Trimmed and lowercased so the attribute matches the type name key. A query without the
        // attribute becomes the generic variant.
        String db = e.getAttribute( "db" ).trim().toLowerCase();
        // A repeated name with the same db replaces the earlier text, so the last one in the file
        // wins.
        texts.computeIfAbsent( name, n -> new HashMap<>() ).put( db, e.getTextContent().trim() );
      }

      Map<String, ExternalQueryDefinition> defs = new HashMap<>();
      for ( Map.Entry<String, Map<String, String>> entry : texts.entrySet() )
      {
        // The key is rebuilt from file and name, so a key given with a leading slash yields the
        // same definition.
        defs.put( entry.getKey(), new ExternalQueryDefinition( file + "/" + entry.getKey(), entry.getValue() ) );
      }
      return defs;
    }
    catch ( IOException | SAXException | ParserConfigurationException e )
    {
      // Unreadable or malformed files give IllegalStateException, while a missing file gives
      // IllegalArgumentException.
      throw new IllegalStateException( "Cannot read query file " + resource, e );
    }
  }
}
