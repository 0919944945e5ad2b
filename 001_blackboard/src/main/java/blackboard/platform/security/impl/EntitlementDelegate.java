package blackboard.platform.security.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;

import java.io.Serializable;

/**
 * Delegation wrapper for all basic entitlement functions. Some delegates may
 * choose to override this to add additional functions that rely on the
 * underlying (primary) entitlement. Some delegates may instead choose to extend
 * this and add new methods.
 * <p>
 * Use it like:
 * 
 * <pre>
 * Entitlement.GRADEBOOK_VIEW.getDelegate().isEntitled()
 * </pre>
 * 
 */
public class EntitlementDelegate implements IEntitlement, Serializable
{

  /** Unique identifier */
  private static final long serialVersionUID = 3070460642887196623L;
  
  /** Entitlement's unique identifier */
  protected final String _uid;
  
  /**
   * Sole constructor.
   * 
   * @param uid
   *          Entitlement's unique identifier
   */
  public EntitlementDelegate(String uid)
  {
    _uid = uid;
  }
  

  /**
   * Returns itself, so callers of getDelegate on a delegate keep working with this object.
   */
  public EntitlementDelegate getDelegate()
  {
    return this;
  }

  

  /**
   * Return whether the current user has the specified entitlements in a context
   * course with the specified entitlements.
   * 
   * @return true if the user is entitled, false otherwise
   */
  public boolean isEntitled()
  {
    // Resolves the uid through getEntitlementUid, so subclasses that override it change which
    // entitlement is checked.
    return SecurityUtil.userHasEntitlement(getEntitlementUid());
  }

  /**
   * Return whether the current user is entitled when enrolled in the
   * entitlement's specified course. Instructors/assistants should use
   * Entitlement.XXX.getDelegate().isEntitled() instead.
   * 
   * @param courseId
   *          The specified course id
   * @return true/false whether the user has the entitlement enrolled in the
   *         course
   */
  public boolean isEntitledInCourse(Id courseId)
  {
    // Goes through getEntitlement, so it uses the same uid that getEntitlementUid returns.
    return SecurityUtil.userHasEntitlement(getEntitlement(), courseId);
  }

  /**
   * Return whether the given user would have the specified entitlements in a
   * course with the given {@code CourseMembership} gleaned role.
   * 
   * @param user
   *          A user whose entitlements are validated
   * @param courseMembership
   *          The course role to check, will affect entitlement determination
   * @return true if the user would be entitled, false otherwise
   */
  public boolean isUserEntitledInCourse(User user, CourseMembership courseMembership)
  {
    return SecurityUtil.userHasEntitlement(user, courseMembership, getEntitlement());
  }


  /**
   * Validates entitlement for current user, throwing
   * {@link blackboard.platform.security.NoSuchEntitlementException
   * <code>NoSuchEntitlementException</code>}
   * if user does not have required entitlement.
   * 
   * @throws NoSuchEntitlementException
   */
  public void checkEntitlement()
  {
    SecurityUtil.checkEntitlement(getEntitlementUid());
  }

  /**
   * Validates entitlement for current user, throwing
   * {@link blackboard.platform.security.NoSuchEntitlementException
   * <code>NoSuchEntitlementException</code>} if user does not have required
   * entitlement.
   * 
   * @param errMsg
   *          A message describing the operation which requires this
   *          entitlement. It is used in presenting an appropriate error message
   *          to the user.
   * @throws NoSuchEntitlementException
   *           entitlement is not properly defined, or user doesn't have
   *           required entitlement
   */
  public void checkEntitlement(String errMsg)
  {
    SecurityUtil.checkEntitlement(getEntitlementUid(), errMsg);
  }

  /**
   * Return the Entitlement object for this delegate's unique identifier
   * 
   * @return a new Entitlement object
   */
  public Entitlement getEntitlement()
  {
    // A new Entitlement is built on every call; nothing is cached.
    return new Entitlement(getEntitlementUid());
  }
  
  /**
   * @return this item's unique identifier
   */
  public String getEntitlementUid()
  {
    return _uid;
  }
}
