package blackboard.data.course;

import blackboard.platform.log.LogServiceFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A course structure read from one XML file of a locale's coursestructures folder: a ready-made
 * layout that a new course can start from. The structure's id is the id attribute of the root
 * element (or its id child element); a file that cannot be read or has no id is not valid and is
 * left out by {@link CourseStructureCache}.
 */
public class CourseStructure
{
  private final String _path;
  private String _id;
  private boolean _valid;

  /**
   * Reads the structure from the XML file at the given path.
   */
  public CourseStructure( String xmlPath )
  {
    _path = xmlPath;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Refuses any DOCTYPE, which shuts out external entities. A file with one fails to parse and
      // is marked not valid.
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      Element root = factory.newDocumentBuilder().parse( new File( xmlPath ) ).getDocumentElement();
      String id = root.getAttribute( "id" );
      // getAttribute returns "" for a missing attribute, so missing and empty both fall through to
      // the child element.
      if ( id.isEmpty() )
      {
        NodeList ids = root.getElementsByTagName( "id" );
        // Takes the first id element anywhere below the root, in document order, trimmed.
        id = ids.getLength() > 0 ? ids.item( 0 ).getTextContent().trim() : "";
      }
      _id = id.isEmpty() ? null : id;
      _valid = _id != null;
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logWarning( "Could not read the course structure " + xmlPath, e );
      // _id stays null here, so getId returns null.
      _valid = false;
    }
  }

  /** @return the structure's id, null when the file has none */
  public String getId()
  {
    return _id;
  }

  /** @return true when the file was read and names an id */
  public boolean isValid()
  {
    return _valid;
  }

  @Override
  public String toString()
  {
    return "CourseStructure[" + _id + ", " + _path + "]";
  }
}
