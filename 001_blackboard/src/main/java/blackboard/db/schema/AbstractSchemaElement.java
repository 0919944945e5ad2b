package blackboard.db.schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.regex.Pattern;

/**
 * Base of the elements of a schema definition (tables, columns, indexes, constraints, code):
 * each element can carry a comment, which becomes the database comment of its object.
 */
public abstract class AbstractSchemaElement
{
  /** Attribute (or child element) holding an element's comment. */
  protected static final String XML_COMMENT = "comment";

  /** Longest identifier every supported database accepts. */
  public static final int MAX_IDENTIFIER_LENGTH = 30;

  /**
   * The first character is a letter or underscore; later ones may also be digits, $ or #. user_2$
   * passes, while 2user and a-b fail.
   */
  private static final Pattern IDENTIFIER = Pattern.compile( "[A-Za-z_][A-Za-z0-9_$#]*" );

  private String _comment;

  /**
   * @return the name of the XML element that defines this kind of schema element
   */
  public abstract String getElementName();

  /**
   * @return the comment, or {@code null}
   */
  public String getComment()
  {
    return _comment;
  }

  public void setComment( String comment )
  {
    _comment = comment;
  }

  /**
   * Takes the comment of a definition element: its <code>comment</code> attribute, or else the
   * text of its first <code>comment</code> child element.
   */
  public void setComment( Element element )
  {
    String comment = null;
    // The attribute wins even when it is blank, in which case the comment is cleared and no child
    // element is read.
    if ( element.hasAttribute( XML_COMMENT ) )
    {
      comment = element.getAttribute( XML_COMMENT );
    }
    else
    {
      NodeList children = element.getChildNodes();
      for ( int i = 0; i < children.getLength(); i++ )
      {
        Node child = children.item( i );
        if ( child.getNodeType() == Node.ELEMENT_NODE && XML_COMMENT.equals( child.getNodeName() ) )
        {
          comment = child.getTextContent();
          break;
        }
      }
    }
    // If no comment is found, the current comment is kept. A blank comment becomes null.
    if ( comment != null )
    {
      comment = comment.trim();
      _comment = comment.isEmpty() ? null : comment;
    }
  }

  /**
   * Checks a name given in a schema definition. An empty name is accepted (the database then
   * generates one); any other name must be a plain identifier of at most
   * {@value #MAX_IDENTIFIER_LENGTH} characters.
   *
   * @throws IllegalArgumentException if the name is not valid
   */
  protected static void validateIdentifier( String name )
  {
    if ( name == null || name.isEmpty() )
    {
      return;
    }
    // Length is checked first, so an over-long name reports its length and not its characters.
    if ( name.length() > MAX_IDENTIFIER_LENGTH )
    {
      throw new IllegalArgumentException( "Identifier '" + name + "' is longer than " + MAX_IDENTIFIER_LENGTH
                                          + " characters" );
    }
    if ( !IDENTIFIER.matcher( name ).matches() )
    {
      throw new IllegalArgumentException( "Identifier '" + name + "' contains invalid characters" );
    }
  }
}
