package blackboard.platform.nautilus;

import blackboard.persist.Id;

/**
 * The ids behind a notification that a module uses to look up what it is about: the source (for
 * example an attempt or a gradable item), its parent and the content item, with the source type.
 * Also knows the text form of source ids: "[data type name]:[external id]", or only the external id
 * when the source carries no data type name.
 */
public class BaseSourceId
{
  /**
   * Separates the data type name from the external id in a source id string.
   */
  public static final String SEPARATOR = ":";

  private final Id _parentId;
  private final Id _sourceId;
  private final String _sourceType;
  private final Id _contentId;

  public BaseSourceId(Id parentId, Id sourceId, String sourceType, Id contentId)
  {
    _parentId = parentId;
    _sourceId = sourceId;
    _sourceType = sourceType;
    _contentId = contentId;
  }

  /**
   * @return the parent of the source (for an attempt, its gradable item), or null
   */
  public Id getParentId()
  {
    return _parentId;
  }

  public Id getSourceId()
  {
    return _sourceId;
  }

  /**
   * @return the type id of the module the source belongs to
   */
  public String getSourceType()
  {
    return _sourceType;
  }

  /**
   * @return the content item of the source, or null
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * @param id a source id
   * @return the source id string of an id that carries its data type: "[data type name]:[external id]"
   */
  public static String getIdAndDataType(Id id)
  {
    // Example: an id whose data type is named "X" with external id "E" gives "X:E". The id and its
    // data type must not be null.
    return id.getDataType().getName() + SEPARATOR + id.toExternalString();
  }

  /**
   * @param sourceIdString a source id string, with or without the data type name
   * @return the external id part of the string
   */
  public static String getPk1ExternalString(String sourceIdString)
  {
    // The last separator counts, so "X:E" gives "E", a string with no separator comes back whole,
    // and an external id that contains a colon is cut at its last colon. A null string throws.
    int pos = sourceIdString.lastIndexOf(SEPARATOR);
    return pos < 0 ? sourceIdString : sourceIdString.substring(pos + SEPARATOR.length());
  }

  @Override
  public String toString()
  {
    return "BaseSourceId[parent=" + _parentId + ", source=" + _sourceId + ", type=" + _sourceType + ", content="
           + _contentId + "]";
  }
}
