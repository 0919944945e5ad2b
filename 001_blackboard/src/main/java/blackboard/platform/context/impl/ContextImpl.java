/*
 * Holds the state that the context manager hands to a thread: keys for the virtual host, course,
 * user, group, content and service user, the objects those keys name, the web request and its
 * session, named attributes and temporary files. Changing a key through its setter clears the
 * loaded objects that depend on it, so the matching getter loads them again from the database
 * loaders on its next call. The key setters and the loading getters are synchronized on the
 * instance, while attributes and temporary files use synchronized collections. merge folds another
 * context's set values into this one.
 */
package blackboard.platform.context.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.Context;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.security.SystemRole;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.platform.workctx.WorkContextInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The context kept by {@link ContextManagerServerImpl} for a thread: the installation, and the course,
 * user, group and content that the current request or job works on.
 * <p>
 * Keys (ids) are set when the context is made, read from the request by {@link #resolveKeys()}, or set
 * later; the objects they name are loaded on first use and kept. A context counts how many times it
 * has been set on its thread, so nested set and release calls pair up.
 */
public class ContextImpl implements Context
{
  /** Request parameter naming the course. */
  public static final String COURSE_ID_PARAM = "course_id";
  /** Request parameter naming the content item. */
  public static final String CONTENT_ID_PARAM = "content_id";
  /** Request parameter naming the group. */
  public static final String GROUP_ID_PARAM = "group_id";
  /** Request parameter naming the tab. */
  public static final String TAB_ID_PARAM = "tabId";
  /** Request parameter naming the tab's tab group. */
  public static final String TAB_TAB_GROUP_ID_PARAM = "tab_tab_group_id";
  /** HTTP session attribute holding the locale a guest chose. */
  public static final String GUEST_SESSION_LOCALE_ATTR = "blackboard.platform.context.guestSessionLocale";
  /** Context attribute holding the id of the work context. */
  public static final String WORK_CONTEXT_ATTR = "work_context";
  /** Context attribute holding the navigation items of the current page (a List of NavigationItem). */
  public static final String NAVIGATION_BRIDGE_ATTR = "navigation_bridge_list";

  /**
   * Data type that getTabTabGroupId uses to parse the tab_tab_group_id request parameter into an
   * Id.
   */
  private static final DataType TAB_TAB_GROUP_DATA_TYPE = new DataType("blackboard.data.navigation.TabTabGroup");

  /**
   * Each key field starts as Id.UNSET_ID and is written only through orUnset or from another
   * non-null key, so the key fields are never null.
   */
  private Id _virtualHostId = Id.UNSET_ID;
  /**
   * Host and installation are either given to a constructor or found by getVirtualHost and
   * getVirtualInstallation and then kept.
   */
  private VirtualHost _virtualHost;
  private VirtualInstallation _virtualInstallation;

  private Id _courseId = Id.UNSET_ID;
  private Id _userId = Id.UNSET_ID;
  private Id _groupId = Id.UNSET_ID;
  private Id _contentId = Id.UNSET_ID;
  /**
   * Kept apart from _userId: setUserId and setUser never clear the service user.
   */
  private Id _serviceUserId = Id.UNSET_ID;

  /**
   * Objects named by the keys; null means not loaded yet or not found, and the getter tries the
   * load again.
   */
  private Course _course;
  private User _user;
  private User _serviceUser;
  /**
   * Depends on both the course key and the user key, so the course and user setters all clear it.
   */
  private CourseMembership _courseMembership;
  private Group _group;
  /**
   * Found through the course membership; setGroupId, setUserId and setUser clear it.
   */
  private GroupMembership _groupMembership;
  private Content _content;

  private HttpServletRequest _request;
  private BbSession _session;
  /**
   * Set by resolveKeys; hasResolvedKeysFromRequest only trusts it together with the same request
   * object.
   */
  private boolean _keysResolved;

  /**
   * Synchronized wrappers let attributes and temporary files change without the instance lock;
   * bulk copies lock the wrapper itself.
   */
  private final Map<String, Object> _attributes = Collections.synchronizedMap(new HashMap<String, Object>());
  private final List<File> _temporaryFiles = Collections.synchronizedList(new ArrayList<File>());
  private OverrideType _contextOverride;
  private String _requestId;
  /**
   * How many times the context is currently set on its thread; only incRefCount and decRefCount
   * change it.
   */
  private int _refCount;

  /**
   * A context for the given keys; any of them may be {@link Id#UNSET_ID} or null.
   */
  public ContextImpl(Id virtualHostId, Id courseId, Id userId, Id groupId, Id contentId)
  {
    // A null argument becomes UNSET_ID, so a context that knows only some keys still has non-null
    // keys.
    _virtualHostId = orUnset(virtualHostId);
    _courseId = orUnset(courseId);
    _userId = orUnset(userId);
    _groupId = orUnset(groupId);
    _contentId = orUnset(contentId);
  }

  /**
   * A context for a virtual host and installation; either may be null.
   */
  public ContextImpl(VirtualHost virtualHost, VirtualInstallation virtualInstallation)
  {
    _virtualHost = virtualHost;
    _virtualInstallation = virtualInstallation;
    // The id is copied only when the host has one; otherwise _virtualHostId stays unset and
    // hostKey uses the host name instead.
    if (virtualHost != null && virtualHost.getId() != null)
    {
      _virtualHostId = virtualHost.getId();
    }
  }

  /**
   * A context for a virtual installation.
   */
  public ContextImpl(VirtualInstallation virtualInstallation)
  {
    this(null, virtualInstallation);
  }

  /**
   * A context for a web request; call {@link #resolveKeys()} to read its keys.
   */
  public ContextImpl(HttpServletRequest request)
  {
    // Only the request is kept; the keys stay unset until resolveKeys runs, and the host and
    // session come from the request when first asked for.
    _request = request;
  }

  private static Id orUnset(Id id)
  {
    return (id == null) ? Id.UNSET_ID : id;
  }

  // ---------------------------------------------------------------- reference count and merging

  public synchronized int incRefCount()
  {
    // Returns the new count, so the first set turns 0 into 1.
    return ++_refCount;
  }

  public synchronized int decRefCount()
  {
    // Returns the count after the decrement, so the release paired with the first set turns 1 into
    // 0.
    return --_refCount;
  }

  public synchronized int getRefCount()
  {
    return _refCount;
  }

  /**
   * Takes over the keys, objects and request that the other context has set; keys the other context
   * does not set stay as they are.
   */
  public synchronized void merge(ContextImpl other)
  {
    // The request and its resolved flag are taken together, so hasResolvedKeysFromRequest answers
    // for the new request.
    if (other._request != null)
    {
      _request = other._request;
      _keysResolved = other._keysResolved;
    }
    if (other._session != null)
    {
      _session = other._session;
    }
    // A host, as an object or a valid id, brings its installation with it; an installation alone
    // replaces this one and clears the host, so getVirtualHost finds the host again.
    if (other._virtualHost != null || Id.isValid(other._virtualHostId))
    {
      _virtualHostId = other._virtualHostId;
      _virtualHost = other._virtualHost;
      _virtualInstallation = other._virtualInstallation;
    }
    else if (other._virtualInstallation != null)
    {
      _virtualInstallation = other._virtualInstallation;
      _virtualHost = null;
      _virtualHostId = Id.UNSET_ID;
    }
    // Each key goes through its setter first, which clears the memberships that depend on it; then
    // the other context's loaded object, possibly null, is taken over.
    if (Id.isValid(other._courseId))
    {
      setCourseId(other._courseId);
      _course = other._course;
    }
    if (Id.isValid(other._userId))
    {
      setUserId(other._userId);
      _user = other._user;
    }
    if (Id.isValid(other._groupId))
    {
      setGroupId(other._groupId);
      _group = other._group;
    }
    if (Id.isValid(other._contentId))
    {
      setContentId(other._contentId);
      _content = other._content;
    }
    // Same-named attributes are overwritten; attributes that only this context has are kept.
    _attributes.putAll(other._attributes);
  }

  /**
   * @return true when the keys of this request have already been read
   */
  public synchronized boolean hasResolvedKeysFromRequest(HttpServletRequest request)
  {
    // The request is compared by identity, so a different request object gives false even for the
    // same URL.
    return _keysResolved && request != null && request == _request;
  }

  /**
   * Reads the course, group and content ids from the request parameters and the user from the
   * request's session.
   */
  public synchronized void resolveKeys()
  {
    // With no request there is nothing to read, and _keysResolved stays false.
    if (_request == null)
    {
      return;
    }
    // A missing, blank or unparsable parameter gives UNSET_ID, and the key that was already set
    // stays as it is.
    Id courseId = parseId(Course.DATA_TYPE, _request.getParameter(COURSE_ID_PARAM));
    if (Id.isValid(courseId))
    {
      setCourseId(courseId);
    }
    Id groupId = parseId(Group.DATA_TYPE, _request.getParameter(GROUP_ID_PARAM));
    if (Id.isValid(groupId))
    {
      setGroupId(groupId);
    }
    Id contentId = parseId(Content.DATA_TYPE, _request.getParameter(CONTENT_ID_PARAM));
    if (Id.isValid(contentId))
    {
      setContentId(contentId);
    }
    // Only an authenticated session with a valid user id sets the user; any other session leaves
    // the user key as it was.
    BbSession session = getSession();
    if (session != null && session.isAuthenticated() && Id.isValid(session.getUserId()))
    {
      setUserId(session.getUserId());
    }
    // The request counts as read even when no key was found in it.
    _keysResolved = true;
  }

  private static Id parseId(DataType dataType, String value)
  {
    // Surrounding spaces are trimmed; blank text, or a value that Id.generateId rejects with a
    // checked or runtime exception, gives UNSET_ID instead of an error.
    if (value == null || value.trim().length() == 0)
    {
      return Id.UNSET_ID;
    }
    try
    {
      return Id.generateId(dataType, value.trim());
    }
    catch (PersistenceException | RuntimeException e)
    {
      return Id.UNSET_ID;
    }
  }

  // ---------------------------------------------------------------- setters

  public synchronized void setCourseId(Id courseId)
  {
    _courseId = orUnset(courseId);
    // A new course key drops the loaded course and the course membership; the group and group
    // membership are left as they are.
    _course = null;
    _courseMembership = null;
  }

  public synchronized void setCourse(Course course)
  {
    _course = course;
    // The key follows the object; a null course, or one with a null id, unsets the course key.
    _courseId = (course == null) ? Id.UNSET_ID : orUnset(course.getId());
    _courseMembership = null;
  }

  public synchronized void setUserId(Id userId)
  {
    // A new user key drops the loaded user and both memberships, because both are looked up
    // through the user.
    _userId = orUnset(userId);
    _user = null;
    _courseMembership = null;
    _groupMembership = null;
  }

  public synchronized void setUser(User user)
  {
    _user = user;
    _userId = (user == null) ? Id.UNSET_ID : orUnset(user.getId());
    _courseMembership = null;
    _groupMembership = null;
  }

  public synchronized void setGroupId(Id groupId)
  {
    _groupId = orUnset(groupId);
    // A new group key drops the loaded group and the group membership.
    _group = null;
    _groupMembership = null;
  }

  public synchronized void setContentId(Id contentId)
  {
    _contentId = orUnset(contentId);
    // A new content key drops the loaded content item.
    _content = null;
  }

  public synchronized void setServiceUserId(Id serviceUserId)
  {
    _serviceUserId = orUnset(serviceUserId);
    // A new service user key drops the loaded service user.
    _serviceUser = null;
  }

  public synchronized void setSession(BbSession session)
  {
    _session = session;
  }

  // ---------------------------------------------------------------- system

  @Override
  public synchronized VirtualHost getVirtualHost() throws VirtualSystemException
  {
    // The host is looked up in this order: by host id, by the request's server name, as the first
    // host of the installation (or the default host when it has none), and finally as the default
    // host. The result is kept, so later changes to the request or installation do not change it.
    if (_virtualHost == null)
    {
      VirtualInstallationManager vim = VirtualInstallationManagerFactory.getInstance();
      if (Id.isValid(_virtualHostId))
      {
        _virtualHost = vim.getVirtualHostById(_virtualHostId);
      }
      else if (_request != null)
      {
        _virtualHost = vim.getVirtualHost(_request.getServerName());
      }
      else if (_virtualInstallation != null && _virtualInstallation.getId() != null)
      {
        List<VirtualHost> hosts = vim.getVirtualHostsByVirtualInstallation(_virtualInstallation);
        _virtualHost = hosts.isEmpty() ? vim.getDefaultVirtualHost() : hosts.get(0);
      }
      else
      {
        _virtualHost = vim.getDefaultVirtualHost();
      }
    }
    return _virtualHost;
  }

  @Override
  public synchronized VirtualInstallation getVirtualInstallation() throws VirtualSystemException
  {
    if (_virtualInstallation == null)
    {
      VirtualInstallationManager vim = VirtualInstallationManagerFactory.getInstance();
      // The installation comes from the host, so this call may run the host lookup first.
      _virtualInstallation = vim.getVirtualInstallationById(getVirtualHost().getVirtualInstallationId());
    }
    return _virtualInstallation;
  }

  @Override
  public AuditContainer getAuditContainer()
  {
    // Made fresh on each call from the current user key and client address; outside a request the
    // address is null.
    return new AuditContainer(getUserId(), getIPAddress());
  }

  @Override
  public boolean hasSystemContext()
  {
    // Also true with nothing known but a running virtual installation manager, because
    // getVirtualHost can then fall back to the default host.
    return _virtualHost != null || _virtualInstallation != null || Id.isValid(_virtualHostId) || _request != null
           || BbServiceManager.isServiceInitialized(VirtualInstallationManager.class.getName());
  }

  // ---------------------------------------------------------------- course

  @Override
  public Id getCourseId()
  {
    return _courseId;
  }

  @Override
  public synchronized Course getCourse()
  {
    // A missing course gives null and nothing is kept, so the next call tries the load again;
    // other persistence errors are thrown as runtime exceptions.
    if (_course == null && Id.isValid(_courseId))
    {
      try
      {
        _course = CourseDbLoader.Default.getInstance().loadById(_courseId);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    return _course;
  }

  @Override
  public synchronized CourseMembership getCourseMembership()
  {
    // Needs both a course key and a user key; with either one unset the result is null.
    if (_courseMembership == null && Id.isValid(_courseId) && Id.isValid(_userId))
    {
      try
      {
        _courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(_courseId, _userId);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    return _courseMembership;
  }

  @Override
  public boolean hasCourseContext()
  {
    return Id.isValid(_courseId);
  }

  // ---------------------------------------------------------------- user

  @Override
  public Id getUserId()
  {
    return _userId;
  }

  @Override
  public synchronized User getUser()
  {
    if (_user == null && Id.isValid(_userId))
    {
      _user = loadUser(_userId);
    }
    return _user;
  }

  private static User loadUser(Id userId)
  {
    try
    {
      // Used by getUser, getSessionUser and getServiceUser: a missing user gives null, and other
      // persistence errors are thrown unchecked.
      return UserDbLoader.Default.getInstance().loadById(userId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @return the user of the session, or the context's user when there is no session
   */
  @Override
  public User getSessionUser()
  {
    BbSession session = getSession();
    // When the session's user is the context's user, the loaded user is reused; a different
    // session user is loaded again on every call and never kept.
    if (session != null && Id.isValid(session.getUserId()))
    {
      if (session.getUserId().equals(_userId))
      {
        return getUser();
      }
      return loadUser(session.getUserId());
    }
    return getUser();
  }

  /**
   * @return the locale code of the context's user, or null
   */
  @Override
  public String getLocale()
  {
    // Loads the user if needed; with no user the locale is null.
    User user = getUser();
    return (user == null) ? null : user.getLocale();
  }

  @Override
  public boolean hasUserContext()
  {
    return Id.isValid(_userId);
  }

  @Override
  public Id getServiceUserId()
  {
    return _serviceUserId;
  }

  @Override
  public synchronized User getServiceUser()
  {
    // Loaded on first use like the context user, through the same loadUser.
    if (_serviceUser == null && Id.isValid(_serviceUserId))
    {
      _serviceUser = loadUser(_serviceUserId);
    }
    return _serviceUser;
  }

  @Override
  public boolean hasServiceUserContext()
  {
    return Id.isValid(_serviceUserId);
  }

  // ---------------------------------------------------------------- group

  @Override
  public Id getGroupId()
  {
    return _groupId;
  }

  @Override
  public synchronized Group getGroup()
  {
    // A missing group gives null without keeping anything, so the next call tries the load again.
    if (_group == null && Id.isValid(_groupId))
    {
      try
      {
        _group = GroupDAO.get().loadById(_groupId);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    return _group;
  }

  /**
   * @return the membership, in the context's group, of the user's course membership, or null
   */
  @Override
  public synchronized GroupMembership getGroupMembership()
  {
    // Goes through every membership of the group and takes the one whose course membership id
    // matches the user's course membership. With no course membership, or no match, the result is
    // null and the search runs again on the next call.
    if (_groupMembership == null && Id.isValid(_groupId))
    {
      CourseMembership cm = getCourseMembership();
      if (cm == null)
      {
        return null;
      }
      for (GroupMembership gm : GroupMembershipDAO.get().loadByGroupId(_groupId))
      {
        if (cm.getId().equals(gm.getCourseMembershipId()))
        {
          _groupMembership = gm;
          break;
        }
      }
    }
    return _groupMembership;
  }

  @Override
  public boolean hasGroupContext()
  {
    return Id.isValid(_groupId);
  }

  // ---------------------------------------------------------------- content

  @Override
  public Id getContentId()
  {
    return _contentId;
  }

  @Override
  public synchronized Content getContent()
  {
    if (_content == null && Id.isValid(_contentId))
    {
      try
      {
        _content = ContentDbLoader.Default.getInstance().loadById(_contentId);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    return _content;
  }

  /**
   * @return the content item when it is marked available, otherwise null
   */
  @Override
  public Content getAvailableContent()
  {
    Content content = getContent();
    // An item that exists but is not marked available gives null, the same as a missing item.
    return (content != null && content.getIsAvailable()) ? content : null;
  }

  @Override
  public boolean hasContentContext()
  {
    return Id.isValid(_contentId);
  }

  // ---------------------------------------------------------------- request

  @Override
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  @Override
  public boolean hasRequestContext()
  {
    return _request != null;
  }

  @Override
  public HttpSession getHttpSession()
  {
    // getSession(false) never creates an HTTP session just to read from it.
    return (_request == null) ? null : _request.getSession(false);
  }

  @Override
  public String getRequestParameter(String key)
  {
    return (_request == null) ? null : _request.getParameter(key);
  }

  @Override
  public Object getRequestAttribute(String name)
  {
    return (_request == null) ? null : _request.getAttribute(name);
  }

  /**
   * @return the host name the request was sent to, or the virtual host's name outside a request
   */
  @Override
  public String getHostName()
  {
    if (_request != null)
    {
      // A request takes precedence over the virtual host; outside a request, looking up the host
      // may go to the database.
      return _request.getServerName();
    }
    VirtualHost host = getVirtualHost();
    return (host == null) ? null : host.getHostname();
  }

  @Override
  public String getRequestUrl()
  {
    if (_request == null)
    {
      return null;
    }
    // Adds the query when there is one, so a URL ending in /page with the query a=1 becomes
    // /page?a=1.
    StringBuffer url = _request.getRequestURL();
    String query = _request.getQueryString();
    return (query == null) ? url.toString() : url.append('?').append(query).toString();
  }

  @Override
  public String getIPAddress()
  {
    return (_request == null) ? null : _request.getRemoteAddr();
  }

  @Override
  public String getBrowserLocale()
  {
    // The request's Locale as text, such as en_US; null outside a request or when the request has
    // no locale.
    return (_request == null || _request.getLocale() == null) ? null : _request.getLocale().toString();
  }

  @Override
  public String getGuestSessionLocale()
  {
    HttpSession session = getHttpSession();
    return (session == null) ? null : (String) session.getAttribute(GUEST_SESSION_LOCALE_ATTR);
  }

  // ---------------------------------------------------------------- session, security, navigation

  /**
   * @return the session set on the context, or the session of the request
   */
  @Override
  public synchronized BbSession getSession()
  {
    // The request's session is fetched only while the session manager service is running, and is
    // then kept; a session given by setSession or merge takes precedence.
    if (_session == null && _request != null
        && BbServiceManager.isServiceInitialized(BbSessionManagerService.class.getName()))
    {
      _session = BbSessionManagerServiceFactory.getInstance().getSession(_request);
    }
    return _session;
  }

  /**
   * @return the entitlements of the user's system role and, in a course, of the course role
   */
  @Override
  public Entitlements getEntitlements()
  {
    // Adds the system role's entitlements first, then the course role's; a system role identifier
    // that SystemRole.Ident does not know adds nothing.
    Entitlements result = new Entitlements();
    User user = getUser();
    if (user != null && user.getSystemRole() != null)
    {
      SystemRole.Ident ident = SystemRole.Ident.fromIdentifier(user.getSystemRole().getIdentifier());
      SystemRole role = (ident == null) ? null : ident.getSystemRole();
      if (role != null)
      {
        for (Entitlement e : role.getEntitlements())
        {
          result.add(e);
        }
      }
    }
    CourseMembership cm = getCourseMembership();
    if (cm != null && cm.getRole() != null)
    {
      for (Entitlement e : cm.getRole().getEntitlements())
      {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * @return the scopes the context's permissions apply to, the narrowest first: content, group,
   *         course
   */
  @Override
  public List<SecurityContext> getSecurityContexts()
  {
    List<SecurityContext> contexts = new ArrayList<SecurityContext>();
    // The order of this array gives the narrowest-first order; each valid key becomes a
    // SecurityContext that returns that key.
    for (Id id : new Id[] { _contentId, _groupId, _courseId })
    {
      if (Id.isValid(id))
      {
        contexts.add(() -> id);
      }
    }
    return contexts;
  }

  /**
   * @return the navigation items stored under {@value #NAVIGATION_BRIDGE_ATTR}, or an empty list
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<NavigationItem> getNavigationBridgeList()
  {
    Object list = getAttribute(NAVIGATION_BRIDGE_ATTR);
    // Anything other than a List under the attribute gives an empty list; the elements are not
    // checked.
    return (list instanceof List) ? (List<NavigationItem>) list : Collections.<NavigationItem> emptyList();
  }

  @Override
  public Id getTabId()
  {
    // Parsed from the request on every call and not kept; outside a request the result is
    // UNSET_ID.
    return parseId(Tab.DATA_TYPE, getRequestParameter(TAB_ID_PARAM));
  }

  @Override
  public Id getTabTabGroupId()
  {
    return parseId(TAB_TAB_GROUP_DATA_TYPE, getRequestParameter(TAB_TAB_GROUP_ID_PARAM));
  }

  /**
   * @return the work context whose id is stored under {@value #WORK_CONTEXT_ATTR}, or null
   */
  @Override
  public WorkContextInfo getWorkContext()
  {
    Object id = getAttribute(WORK_CONTEXT_ATTR);
    // Only a valid Id counts, and each call makes a new WorkContextInfo.
    return (id instanceof Id && Id.isValid((Id) id)) ? new WorkContextInfo((Id) id) : null;
  }

  // ---------------------------------------------------------------- attributes and the rest

  @Override
  public void setAttribute(String attributeName, Object attributeValue)
  {
    _attributes.put(attributeName, attributeValue);
  }

  @Override
  public Object getAttribute(String attributeName)
  {
    return _attributes.get(attributeName);
  }

  @Override
  public Map<String, Object> getAttributes()
  {
    // The copy is made under the wrapper's lock, so concurrent puts cannot change it while
    // copying; the caller gets its own map.
    synchronized (_attributes)
    {
      return new HashMap<String, Object>(_attributes);
    }
  }

  @Override
  public Object removeAttribute(String attributeName)
  {
    return _attributes.remove(attributeName);
  }

  @Override
  public synchronized String getRequestId()
  {
    // A random UUID is made on the first call and kept, so every later call on this context
    // returns the same id.
    if (_requestId == null)
    {
      _requestId = UUID.randomUUID().toString();
    }
    return _requestId;
  }

  @Override
  public void setContextOverride(OverrideType overrideType)
  {
    _contextOverride = overrideType;
  }

  @Override
  public OverrideType getContextOverride()
  {
    return _contextOverride;
  }

  @Override
  public void registerTemporaryFile(File temp)
  {
    if (temp != null)
    {
      _temporaryFiles.add(temp);
    }
  }

  /**
   * Deletes the registered temporary files (folders with their contents).
   */
  @Override
  public void purgeTemporaryFiles()
  {
    List<File> files;
    // The list is copied and cleared under its lock and the files are deleted outside it, so files
    // registered during the deletion wait for the next purge.
    synchronized (_temporaryFiles)
    {
      files = new ArrayList<File>(_temporaryFiles);
      _temporaryFiles.clear();
    }
    for (File f : files)
    {
      delete(f);
    }
  }

  private static void delete(File f)
  {
    // Children are deleted before their folder, because File.delete does not remove a folder that
    // is not empty; listFiles returns null for plain files and missing paths, which ends the
    // recursion.
    File[] children = f.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        delete(child);
      }
    }
    f.delete();
  }

  /**
   * Two contexts are equal when they serve the same request (or both none) and have the same
   * installation, course, user, group and content keys.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof ContextImpl))
    {
      return false;
    }
    ContextImpl o = (ContextImpl) obj;
    // The request is compared by identity, and the host through hostKey, so the host id, the host
    // name or the installation's uid may decide.
    return _request == o._request && Objects.equals(hostKey(), o.hostKey()) && Objects.equals(_courseId, o._courseId)
           && Objects.equals(_userId, o._userId) && Objects.equals(_groupId, o._groupId)
           && Objects.equals(_contentId, o._contentId);
  }

  private Object hostKey()
  {
    // Uses the host id first, then the host name, then the installation's uid; null when none of
    // them is known.
    if (Id.isValid(_virtualHostId))
    {
      return _virtualHostId;
    }
    if (_virtualHost != null)
    {
      return _virtualHost.getHostname();
    }
    return (_virtualInstallation == null) ? null : _virtualInstallation.getBbUid();
  }

  @Override
  public int hashCode()
  {
    // Leaves out the request that equals also compares, which still gives equal contexts equal
    // hashes.
    return Objects.hash(hostKey(), _courseId, _userId, _groupId, _contentId);
  }

  @Override
  public String toString()
  {
    // Shows only the keys, the request URI and the reference count; nothing is loaded to build it.
    return "Context[host=" + hostKey() + ", course=" + _courseId + ", user=" + _userId + ", group=" + _groupId
           + ", content=" + _contentId + ", request=" + (_request == null ? "none" : _request.getRequestURI())
           + ", refCount=" + _refCount + "]";
  }
}
