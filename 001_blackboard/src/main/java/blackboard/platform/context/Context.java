package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.session.BbSession;

import java.util.List;
import java.util.Map;

/**
 * A context contains information relevant to an in process server request. The information a context is
 * categorized into one of several sub-interfaces. A Context may contain one or more sub-contexts. A context
 * is obtained from the {@link ContextManager#getContext()}.
 *
 */
@PublicAPI
public interface Context extends ContentContext, GroupContext, UserContext, CourseContext, SystemContext, RequestContext, Entitled,
    NavigationContext, TemporaryFileContext, ServiceUserContext
{
  /**
   * Parameter name for the context id
   */
  public static final String PARAM_NAME = "bbContext";

  /**
   * Determines if the request is within the context of a content item
   * 
   * @return true if there is a {@link ContentContext}, false otherwise
   */
  boolean hasContentContext();

  /**
   * Determines if the request is within the context of a User Tab
   * 
   * @return true if there is a UserContext, false otherwise
   */
  boolean hasUserContext();

  /**
   * 
   * Determines if the request is within the context of a Service User
   *
   * @return True if is service user context, otherwise false.
   */
  boolean hasServiceUserContext();

  /**
   * Determines if the request is within the context of a Course
   * 
   * @return true if there is a CourseContext, false otherwise
   */
  boolean hasCourseContext();

  /**
   * Determines if the request is within the context of a Group
   * 
   * @return true if there is a GroupContext, false otherwise
   */
  boolean hasGroupContext();

  /**
   * Determines if the request is within the context of the System tabs
   * 
   * @return true if there is a SystemContext, false otherwise
   */
  boolean hasSystemContext();

  /**
   * Determines if the request is within the context a web request
   * 
   * @return true if there is a {@link RequestContext}, false otherwise
   */
  boolean hasRequestContext();

  /**
   * If the context was created by a web request, adds the specified attribute
   * to the context's collection of attributes.
   * 
   * @param attributeName
   * @param attributeValue
   * 
   * @throws java.lang.IllegalArgumentException
   *             If the context was not created by a web request. To avoid an
   *             exception, check for the presence of a request context
   *             beforehand by calling {@link #hasRequestContext()}.
   */
  void setAttribute(String attributeName, Object attributeValue);

  /**
   * If the context was created by a web request, gets the specified attribute.
   * The returned value will only that which was previously set with
   * {@link #setAttribute(String, Object)}.
   * 
   * @param attributeName
   * 
   * @throws java.lang.IllegalArgumentException
   *             If the context was not created by a web request. To avoid an
   *             exception, check for the presence of a request context
   *             beforehand by calling {@link #hasRequestContext()}.
   */
  Object getAttribute(String attributeName);

  /**
   * If the context was created by a web request, gets the context's entire
   * collection of attributes. The returned map is simply retrieved from the
   * context and does not represent a copy of the attributes.
   * 
   * @throws java.lang.IllegalArgumentException
   *             If the context was not created by a web request. To avoid an
   *             exception, check for the presence of a request context
   *             beforehand by calling {@link #hasRequestContext()}.
   */
  Map<String, Object> getAttributes();

  /**
   * If the context was created by a web request, removes the specified
   * attribute from the context's collection of attributes.
   * 
   * @throws java.lang.IllegalArgumentException
   *             If the context was not created by a web request. To avoid an
   *             exception, check for the presence of a request context
   *             beforehand by calling {@link #hasRequestContext()}.
   */
  Object removeAttribute(String attributeName);

  /**
   * Returns the session associated with the context
   */
  BbSession getSession();

  /**
   * If the context was created by a web request, gets the id of the ServletRequest instance which created this context.
   * When called by the JSPs within a single requests, all the contexts would return the same value; but different value
   * will be returned depending on which servlet request the context is created from. If this is called within a portal
   * channel's context, you might get different ids although the calls are working on the same portal request.
   * 
   * @throws java.lang.IllegalArgumentException
   *             If the context was not created by a web request. To avoid an
   *             exception, check for the presence of a request context
   *             beforehand by calling {@link #hasRequestContext()}.
   */
  String getRequestId();

  /**
   * Set the context override for this Context instance. The override applies just to this specific context.
   * 
   * @param overrideType
   *          The override to apply.
   */
  void setContextOverride(OverrideType overrideType);

  /**
   * Return the context override for this Context instance. May return null if not set.
   * 
   * @return The override type.
   */
  OverrideType getContextOverride();

  /**
   * Returns a <b>read-only</b> list of the SecurityContexts expressed by this platform context.
   *
   * @return list of all attached SecurityContexts
   */
  List<SecurityContext> getSecurityContexts();

  /**
   * An enumeration of overrides which can be applied to the current context.
   * 
   *
   */
  public enum OverrideType
  {
    /**
     * These values are applied to a single Context instance through setContextOverride.
     * getContextOverride returns null when no override has been set.
     */
    ADMIN_PANEL,

    GLOBAL_NAV_AREA;
  }
}
