package blackboard.db.schema;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reference to a column by name, as listed by indexes and constraints.
 */
public class ColumnReference
{
  private final String _name;

  public ColumnReference( String name )
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Reads the references listed by a definition element: each child element with the given tag
   * names a column through the given attribute, in order.
   *
   * @param element the definition element (index, constraint)
   * @param tagName tag of the reference elements, e.g. "columnref"
   * @param nameAttribute attribute holding the column name
   * @return the references, in document order
   */
  public static List<ColumnReference> parse( Element element, String tagName, String nameAttribute )
  {
    List<ColumnReference> refs = new ArrayList<>();
    NodeList children = element.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      // Only direct children are read; nested elements of the same tag are skipped.
      if ( child.getNodeType() == Node.ELEMENT_NODE && tagName.equals( child.getNodeName() ) )
      {
        // DOM returns an empty string for a missing attribute, so such a reference gets an empty
        // name, never null.
        refs.add( new ColumnReference( ( (Element) child ).getAttribute( nameAttribute ) ) );
      }
    }
    return refs;
  }

  @Override
  public boolean equals( Object obj )
  {
    // Names match ignoring case, but only references of exactly the same class are equal, so an
    // include or foreign key reference never equals a plain one of the same name.
    return obj instanceof ColumnReference && obj.getClass() == getClass()
           && String.valueOf( _name ).equalsIgnoreCase( String.valueOf( ( (ColumnReference) obj )._name ) );
  }

  @Override
  public int hashCode()
  {
    // Lower-cased with Locale.ROOT so names differing only in case hash alike, as equals requires.
    return _name == null ? 0 : _name.toLowerCase( Locale.ROOT ).hashCode();
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper( this ).add( "name", _name ).toString();
  }
}
