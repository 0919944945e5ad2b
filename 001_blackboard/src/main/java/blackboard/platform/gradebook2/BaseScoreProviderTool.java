/*
 * Supplies default answers for the ScoreProviderTool methods it implements, leaving only getHandle
 * abstract, so a concrete score provider overrides just what differs. Most optional features
 * report false, optional URLs and lookups return null or an empty list, and a few permissions
 * (points change, showing grades, grade-change notifications, clearing attempts, blocking from
 * grading) return true. getContentHandlerHandle is the only default that calls another method,
 * reusing getHandle, and handleNeedsGrading always throws. Apart from one constant no state is
 * kept, so the defaults can be called in any order.
 */
package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.rest.attempt.ToolAttemptDetailProvider;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class BaseScoreProviderTool
    implements ScoreProviderTool
{
  /**
   * Protected constant that gives subclasses one shared spelling of this action name.
   */
  protected static final String ACTION_GRADE_WITH_USER_NAMES_HIDDEN = "cmGradeWithUserNamesHidden";

  /**
   * @return the item types, or null when this one is not using item types at all
   */
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getActivityTypes()
   */
  @Override
  public Collection<NameValue> getActivityTypes()
  {
    // Null rather than an empty collection, so callers must null-check before iterating.
    return null;
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getHandle()
   */
  @Override
  public abstract String getHandle();

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getContentHandlerHandle()
   */
  @Override
  public String getContentHandlerHandle()
  {
    // The content handler handle defaults to the score provider handle; override only when the two
    // differ.
    return getHandle();
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getTypeName(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo)
   */
  @Override
  public String getTypeName(GradableItemInfo request)
  {
    // No type name by default, whatever the request holds.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsResetAll()
   */
  @Override
  public boolean supportsResetAll()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsViewAllActivity()
   */
  @Override
  public boolean supportsViewAllActivity()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsAnonymousGrading()
   */
  @Override
  public boolean supportsAnonymousGrading()
  {
    // The two anonymous-grading flags are separate methods, so overriding one leaves the other
    // false.
    return false;
  }

  /* (non-Javadoc)
   * supports true anonymous grading
   */
  @Override
  public boolean supportsTrueAnonymousGrading() {
	  return false;	
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsDelegatedGrading()
   */
  @Override
  public boolean supportsDelegatedGrading()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsGradeCenterPointsChange()
   */
  @Override
  public boolean supportsGradeCenterPointsChange()
  {
    // One of the few capabilities on by default; a subclass must override it to forbid changing
    // points from the grade center.
    return true;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsAssessmentDeploymentSettings()
   */
  @Override
  public boolean supportsAssessmentDeploymentSettings()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getItemEditUrl(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo, java.lang.String)
   */
  @Override
  public String getItemEditUrl(GradableItemInfo gradableItem, String returnURL) throws BbSecurityException
  {
    // Pairs with isHasItemEditUrl, which answers false, so a subclass that supplies an edit URL
    // should override both.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#isHasItemEditUrl(boolean)
   */
  @Override
  public boolean isHasItemEditUrl(boolean withReturnURL)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#isValidContent(blackboard.persist.Id, java.lang.String)
   */
  @Override
  public Boolean isValidContent(Id courseId, String linkrefid)
  {
    // Boxed null rather than TRUE or FALSE; a caller that unboxes it without a null check gets a
    // NullPointerException.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getGradeQuestionsUrl(java.lang.String, java.lang.String)
   */
  @Override
  public String getGradeQuestionsUrl(String itemId, String courseId)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getViewAttemptsUrl(java.lang.String, java.lang.String)
   */
  @Override
  public String getViewAttemptsUrl(String itemId, String courseId)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getUnsupportedActionNames(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo)
   */
  @Override
  public List<String> getUnsupportedActionNames(GradableItemInfo request)
  {
    // Collections.emptyList() is immutable, so a subclass with unsupported actions must return its
    // own list rather than add to this one.
    return Collections.emptyList();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsViewAttemptWithNullId(blackboard.platform.gradebook2.GradableItem)
   */
  @Override
  public boolean supportsViewAttemptWithNullId(GradableItem columnDefinition)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsViewMultipleAttemptsDirectly()
   */
  @Override
  public boolean supportsViewMultipleAttemptsDirectly()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getCanShowGrade(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo, blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public boolean getCanShowGrade(GradableItemInfo request, Id attemptId, Id studentCourseMembershipId)
  {
    // Grades are shown by default for any item, attempt or membership id, including null ones.
    return true;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getGradebookColumnDisplaySettings()
   */
  @Override
  public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings()
  {
    // A new settings object on every call, so a caller can change it without affecting later
    // callers.
    return new GradebookColumnDisplaySettings();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#canCreateGradeChangeNotifications()
   */
  @Override
  public boolean canCreateGradeChangeNotifications()
  {
    return true;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getActivityTypesSet()
   */
  @Override
  public Set<String> getActivityTypesSet()
  {
    // Null like getActivityTypes, not an empty set.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsClearingAttempts(blackboard.platform.gradebook2.GradableItem)
   */
  @Override
  public boolean supportsClearingAttempts(GradableItem gradableItem)
  {
    // Clearing attempts is allowed by default for every item passed in.
    return true;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#isCurrentUserBlockedFromGrading(blackboard.platform.gradebook2.GradableItem)
   */
  @Override
  public boolean isCurrentUserBlockedFromGrading(GradableItem gradableItem)
  {
    // Defaults to true, so without an override the current user is reported as blocked from
    // grading every item.
    return true;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getToolAttemptDetailProvider()
   */
  @Override
  public ToolAttemptDetailProvider getToolAttemptDetailProvider()
  {
    // No attempt detail provider by default; callers receive null.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getParentIdsOfResourceLinksForAttempt(blackboard.platform.gradebook2.AttemptDetail)
   */
  @Override
  public Set<Id> getParentIdsOfResourceLinksForAttempt(AttemptDetail detail)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#isColumnEffectivelyAvailableForUser(blackboard.platform.gradebook2.GradableItem, blackboard.persist.Id)
   */
  @Override
  public boolean isColumnEffectivelyAvailableForUser(GradableItem column, Id userId)
  {
    // Without an override every column is reported unavailable to every user.
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#handleNeedsGrading(blackboard.data.gradebook.impl.OutcomeDefinition, blackboard.platform.gradebook2.AttemptDetail, blackboard.data.course.CourseMembership)
   * Obsolete. Do not override
   */
  @Override
  @Deprecated
  public void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attemptDetail,
      CourseMembership membership)
  {
    // Always throws, with the score provider handle and the column id in the message; a null
    // outcomeDefinition instead fails with a NullPointerException while the message is built.
    throw new RuntimeException("BaseScoreProviderTool.handleNeedsGrading, needs grading is not supported for score provider handle: [" + outcomeDefinition.getScoreProviderHandle() + "], gradebook column id: [" + outcomeDefinition.getId().toExternalString() + "].");
  }

}
