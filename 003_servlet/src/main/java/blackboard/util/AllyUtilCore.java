package blackboard.util;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.AxContextMenu;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Glue between content lists and the accessibility integration (Ally), which rates the files of
 * content items and offers alternative formats. The integration is present when it registers its
 * context menu ({@link AxContextMenu}).
 */
public final class AllyUtilCore
{
  private AllyUtilCore()
  {
  }

  /**
   * @return true when the accessibility integration is installed
   */
  public static boolean isAllyIntegrationAvailable()
  {
    // The integration counts as present when at least one AxContextMenu extension is registered.
    return !AxContextMenu.Factory.getInstances().isEmpty();
  }

  /**
   * Finds the content system file that an item's score and menu refer to: the item's only
   * attachment, when it is stored in the content system.
   *
   * @param request the current request
   * @param content the item
   * @param attachmentId the attachment to use instead of looking it up, when known
   * @return the file's content system id, or null when the item has no single such attachment
   */
  public static String processAxPlaceholders(HttpServletRequest request, Content content, Optional<Id> attachmentId)
  {
    try
    {
      List<ContentFile> files = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId());
      ContentFile file = null;
      // With an attachment id, the item's files are searched for it; without one, a file is used
      // only when the item has exactly one, so two or more give null.
      if (attachmentId.isPresent())
      {
        for (ContentFile f : files)
        {
          // An id that is not among this item's attachments leaves file null, and the result is
          // null.
          if (attachmentId.get().equals(f.getId()))
          {
            file = f;
          }
        }
      }
      else if (files.size() == 1)
      {
        file = files.get(0);
      }
      // A file stored outside the content system has no content system id.
      if (file == null || file.getStorageType() != AbstractContentFile.StorageType.CS)
      {
        return null;
      }
      String name = file.getName();
      // The id is the part after the last colon of the stored name: "a:b:xyz" gives "xyz"; a name
      // without a colon is returned whole.
      return name.contains(":") ? name.substring(name.lastIndexOf(':') + 1) : name;
    }
    catch (PersistenceException e)
    {
      // A load failure is logged as a warning and treated as no file, so the list still renders
      // without a score.
      LogServiceFactory.getInstance().logWarning("Could not read the attachments of " + content.getId(), e);
      return null;
    }
  }

  /**
   * Tells the page script which file a content item's score indicator belongs to.
   */
  public static void addXidReferenceForAx(String contentId, String xid)
  {
    // The snippet runs on page load and does nothing when the integration's script is missing;
    // both values sit in single quoted strings, hence JsEscape.
    JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet(
        "if (window.ally && ally.addXidReference) { ally.addXidReference('" + JsEscape.js(contentId) + "', '"
        + JsEscape.js(xid) + "'); }");
  }

  /**
   * @return the element in which the integration shows the file's accessibility score
   */
  public static String getAllyScoreIndicatorElement(String xid)
  {
    // The xid is escaped because it goes into an attribute.
    return "<span class=\"ally-score-indicator\" data-ally-file-xid=\"" + TextFormat.escape(xid) + "\"></span>";
  }

  /** Escapes values for single quoted script strings. */
  private static final class JsEscape
  {
    static String js(String s)
    {
      if (s == null)
      {
        // Null becomes an empty string, so the script gets '' and not 'null'.
        return "";
      }
      StringBuilder sb = new StringBuilder(s.length());
      for (char c : s.toCharArray())
      {
        switch (c)
        {
          case '\\': sb.append("\\\\"); break;
          case '\'': sb.append("\\'"); break;
          // Writing < and > as hex escapes stops a value holding "</script>" from closing the
          // page's script element.
          case '<': sb.append("\\x3C"); break;
          case '>': sb.append("\\x3E"); break;
          case '\n': sb.append("\\n"); break;
          case '\r': sb.append("\\r"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
    }
  }
}
