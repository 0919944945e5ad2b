package blackboard.platform.gradebook2;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Gradebook entitlements for instructors.
 */
public enum GradebookEntitlement implements IEntitlement
{
  /**
   * Entitlement for performing actions to modify the entire gradebook (add/remove columns/categories).
   */
  ModifyGradebook("course.gradebook.MODIFY"),

  /**
   * Entitlement for performing actions to manipulate grades in the gradebook (modify values only)
   */
  ExecuteGradebook("course.gradebook-grades.EXECUTE", "course.gradebook.MODIFY"),

  /**
   * Entitlement for view any column in the gradebook.
   */
  ViewCourseGrades("course.gradebook-grades.VIEW", "course.gradebook.MODIFY", "course.gradebook-grades.EXECUTE"),

  /**
   * Entitlement for viewing any part of the gradebook.
   */
  ViewGradebook("course.gradebook-metadata.VIEW", "course.gradebook.MODIFY"),

  /**
   * Entitlement for viewing attempts and score providers associated with attempts.
   */
  ViewAttempts("course.gradebook.attempts.VIEW", "course.gradebook-grades.VIEW", "course.gradebook-grades.EXECUTE", "course.gradebook.MODIFY"),

  /**
   * Entitlement for posting grades to students in the gradebook.
   */
  PostCourseGrades("course.gradebook-grades.publish.EXECUTE", "course.gradebook.MODIFY", "course.gradebook-grades.EXECUTE"),

  /**
   * Entitlement for entering grades for attempts associated with a grade entry item in the gradebook.
   */
  EnterItemGrades("course.gradebook-grades.attempt.EXECUTE", "course.gradebook-grades.EXECUTE", "course.gradebook.MODIFY"),

  /**
   * Entitlement for editing computed, read-only grades.
   */
  OverrideItemGrades("course.gradebook-grades.override.EXECUTE", "course.gradebook-grades.EXECUTE", "course.gradebook.MODIFY"),

  /**
   * Entitlement for entering grading feedback for attempts associated with a grade entry item in the gradebook.
   */
  EnterGradingFeedback("course.gradebook-grades.feedback.EXECUTE", "course.gradebook-grades.EXECUTE", "course.gradebook.MODIFY"),

  /**
   * Entitlement for viewing grades for a student.
   */
  ViewUserGrades("course.user.grades.VIEW"),

  /**
   * Entitlement for viewing a gradebook as an observer
   */
  ObserveGradebook("observer.gradebook.VIEW"),

  /**
   * Entitlement for configuring delegated grading in the gradebook
   */
  ConfigureDelegatedGrading("course.gradebook-delegate-config.MODIFY"),
  
  /**
   * Entitlement for de-anonymizing a student's gradebook items.
   */
  DeanonymizeGradebookColumns("course.gradebook-deanonymize.EXECUTE"),

  /**
   * Entitlement for reconciling grades.
   */
  ReconcileGrades("course.gradebook-reconcile.EXECUTE"),

  /**
   * Entitlement for modifying due date of a grade center column.
   */
  ModifyGradebookItemDueDate("course.gradebook-item.duedate.MODIFY", "course.gradebook.MODIFY"),

  /**
   * Entitlement for exporting grade center data.
   */
  ExportGradebook("course.gradebook-data.export.EXECUTE", "course.gradebook.MODIFY"),

  /**
   * Entitlement for importing grade center data.
   */
  ImportGradebook("course.gradebook-data.import.EXECUTE", "course.gradebook.MODIFY");

  /**
   * Every constant holds exactly one delegate, built once when the enum class loads; entitlement
   * checks go through it.
   */
  private final EntitlementDelegate _delegate;

  /**
   * Constants with a single uid use this form, so only that uid is passed to the factory.
   */
  private GradebookEntitlement(String entitlementUid)
  {
    _delegate = EntitlementDelegateFactory.createDelegate(entitlementUid);
  }

  /**
   * The first uid is the entitlement itself; the rest go along as further uids. For example,
   * ViewAttempts passes its attempts uid first and then three gradebook uids.
   */
  private GradebookEntitlement(String primaryEntitlementUid, String... otherEntitlementUids)
  {
    _delegate = EntitlementDelegateFactory.createDelegate(primaryEntitlementUid, otherEntitlementUids);
  }

  /**
   * Callers read the delegate to run the entitlement check for this constant; the same instance
   * comes back on every call.
   */
  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }

  /**
   * Plain string copies of the uids, for places that need a compile-time constant. They must match
   * the strings in the constants above, because nothing here ties the two together.
   */
  public static class Uid
  {
    public static final String MODIFY_GRADEBOOK = "course.gradebook.MODIFY";
    public static final String VIEW_GRADEBOOK_METADATA = "course.gradebook-metadata.VIEW";
    public static final String OBSERVE_GRADEBOOK = "observer.gradebook.VIEW";
    public static final String EXECUTE_COURSE_GRADES = "course.gradebook-grades.EXECUTE";
    public static final String VIEW_ATTEMPTS = "course.gradebook.attempts.VIEW";
    public static final String VIEW_USER_GRADES = "course.user.grades.VIEW";
    public static final String POST_COURSE_GRADES = "course.gradebook-grades.publish.EXECUTE";
    public static final String VIEW_COURSE_GRADES = "course.gradebook-grades.VIEW";
    public static final String ENTER_ATTEMPT_GRADES = "course.gradebook-grades.attempt.EXECUTE";
    public static final String ENTER_GRADING_FEEDBACK = "course.gradebook-grades.feedback.EXECUTE";
    public static final String OVERRIDE_ITEM_GRADES = "course.gradebook-grades.override.EXECUTE";
    public static final String CONFIGURE_DELEGATED_GRADING = "course.gradebook-delegate-config.MODIFY";
    public static final String DEANONYMIZE_GRADEBOOK_COLUMNS = "course.gradebook-deanonymize.EXECUTE";
    public static final String RECONCILE_GRADES = "course.gradebook-reconcile.EXECUTE";
    /**
     * No constant in this enum uses this uid; it exists only as a string here.
     */
    public static final String SUBMIT_ATTEMPT_AS_NON_OWNER = "course.attempt.nonowner.SUBMIT";
    public static final String MODIFY_GRADEBOOK_ITEM_DUE_DATE = "course.gradebook-item.duedate.MODIFY";
    public static final String EXPORT_GRADEBOOK_DATA = "course.gradebook-data.export.EXECUTE";
    public static final String IMPORT_GRADEBOOK_DATA = "course.gradebook-data.import.EXECUTE";
  }
}
