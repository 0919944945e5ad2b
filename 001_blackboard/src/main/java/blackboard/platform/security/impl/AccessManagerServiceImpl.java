/*
 * Answers entitlement checks from two sources: the entitlements of a user's system role, which
 * hold everywhere, and, when a course id is given, those of the user's role in that course. Each
 * public check picks a user (the context's user, the context's service user or one loaded by id)
 * and a course id, then calls getEntitlements. That method loads the system-role entitlements once
 * and the course-role ones at most once, and only when needed. Registered jar permissions are kept
 * in a map keyed by canonical jar URL, and the first registration installs a policy wrapper that
 * reads that map before the policy it replaced.
 */
package blackboard.platform.security.impl;

import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.AccessManagerService;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The access manager: answers entitlement checks from the roles' entitlement tables. A user holds
 * the entitlements of his system role (system_role_entitlement) everywhere, and in a course also
 * those of his course membership's role (course_role_entitlement). Checks for "the user" are made
 * for the user of the current context, in the context's course when it has one.
 * <p>
 * Also keeps the permissions of registered code sources (plug-in jars): once one is registered, a
 * policy that grants them in addition to the policy in force is installed.
 * <p>
 * Service parameter: <code>provider</code>, the name of the security provider to use (default:
 * the first installed one).
 */
public class AccessManagerServiceImpl implements AccessManagerService
{
  /**
   * Keyed by the URL of the jar's canonical file; a concurrent map because the installed policy
   * reads it during permission checks while registrations may change it.
   */
  private final Map<URL, PermissionCollection> _codeSources = new ConcurrentHashMap<>();
  /**
   * Makes installPolicy wrap the policy only once; it is never reset, so removing every code
   * source leaves the wrapper installed.
   */
  private volatile boolean _policyInstalled;
  /**
   * Null or blank means getConfiguredProvider uses the first installed provider.
   */
  private String _providerName;

  @Override
  public void serviceInit( ConfigurationService config )
  {
    _providerName = config.getBbProperty( "blackboard.service.accessmanager.param.provider" );
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return AccessManagerService.class;
  }

  // ---- the current user

  @Override
  public boolean userHasEntitlement( String entitlement )
  {
    return userHasEntitlement( new Entitlement( entitlement ) );
  }

  @Override
  public boolean userHasEntitlement( Entitlement entitlement )
  {
    // Uses the context's course id, so outside a course only the system role counts.
    return has( getContextUser(), getContext().getCourseId(), entitlement.getEntitlementUid() );
  }

  @Override
  public boolean userHasEntitlement( Entitlement entitlement, Id contextId )
  {
    return has( getContextUser(), contextId, entitlement.getEntitlementUid() );
  }

  @Override
  public boolean userHasEntitlement( Entitlement entitlement, Identifiable contextOwner )
  {
    // Only a Course or a CourseMembership yields a course; any other owner, or null, leaves
    // courseId null and only the system role is checked.
    Id courseId = null;
    if ( contextOwner instanceof Course )
    {
      courseId = contextOwner.getId();
    }
    else if ( contextOwner instanceof CourseMembership )
    {
      courseId = ( (CourseMembership) contextOwner ).getCourseId();
    }
    return has( getContextUser(), courseId, entitlement.getEntitlementUid() );
  }

  @Override
  public boolean userHasAnyEntitlements( String[] entitlements )
  {
    return userHasAnyEntitlements( entitlements, getContext().getCourseId() );
  }

  @Override
  public boolean userHasAnyEntitlements( String[] entitlements, Id contextId )
  {
    return !getEntitlements( getContextUser(), contextId, entitlements ).isEmpty();
  }

  @Override
  public boolean userHasAllEntitlements( String[] entitlements )
  {
    Set<String> held = getEntitlements( getContextUser(), getContext().getCourseId(), entitlements );
    // Compares with the number of distinct requested uids because held is a set: for {"a","a","b"}
    // both "a" and "b" must be held, and an empty array gives 0 == 0, so true.
    return held.size() == new HashSet<>( Arrays.asList( entitlements ) ).size();
  }

  @Override
  public boolean userHasEntitlementInContext( String entitlement, Id contextId )
  {
    return has( getContextUser(), contextId, entitlement );
  }

  @Override
  public boolean userHasEntitlementInContext( Entitlement entitlement, Id contextId )
  {
    return has( getContextUser(), contextId, entitlement.getEntitlementUid() );
  }

  @Override
  public boolean userHasAnyEntitlementInContext( Id contextId, String... entitlements )
  {
    return !getEntitlements( getContextUser(), contextId, entitlements ).isEmpty();
  }

  @Override
  public Set<String> getUserEntitlementsInContext( Id contextId, String... entitlements )
  {
    return getEntitlements( getContextUser(), contextId, entitlements );
  }

  // ---- a given user

  @Override
  public boolean userHasEntitlement( User user, CourseMembership courseMembership, Entitlement entitlement )
  {
    // Uses the given membership's role directly instead of looking the membership up; a null user
    // skips the system role, and a null membership or role gives false.
    String uid = entitlement.getEntitlementUid();
    if ( null != user && getSystemEntitlements( user ).has( uid ) )
    {
      return true;
    }
    return null != courseMembership && null != courseMembership.getRole()
           && getEntitlementLoader().loadByCourseRole( courseMembership.getRole() ).has( uid );
  }

  @Override
  public boolean userHasEntitlement( Id userId, Id contextId, Entitlement entitlement )
  {
    // An unknown user id makes loadUser return null, which getEntitlements treats as holding
    // nothing, so the answer is false.
    return has( loadUser( userId ), contextId, entitlement.getEntitlementUid() );
  }

  @Override
  public boolean userHasAnyEntitlementsInGroup( Id userId, Id groupId, String[] entitlements )
  {
    return !getEntitlements( loadUser( userId ), groupId, entitlements ).isEmpty();
  }

  @Override
  public boolean serviceUserHasEntitlement( String entitlement )
  {
    return serviceUserHasEntitlement( new Entitlement( entitlement ) );
  }

  @Override
  public boolean serviceUserHasEntitlement( Entitlement ent )
  {
    // Only the service user's system role counts; a context without a service user gives false.
    User serviceUser = getContext().getServiceUser();
    return null != serviceUser && getSystemEntitlements( serviceUser ).has( ent.getEntitlementUid() );
  }

  @Override
  public Set<Id> getCourseIdsWithEntitlement( Id userId, Entitlement e )
  {
    // Queries course-role entitlements only, so holding the entitlement through the system role
    // adds no courses. The linked set drops duplicate course ids and keeps row order;
    // try-with-resources closes the query helper.
    Set<Id> courseIds = new LinkedHashSet<>();
    String sql = "SELECT cu.crsmain_pk1 FROM course_users cu"
                 + " JOIN course_role_entitlement cre ON cre.course_role = cu.role"
                 + " WHERE cu.users_pk1 = ? AND cre.entitlement_uid = ?";
    try ( JdbcQueryHelper query = new JdbcQueryHelper( sql ) )
    {
      query.setId( 1, userId );
      query.setString( 2, e.getEntitlementUid() );
      query.executeQuery();
      while ( query.next() )
      {
        courseIds.add( query.getId( 1, Course.DATA_TYPE ) );
      }
    }
    return courseIds;
  }

  // ---- login, code sources, provider

  @Override
  public void sendLoginRedirect( HttpServletRequest request, HttpServletResponse response ) throws IOException
  {
    // Keeps the query string so the login URL carries the full requested address, e.g.
    // /a/b.jsp?x=1.
    String returnUrl = request.getRequestURI();
    if ( null != request.getQueryString() )
    {
      returnUrl += "?" + request.getQueryString();
    }
    response.sendRedirect( UrlUtil.generateLoginUrl( returnUrl, true ) );
  }

  @Override
  public void registerCodeSource( File jarFile, PermissionCollection perms ) throws IOException
  {
    // The key must equal a CodeSource location for the policy to find it, so the file is
    // canonicalized first; registering the same jar again replaces its permissions.
    _codeSources.put( jarFile.getCanonicalFile().toURI().toURL(), perms );
    installPolicy();
  }

  @Override
  public void removeCodeSource( File jarFile )
  {
    try
    {
      // Only drops the map entry; the wrapper stays installed and this jar falls back to the base
      // policy. A path that cannot be canonicalized becomes IllegalArgumentException, since the
      // method declares no IOException.
      _codeSources.remove( jarFile.getCanonicalFile().toURI().toURL() );
    }
    catch ( IOException e )
    {
      throw new IllegalArgumentException( "Not a file name: " + jarFile, e );
    }
  }

  @Override
  public Provider getConfiguredProvider()
  {
    // A name that is set but unknown throws instead of falling back; only null or blank uses the
    // first provider in preference order.
    if ( null != _providerName && !_providerName.trim().isEmpty() )
    {
      Provider provider = Security.getProvider( _providerName.trim() );
      if ( null == provider )
      {
        throw new IllegalStateException( "No security provider named " + _providerName );
      }
      return provider;
    }
    return Security.getProviders()[ 0 ];
  }

  /**
   * @return the permissions registered for the code source's location, or null
   */
  PermissionCollection getRegisteredPermissions( CodeSource codeSource )
  {
    // A null code source or location finds nothing.
    return null == codeSource || null == codeSource.getLocation() ? null : _codeSources.get( codeSource.getLocation() );
  }

  private synchronized void installPolicy()
  {
    // The wrapper captures the policy in force at the first registration; synchronized so two
    // concurrent first registrations cannot wrap twice.
    if ( !_policyInstalled )
    {
      Policy.setPolicy( new RegisteredCodeSourcePolicy( Policy.getPolicy() ) );
      _policyInstalled = true;
    }
  }

  /** Grants the registered code sources their permissions on top of the policy it wraps. */
  private class RegisteredCodeSourcePolicy extends Policy
  {
    private final Policy _base;

    RegisteredCodeSourcePolicy( Policy base )
    {
      _base = base;
    }

    @Override
    public PermissionCollection getPermissions( CodeSource codesource )
    {
      PermissionCollection registered = getRegisteredPermissions( codesource );
      // A registered jar gets its registered collection in place of the base policy's permissions,
      // while implies below checks both.
      return null != registered ? registered : _base.getPermissions( codesource );
    }

    @Override
    public boolean implies( ProtectionDomain domain, java.security.Permission permission )
    {
      PermissionCollection registered = getRegisteredPermissions( domain.getCodeSource() );
      // Grants when the registered collection implies the permission, otherwise defers to the base
      // policy.
      if ( null != registered && registered.implies( permission ) )
      {
        return true;
      }
      return _base.implies( domain, permission );
    }

    @Override
    public void refresh()
    {
      _base.refresh();
    }
  }

  // ---- the checks

  private static Context getContext()
  {
    return ContextManagerFactory.getInstance().getContext();
  }

  private static User getContextUser()
  {
    return getContext().getUser();
  }

  private boolean has( User user, Id courseId, String entitlementUid )
  {
    return !getEntitlements( user, courseId, entitlementUid ).isEmpty();
  }

  /**
   * @return those of the entitlements that the user holds: through his system role, or through his
   *         role in the course when a course is given
   */
  private Set<String> getEntitlements( User user, Id courseId, String... entitlementUids )
  {
    Set<String> held = new LinkedHashSet<>();
    // No user, or no uids to test, means nothing held, with no database access.
    if ( null == user || null == entitlementUids || entitlementUids.length == 0 )
    {
      return held;
    }
    // Tested first, so a uid found here never needs the course lookup.
    Entitlements system = getSystemEntitlements( user );
    Entitlements course = null;
    for ( String uid : entitlementUids )
    {
      if ( system.has( uid ) )
      {
        held.add( uid );
        continue;
      }
      // Loaded at most once per call and only when some uid is missing from the system role; with
      // no course id this is an empty set.
      if ( null == course )
      {
        course = getCourseEntitlements( user, courseId );
      }
      if ( course.has( uid ) )
      {
        held.add( uid );
      }
    }
    return held;
  }

  private Entitlements getSystemEntitlements( User user )
  {
    User.SystemRole role = user.getSystemRole();
    if ( null == role )
    {
      // A user without a system role, or one whose identifier is not in the role table, holds no
      // system entitlements; other database failures propagate unchecked.
      return new Entitlements();
    }
    try
    {
      SystemRole systemRole = SystemRoleDbLoader.Default.getInstance().loadByIdentifier( role.getIdentifier() );
      return systemRole.getEntitlements();
    }
    catch ( KeyNotFoundException e )
    {
      return new Entitlements();
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( "Unable to load system role " + role.getIdentifier(), e );
    }
  }

  private Entitlements getCourseEntitlements( User user, Id courseId )
  {
    // An unset course or user id gives no entitlements without querying.
    if ( null == courseId || !courseId.isSet() || null == user.getId() || !user.getId().isSet() )
    {
      return new Entitlements();
    }
    try
    {
      CourseMembership membership = CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseAndUserId( courseId, user.getId() );
      if ( null == membership.getRole() )
      {
        return new Entitlements();
      }
      return getEntitlementLoader().loadByCourseRole( membership.getRole() );
    }
    catch ( KeyNotFoundException e )
    {
      // No membership in the course means no course entitlements.
      return new Entitlements();
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( "Unable to load the membership of the user in " + courseId, e );
    }
  }

  private static EntitlementDbLoader getEntitlementLoader()
  {
    try
    {
      return EntitlementDbLoader.Default.getInstance();
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( "No entitlement loader", e );
    }
  }

  private static User loadUser( Id userId )
  {
    try
    {
      return UserDbLoader.Default.getInstance().loadById( userId );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( "Unable to load user " + userId, e );
    }
  }
}
