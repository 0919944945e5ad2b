/*
 * Declares string constants that name the attributes of gradebook beans, grouped by the entity
 * they belong to, and inherits further names from BbObjectDef. With no methods, it is used only
 * through its constants, which Java treats as compile-time constants, so code compiled against
 * them embeds the literal text and must be rebuilt if a value changes. Most entity groups give a
 * singular name, an Id name and a plural name. The later entries name single attributes and flags,
 * several of which differ from their constant name, such as score names ending in BigDecimal.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * The <code>GradebookDef</code> interface defines the XMLization attribute names used for Gradebook blackboard beans.
 * This interface does not hold any functionality.
 */
public interface GradebookDef extends BbObjectDef
{
  //attribute constants
  //ASI
  public static final String ASI_OBJECT = "asiObject";
  /**
   * Each Id name is the singular name plus an "Id" suffix, so an entity reference and its embedded
   * object stay separate keys; two constants sharing a value would make their attributes collide.
   */
  public static final String ASI_OBJECT_ID = "asiObjectId";
  /**
   * A second identifier for the same ASI object, kept as its own key beside the Id name; the same
   * pair appears in the result object group.
   */
  public static final String ASI_OBJECT_PLIRID = "asiObjectPlirid";
  /**
   * Plural names hold collections, and only a trailing "s" separates them from the singular name,
   * so a typo here silently reads or writes the wrong attribute.
   */
  public static final String ASI_OBJECTS = "asiObjects";

  //Attempt
  public static final String ATTEMPT = "attempt";
  public static final String ATTEMPT_ID = "attemptId";
  /**
   * Follows the singular, Id, plural order used by most groups, which keeps related keys easy to
   * find when adding new ones.
   */
  public static final String ATTEMPTS = "attempts";

  //Category
  public static final String CATEGORY = "category";
  public static final String CATEGORY_ID = "categoryId";
  /**
   * The plural value is spelled irregularly, "categories", not built by adding "s" to "category",
   * so it cannot be derived from the singular name.
   */
  public static final String CATEGORIES = "categories";

  //Content
  public static final String CONTENT_ID = "contentId";

  //Course
  public static final String COURSE = "course";
  public static final String COURSE_ID = "courseId";
  /**
   * The course group carries a key attribute separate from the Id, so a course can be named by
   * either value under different attribute names.
   */
  public static final String COURSE_KEY = "courseKey";
  public static final String COURSES = "courses";

  //Course Membership
  public static final String COURSE_MEMBERSHIP = "courseMembership";
  public static final String COURSE_MEMBERSHIP_ID = "courseMembershipId";
  /**
   * Values are camelCase, unlike the snake_case values used by the later flag and grading names,
   * so the two styles must not be normalised without checking every reader.
   */
  public static final String COURSE_MEMBERSHIPS = "courseMemberships";

  //Outcome
  public static final String OUTCOME = "outcome";
  public static final String OUTCOME_ID = "outcomeId";
  public static final String OUTCOMES = "outcomes";

  //OutcomeDefinition
  public static final String OUTCOME_DEFINITION = "outcomeDefinition";
  public static final String OUTCOME_DEFINITIONS = "outcomeDefinitions";
  /**
   * In this group the plural is declared before the Id name, reversing the usual order; only the
   * values matter, not declaration order.
   */
  public static final String OUTCOME_DEFINITION_ID = "outcomeDefinitionId";

  //Result Object
  public static final String RESULT_OBJECT = "resultObject";
  public static final String RESULT_OBJECT_ID = "resultObjectId";
  /**
   * Mirrors the ASI object group, giving result objects the same four kinds of key.
   */
  public static final String RESULT_OBJECT_PLIRID = "resultObjectPlirid";
  public static final String RESULT_OBJECTS = "resultObjects";

  //Scale
  public static final String SCALE = "scale";
  public static final String SCALE_ID = "scaleId";
  /**
   * A secondary scale has only an Id name here, with no matching object or plural constant.
   */
  public static final String SECONDARY_SCALE_ID = "secondaryScaleId";
  public static final String SCALES = "scales";


  //ScoreProviderHandle
  public static final String SCORE_PROVIDER_HANDLE = "scoreProviderHandle";

  //User
  public static final String USER = "user";
  /**
   * The user group is followed by USER_NAME, a plain text attribute that sits beside the Id rather
   * than replacing it.
   */
  public static final String USER_ID = "userId";
  public static final String USER_NAME = "userName";
  /**
   * Ends the entity groups; the constants below name individual attributes instead of whole
   * objects.
   */
  public static final String USERS = "users";



  //Attributes
  //AggregationModel
  public static final String AGGREGATION_MODEL = "aggregationModel";

  //GradebookStatus
  public static final String GRADEBOOK_STATUS = "gradebookStatus";

  //highestAttemptId
  public static final String HIGHEST_ATTEMPT_ID = "highestAttemptId";

  //lowestAttemptId
  public static final String LOWEST_ATTEMPT_ID = "lowestAttemptId";

  //lastAttemptId
  public static final String LAST_ATTEMPT_ID = "lastAttemptId";

  //firstAttemptId
  public static final String FIRST_ATTEMPT_ID = "firstAttemptId";

  //averageScore
  public static final String AVERAGE_SCORE = "averageScoreBigDecimal";

  //ManualGrade
  public static final String MANUAL_GRADE = "manualGrade";

  //ManualScore
  public static final String MANUAL_SCORE = "manualScoreBigDecimal";

  //Date
  public static final String DATE = "date";

  //DateAdded
  public static final String DATE_ADDED = "dateAdded";

  //DateAttempted
  public static final String DATE_ATTEMPTED = "dateAttempted";

  //DateCreated
  public static final String DATE_CREATED = "dateCreated";

  //DateModified
  public static final String DATE_MODIFIED = "dateModified";

  //Description
  public static final String DESCRIPTION = "description";

  //Grade/Grade
  public static final String GRADE = "grade";

  //Position/Position
  public static final String POSITION = "position";

  //Possible/Possible
  public static final String POSSIBLE = "possible";

  //Score/Score
  public static final String SCORE = "scoreBigDecimal";

  //Status/Status
  public static final String STATUS = "status";

  //Title/Name
  public static final String TITLE = "title";

  //Title/Name
  public static final String DISPLAY_TITLE = "display_title";

  //Weight/Weight
  public static final String WEIGHT = "weight";

  //CalculationType
  public static final String CALCULATION_TYPE = "calculationType";

  //Flag: IsCalculated
  public static final String IS_CALCULATED = "isCalculated";

  //Flag: IsScorable
  public static final String IS_SCORABLE = "isScorable";

  //Flag: IsUserDefined
  public static final String IS_USER_DEFINED = "isUserDefined";

  //Flag: IsVisible
  public static final String IS_VISIBLE = "isVisible";

  //Flag: IsHideAttempt
  public static final String HIDE_ATTEMPT = "isHideAttempt";
  
  //Flag: IsIgnoreUnscoredAttempts
  public static final String IGNORE_UNSCORED_ATTEMPTS = "ignoreUnscoredAttempts";

  //Flag: Deleted Indicator
  public static final String DELETED_IND = "deleted_ind";

  //Flag: Show Statistics To Students
  public static final String SHOW_STATS_TO_STUDENTS = "showStatsToStudents";

  //Flag: Multiple Attempts Record
  public static final String MULTIPLE_ATTEMPTS = "multiple_attempts";

  //MultipleAttempt
  //SComment
  public static final String S_COMMENTS = "sComments";

  //SSubmission
  public static final String S_SUBMISSION = "sSubmission";

  //IComment
  public static final String I_COMMENTS = "iComments";

  //CommentIsPublic
  public static final String COMMENT_IS_PUBLIC = "commentIsPublic";

  //INotes
  public static final String I_NOTES = "iNotes";

  //LinkRefId
  public static final String LINKREFID = "LinkRefId";

  //LinkId
  public static final String LINK_ID = "linkId";

  //HandlerUrl
  public static final String HANDLER_URL = "handlerUrl";

  //AnalysisUrl
  public static final String ANALYSIS_URL = "analysisUrl";

  //QtiId
  public static final String QTI_ID = "qtiId";

  //ToolComputedPoints
  public static final String TOOL_COMPUTED_POINTS = "tool_computed_points";

  //GradingDecimalPlaces
  public static final String GRADING_DECIMAL_PLACES = "grading_decimal_places";

  //IsDelegated
  public static final String IS_DELEGATED = "delegated_grading_ind";

  //IsAnonymous
  public static final String IS_ANONYMOUS = "anonymous_grading_ind";

  //Anonymous Grading Release Date
  public static final String ANON_GRADING_RELEASE_DATE = "anon_grading_release_date";

  //Anonymous Grading Release Criteria
  public static final String ANON_GRADING_RELEASE_CRITERIA = "anon_grading_rel_crit";

  //LtiDomain
  public static final String LTI_DOMAIN_ID = "lti_domain_pk1";

  //LtiTag
  public static final String LTI_TAG = "lti_tag";

  //LtiResourceId
  public static final String LTI_RESOURCE_ID = "lti_res_id";
}
