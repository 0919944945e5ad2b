package blackboard.platform.extension;

/**
 * An extension point: its id and the interface that its extensions implement.
 */
public class ExtensionPoint
{
  private final String _id;
  private final Class<?> _extensionType;

  public ExtensionPoint(String id, Class<?> extensionType)
  {
    _id = id;
    _extensionType = extensionType;
  }

  /**
   * @return the id of the point, e.g. "blackboard.platform.gdprExporter"
   */
  public String getIdentifier()
  {
    return _id;
  }

  /**
   * @return the interface that extensions of the point implement
   */
  public Class<?> getExtensionType()
  {
    return _extensionType;
  }

  @Override
  public String toString()
  {
    // Formats as id(fully qualified interface name); this requires a non-null extension type.
    return _id + "(" + _extensionType.getName() + ")";
  }
}
