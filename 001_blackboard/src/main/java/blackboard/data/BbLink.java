package blackboard.data;

import java.io.Serializable;

/**
 * A named link to a URL, such as one of a course member's favorite links.
 */
public class BbLink implements Serializable
{
  private static final long serialVersionUID = 5327803142985264113L;

  private String _name;
  private String _url;

  /**
   * Both fields stay null until set.
   */
  public BbLink()
  {
  }

  public BbLink( String name, String url )
  {
    _name = name;
    _url = url;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl( String url )
  {
    _url = url;
  }

  @Override
  public String toString()
  {
    // A null name or URL shows as "null" in the text.
    return _name + " (" + _url + ")";
  }
}
