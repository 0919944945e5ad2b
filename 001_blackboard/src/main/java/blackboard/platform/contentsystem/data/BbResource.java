package blackboard.platform.contentsystem.data;

/**
 * A content system resource as an item refers to it: the resource together with the name shown for
 * it (e.g. the name a file attachment was given when it was attached).
 */
public class BbResource
{
  private final Resource _resource;
  private final String _displayName;

  public BbResource( Resource resource, String displayName )
  {
    _resource = resource;
    _displayName = displayName;
  }

  public Resource getResource()
  {
    return _resource;
  }

  /** @return the name shown for the resource; the resource's own name when none was given */
  public String getDisplayName()
  {
    // A given display name wins, even an empty one; with neither a name nor a resource the result
    // is null.
    return _displayName != null ? _displayName : ( _resource == null ? null : _resource.getBaseName() );
  }
}
