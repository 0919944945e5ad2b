package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.rest.attempt.ToolAttemptDetailProvider;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * ScoreProviderTool extension point defines methods which allow for handling of attempts and grade events in Tools like Assessments/Submissions.
 */
public interface ScoreProviderTool
{
  public static final String EXTENSION_POINT_MODULE = "blackboard.platform";
  /**
   * Key under which implementations are looked up in the extension registry. Each implementation's
   * getHandle() must be unique, or ScoreProviderHelper fails to construct.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.scoreProviderTool";

  /**
   * Lookup key that links a gradable item's score provider handle to this tool.
   */
  public String getHandle();
  
  public String getContentHandlerHandle();
  
  /**
   * This method adds the ScoreProviderTool specific set of assessment activity types
   * that can enforce the Resource_Acccess_Allowed for requested assessment type. 
   */
  public Collection<NameValue> getActivityTypes();
  
  /**
   * This method gives the set of specific ScoreProviderTool activity type configuration names.
   * that can enforce the Resource_Acccess_Allowed for students for requested assessment type.
   * These will be compared against, when we get the Resource_Acccess_Allowed summary response.
   * @return the Set<String> returns the set of activity types.
   */
  public Set<String> getActivityTypesSet();
  
  /**
   *  Whether this tool supports the reset all function.
   *  @return true if this tool supports resetting all attempts.
   */
  public boolean supportsResetAll();
  
  /**
   * Whether this tool supports the view all activity function.
   * @return true if this tool supports view all activity function.
   */
  public boolean supportsViewAllActivity();
  
  /**
   * Whether this tool supports anonymous grading. 
   * @return true if this tool supports anonymous grading
   */
  public boolean supportsAnonymousGrading();
  
  /**
   * Whether this tool supports true anonymous grading
   * @return
   */
  public boolean supportsTrueAnonymousGrading();
  
  /**
   * Whether this tool supports delegated grading
   * @return
   */
  public boolean supportsDelegatedGrading();
  
  /**
   * Whether this tool supports letting the user change how many points a gradable item
   * that is not linked to content is worth
   * @return
   */
  public boolean supportsGradeCenterPointsChange();
  
  /**
   * Whether this tool has any creation time settings
   * @return
   */
  public boolean supportsAssessmentDeploymentSettings();
  
  /**
   * Gets the deep link into the assessment service to get the student view of the assessment.
   * This url is used to allow the teaching assistant to view the question deliveries by students.
   * Similarly assessment provider can provide a link to the question details page on drawing assessments 
   * that permits grading the questions.
   * @param itemId The itemId.  
   * @param courseId The CourseId.
   * @return String the String.
   */
  public String getGradeQuestionsUrl(String itemId, String courseId);
  
  /**
   * Get url for View Attempts.
   * @param itemId String
   * @param courseId String
   * @return String URL
   * This method used for View Attempts for Assessments when the assessment is linked to Graded Assessment in Blackboard Learn
   */
  public String getViewAttemptsUrl(String itemId, String courseId);
  
  /**
   * Handle the attempt and course membership
   * @param outcomeDefinition OutcomeDefinition
   * @param attempt AttemptDetail
   * @param courseMembership CourseMembership
   */
  @Deprecated
  public void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership);
  
  /**
   * Gets the tool specific Assessment TypeName.
   * @return TypeName String
   */
  public String getLocalizedTypeName();

  /**
   * Get tool specific TypeName for the GradableItem
   * @param gradableItem GradableItem
   * @return String TypeName
   */
  public String getTypeName(GradableItemInfo gradableItem);
  
  /**
   * Get tool specific gradeEditUrl.
   * @param gradableItem GradableItem
   * @param returnURL String
   * @return String The gradeEditUrl
   */
  public String getItemEditUrl(GradableItemInfo gradableItem, String returnURL) throws BbSecurityException;
  
  /**
   * Get tool specific boolean indicating it has a gradeEditUrl.
   * @return true if it has a gradeEditUrl
   */
  public boolean isHasItemEditUrl(boolean hasItemEditUrl);
  
  /** 
   * @return true if the the selected content is ScoreProvider specific content, otherwise return null.
   */
  public Boolean isValidContent(Id courseId, String handlerHandle);
  
  /**
   * Returns a list of gradable item actions that this content will not support 
   * @param gradableItem GradableItem
   * @return list of unsupported gradable items. Actions take the form
   * objectName.actionName, i.e. "grades.addDynamicColumn" or 
   * "grades.deleteColumn"
   */
  public List<String> getUnsupportedActionNames(GradableItemInfo gradableItem);

  /**
   * @param gradableItem GradableItem
   * @return true if the ScoreProviderTool want to support View Attempt with null AssessmentAttemptId.
   * This allows the external ScoreProviderTool to create column and notifications for the Student with zero attempts.
   * This enables the GradeCenter to update created notifications which are useful for the workflow on the external
   * ScoreProviderTool.
   */
  public boolean supportsViewAttemptWithNullId(GradableItem gradableItem);
  
  /**
   * This method allows external ScoreProviderTool to select if standalone grade center 
   * does support viewing multiple assessment attempts on a page. 
   **/
  public boolean supportsViewMultipleAttemptsDirectly();
  
  /**
   * @param gradableItem the GradableItemInfo
   * @param attemptId the attemptId
   * @param studentCourseMembershipId CousreMembershipId
   * @return true if the ScoreProviderTool wants to display the attempt grade column value in the BlackBoard layer.
   * This allows the external ScoreProviderTool to display the attempt grade column value in the BlackBoard layer.
   * False indicates the attempt grade will not be displayed, else it will be displayed based on the rules.
   * There is no grading button when attempt grade is not displayed.
   */
  public boolean getCanShowGrade(GradableItemInfo gradableItem, Id attemptId, Id studentCourseMembershipId);
  
  /**
   * @return GradebookColumnDisplaySettings the column display settings of this tool
   */
  public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings();
  
  /**
   * This allows the ScoreProviderTool to create grade change notifications when grading events, in SAC, 
   * on the column occur.
   * @return
   */
  public boolean canCreateGradeChangeNotifications();
  
  /**
   * This allows the ScoreProviderTool to handle clearing attempts generically.
   * 
   * @return
   */
  public boolean supportsClearingAttempts(GradableItem gradableItem);
  
  /**
   * This method allows the ScoreProviderTool to indicate the current user is blocked by 
   * ScoreProviderTool specfic roles/permissions.
   * @param gradableItem GradableItem - the column.
   * @return
   */
  public boolean isCurrentUserBlockedFromGrading(GradableItem gradableItem);
  
  /**
   * This method allows the ScoreProviderTool to handle attempt deletion and notifications generically.
   * 
   * @param gradableItem GradableItem - the column.
   * @return
   */
  public default boolean canHandleAttemptsGenerically(GradableItem gradableItem)
  {
    // Without an override, a tool opts out. ScoreProviderHelper returns true only for items that
    // have no tool at all.
    return false;
  }
  
  /**
   * This method allows the ScoreProviderTool to create grade column notifications generically.
   * 
   * @param gradableItem GradableItem - the column.
   * @return
   */
  public default boolean canHandleGradeColumnNotificationsGenerically(GradableItem gradableItem)
  {
    // Tools must override this to opt in. The helper also returns false when no tool applies.
    return false;
  }
  
  /**
   * The ScoreProviderTool may need to enforce different attempt detail rules for e.g. 
   * the column grade in the answers matrix.
   * @return
   */
  public ToolAttemptDetailProvider getToolAttemptDetailProvider();
  
  /**
   * Gets the parent ids of the resource links for the attempt.
   * @param attempt
   * @return set of parent ids
   */
  public Set<Id> getParentIdsOfResourceLinksForAttempt(AttemptDetail attempt);

  /**
   * Is the column effectively available to the indicated user, if it were up to the user?  E.g.
   * NAT taking into account sequencing.
   * @param gradableItem
   * @param userId
   * @return See above.
   */
  public boolean isColumnEffectivelyAvailableForUser(GradableItem gradableItem, Id userId);
  
  /**
   * Defaults to true, matching the helper's fallback for an unknown handle.
   */
  public default boolean isItemActuallyUpcomingAssumingGradeIs(GradableItem gradableItem)
  {
    return true;
  }
  
  /**
   * Returning false signals that deletion should not go ahead. The default always allows it.
   */
  public default boolean preDeleteGradableItem(GradableItem gradableItem)
  {
    return true;
  }
  
  /**
   * This is a way for users to delete an item that is managed by a Test
   * from the Grade Center manually, so they can clean up mistakes in the gradebook.
   * @return boolean
   */
  public default boolean supportsItemManualDeletion()
  {
    // Opt-in. Manual deletion is off unless a tool overrides this.
    return false;
  }
  
  /**
   * Not called from ScoreProviderHelper. The default allows it for every item.
   */
  public default boolean canEnableAnonymousGrading(GradableItemInfo gradableItem)
  {
    return true;
  }
  /**
   * This covers an implementation layer which is highly couple with the GradeCenter. 
   * This interface can be considered as an internal or preview layer from perspective of
   * tool vendor. 
   */
  public interface GradableItemInfo
  {
    /** returns courseId */
    public Id     getCourseId();
    
    /** returns ColumnName*/
    public String getTitle();
    
    /** returns link Id*/
    public String getLinkId();    
    
    /** returns the course content id */
    public Id     getCourseContentId();
    
    /** returns the course content  */
    public Content getCourseContent();
    
    /**
     * Whether attempts are hidden for this item. Its paired setter is setHideAttempt.
     */
    public boolean isHideAttempt();
    
    /** returns the ScoreProviderHandle */
    public String getScoreProviderHandle();
    
    /**
     * Id of the assessment behind this item.
     */
    public Id getAssessmentId();
    
    /** sets the due date */
    public void setDueDate(Calendar dateMs);
    
    /** sets the AggregationModel */
    public void setAggregationModel(String aggregationModel);
    
    /** sets the points possibel */
    @Deprecated
    public void setPoints(double points);

    /** The newer method to support big decimal values. */
    public void setPointsBigDecimal(BigDecimal points);
    
    /** sets whether the item is scorable */
    public void setScorable(boolean scorable);
    
    /** sets whether attempts are hidden */
    public void setHideAttempt(boolean hideAttempt);
    
    /** sets the VisibleToStudents */
    public void setVisibleToStudents(boolean visible);
    
    /** @return boolean if the Grade Column is set to be visible to students */
    public boolean isVisibleToStudents();
    
    /** @return boolean whether Score is displayed */
    public boolean isShowStatsToStudent();
    
    /** sets whether the stats are shown to students */
    public void setShowStatsToStudent(boolean b);
    
    /**
     * Whether anonymous grading is on for this item.
     */
    public boolean isAnonymousGrading();
  }
}
