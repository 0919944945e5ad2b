package blackboard.text.html;

import blackboard.util.TextFormat;

import java.util.Locale;

/**
 * The markup that shows a file in a page instead of linking to it: an image, an audio or a video
 * player, chosen by the file's extension.
 */
public class EmbeddedObject
{
  /** How a file is shown. */
  public enum Kind
  {
    /**
     * Extensions must be lower case, since forFileName lowercases before comparing. Each extension
     * belongs in one kind only: the first kind in declaration order wins.
     */
    IMAGE("gif", "jpg", "jpeg", "png", "bmp", "svg", "webp"),
    AUDIO("mp3", "wav", "ogg", "oga", "m4a", "aac"),
    VIDEO("mp4", "m4v", "webm", "ogv", "mov");

    private final String[] _extensions;

    Kind(String... extensions)
    {
      _extensions = extensions;
    }

    /**
     * @return the kind of the file name's extension, or null when it cannot be embedded
     */
    public static Kind forFileName(String fileName)
    {
      if (fileName == null)
      {
        return null;
      }
      // Only the text after the last dot counts: "clip.tar.mp4" is VIDEO, and a name ending in a
      // dot gives an empty extension that matches nothing.
      int dot = fileName.lastIndexOf('.');
      if (dot < 0)
      {
        return null;
      }
      // Locale.ROOT keeps the lowercasing the same whatever the server's default locale.
      String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
      for (Kind kind : values())
      {
        for (String e : kind._extensions)
        {
          if (e.equals(ext))
          {
            return kind;
          }
        }
      }
      return null;
    }
  }

  private final String _src;
  private final String _title;
  private final Kind _kind;

  /**
   * @param src the file's URL
   * @param title the file's name, shown as alternative text
   * @param kind how to show it
   */
  public EmbeddedObject(String src, String title, Kind kind)
  {
    _src = src;
    _title = title;
    _kind = kind;
  }

  public Kind getKind()
  {
    return _kind;
  }

  /**
   * @return the markup showing the file
   */
  public StringBuilder getHtml()
  {
    // Both values go into attributes and link text, so both are escaped; a null title is shown as
    // empty.
    String src = TextFormat.escape(_src);
    String title = TextFormat.escape(_title == null ? "" : _title);
    StringBuilder sb = new StringBuilder();
    switch (_kind)
    {
      case IMAGE:
        sb.append("<img src=\"").append(src).append("\" alt=\"").append(title).append("\" />");
        break;
      case AUDIO:
        // The link inside the player is for browsers that cannot play the file.
        sb.append("<audio controls=\"controls\" src=\"").append(src).append("\" title=\"").append(title)
            .append("\"><a href=\"").append(src).append("\">").append(title).append("</a></audio>");
        break;
      // Every kind but IMAGE and AUDIO gets the video player.
      default:
        sb.append("<video controls=\"controls\" src=\"").append(src).append("\" title=\"").append(title)
            .append("\"><a href=\"").append(src).append("\">").append(title).append("</a></video>");
        break;
    }
    return sb;
  }
}
