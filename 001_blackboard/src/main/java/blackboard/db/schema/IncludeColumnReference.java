package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A column an index carries without ordering its data on it.
 */
public class IncludeColumnReference extends ColumnReference
{
  public IncludeColumnReference( String name )
  {
    super( name );
  }

  /**
   * @return include references for the given references, in the same order
   */
  public static List<IncludeColumnReference> convert( List<ColumnReference> refs )
  {
    List<IncludeColumnReference> includes = new ArrayList<>();
    // A null input gives an empty list; the result is always a new list, never the input.
    if ( refs != null )
    {
      for ( ColumnReference ref : refs )
      {
        includes.add( new IncludeColumnReference( ref.getName() ) );
      }
    }
    return includes;
  }
}
