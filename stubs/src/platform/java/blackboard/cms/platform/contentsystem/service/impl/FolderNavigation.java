package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.util.UrlUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import blackboard.platform.filesystem.Location;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): the operations of the
 * NavigationManager that the platform calls, over the folder store.
 */
final class FolderNavigation
{
  /** Tool folder of a course's embedded files. */
  static final String EMBEDDED_TOOL_FOLDER = "Coursefiles_Embedded";

  private final FolderStore _store;

  FolderNavigation(FolderStore store)
  {
    _store = store;
  }

  ResourceURL parseResourceLocation(String requestUrl)
  {
    return _store.parse(requestUrl);
  }

  /**
   * Characters that no file name of the store may hold (path separators, wildcards, URL
   * delimiters) become "_"; surrounding blanks go.
   */
  String cleanupFileName(String fileName)
  {
    return fileName == null ? null : fileName.trim().replaceAll("[\\\\/:*?\"<>|#%&]", "_");
  }

  /**
   * The folder of the current context, relative (no leading slash): the course's folder in a
   * course, else the user's folder, else the institution folder.
   */
  String getLocationByContext()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course course = ctx.getCourse();
    if (course != null)
    {
      return "courses/" + course.getCourseId();
    }
    User user = ctx.getUser();
    return user != null ? "users/" + user.getUserName() : "institution";
  }

  /**
   * [course id]/Coursefiles_Embedded for the course of the context; the store takes such a
   * relative path under /courses.
   */
  String buildCourseFilesEmbeddedToolSpecificFolderPath(Location location)
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (course == null)
    {
      throw new IllegalStateException("No course in the context for the course files folder");
    }
    return course.getCourseId() + "/" + EMBEDDED_TOOL_FOLDER;
  }

  /** Page of the content system's web interface that picks resources. */
  static final String PICKER_PATH = ResourceURL.CONTENT_SYSTEM_WEBUI_PATH + "/picker";

  /**
   * The address of the picker page: what it picks, the media type it is limited to (when given),
   * the folder it starts in (the folder of the context when none is given), whether it picks
   * versioned resources and folders, and its description (when given).
   */
  String getPickerURL(NavigationManager.PickerType pickerType, NavigationManager.MimeType type, String sourceFilePath,
                      boolean isVersioned, boolean selectFolder, String description)
  {
    String start = sourceFilePath == null || sourceFilePath.trim().isEmpty()
                   ? FolderStore.normalize(getLocationByContext()) : FolderStore.normalize(sourceFilePath);
    StringBuilder url = new StringBuilder(PICKER_PATH);
    url.append("?pickerType=").append((pickerType == null ? NavigationManager.PickerType.FILE : pickerType).name());
    if (type != null)
    {
      url.append("&mimeType=").append(type.name());
    }
    url.append("&path=").append(UrlUtil.encodeUrl(start));
    url.append("&versioned=").append(isVersioned);
    url.append("&selectFolder=").append(selectFolder);
    if (description != null && !description.isEmpty())
    {
      url.append("&description=").append(UrlUtil.encodeUrl(description));
    }
    return url.toString();
  }

  /**
   * The content body with, directly above it, an "Options" menu of the content item that links each
   * file of the store that the body embeds (by xid or by path); a body that embeds none comes back
   * unchanged. The stand-in has no panel of its own, so the menu's entries open the files.
   */
  String generateVTBEHTMLFileContextualMenu(HttpServletRequest request, HttpServletResponse response, String linkLocation,
                                            String fileName)
  {
    StringBuilder menu = new StringBuilder();
    for (String reference : ResourceUtil.getEmbeddedXythosIdsOrPrivateDocNames(linkLocation, false))
    {
      String decoded = UrlUtil.decodeUrl(reference);
      ResourceURL url = _store.parse("bbcswebdav/" + (decoded.startsWith("/") ? decoded.substring(1) : decoded));
      if (url.isValid() && url.getType() == Resource.Type.FILE)
      {
        menu.append("<li><a href=\"").append(StringEscapeUtils.escapeHtml("/bbcswebdav" + url.getLocation())).append("\">")
            .append(StringEscapeUtils.escapeHtml(url.getBaseName())).append("</a></li>");
      }
    }
    if (menu.length() == 0)
    {
      return linkLocation;
    }
    return "<div class=\"contextMenuContainer\" id=\"cm_" + StringEscapeUtils.escapeHtml(fileName) + "\"><ul class=\"cmdiv\">"
           + menu + "</ul></div>" + linkLocation;
  }

  /**
   * True while the request of the context is for the content system's picker page (see
   * {@link #getPickerURL}); the pages that a picker frames then show no course menu or navigation.
   */
  boolean isPicker()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    HttpServletRequest request = ctx == null ? null : ctx.getRequest();
    return request != null && request.getRequestURI() != null && request.getRequestURI().startsWith(PICKER_PATH);
  }
}
