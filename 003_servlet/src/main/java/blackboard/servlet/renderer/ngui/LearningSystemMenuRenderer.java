/*
 * Builds a course's menu by loading the course, then its table-of-contents rows, sorting them by
 * position, turning each into an Entry with a resolved link, and passing the list to
 * page/courseMenu.vm. Edit mode loads every row and keeps disabled ones. Otherwise only the rows
 * the loader reports as available to the current user are loaded, and disabled ones are dropped
 * again. Rows whose link cannot be resolved are skipped unless they are dividers or sub headers,
 * and renderMenu returns the same output as a string.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.renderer.BaseMenuRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a course's menu: its entries (content areas, tools, links, dividers and sub headers) in
 * menu order. Students see the entries available to them; in edit mode every entry is listed, with
 * hidden ones marked.
 * Template: page/courseMenu.vm (courseId, courseTitle, editMode, entries: {@link Entry}).
 */
public class LearningSystemMenuRenderer extends BaseMenuRenderer
{
  static final String TEMPLATE = "page/courseMenu.vm";

  /**
   * Two %s slots, filled with the course's external id and then the content's, so ids A and B give
   * .../listContent.jsp?course_id=A&content_id=B; the path starts at the server root.
   */
  private static final String CONTENT_URL = "/webapps/blackboard/content/listContent.jsp?course_id=%s&content_id=%s";

  /** One entry of the menu as the template shows it. */
  public static class Entry
  {
    private final String _id;
    private final String _label;
    private final String _url;
    private final String _type;
    private final boolean _newWindow;
    private final boolean _enabled;
    private final boolean _entryPoint;

    /**
     * Package-private, so only code in this package builds entries; the values are fixed once
     * built.
     */
    Entry(String id, String label, String url, String type, boolean newWindow, boolean enabled, boolean entryPoint)
    {
      _id = id;
      _label = label;
      _url = url;
      _type = type;
      _newWindow = newWindow;
      // Copies the row's enabled flag; outside edit mode disabled rows are skipped before this
      // point, so it is true for every entry there.
      _enabled = enabled;
      _entryPoint = entryPoint;
    }

    public String getId()
    {
      return _id;
    }

    public String getLabel()
    {
      return _label;
    }

    /** @return the link, or null for dividers and sub headers */
    public String getUrl()
    {
      return _url;
    }

    /** @return CONTENT, APPLICATION, URL, DIVIDER, SUBHEADER... */
    public String getType()
    {
      return _type;
    }

    public boolean isNewWindow()
    {
      return _newWindow;
    }

    /** @return false for an entry hidden from students (listed in edit mode only) */
    public boolean isEnabled()
    {
      return _enabled;
    }

    public boolean isEntryPoint()
    {
      return _entryPoint;
    }
  }

  /**
   * Only the context path is read from the request, in render.
   */
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;
  private final ServletContext _servletContext;
  private final Id _courseId;
  private final boolean _editMode;

  public LearningSystemMenuRenderer(HttpServletRequest request, HttpServletResponse response,
                                    ServletContext servletContext, Id courseId, boolean editMode)
  {
    _request = request;
    _response = response;
    _servletContext = servletContext;
    _courseId = courseId;
    _editMode = editMode;
  }

  /**
   * @return the menu's markup
   * @throws IOException when rendering fails
   */
  public String renderMenu() throws IOException
  {
    StringWriter sw = new StringWriter();
    render(sw);
    return sw.toString();
  }

  @Override
  public void render(Writer w) throws IOException
  {
    Course course;
    try
    {
      // A load failure is rethrown as an IOException carrying the cause, so render fails as a
      // whole, whereas loadEntries below turns its own persistence failures into an empty list.
      course = CourseDbLoader.Default.getInstance().loadById(_courseId);
    }
    catch (PersistenceException e)
    {
      throw new IOException("Could not load course " + _courseId, e);
    }
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("courseId", _courseId.toExternalString());
    template.setParameter("courseTitle", course.getTitle());
    template.setParameter("editMode", _editMode);
    // Entries are loaded on every render, so each call queries the course's rows again.
    template.setParameter("entries", loadEntries());
    // The request's context path is passed alongside; links built from CONTENT_URL do not contain
    // it.
    template.setParameter("contextPath", _request.getContextPath());
    template.evaluate(w);
  }

  /**
   * @return the entries the current user sees, in menu order
   */
  List<Entry> loadEntries()
  {
    // The current user's id is used only by the available-rows query outside edit mode.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    List<CourseToc> tocs;
    try
    {
      CourseTocDbLoader loader = CourseTocDbLoader.Default.getInstance();
      // Edit mode loads all rows of the course; otherwise the loader is asked for the rows
      // available to this user, with null as its third argument.
      tocs = _editMode ? new ArrayList<CourseToc>(loader.loadByCourseId(_courseId))
                       : loader.loadAvailableByCourseId(_courseId, ctx.getUserId(), null);
    }
    catch (KeyNotFoundException e)
    {
      // A missing course gives an empty menu without logging; the next catch logs other
      // persistence failures and also yields an empty list, so this method never throws them.
      tocs = Collections.emptyList();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load the menu of course " + _courseId, e);
      tocs = Collections.emptyList();
    }
    // The rows are copied first so sorting never changes the loader's list; List.sort is stable,
    // so rows with equal positions keep their loaded order, and positions 3, 1, 2 come out as 1,
    // 2, 3.
    List<CourseToc> sorted = new ArrayList<CourseToc>(tocs);
    sorted.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));

    List<Entry> entries = new ArrayList<Entry>(sorted.size());
    for (CourseToc toc : sorted)
    {
      // Disabled rows are listed only in edit mode.
      if (!_editMode && !toc.getIsEnabled())
      {
        continue;
      }
      String url = urlOf(toc);
      CourseToc.Target target = toc.getTargetType();
      boolean structural = CourseToc.Target.DIVIDER.equals(target) || CourseToc.Target.SUBHEADER.equals(target);
      // A divider or sub header is kept with a null URL; any other row without a link, such as
      // content with an invalid id or a tool the user cannot reach, is left out.
      if (url == null && !structural)
      {
        continue;
      }
      // A row with no target type yields an entry whose type is null.
      entries.add(new Entry(toc.getId().toExternalString(), toc.getLabel(), url,
                            target == null ? null : target.toFieldName(), toc.getLaunchInNewWindow(),
                            toc.getIsEnabled(), toc.getIsEntryPoint()));
    }
    return entries;
  }

  /**
   * Chooses the link by target type: content rows get a CONTENT_URL link when the content id is
   * valid, tool rows get the navigation control's URL, URL rows their stored address, and every
   * other type, including a null target, gets null. Calling equals on the constants keeps a null
   * target from throwing.
   */
  private String urlOf(CourseToc toc)
  {
    CourseToc.Target target = toc.getTargetType();
    if (CourseToc.Target.CONTENT.equals(target) || CourseToc.Target.CONTENT_ITEM.equals(target))
    {
      return Id.isValid(toc.getContentId()) ? String.format(CONTENT_URL, _courseId.toExternalString(),
                                                            toc.getContentId().toExternalString()) : null;
    }
    if (CourseToc.Target.APPLICATION.equals(target) || CourseToc.Target.MODULE.equals(target))
    {
      try
      {
        NavigationItemControl nic = NavigationItemControl.createInstance(toc.getInternalHandle());
        // The access check applies only outside edit mode, so edit mode lists tools even when the
        // user cannot open them.
        if (!_editMode && !nic.userHasAccess())
        {
          return null;
        }
        return nic.getUrl();
      }
      catch (PersistenceException | RuntimeException e)
      {
        // Runtime exceptions are caught as well, so one bad tool entry is logged and dropped
        // instead of stopping the whole menu.
        LogServiceFactory.getInstance().logWarning("Course menu entry " + toc.getLabel() + " has no tool", e);
        return null;
      }
    }
    if (CourseToc.Target.URL.equals(target))
    {
      return toc.getUrl();
    }
    return null;
  }
}
