package blackboard.platform.security.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Delegation wrapper for entitlements that mostly act like the underlying
 * primary entitlement, with the exception of adding some additional
 * alternate/substitutable entitlement (as opposed to additional other
 * entitlements), which can be checked in their place.
 * <p>
 * Use it like:
 * 
 * <pre>
 * Entitlement.GRADEBOOK_VIEW.getDelegate().isEntitled()
 * </pre>
 * 
 */
public class MultiEntitlementDelegate extends EntitlementDelegate
{
  /**
   * Adds alternate entitlements that grant access when the primary one is missing.
   */
  private static final long serialVersionUID = 1L;

  /** Secondary entitlements */
  private final String[] _alternateEntitlements;

  /** Cached set of the secondary entitlements */
  private Set<String> _alternateEntitlementsSet;

  /**
   * Sole Constructor.
   * 
   * @param primaryEntitlementUID
   *          The primary entitlement UID
   * @param alternateEntitlements
   *          The alternate entitlement UIDs
   */
  public MultiEntitlementDelegate(String primaryEntitlementUID, String... alternateEntitlements)
  {
    super(primaryEntitlementUID);
    _alternateEntitlements = alternateEntitlements;
  }

  /**
   * Gets the alternate entitlements.
   * 
   * @return The alternate entitlements
   */
  public Set<String> getEntitlementAlternates()
  {
    // The set is built lazily on first call and not synchronized, so concurrent callers may each
    // build one.
    if (null == _alternateEntitlementsSet)
    {
      _alternateEntitlementsSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(this._alternateEntitlements)));
    }
    
    return _alternateEntitlementsSet;
  }

  
  public boolean isEntitled()
  {
    // The primary entitlement is checked first; alternates are consulted only if it fails.
    if (SecurityUtil.userHasEntitlement(_uid))
    {
      return true;
    }

    // Uses the raw _uid, not getEntitlementUid, so subclasses that override that method do not
    // affect this check.
    return SecurityUtil.userHasAnyEntitlements(_alternateEntitlements);
  }

  
  public boolean isEntitledInCourse(Id courseId)
  {
    if (SecurityUtil.userHasEntitlement(_uid, courseId))
    {
      return true;
    }

    return SecurityUtil.userHasAnyEntitlements(_alternateEntitlements, courseId);
  }
  
  public boolean isUserEntitledInCourse(User user, CourseMembership courseMembership)
  {
    if (SecurityUtil.userHasEntitlement(user, courseMembership, getEntitlement()))
      return true;
    // Checks each alternate in order and stops at the first one that grants access.
    for (String otherEntitlementUid : _alternateEntitlements)
    {
      if (SecurityUtil.userHasEntitlement(user, courseMembership, new Entitlement(otherEntitlementUid)))
        return true;
    }
    return false;
  }

  public void checkEntitlement()
  {
    // Passes when the user has the primary or any alternate entitlement.
    SecurityUtil.checkAnyEntitlement(_uid, _alternateEntitlements);
  }

  
  public void checkEntitlement(String errMsg)
  {
    SecurityUtil.checkAnyEntitlement(_uid, _alternateEntitlements, errMsg);
  }
}
