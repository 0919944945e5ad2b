package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.security.Provider;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entitlement checks for the current user, a given user or the service user, plus login redirect
 * and code source registration.
 */
public interface AccessManagerService extends CorePlatformService, SingletonService
{

  /**
   * Checks the user entitlement without a current course context
   * @param entitlement
   */
  public boolean userHasEntitlement(String entitlement);

  /**
   * Checks the user entitlement without a current course context
   * @param entitlement
   */
  public boolean userHasEntitlement(Entitlement entitlement);

  /**
   * Checks the user entitlement in the given context
   * @param entitlement
   */
  public boolean userHasEntitlement(Entitlement entitlement, Id contextId);

  /**
   * Checks the user entitlement in the context of the given owner
   * @param entitlement
   */
  public boolean userHasEntitlement(Entitlement entitlement, Identifiable contextOwner);

  /**
   * Checks whether the user has any of the given entitlements
   * @param entitlement
   */
  public boolean userHasAnyEntitlements(String[] entitlement);

  /**
   * Checks whether the user has any of the given entitlements in the given context
   * @param entitlement
   */
  public boolean userHasAnyEntitlements(String[] entitlement, Id contextId);


  /**
   * Checks whether the user has all of the given entitlements
   */
  public boolean userHasAllEntitlements(String[] entitlement);


  /**
   * Checks entitlement given user and course membership
   */
  public boolean userHasEntitlement(User user, CourseMembership courseMembership,
      Entitlement entitlement);


  /**
   * checks entitlement with context
   * @param entitlement
   */
  public boolean userHasEntitlementInContext(String entitlement, Id contextId);


  /**
   * checks entitlement with context
   * @param entitlement
   */
  public boolean userHasEntitlementInContext(Entitlement entitlement, Id contextId);

  /**
   * checks for any entitlement with context
   * @param entitlement
   */
  public boolean userHasAnyEntitlementInContext(Id contextId, String... entitlement);

  /**
   * Returns the user's entitlements in the given context
   */
  public Set<String> getUserEntitlementsInContext(Id contextId, String... entitlement);


  /**
   * Creates a redirect URL to send the user to login. You must redirect to the
   * generated URL to end up with a valid session and correct return destination.
   *
   * @param request the original http request
   * @param response the current http response
   * @throws IOException
   */
  void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException;

  /**
   * Add this jar so that its internal stuff can be secured
   */
  public void registerCodeSource(File jarFile, PermissionCollection perms) throws IOException;

  /**
   * Remove this jar from the registered code sources.
   */
  public void removeCodeSource(File jarFile);

  /**
   * Returns the currently configured security provider.
   */
  public Provider getConfiguredProvider();

  /**
   * Returns true when the given user has any of the specified entitlements in the given group.
   * @param userid
   * @param groupid
   * @param entitlements
   */
  boolean userHasAnyEntitlementsInGroup(Id userid, Id groupid, String[] entitlements);

  /**
   * Checks whether the service user has the given entitlement
   * @param entitlement
   */
  public boolean serviceUserHasEntitlement(String entitlement);

  /**
   * Checks whether the service user has the given entitlement
   * @param ent
   */
  public boolean serviceUserHasEntitlement(Entitlement ent);

  /**
   * @param userId
   * @param e
   * @return ids of the courses in which the user has the given entitlement
   */
  public Set<Id> getCourseIdsWithEntitlement(Id userId, Entitlement e);

  /**
   * Checks user entitlement in a context.
   * @param userId
   * @param contextId
   * @param ent
   */
  public boolean userHasEntitlement(Id userId, Id contextId, Entitlement ent);
}
