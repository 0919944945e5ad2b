package blackboard.servlet.data.ngui;

/**
 * A file attached through the file picker, as the picker lists it: its name and link title, where it is
 * (URL, and the encrypted location of a temporary upload), its kind and size.
 */
public class FilePickerFile
{
  /**
   * Every field starts null, or 0 for the size, and changes only through its setter; nothing here
   * validates values.
   */
  private String _id;
  private String _name;
  private String _linkTitle;
  private String _url;
  private String _fileLocation;
  private String _type;
  /**
   * A long, so sizes past Integer.MAX_VALUE fit.
   */
  private long _size;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getLinkTitle()
  {
    return _linkTitle;
  }

  public void setLinkTitle(String linkTitle)
  {
    _linkTitle = linkTitle;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getFileLocation()
  {
    return _fileLocation;
  }

  public void setFileLocation(String fileLocation)
  {
    _fileLocation = fileLocation;
  }

  public String getType()
  {
    return _type;
  }

  public void setType(String type)
  {
    _type = type;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }
}
