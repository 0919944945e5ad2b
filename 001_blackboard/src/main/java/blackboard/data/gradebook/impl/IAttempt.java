package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.base.BbLabeledEnum;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * This is an interface for attempts, representing a student's attempts at taking a gradable item
 * 
 * @deprecated All operations on this class should be done via other data persistence layers. Modifying
 *             this bean programmatically should be avoided!
 * 
 */
@Deprecated
public interface IAttempt
{

  /**
   * Convenience method to retrieve a percentage from the IAttemptScore.
   * 
   * @deprecated Use {@link #getScoreBigDecimal()}.
   * @return The float score of this attempt
   */
  @Deprecated
  public float getScore();

  /**
   * Convenience method to retrieve a percentage from the IAttemptScore.
   * 
   * @return The score of this attempt
   */
  public BigDecimal getScoreBigDecimal();

  /**
   * Convenience method to set a percentage score to the IAttemptScore.
   * 
   * @param score - The score to set
   * @deprecated use {@link #setScore(BigDecimal)}
   */
  @Deprecated
  public void setScore(float score);

  /**
   * @param scoreBD
   */
  public void setScore(BigDecimal scoreBD);

  /**
   * Gets the date that this attempt score was recorded for
   * 
   * @return The <I>Calendar</I> date of this attempt
   */
  public Calendar getAttemptedDate();

  /**
   * Sets the date that this attempt score was recorded for
   * 
   * @param attemptedDate <I>Calendar</I> date of the attempt
   */
  public void setAttemptedDate(Calendar attemptedDate);

  /**
   * @return The status of this attempt
   */
  public Status getStatus();

  /**
   * @param status The status of this attempt
   */
  public void setStatus(Status status);

  /**
   * The status of an attempt.
   */
  public static final class Status extends BbLabeledEnum
  {
    /**
     * Display keys of every status are looked up in this bundle.
     */
    private final String _bundleName = "gradebook";

    /**
     * Constructor
     */
    private Status(String fieldName, String displayKey)
    {
      // The constructor is private, so only the constants declared below exist. The field name is
      // the persisted text and may contain spaces, such as "Not Attempted".
      super(fieldName, displayKey);
    }

    /**
     * Bundle Name
     */
    @Override
    protected String getBundleName()
    {
      return _bundleName;
    }

    /**
     * Returns the list of values in the enum
     * 
     * @return Status[]
     */
    public static Status[] getValues()
    {
      // Returns every registered status, including the deprecated ABANDONED, CANCELED and SAVED.
      return (Status[])BbEnum.getValues(Status.class);
    }

    /**
     * Returns the status with the given field name
     * 
     * @param fieldName
     * @return Status
     * @throws IllegalArgumentException
     */
    public static Status fromFieldName(String fieldName) throws IllegalArgumentException
    {
      // Matches the exact field name, for example "Needs Grading", not the display key.
      return (Status)BbEnum.fromFieldName(fieldName, Status.class);
    }

    /**
     * Not Attempted
     */
    public static final Status NOT_ATTEMPTED = new Status("Not Attempted", "status.not_attempted");

    /**
     * Abandoned
     */
    @Deprecated
    public static final Status ABANDONED = new Status("Abandoned", "status.abandoned");

    /**
     * In Progress
     */
    public static final Status IN_PROGRESS = new Status("In Progress", "status.in_progress");

    /**
     * Suspended
     */
    public static final Status SUSPENDED = new Status("Suspended", "status.suspended");

    /**
     * Cancelled
     */
    @Deprecated
    public static final Status CANCELED = new Status("Canceled", "status.canceled");

    /**
     * Needs Grading
     */
    public static final Status NEEDS_GRADING = new Status("Needs Grading", "status.needs_grading");

    /**
     * Completed
     */
    public static final Status COMPLETED = new Status("Completed", "status.completed");

    /**
     * Shares the display key of IN_PROGRESS, so both show the same label and differ only by field
     * name.
     */
    public static final Status IN_MORE_PROGRESS = new Status("In More Progress", "status.in_progress");

    /**
     * Shares the display key of NEEDS_GRADING; the two are told apart only by field name.
     */
    public static final Status NEEDS_MORE_GRADING = new Status("Needs More Grading", "status.needs_grading");

    /**
     * Saved status
     */
    @Deprecated
    public static final Status SAVED = new Status("Saved", "status.saved");

    /**
     * The default status value.
     */
    public static final Status DEFAULT = (Status)defineDefault(NOT_ATTEMPTED);
  }

}
