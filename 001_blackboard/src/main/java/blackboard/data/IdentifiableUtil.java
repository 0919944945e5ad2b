package blackboard.data;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for collections of {@link Identifiable} objects.
 */
public final class IdentifiableUtil
{
  private IdentifiableUtil()
  {
  }

  /**
   * Returns the ids of the given objects, in the same order.
   */
  public static List<Id> convertObjectListToIdList( Collection<? extends Identifiable> objects )
  {
    // A null collection or null element throws NullPointerException. Unset ids are copied as they
    // are.
    List<Id> ids = new ArrayList<Id>( objects.size() );
    for ( Identifiable obj : objects )
    {
      ids.add( obj.getId() );
    }
    return ids;
  }
}
