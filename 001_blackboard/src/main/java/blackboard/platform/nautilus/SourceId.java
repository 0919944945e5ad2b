package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;

import java.util.Objects;

/**
 * Identifies the source of a notification: the source object's id and optional parent id, the
 * module's source type and the event. The source id string ({@link #getSourceIdString()}) is the
 * source's external id, prefixed with its data type name when the source carries one (see
 * {@link BaseSourceId}).
 */
public class SourceId
{
  private final Id _parentId;
  private final Id _sourcePk1;
  private final String _dataTypeName;
  private final String _sourceType;
  private final String _eventType;
  private final GradableItem _gradableItem;
  /** Ids given as strings (for example the UUIDs of flat-file course messages), when not Ids. */
  private String _parentIdString;
  /**
   * Filled only by the String constructors. The getters fall back to these strings only while the
   * matching Id is null.
   */
  private String _sourceIdString;

  /**
   * @param parentId parent of the source, or null
   * @param sourcePk1 id of the source object
   * @param sourceType type id of the module the source belongs to
   * @param eventType event of the notification
   */
  public SourceId(Id parentId, Id sourcePk1, String sourceType, String eventType)
  {
    this(parentId, sourcePk1, null, sourceType, eventType, null);
  }

  /**
   * A source whose id string carries the given data type name.
   */
  public SourceId(Id parentId, Id sourcePk1, String dataTypeName, String sourceType, String eventType)
  {
    this(parentId, sourcePk1, dataTypeName, sourceType, eventType, null);
  }

  /**
   * A source that belongs to a gradable item; the id string carries the source id's data type name.
   */
  public SourceId(Id parentId, Id sourcePk1, String sourceType, String eventType, GradableItem gradableItem)
  {
    // sourcePk1 must not be null here, because its data type supplies the prefix of the id string.
    this(parentId, sourcePk1, sourcePk1.getDataType().getName(), sourceType, eventType, gradableItem);
  }

  /**
   * A source whose ids are strings that need not be database keys (for example a flat-file course
   * message's UUID and its conversation id).
   *
   * @param parentId id of the parent of the source, or null
   * @param sourceId id of the source object
   */
  public SourceId(String parentId, String sourceId, String sourceType, String eventType)
  {
    this(parentId, sourceId, null, sourceType, eventType);
  }

  /**
   * A source with string ids whose id string carries the given data type name.
   */
  public SourceId(String parentId, String sourceId, String dataTypeName, String sourceType, String eventType)
  {
    // Both Ids stay null, so the id getters use the strings assigned below.
    this((Id) null, (Id) null, dataTypeName, sourceType, eventType, null);
    // Set after the delegating call, since this(...) must come first and the private constructor
    // takes no strings.
    _parentIdString = parentId;
    _sourceIdString = sourceId;
  }

  private SourceId(Id parentId, Id sourcePk1, String dataTypeName, String sourceType, String eventType,
                   GradableItem gradableItem)
  {
    _parentId = parentId;
    _sourcePk1 = sourcePk1;
    _dataTypeName = dataTypeName;
    _sourceType = sourceType;
    _eventType = eventType;
    _gradableItem = gradableItem;
  }

  public Id getParentId()
  {
    return _parentId;
  }

  /**
   * @return the external form of the parent id, or the parent id string given
   */
  public String getParentIdString()
  {
    // A given Id wins over a string. With neither, the result is null.
    return _parentId == null ? _parentIdString : _parentId.toExternalString();
  }

  public Id getSourcePk1()
  {
    return _sourcePk1;
  }

  /**
   * @return the source id as the id of a content item, for the sources of content notifications
   */
  public Id getContentId()
  {
    return ContentIds.toContentId( _sourcePk1, _sourceIdString );
  }

  /**
   * @return the external form of the source id
   */
  public String getSourcePk1ExternalString()
  {
    return _sourcePk1 == null ? _sourceIdString : _sourcePk1.toExternalString();
  }

  /**
   * @return "[data type name]:[external id]" when the source carries a data type name, else the
   *         external id
   */
  public String getSourceIdString()
  {
    String ext = getSourcePk1ExternalString();
    // There is no prefix without a data type name, and a null external id stays null rather than
    // becoming a prefixed "null". For example, name "X" and external id "abc" give "X" + SEPARATOR
    // + "abc".
    if (_dataTypeName == null || ext == null)
    {
      return ext;
    }
    return _dataTypeName + BaseSourceId.SEPARATOR + ext;
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  /**
   * @return the gradable item the source belongs to, when it was given
   */
  public GradableItem getGradableItem()
  {
    return _gradableItem;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof SourceId))
    {
      return false;
    }
    SourceId other = (SourceId) obj;
    // Equality ignores the parent, the gradable item and whether the id came as an Id or a string.
    // A source built from an Id equals one built from the same external string when the data type
    // names match.
    return Objects.equals(getSourceIdString(), other.getSourceIdString())
           && Objects.equals(_sourceType, other._sourceType) && Objects.equals(_eventType, other._eventType);
  }

  @Override
  public int hashCode()
  {
    // Built from the same three values as equals, so equal sources hash alike.
    return Objects.hash(getSourceIdString(), _sourceType, _eventType);
  }

  @Override
  public String toString()
  {
    return "SourceId[" + getSourceIdString() + ", parent=" + getParentIdString() + ", type=" + _sourceType + ", event="
           + _eventType + "]";
  }
}
