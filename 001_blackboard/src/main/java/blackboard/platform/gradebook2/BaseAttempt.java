package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.Calendar;

/*
 * Base class for attempt. Includes general information that is non-gradebook specific,
 * including the status used for differentiating types.
 */
public abstract class BaseAttempt extends AbstractIdentifiable {

	/** Indicates whether user has override or for forcing, when grading by multiple graders */ 
	@EnumValueMapping(values = { "N", "Y", "F" })
	public static enum OverrideStatus {

	    /** No forcing, override is not applied */
	    NO_OVERRIDE("N"),

	    /** Grader has forced a grade and/or feedback */
	    GRADE_FEEDBACK_OVERRIDE("Y"),

	    /** Grader has forced only feedback. The grade may be staged grade or null */
	    FEEDBACK_OVERRIDE("F");

		private String _mappingKey;

		private OverrideStatus(String key) {
			_mappingKey = key;
		}

		public String getMappingKey() {
			return _mappingKey;
		}
		
		// Null or empty keys, and keys other than "N", "Y" or "F", return null rather than a
		// default status.
		public static OverrideStatus getStatusByKey(String key) {
			if (StringUtil.notEmpty(key)) {
				for (OverrideStatus status : OverrideStatus.values()) {
					if (status.getMappingKey().equals(key)) {
						return status;
					}
				}
			}

			return null;
		}

	}

	/** The textual grade assigned to this attempt.  */
	@Column(value = "grade", multiByte = true)
	protected String _grade;

	/**
	 * Values set through setScore are stored with scale 5; see setScore.
	 */
	@Column(value = "score")
	protected BigDecimal _score;

	/** The instructor's notes on this attempt */
	@Column(value = { "instructor_notes", "notes_format_type" }, lob = true)
	protected FormattedText _instructorNotes;

    /** A note between the instructor and the student */
    @Column(value = { "instructor_comments", "feedback_format_type" }, lob = true)
    protected FormattedText _feedbackToUser;

	/** The time the Attempt was added to the database.
     * @see #setCreationDate(Calendar)
     * @see #getFormattedCreateDate()
     */
    @Column(value = "date_added")
    @UpdateUse(Use.None)
    protected Calendar _creationDate = Calendar.getInstance();

	/** The date and time for when this attempt record was last modified */
    @Column(value = "date_modified")
    @InsertUse(Use.None)
    @UpdateUse(Use.None)
    protected Calendar _dateModified = Calendar.getInstance();

	/** The date and time for when this attempt record was first graded */
    @Column(value = "first_graded_date")
    @InsertUse(Use.None)
    protected Calendar _firstGradedDate = Calendar.getInstance();

    /** The date and time for when this attempt record was last graded */
    @Column(value = "last_graded_date")
    @InsertUse(Use.None)
    protected Calendar _lastGradedDate = Calendar.getInstance();

	/** Used for determining views and grading statuses. */
	@Column(value = "status")
	protected AttemptStatus _status;

    /**
     * Defaults to FALSE, but setGradedAnonymously accepts null; isGradedAnonymously reads null as
     * false.
     */
    @Column(value = "graded_anonymously_ind")
    protected Boolean _gradedAnonymously = Boolean.FALSE;

	/**
	 * Stays null until a reconciliation sets it; equals and hashCode include it.
	 */
	@Column(value = "reconciliation_mode")
	protected ReconciliationMode _reconciliationMode;

    ////////////////////////////////////////////////////////////////////////////
	// Getter/Setters
	////////////////////////////////////////////////////////////////////////////

	/** Get the date and time when this attempt was added to the database.
     * @return Create date.
     */
    public Calendar getCreationDate()
    {
        return _creationDate;
    }

	/** Get the create date formatted for the current locale.
     * @return Formatted create date, or an empty string if there is none.
     */
    public String getFormattedCreateDate()
    {
        if (null == _creationDate)
        {
            return "";
        }
        // Formats with the locale of the current context, so the same attempt can render
        // differently for different users.
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        return locale.formatDateTime(_creationDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
    }

    /** Set the date and time for which this attempt was added to the database.
     * @param date Create date to use.
     */
    public void setCreationDate(Calendar date)
    {
        _creationDate = date;
    }

	/** Get the date and time for when this attempt record was last modified
     * @return last modified date.
     */
    public Calendar getDateModified()
    {
        return _dateModified;
    }

	/** Set the date and time for when this attempt record was last modified
     * @param date Calendar date.
     */
    public void setDateModified(Calendar date)
    {
        _dateModified = date;
    }

	/** Get message assigned by the instructor.
     * @return The feedback message.
     */
    public FormattedText getFeedBackToUser()
    {
        return _feedbackToUser;
    }

	/** Set the feedback message for the attempt.
     * @param backToUser Feedback message.
     */
    public void setFeedBackToUser(FormattedText backToUser)
    {
        _feedbackToUser = backToUser;
    }

    /** Get the instructor's notes associated with this attempt.
     * @return The instructor notes.
     */
    public FormattedText getInstructorNotes()
    {
        return _instructorNotes;
    }

    /** Set the instructor notes.
     * @param notes The instructor notes.
     */
    public void setInstructorNotes(FormattedText notes)
    {
        _instructorNotes = notes;
    }

	/** Get this attempt's score.
     * @return The attempt score.
     */
    public BigDecimal getScoreBigDecimal()
    {
    	return _score;
    }

	/** Set this attempt's score.
     * @param scoreBD The attempt score; null is stored as zero.
     */
    public void setScore(BigDecimal scoreBD)
    {
    	// Null is stored as zero, so a cleared score cannot be told apart from a real zero. Other
    	// values are rescaled to 5 decimal places using GradeFormat's rounding, e.g. 87.5 becomes
    	// 87.50000.
    	_score = scoreBD == null ? BigDecimal.ZERO : scoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
    }

	/** Get the grade textual representation.
     * @return Textual grade.
     */
    public String getGrade()
    {
        // Never returns null; an unset grade reads as "", which equals and hashCode treat the same
        // as an explicit "".
        return _grade == null? "" : _grade;
    }

	/** Set the textual grade representation.
     * @param input Grade representation.
     */
    public void setGrade(String input)
    {
        _grade = input;
    }

	/** Gets the attempt status.
	 *@return The attempt status.
	 */
	public AttemptStatus getStatus( )										
	{
		return _status;
	}   

    /** Get the attempt status key.
     * @return Bundle key.
     */
    public String getStatusKey()
    {
        if(null == _status)
        {
            // Fallback bundle key used when no status has been set.
            return "unknown.status";
        }
        return _status.getBundleKey();
    }

	/** Sets the attempt status.
	 *@param status The attempt status.
	 */
	public void setStatus(AttemptStatus status )										
	{
		_status = status;
	}   

    /** Get the date and time for when this attempt record was first graded
     * @return first graded date.
     */
    public Calendar getFirstGradedDate()
    {
        return _firstGradedDate;
    }

    /** Set the date and time for when this attempt record was first graded
     * 
     * @param date Calendar date.
     */
    public void setFirstGradedDate(Calendar date)
    {
        _firstGradedDate = date;
    }

    /** Get the date and time for when this attempt record was last graded
     * 
     * @return last graded date.
     */
    public Calendar getLastGradedDate()
    {
        return _lastGradedDate;
    }

    /** Set the date and time for when this attempt record was last graded
     * 
     * @param date Calendar date.
     */
    public void setLastGradedDate(Calendar date)
    {
        _lastGradedDate = date;
    }

    /** Gets an indicator that this attempt has been graded anonymously
     * @return true if graded anonymously; false if not or unset.
     */
    public boolean isGradedAnonymously()
    {
        // Unboxing a null would throw, so null is read as not anonymous.
        return _gradedAnonymously == null ? false : _gradedAnonymously;
    }

    /** Sets an indicator that this attempt has been graded anonymously
     * @param gradedAnonymously
     */
    public void setGradedAnonymously(Boolean gradedAnonymously)
    {
        _gradedAnonymously = gradedAnonymously;
    }

	/**
	 * After reconciling a grade, return the mode chosen in the reconciliation
	 * 
	 * @return reconciliationMode
	 */
    public ReconciliationMode getReconciliationMode()
	{
		return _reconciliationMode;
	}

	/**
	 * Set the reconciliationMode of the attempt
	 * 
	 * @param reconciliationMode
	 */
	public void setReconciliationMode(ReconciliationMode reconciliationMode)
	{
		_reconciliationMode = reconciliationMode;
	}

    ////////////////////////////////////////////////////////////////////////////
	// helper methods
	////////////////////////////////////////////////////////////////////////////

	/** Check to see if a feedback is set.
     * @return true if feedback is not null and not an empty string.
     */
    public boolean isFeedbackSet()
    {
    	return (!StringUtil.isEmptyEx(_feedbackToUser));
    }

	/** Checks to see if instructor notes is set
     * @return true if not null or empty string.
     */
    public boolean isInstructorNotesSet()
    {
    	return(!StringUtil.isEmptyEx(_instructorNotes));
    }    

	////////////////////////////////////////////////////////////////////////////
	// Overridden Methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode() {
		// Dates and identity come only through super; creation, modified and graded dates play no
		// part in equality.
		int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((_feedbackToUser == null) ? 0 : _feedbackToUser.hashCode());
		String myGrade = getGrade();
		result = prime * result + ((myGrade == null) ? 0 : myGrade.hashCode());
		result = prime * result
				+ ((_gradedAnonymously == null) ? 0 : _gradedAnonymously.hashCode());
		result = prime * result
				+ ((_instructorNotes == null) ? 0 : _instructorNotes.hashCode());
		result = prime * result + (_reconciliationMode == null? 0 : _reconciliationMode.hashCode());
		long temp;
		// Hashes the score through doubleValue so that scores equal under compareTo but with
		// different scale (1.5 and 1.50000) hash alike, matching equals below.
		temp = _score == null ? 0L : Double.doubleToLongBits(_score.doubleValue());
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((_status == null) ? 0 : _status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseAttempt other = (BaseAttempt) obj;
		if (_feedbackToUser == null) {
			if (other._feedbackToUser != null)
				return false;
		} else if (!_feedbackToUser.equals(other._feedbackToUser))
			return false;
		String myGrade = getGrade();
		String otherGrade = other.getGrade();
		if (myGrade == null) {
			if (otherGrade != null)
				return false;
		} else if (!myGrade.equals(otherGrade))
			return false;
		if (_gradedAnonymously == null) {
			if (other._gradedAnonymously != null)
				return false;
		} else if (!_gradedAnonymously.equals(other._gradedAnonymously))
			return false;
		if (_instructorNotes == null) {
			if (other._instructorNotes != null)
				return false;
		} else if (!_instructorNotes.equals(other._instructorNotes))
			return false;
		// Enum constants are singletons, so identity comparison is enough.
		if (_reconciliationMode != other._reconciliationMode) {
			return false;
		}
		// compareTo ignores scale, so 2.0 and 2.00000 count as equal where BigDecimal.equals would
		// not.
		if (_score == null && other._score == null) {
			// pass
		} else if (_score != null && other._score != null
				&& _score.compareTo(other._score) == 0) {
			// pass
		} else {
			return false;
		}
		// Status compared by identity, as for the reconciliation mode.
		if (_status != other._status)
			return false;
		return true;
	}

}
