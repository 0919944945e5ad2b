package blackboard.text.content;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.servlet.util.ContentRendererUtil;
import blackboard.text.html.EmbeddedObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for showing the files of content items.
 */
public final class ContentUtil
{
  private ContentUtil()
  {
  }

  /**
   * @return the URL of a file of a content item (in the content system or the course's content
   *         folder)
   */
  public static String getContentFileUrl(HttpServletRequest request, Content content, ContentFile contentFile)
  {
    // The item's course id must be set; its external form is passed on.
    return ContentRendererUtil.getAttachmentUri(contentFile, request, content.getCourseId().toExternalString());
  }

  /**
   * @return true when a file of this name can be shown in the page (image, audio, video)
   */
  public static boolean isValidContentForEmbed(String fileName)
  {
    // Only the file name's extension decides, ignoring case; a null name or one without a dot is
    // never embeddable.
    return EmbeddedObject.Kind.forFileName(fileName) != null;
  }

  /**
   * @param srcUrl the file's URL
   * @param fileName the file's name
   * @return the object showing the file
   * @throws IllegalArgumentException when the file cannot be embedded ({@link #isValidContentForEmbed})
   */
  public static EmbeddedObject getEmbedForFile(String srcUrl, String fileName)
  {
    // This is the same check as isValidContentForEmbed, so a caller that checked first never gets
    // the exception.
    EmbeddedObject.Kind kind = EmbeddedObject.Kind.forFileName(fileName);
    if (kind == null)
    {
      throw new IllegalArgumentException("Cannot embed " + fileName);
    }
    return new EmbeddedObject(srcUrl, fileName, kind);
  }
}
