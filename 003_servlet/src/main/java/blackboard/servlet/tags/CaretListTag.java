/*
 * Collects caret beans into groups keyed by sub group name and writes them out as a caret list
 * when the tag closes. doStartTag fills the shared group map from the collection attribute, which
 * can hold ready groups, page structures or single beans, and then from the children of the named
 * navigation item. Those children pass through system filters, optional course filters and
 * optional sorting before each becomes a bean. Nested tags add more beans through addCaretBean
 * while the body runs. doEndTag applies the optional title modifier, renders every group and
 * resets the tag so a reused instance starts empty.
 */
package blackboard.servlet.tags;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.PortfolioToolsUtil;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.blti.util.BasicLTIPlacementLegacyUtil;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.servlet.data.CaretBean;
import blackboard.servlet.data.CaretGroup;
import blackboard.servlet.data.CaretPageStructure;
import blackboard.servlet.renderer.ngui.EditToolTitleModifierRenderer;
import blackboard.servlet.renderer.ngui.caretlist.CaretListRenderer;
import blackboard.servlet.tags.ngui.BasePageTag;
import blackboard.servlet.util.OutcomesUtil;
import blackboard.util.EditModeUtil;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Collects caret beans, grouped by sub group, and renders them as a caret list.
 */
public class CaretListTag  extends TagSupport implements CaretBeanContainer
{
  private static final long serialVersionUID = 0000000000001L;
  /**
   * Constant representing the "collection" attribute
   */
  public static final String COLLECTION_ATTRIBUTE = "collection";
  /**
   * Constant representing the "description" attribute
   */
  public static final String DESCRIPTION_ATTRIBUTE = "description";
  
  /**
   * default group name.
   */
  public static final String CARET_GROUP_NAME_EMPTY = "CARET_GROUP_NAME_EMPTY";

  /**
   * Sub group name to group. addCaretBean and initTag fill it and reset clears it. Its values are
   * what the renderer receives, in HashMap iteration order rather than insertion order.
   */
  private final Map<String, blackboard.servlet.data.CaretGroup> _colInherit = new HashMap<String, blackboard.servlet.data.CaretGroup>();

  /**
   * Elements may be CaretGroup, CaretPageStructure or anything else, which initTag casts to
   * CaretBean.
   */
  private Collection<?> _colAtt = new ArrayList<Object>();

  private String _description = null;

  private String _navItem = null;

  private boolean _showLabel = true;

  private String _returnUrl = null;
  
  /**
   * Used as a modulus and a divisor when spreading items over columns, so it must be at least 1.
   */
  private int _numberOfColumns = 1;
  
  /**
   * Fully qualified name of a Comparator that sortItems loads by reflection; the class needs an
   * accessible no-argument constructor.
   */
  private String comparatorClass = null;
  
  /**
   * True deals items round-robin across columns; false fills each column top to bottom before the
   * next.
   */
  private boolean orderHorizontal = true;

  private boolean includeIcons = false;
  
  /**
   * When false, filterNicsForCourse returns null at once and applies no course rules.
   */
  private boolean filterForCourse = false;
  
  private boolean _sortItems = true;


  /**
   * Shared by every bean in doEndTag; its extras and hidden flag are overwritten before each
   * render call.
   */
  private transient EditToolTitleModifierRenderer titleModifierRenderer = null;
  
  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getReturnUrl()
  {
    return _returnUrl;
  }

  public void setReturnUrl(String s)
  {
    _returnUrl = s;
  }

  public void setCollection(Collection<?> col)
  {
    _colAtt = col;
  }

  /**
   * An empty or null sub group falls into the CARET_GROUP_NAME_EMPTY group. A group is created the
   * first time its name is seen, and beans are appended in call order, so nested caret tags keep
   * their page order within a group.
   */
  public void addCaretBean(blackboard.servlet.data.CaretBean bean)
  {
    String subGroup = bean.getsubGroup();
    if (StringUtil.isEmpty(subGroup))
      subGroup = CARET_GROUP_NAME_EMPTY;
    blackboard.servlet.data.CaretGroup group = _colInherit.get(subGroup);

    if (null == group) {
      List<CaretBean> cList = new ArrayList<CaretBean>();
      group = new blackboard.servlet.data.CaretGroup(subGroup, cList);
      _colInherit.put(subGroup, group);
    }
    group.getCaretList().add(bean);
  }

  public void setShowLabel(boolean b)
  {
    _showLabel = b;
  }
  
  public boolean getShowLabel() 
  {
    return _showLabel;
  }

  public String getNavItem()
  {
    return _navItem;
  }

  public void setNavItem(String navItem)
  {
    _navItem = navItem;
  }
  
  /**
   * Boolean.valueOf gives true only for "true" in any letter case; null or any other text turns
   * sorting off.
   */
  public void setSortItems(String sItems) {
    _sortItems = Boolean.valueOf(sItems);
  }

  /**
   * Initializes the tag
   * 
   * @throws JspTagException
   */
  private void initTag() throws JspTagException, PersistenceException
  {
    // It's possible that we have a collection passed down or within this tag,
    // or just an item or two
    int i = _numberOfColumns;
    // i starts at _numberOfColumns so the first page structure lands in column 0. With 3 columns,
    // successive structures get 0, 1, 2, 0, and so on. Only page structures advance the counter.
    for (Iterator<?> iter = _colAtt.iterator(); iter.hasNext();)
    {
      Object o = iter.next();
      if (o instanceof CaretGroup)
      {
        CaretGroup group = (CaretGroup) o;
        // put replaces any group of the same name, including one built earlier in this loop from
        // single beans.
        _colInherit.put(group.getGroup(), group);
      } 
      else if (o instanceof CaretPageStructure) 
      {
        String navItem = ((CaretPageStructure) o).getNavItem();
        NavigationItemControl nic = null;
        if (navItem != null)
        {
          try
          {
            nic = NavigationItemControl.createInstance(navItem);
          }
          catch (Exception e)
          {
            throw new JspTagException(e);
          }
          // The parent is loaded before the bean is built, as loadCaretsFromNavItem also does.
          nic.loadParent();
          populateAndAddCaretBean(nic,
                                 ((CaretPageStructure)o).getChildNavItems(),
                                 (i%_numberOfColumns),
                                 null, null, false);
        }
        else
        {
          // Without a nav item, the label and description come from the page structure itself.
          populateAndAddCaretBean(null,
                                 ((CaretPageStructure)o).getChildNavItems(),
                                 (i%_numberOfColumns),
                                  ((CaretPageStructure) o).getLabel(),
                                   ((CaretPageStructure) o).getDescription(), false);
        }
        i++;
      } 
      else
      {
        // Any element that is neither a group nor a page structure must be a CaretBean, otherwise
        // the cast throws ClassCastException.
        CaretBean bean = (CaretBean) o;
        addCaretBean(bean);
      }
    }

    // the nav item's children are added after the collection entries
    if (StringUtil.notEmpty(_navItem))
    {
      try
      {
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        loadCaretsFromNavItem(_navItem, req);
      }
      catch (Exception e)
      {
        throw new JspTagException(e);
      }
    }
  }
  
  private void loadCaretsFromNavItem(String navItem, HttpServletRequest req) throws KeyNotFoundException, PersistenceException, JspTagException, Exception 
  {
    // tab_id is read only when the request has a non-empty query string; otherwise an empty map is
    // used and the tab id is null.
    String query = req.getQueryString();
    Map<String, String[]> hReqParams;
    if (query != null && query.length() > 0)
    {
      hReqParams = req.getParameterMap();
    }
    else
    {
      hReqParams = new HashMap<String, String[]>();
    }

    NavigationItemControl nic = null;
    String strTabId = getParameterFromHttpUtilsMap(hReqParams, "tab_id");
    if (StringUtil.notEmpty(navItem))
      nic = NavigationItemControl.createInstance(navItem, strTabId);

    if (null == nic)
      return;
    nic.loadParent();

    // Children are filtered for the system first, then for the course, then sorted. Column numbers
    // are computed only on what survives, so removed items leave no gaps.
    List<NavigationItemControl> options = nic.loadChildren();
    filterNicsForSystem(options);
  
    // when filtering for a course, drop unavailable items and collect the hidden applications
    HashSet<String> hiddenApplications = filterNicsForCourse(options);
    
    sortItems(options);

    // Vertical example with 7 items and 3 columns: itemsPerColumn is 2 and i starts at -1. Java
    // division truncates toward zero, so i from -1 to 5 gives columns 0,0,0,1,1,2,2, which puts
    // the remainder item in the first column.
    int i = 0, itemsPerColumn = options.size()/_numberOfColumns;
    if(orderHorizontal) {
      i = _numberOfColumns;
    } else {
      // If flowing downwards, order them appropriately by offsetting the column number.
      i = 0-(options.size()%_numberOfColumns);
    }
    
    for (Iterator<NavigationItemControl> itr = options.iterator(); itr.hasNext();)
    {
      NavigationItemControl childNic = itr.next();
      int colNum = 0;
      if(orderHorizontal) {
        colNum = (i%_numberOfColumns);
      } else {
        if(itemsPerColumn != 0) {
          colNum = Math.max(0, i/itemsPerColumn);
        } else {
          colNum = i;
        }
      }
      boolean isHidden = false;
      // hiddenApplications is null unless course filtering ran. Items whose application is in the
      // set were kept only because edit mode is on, and they are flagged hidden so the title
      // modifier can mark them.
      if (hiddenApplications != null 
          && hiddenApplications.contains((childNic.getNavigationItem().getApplication()))) {
        //This item should be hidden.
        isHidden = true;
      }
      populateAndAddCaretBean(childNic,
                             null,
                             colNum,
                             null, null, isHidden);
      i++;
    }
  }
  
  /**
   * Removes items when their application depends on portfolio tools and portfolio is off, when
   * they are not visible, when they are the outcomes system admin page, or when their application
   * is disabled. An exception while checking an item leaves that item in the list.
   */
  private void filterNicsForSystem(List<NavigationItemControl> options) {
    List<NavigationItemControl> toRemove = new ArrayList<NavigationItemControl>();
    boolean isPortfolioEnabled = ContentSystemSettings.Tool.Portfolio.isAvailable();
    for (NavigationItemControl nic : options) {
      try {
        if(PortfolioToolsUtil.isPortolioDependentCourseTools(nic.getNavigationItem().getApplication())
            && !isPortfolioEnabled){
          toRemove.add(nic);
          continue;
        }
        if (!nic.getNavigationItem().getIsVisible()) {
          toRemove.add(nic);
          continue;
        }
  
        if(OutcomesUtil.isOutcomesSystemAdminPageNavItem(nic.getNavigationItem().getInternalHandle())){
          toRemove.add(nic);
          continue;
        }
        
        // check if navigation application has been disabled.
        if(StringUtil.notEmpty(nic.getNavigationItem().getApplication())
            && NavigationApplicationUtil.filterNavigationApplication(nic.getNavigationItem().getApplication()))
        {
          toRemove.add(nic);
        }
      }
      catch (Exception ex) {
      }
    }
    // Removal waits until after the loop because removing during the for-each would throw
    // ConcurrentModificationException.
    for (NavigationItemControl nic : toRemove)
      options.remove(nic);
  }
  
  @VisibleForTesting
  protected HashSet<String> filterNicsForCourse(List<NavigationItemControl> options) {
    if(!filterForCourse)
      return null;
    boolean editMode = EditModeUtil.getEditMode(CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    User user = null;
    Course course = null;
    CourseMembership membership = null;
    Id course_id;
    try {
      ContextManager ctxMgr = ContextManagerFactory.getInstance();
  
      Context ctx = ctxMgr.getContext();
  
      user = ctx.getUser();
      course = ctx.getCourse();
      membership = ctx.getCourseMembership();
      // Rebuilds the course id as a course-typed Id from its external string. If the context has
      // no course id, the exception is caught, logged and null is returned, so no course filtering
      // happens.
      String courseId = ctx.getCourseId().toExternalString();
      course_id = Id.generateId(Course.DATA_TYPE, courseId);
    } catch (Exception ex) {
      LogServiceFactory.getInstance()
          .logInfo("failed to load course ", ex);
      return null;
    }

    List<NavigationItemControl> toRemove = new ArrayList<NavigationItemControl>();
    HashSet<String> hiddenApplications = new HashSet<String>();
    
    // Rules per item, in order: no application name or no tool settings means the item is kept; an
    // unavailable LTI placement or a tool disabled in the course means it is removed; a hidden
    // tool is removed outside edit mode and recorded as hidden either way; anything else is
    // removed outside edit mode when the user cannot see it in this course.
    for (NavigationItemControl nic : options)
    {
      //Determine if we have anything to do here..
      CourseToolSettings cts = null;
      String appName = nic.getNavigationItem().getApplication();
      if(StringUtil.isEmpty(appName)) {
        continue;
      }
      try { 
        cts = ToolSettingsManagerFactory.getInstance().loadCourseToolSettings(
            course_id, appName, CourseToolSettings.CourseToolType.Application);
      }catch(Exception ex) {
        
      }
      if(cts == null) {
        continue;
      }
      // special case for "send_email": fall back to the nav item's own visibility
      boolean courseToolVisible = cts.getCourseApplication().getIsVisible();
      // Only when this tag's nav item is send_email does a hidden course tool fall back on the
      // navigation item's own visibility flag.
      if(!courseToolVisible && _navItem.equals("send_email")) {
        courseToolVisible = nic.getNavigationItem().getIsVisible();
      }
      
      BasicLTIPlacement placement = nic.getBLTIPlacement();
      if (null != placement && !placement.isAvailable()) {
        // not available by default. Remove it right away.
        toRemove.add(nic);
        continue;
      }
      if(!cts.getToolEnabledSetting().isAvailable()) {
        // not available in this course. Remove it right away
        toRemove.add(nic);
        continue;
      }
      if(!courseToolVisible) {
        if(!editMode) {
          toRemove.add(nic);
        }
        // Recorded even in edit mode, where the item stays in the list, so loadCaretsFromNavItem
        // can flag it hidden.
        hiddenApplications.add(appName);
        continue;
      }
      
      try {
        if (!editMode && !CourseNavigationUtil
                   .isNavigationItemAvailableInCourse(nic, user, course,
                                                     membership, 
                                                     GuestUtil.isGuest(user, membership)))
        {
          toRemove.add(nic);
        }
      } catch (PersistenceException pe) {
        // A failed availability check is logged and the item is kept.
        LogServiceFactory.getInstance().logInfo("failed to load course nav item ",
                                                pe);
      } catch (Exception e) { 
      }
    }
    options.removeAll(toRemove);
    return hiddenApplications;
    
  }

  /**
   * Builds one bean from a navigation item control, or from the given label and description when
   * nic is null, plus optional child beans. subGroup is the column number and becomes the group
   * key. The method returns without adding anything when the item is invisible, unavailable,
   * inaccessible, or an instructor-only LTI placement that is not from a plugin.
   */
  private void populateAndAddCaretBean(NavigationItemControl nic,
                                      String[] children,
                                      int subGroup,
                                      String label,
                                      String description, 
                                      boolean isHidden) throws JspTagException, PersistenceException
  {
    String href = null;
    String target = null;
    String icon = null;
    NavigationItem ni = null;
    String extras = null;
    User user = null;
    CourseMembership membership = null;
    ContextManager ctxMgr = ContextManagerFactory.getInstance();
    Context ctx = ctxMgr.getContext();
    user = ctx.getUser();
    membership = ctx.getCourseMembership();
    if(nic != null)
    {
      ni = nic.getNavigationItem();
      // The description argument is ignored whenever nic is given; only the label and description
      // arguments matter for structures without a nav item.
      description = nic.getDescription();
      if (!ni.getIsVisible()) {
        // skip navigation items that are not visible
        return;
      }
      
      boolean byPassGuestUsers = GuestUtil.isGuest(user, membership);
      // bypass this check for guest in course because guest doesn't have access to all the course tools
      boolean hasAccess = byPassGuestUsers? true : nic.userHasAccess();
      if (!nic.isAvailable() || !hasAccess) {
        // skip navigation items that do not have permissions
        return;
      }

      // href stays null unless the nav item itself is available. A redirect URL below can still
      // supply a link.
      if (nic.isNavItemAvailable())
      {
        BasicLTIPlacement placement = nic.getBLTIPlacement();

        String extLinkUrl = nic.getUrl();
        
        if (CourseNavigationUtil.isNavigationItemFromPlugin(ni)) 
        {
           Id pluginId = NavigationApplicationDbLoader.Default
                      .getInstance().loadByApplication(ni.getApplication())
                      .getPlugInId();
            PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(
                pluginId);
      
            // For legacy-UI plugins the link goes through the content wrapper page, with the
            // display label and original URL encoded into the query string. This reads the
            // context's content and course ids.
            if (plugin.isLegacyUi()) {
              String contentId = ctx.getContentId().toExternalString();
              String courseId = ctx.getCourseId().toExternalString();
              extLinkUrl =  "/webapps/blackboard/content/contentWrapper.jsp?"
                    + "content_id="
                    + contentId
                    + "&displayName="
                    + URLUTF8Encoder.encode(nic.getDisplayLabel())
                    + "&" + "course_id=" + courseId
                    + "&navItem=content";
              extLinkUrl += "&href=" + URLUTF8Encoder.encode(nic.getUrl(), URLUTF8Encoder.Option.ALTERNATE_SPACE);
            }
        } else if(null != placement && placement.isInstructorOnly() ) 
        {
          // only show to instructors
          return;
        }
        
        href = extLinkUrl;
      }

      // A non-empty redirect URL replaces whatever href was chosen above.
      if (StringUtil.notEmpty(nic.getRedirectUrl()))
        href = nic.getRedirectUrl();
      
      boolean newWindowOverride = BasicLTIPlacementLegacyUtil.getPlacementNewWindowOverrideByNavigationItem(ni);
      // The LTI new-window override wins over the navigation item's own target.
      target = newWindowOverride ? "_blank" : nic.getTarget();

      // Inside a course (and outside the admin panel), drop the link when the
      // course navigation item is disabled and the nav item is not available.
      Context bbContext = ContextManagerFactory.getInstance().getContext();
      if (bbContext.getContextOverride() != Context.OverrideType.ADMIN_PANEL 
          && !Id.UNSET_ID.equals(bbContext.getCourseId()))
      {
        try {
          CourseNavigationItemDbLoader cniLoader = CourseNavigationItemDbLoader.Default.getInstance();
          CourseNavigationItem cni = cniLoader.loadByCourseIdAndInternalHandle(bbContext.getCourseId(), nic.getHandle());
          if (!cni.getIsEnabled()) {
            if (!nic.isAvailable())
              href = null;
          }
        } catch (PersistenceException e) {
          // A failure loading the course navigation item aborts the tag instead of rendering
          // without that check.
          throw new JspTagException(e);
        }
      }

      // A user-defined label takes precedence over the default label.
      if (StringUtil.notEmpty(nic.getUserLabel()))
        label = nic.getUserLabel();
      else
        label = nic.getLabel();

      icon = nic.getLargeIcon();
      if (StringUtil.isEmpty(icon))
        icon = ImageUrlUtil.getTitlebarIcon("blackboard_on.gif");
      // The application name travels in extras so doEndTag can pass it to the title modifier
      // renderer.
      extras = nic.getNavigationItem().getApplication();
    }
    // The group key is the column number as text, for example column 2 becomes group "2".
    String subGroupStr = Integer.toString(subGroup);
    if (StringUtil.isEmpty(subGroupStr))
      subGroupStr = CARET_GROUP_NAME_EMPTY;

    List<CaretBean> childBeans = null;
    // A parent with children is only a heading, so its own link is dropped. Each child becomes a
    // bean that has a link only when the child item and its tool are available and the user has
    // access. A child is still added without a link, showing just its label.
    if (children != null && children.length > 0) {
      // this is not a valid link to navigate to
      href = null;
      childBeans = new ArrayList<CaretBean>();
      for (String child : children) {
        NavigationItemControl childNic = null;
        String childIcon = null;
        try {
          childNic = NavigationItemControl.createInstance(child);
        }
        catch (Exception e) {
          // A child name that cannot be resolved aborts the whole tag with a JspTagException.
          throw new JspTagException(e);
        }
        
        NavigationItem childNi = childNic.getNavigationItem();
        String childHref = null;
        String childLabel = null;
        
        
        if (childNic.isNavItemAndToolAvailable()
            && childNic.userHasAccess())
        {
          if (childNic.isNavItemAvailable())
            childHref = childNic.getUrl();
          if (StringUtil.notEmpty(childNic.getRedirectUrl()))
            childHref = childNic.getRedirectUrl();
        }
        
        if (StringUtil.notEmpty(childNic.getUserLabel()))
          childLabel = childNic.getUserLabel();
        else
          childLabel = childNic.getLabel();
        
        childIcon = childNic.getLargeIcon();
        
        CaretBean bean = new CaretBean(childLabel, childNi.getDescription(),
            childHref,
            null, childIcon);
        childBeans.add(bean);
      }
    }
    
    // With labels shown, every bean is added even without a link; otherwise only beans with a
    // non-empty href are added.
    if (_showLabel)
    {
      CaretBean cb = new CaretBean(label, description, href, target, icon, null,
          subGroupStr, childBeans, null);
      cb.setHidden(isHidden);
      cb.setExtras(extras);
      addCaretBean(cb);
    }
    else if (StringUtil.notEmpty(href))
    {
      CaretBean cb = new CaretBean(label, description, href, target, icon, null,
                                   subGroupStr, childBeans, null);
      cb.setHidden(isHidden);
      cb.setExtras(extras);
      addCaretBean(cb);
    }
  }

  /**
   * initTag runs before the body so collection and nav item beans come first. EVAL_BODY_INCLUDE
   * then lets nested caret tags append theirs through addCaretBean.
   */
  public int doStartTag() throws JspException
  {
    try
    {
      initTag();
    }
    catch (PersistenceException e)
    {
      throw new JspTagException(e);
    }
    return (EVAL_BODY_INCLUDE);
  }

  public int doEndTag()
  {
    // apply the title modifier to every bean, using its extras and hidden flag
    if (titleModifierRenderer != null) {
      // The title modifier is applied after the body, so beans from nested tags get it too. If
      // rendering fails, that bean's title modifier is left unset.
      for (CaretGroup cg : _colInherit.values()) {
        for (CaretBean b : cg.getCaretList()) {
          titleModifierRenderer.setExtras(b.getExtras());
          titleModifierRenderer.setIsHidden(b.isHidden());
          try {
            b.setTitleModifier(titleModifierRenderer.render());
          }
          catch (Exception e) {
            // leave the title modifier unset
          }
        }
      }
    }

    BasePageTag bpt = BasePageTag.getParentPageTag(this);
    if (bpt != null) {
      // Tags the enclosing page with landing page classes when there is one.
      bpt.addPageClass("landing ok");
    }
    // Render the collected caret groups
    
    CaretListRenderer renderer = new CaretListRenderer(new ArrayList<CaretGroup>(_colInherit.values()), getReturnUrl(), includeIcons);
    // Output goes straight to the page writer. The list given to the renderer is a copy of the
    // map's values, so clearing the map in reset does not affect it.
    renderer.render(pageContext.getOut());
    
    // Reset runs after rendering because containers may reuse tag instances. The nav item,
    // show-label flag and return URL are not reset and keep their values across reuse.
    reset();
    return EVAL_PAGE;
  }

  private void reset()
  {
    _description = null;
    // _colAtt may be the collection handed in through setCollection, so it is replaced rather than
    // cleared, leaving the caller's collection untouched.
    _colAtt = new ArrayList<Object>();
    _colInherit.clear();
    _numberOfColumns = 1;
    filterForCourse = false;
    includeIcons = false;
    orderHorizontal = true;
    comparatorClass = null;
    titleModifierRenderer = null;
    _sortItems = true;
  }
  
  
  /**
   * Returns the first value stored under the given key in a request
   * parameter map, or null if there is none.
   */
  private static String getParameterFromHttpUtilsMap(Map<String, String[]> hReqParams, String key)
  {
    // Servlet parameter maps hold arrays; only the first value is used, and a missing or empty
    // array gives null.
    String[] values = hReqParams.get(key);

    if (values != null && values.length > 0)
    {
      return values[0];
    }
    else
    {
      return null;
    }
  }

  public int getNumberOfColumns() {
    return _numberOfColumns;
  }

  public void setNumberOfColumns(int numberOfColumns) {
    _numberOfColumns = numberOfColumns;
  }

  public String getComparatorClass() {
    return comparatorClass;
  }

  public void setComparatorClass(String collaterClass) {
    this.comparatorClass = collaterClass;
  }
  
  /**
   * Sorts only when sorting is on and a comparator class is set. A class that cannot be found or
   * instantiated is logged and the list keeps its filtered order.
   */
  private void sortItems (List<NavigationItemControl> options) {
    if(_sortItems && comparatorClass != null) {
      Comparator<? super NavigationItemControl> comparator = null;
      try {
        Class<?> compClass = Class.forName(comparatorClass);
        comparator = (Comparator<? super NavigationItemControl>) compClass.newInstance();
      } catch (InstantiationException | IllegalAccessException
          | ClassNotFoundException e) {
            LogServiceFactory.getInstance().logInfo("failed to load nav item ",
                e);
      }
      
      if(comparator != null) {
        Collections.sort(options, comparator);
      }
    }
  }

  public boolean isOrderHorizontal() {
    return orderHorizontal;
  }

  public void setOrderHorizontal(boolean orderHorizontal) {
    this.orderHorizontal = orderHorizontal;
  }
  
  public boolean isIncludeIcons() {
    return this.includeIcons;
  }

  public void setIncludeIcons(boolean includeIcons) {
    this.includeIcons = includeIcons;
  }
  
  public boolean isFilterForCourse() {
    return filterForCourse;
  }

  public void setFilterForCourse(boolean filterForCourse) {
    this.filterForCourse = filterForCourse;
  }
  
  public void setEditToolTitleModifierRenderer(EditToolTitleModifierRenderer renderer) {
    titleModifierRenderer = renderer;
  }
  
}
