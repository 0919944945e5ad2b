package blackboard.platform.contentsystem.data.artifact;

/**
 * An artifact file of the content system: where it is, its name and kind, and its (HTML) content.
 */
public class ArtifactFile
{
  private String _entryId;
  private String _path;
  private String _name;
  private String _content;
  /**
   * Never null: it starts at the default kind and setType replaces null with it, so
   * getTypeAsString cannot fail on null.
   */
  private ArtifactType _type = ArtifactType.getDefaultType();

  /**
   * @return the content system's id of the file
   */
  public String getEntryId()
  {
    return _entryId;
  }

  public void setEntryId(String entryId)
  {
    _entryId = entryId;
  }

  /**
   * @return the file's path in the content system
   */
  public String getPath()
  {
    return _path;
  }

  public void setPath(String path)
  {
    _path = path;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * @return the artifact's text (HTML)
   */
  public String getContent()
  {
    return _content;
  }

  public void setContent(String content)
  {
    _content = content;
  }

  public ArtifactType getType()
  {
    return _type;
  }

  public void setType(ArtifactType type)
  {
    _type = type == null ? ArtifactType.getDefaultType() : type;
  }

  /**
   * @return the kind's name
   */
  public String getTypeAsString()
  {
    return _type.name();
  }
}
