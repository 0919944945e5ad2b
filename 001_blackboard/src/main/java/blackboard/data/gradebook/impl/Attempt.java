/*
 * Models one graded attempt by keeping every field in the inherited `_bbAttributes` store under a
 * string key. The constructor seeds each key with a default, and the getters and setters read and
 * write those same keys. `getGrade` derives its result from the status, not only from the stored
 * grade. The deprecated float and plain-string accessors convert to the `BigDecimal` and
 * `FormattedText` accessors. The nested `AttemptType` enumerates how one attempt is chosen among
 * several.
 */
package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;

@Deprecated
public class Attempt extends BbObject implements IAttempt
{
  /**
   * Kept fixed so previously serialized attempts still deserialize after the class changes.
   */
  private static final long serialVersionUID = 9035166418258955461L;

  /**
   * A single shared instance per class, returned by `getDataType`.
   */
  public static final DataType DATA_TYPE = new DataType(Attempt.class);

  public Attempt()
  {
    // All three dates come from this one `getInstance` call, so a new attempt starts with
    // attempted, created and modified set to the same moment.
    Calendar now = Calendar.getInstance();
    _bbAttributes.setId("outcomeId", Id.UNSET_ID);
    _bbAttributes.setId("resultObjectId", Id.UNSET_ID);
    _bbAttributes.setCalendar("dateAttempted", now);
    _bbAttributes.setCalendar("dateCreated", now);
    _bbAttributes.setCalendar("dateModified", now);
    _bbAttributes.setBigDecimal("scoreBigDecimal", BigDecimal.ZERO);
    _bbAttributes.setString("grade", null);
    // Status starts as `Status.DEFAULT`, which is a valid `Status`, so the cast in `getStatus`
    // succeeds on a fresh attempt.
    _bbAttributes.setBbEnum("status", Status.DEFAULT);
    _bbAttributes.setString("sComments", null);
    _bbAttributes.setFormattedText("sSubmission", null);
    _bbAttributes.setFormattedText("iComments", null);
    _bbAttributes.setBoolean("commentIsPublic", true);
    _bbAttributes.setFormattedText("iNotes", null);
    _bbAttributes.setString("LinkRefId", null);
    _bbAttributes.setBoolean("Exempt", false);
    _bbAttributes.setBoolean("graded_anonymously_ind", false);
    _bbAttributes.setJavaEnum("reconciliation_mode", null);
  }

  /**
   * Orders attempts by their `Id` through `Id.compareTo`; an attempt whose id is null makes the
   * comparison throw `NullPointerException`.
   */
  public static Comparator<Attempt> AttemptPk1Comparator = (t1, t2) -> {
    Id t1Pk1 = t1.getId();
    Id t2Pk1 = t2.getId();
    return t1Pk1.compareTo(t2Pk1);
  };

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getOutcomeId()
  {
    return _bbAttributes.getId("outcomeId");
  }

  public void setOutcomeId(Id outcomeId)
  {
    _bbAttributes.setId("outcomeId", outcomeId);
  }

  public Id getResultObjectId()
  {
    return _bbAttributes.getId("resultObjectId");
  }

  public void setResultObjectId(Id resultObjectId)
  {
    _bbAttributes.setId("resultObjectId", resultObjectId);
  }

  @Deprecated
  public float getScore()
  {
    BigDecimal s = getScoreBigDecimal();
    // A null score reads as `0.0F`; a non-null one is narrowed to float, so values such as `0.1`
    // come back only approximately.
    return s == null ? 0.0F : s.floatValue();
  }

  public BigDecimal getScoreBigDecimal()
  {
    return _bbAttributes.getSafeBigDecimal("scoreBigDecimal");
  }

  @Deprecated
  public void setScore(float score)
  {
    // The float is widened to double before conversion, so `0.1F` is stored as
    // `0.10000000149011612`, not `0.1`.
    setScore(BigDecimal.valueOf(score));
  }

  public void setScore(BigDecimal scoreBigDecimal)
  {
    _bbAttributes.setBigDecimal("scoreBigDecimal", scoreBigDecimal);
  }

  public String getGrade()
  {
    // Five statuses hide the stored grade and return null, `NEEDS_GRADING` returns `"!"`, and
    // `COMPLETED` or any other status (a null one included) returns the stored grade. The checks
    // compare by identity, so they rely on each `Status` value being a single shared instance. For
    // example, an attempt set to `IN_PROGRESS` with grade `"B"` still returns null.
    if (IAttempt.Status.NOT_ATTEMPTED == getStatus())
    {
      return null;
    } else if (IAttempt.Status.ABANDONED == getStatus())
    {
      return null;
    } else if (IAttempt.Status.IN_PROGRESS == getStatus())
    {
      return null;
    } else if (IAttempt.Status.SUSPENDED == getStatus())
    {
      return null;
    } else if (IAttempt.Status.CANCELED == getStatus())
    {
      return null;
    } else if (IAttempt.Status.NEEDS_GRADING == getStatus())
    {
      return "!";
    } else if (IAttempt.Status.COMPLETED == getStatus())
    {
      return _bbAttributes.getSafeString("grade");
    } else
    {
      return _bbAttributes.getSafeString("grade");
    }
  }

  public void setGrade(String grade)
  {
    _bbAttributes.setString("grade", grade);
  }

  public Calendar getAttemptedDate()
  {
    return _bbAttributes.getCalendar("dateAttempted");
  }

  public void setAttemptedDate(Calendar attemptedDate)
  {
    _bbAttributes.setCalendar("dateAttempted", attemptedDate);
  }

  public Calendar getDateCreated()
  {
    return _bbAttributes.getCalendar("dateCreated");
  }

  public void setDateCreated(Calendar dateCreated)
  {
    _bbAttributes.setCalendar("dateCreated", dateCreated);
  }

  public Calendar getDateModified()
  {
    return _bbAttributes.getCalendar("dateModified");
  }

  public void setDateModified(Calendar dateModified)
  {
    _bbAttributes.setCalendar("dateModified", dateModified);
  }

  public Status getStatus()
  {
    // The cast throws `ClassCastException` if the `"status"` key ever holds a `BbEnum` that is not
    // a `Status`.
    return (Status) _bbAttributes.getBbEnum("status");
  }

  public void setStatus(Status status)
  {
    _bbAttributes.setBbEnum("status", status);
  }

  public FormattedText getStudentSubmission()
  {
    return _bbAttributes.getFormattedText("sSubmission");
  }

  public void setStudentSubmission(FormattedText studentSubmission)
  {
    _bbAttributes.setFormattedText("sSubmission", studentSubmission);
  }

  public String getStudentComments()
  {
    return _bbAttributes.getSafeString("sComments");
  }

  public void setStudentComments(String studentComments)
  {
    _bbAttributes.setString("sComments", studentComments);
  }

  @Deprecated
  public String getInstructorComments()
  {
    // Reads `iComments` and returns its text, so it sees whatever
    // `setInstructorCommentsAsFormattedText` stored.
    return getInstructorCommentsAsFormattedText().getFormattedText();
  }

  @Deprecated
  public void setInstructorComments(String instructorComments)
  {
    // The string is always wrapped as HTML-typed text, so plain text passed here is later treated
    // as HTML.
    setInstructorCommentsAsFormattedText(new FormattedText(instructorComments, FormattedText.Type.HTML));
  }

  @Deprecated
  public String getInstructorNotes()
  {
    return getInstructorNotesAsFormattedText().getFormattedText();
  }

  @Deprecated
  public void setInstructorNotes(String instructorNotes)
  {
    // Same HTML wrapping as the instructor comments, but it writes the `iNotes` key.
    setInstructorNotesAsFormattedText(new FormattedText(instructorNotes, FormattedText.Type.HTML));
  }

  public FormattedText getInstructorCommentsAsFormattedText()
  {
    return _bbAttributes.getSafeFormattedText("iComments");
  }

  public void setInstructorCommentsAsFormattedText(FormattedText instructorComments)
  {
    _bbAttributes.setFormattedText("iComments", instructorComments);
  }

  public FormattedText getInstructorNotesAsFormattedText()
  {
    return _bbAttributes.getSafeFormattedText("iNotes");
  }

  public void setInstructorNotesAsFormattedText(FormattedText instructorNotes)
  {
    _bbAttributes.setFormattedText("iNotes", instructorNotes);
  }

  public String getLinkRefId()
  {
    return _bbAttributes.getString("LinkRefId");
  }

  public void setLinkRefId(String linkRefId)
  {
    _bbAttributes.setString("LinkRefId", linkRefId);
  }

  public void setCommentIsPublic(boolean isPublic)
  {
    _bbAttributes.setBoolean("commentIsPublic", isPublic);
  }

  public boolean getCommentIsPublic()
  {
    return _bbAttributes.getBoolean("commentIsPublic");
  }

  public boolean isExempt()
  {
    return _bbAttributes.getBoolean("Exempt");
  }

  public boolean isReadyToPost()
  {
    // The constructor never seeds `ready_to_post_ind`, so until `setReadyToPost` is called this
    // value comes only from `getSafeBoolean` on an unset key.
    return _bbAttributes.getSafeBoolean("ready_to_post_ind");
  }

  public void setReadyToPost(Boolean readyToPost)
  {
    _bbAttributes.setBoolean("ready_to_post_ind", readyToPost);
  }

  /**
   * Enum to identify the different attempt types.
   * - LASTATTEMPT puts the precedence on the latest attempt.
   * - FIRSTATTEMPT puts the precedence on the first attempt.
   * - HIGHESTATTEMPT puts the precedence on the best scoring attempt.
   * - LOWESTATTEMPT puts the precedence on the lowest scoring attempt.
   * - BYDATE puts the precedence on a given attempt by date.
   */
  public static abstract class AttemptType extends BbEnum
  {
    /**
     * @param fieldName label for the enum
     */
    private AttemptType(String fieldName)
    {
      // Private, so only the five constants below can be created. Each constant is an empty
      // anonymous subclass because `AttemptType` is abstract. The string passed is the label
      // handed to `BbEnum`.
      super(fieldName);
    }

    /**
     * @return enumerated values
     */
    public static AttemptType[] getValues()
    {
      // Casts the array from `BbEnum.getValues` for this class to `AttemptType[]`.
      return (AttemptType[]) BbEnum.getValues(AttemptType.class);
    }

    /**
     * Last attempt enum
     */
    public static final AttemptType LASTATTEMPT = new AttemptType("L") {
                                                };

    /**
     * First attempt enum
     */
    public static final AttemptType FIRSTATTEMPT = new AttemptType("F") {
                                                 };

    /**
     * Highest score/grade enum
     */
    public static final AttemptType HIGHESTATTEMPT = new AttemptType("H") {
                                                   };
    /**
     * Lowest score/grade enum
     */
    public static final AttemptType LOWESTATTEMPT = new AttemptType("W") {
                                                  };
    /**
     * By date enum
     */
    public static final AttemptType BYDATE = new AttemptType("D") {
                                           };
  }

}
