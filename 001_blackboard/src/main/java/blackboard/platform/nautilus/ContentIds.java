package blackboard.platform.nautilus;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * Reads the source of a content notification as a content id.
 */
final class ContentIds
{
  private ContentIds()
  {
  }

  /**
   * @param id the source's id when it is known as an id, else null
   * @param sourceIdString the source id string, the external id optionally prefixed with
   *          "[data type name]:"
   */
  static Id toContentId( Id id, String sourceIdString )
  {
    // A known id is returned as is, even when its data type is not Content.
    if ( id != null )
    {
      return id;
    }
    if ( sourceIdString == null )
    {
      return null;
    }
    // Same split as BaseSourceId.getPk1ExternalString: with no colon, lastIndexOf gives -1, so the
    // whole string is used.
    String external = sourceIdString.substring( sourceIdString.lastIndexOf( ':' ) + 1 );
    try
    {
      return Id.generateId( Content.DATA_TYPE, external );
    }
    catch ( PersistenceException e )
    {
      // Rethrown unchecked so that callers need not declare PersistenceException.
      throw new PersistenceRuntimeException( e );
    }
  }
}
