package blackboard.servlet.data.ngui;

/**
 * How an attached file is embedded in a text: alignment and placement of the object, its size,
 * alternative text, link behaviour and, for media, playback options. Unset sizes are null.
 */
public class EmbedOptions
{
  /** Horizontal alignment of the embedded object. */
  public enum Alignment
  {
    left, center, right
  }

  /** Where the object goes relative to the text. */
  public enum Placement
  {
    top, bottom, inline
  }

  /** Which player controls a media object shows. */
  public enum Controls
  {
    show, hide
  }

  /** Playback quality of a media object. */
  public enum Quality
  {
    high, medium, low
  }

  /**
   * Defaults: left-aligned, below the text, controls shown, high quality. The flags are off, the
   * sizes and strings null, and the border 0.
   */
  private Alignment _alignment = Alignment.left;
  private Placement _placement = Placement.bottom;
  private String _altText;
  private boolean _newWindow;
  /**
   * Integer rather than int so that null can mean "no size given", which 0 could not express.
   */
  private Integer _width;
  private Integer _height;
  private boolean _loop;
  private boolean _autoplay;
  private Controls _controls = Controls.show;
  private Quality _quality = Quality.high;
  private String _url;
  private int _border;

  public Alignment getAlignment()
  {
    return _alignment;
  }

  public void setAlignment(Alignment alignment)
  {
    // The enum setters store what they get, null included; they do not bring back the default.
    _alignment = alignment;
  }

  public Placement getPlacement()
  {
    return _placement;
  }

  public void setPlacement(Placement placement)
  {
    _placement = placement;
  }

  public String getAltText()
  {
    return _altText;
  }

  public void setAltText(String altText)
  {
    _altText = altText;
  }

  public boolean isNewWindow()
  {
    return _newWindow;
  }

  public void setNewWindow(boolean newWindow)
  {
    _newWindow = newWindow;
  }

  public Integer getWidth()
  {
    return _width;
  }

  public void setWidth(Integer width)
  {
    _width = width;
  }

  public Integer getHeight()
  {
    return _height;
  }

  public void setHeight(Integer height)
  {
    _height = height;
  }

  public boolean isLoop()
  {
    return _loop;
  }

  public void setLoop(boolean loop)
  {
    _loop = loop;
  }

  public boolean isAutoplay()
  {
    return _autoplay;
  }

  public void setAutoplay(boolean autoplay)
  {
    _autoplay = autoplay;
  }

  public Controls getControls()
  {
    return _controls;
  }

  public void setControls(Controls controls)
  {
    _controls = controls;
  }

  public Quality getQuality()
  {
    return _quality;
  }

  public void setQuality(Quality quality)
  {
    _quality = quality;
  }

  /**
   * @return the link the embedded object leads to, or null
   */
  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  /**
   * @return the border width in pixels (0 for none)
   */
  public int getBorder()
  {
    return _border;
  }

  public void setBorder(int border)
  {
    _border = border;
  }
}
