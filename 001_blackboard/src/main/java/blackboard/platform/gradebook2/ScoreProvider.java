package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.discussionboard.DiscussionBoardGradeCenterUtil;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.util.Calendar;

/**
 * An attempt provider introspects the data stores of native & 3rd party
 * attempt producing data stores for the purposes of aggregating attempts information
 * (e.g. for display inside the attempts provider tables).
 */
@Table(value = "score_provider")
public class ScoreProvider extends AbstractIdentifiable {
    /**
     * Persistence type key for score_provider rows.
     */
    public static final DataType DATA_TYPE = new DataType(ScoreProvider.class);

    /**
     * These are content handler strings compared against _handle. Some come from
     * ContentHandlerInfo and others are literals, and they must match the stored handle exactly.
     */
    public static final String ASSIGNMENT = ContentHandlerInfo.Assignment.getHandle();
    public static final String ASSESSMENT = "resource/x-bb-assessment";
    public static final String ULTRA_ASSIGNMENT = "resource/x-bb-assessment-ultraassignment";
    public static final String ATTENDANCE = ContentHandlerInfo.Attendance.getHandle();
    public static final String SURVEY = "resource/x-bb-assessment-survey";
    public static final String SCORM = ContentHandlerInfo.Scorm.getHandle();
    public static final String DISCUSSION_BOARD = ContentHandlerInfo.DiscussionBoard.getHandle();
    public static final String WIKI = ContentHandlerInfo.Wiki.getHandle();
    public static final String BLOG = ContentHandlerInfo.Blog.getHandle();
    public static final String LTI11_LINK = "resource/x-bb-blti-link";
    public static final String RUSTICI_SCORM = ContentHandlerInfo.RusticiScorm.getHandle();

    @Column(value = "name", multiByte = true)
    private String _name;

    @Column(value = "handle")
    private String _handle;

    @Column(value = "grade_action")
    private String _gradeAction;

    @Column(value = "review_action")
    private String _reviewAction;

    @Column(value = "allow_multiple")
    private boolean _allowMultiple;

    @Column(value = "attempt_based_ind")
    private boolean _attemptBasedInd;

    /**
     * Defaults to true, so grading queue pages allow grading unless a provider explicitly turns it
     * off.
     */
    @Column(value = "allow_attempt_grading")
    private boolean _allowAttemptGrading = true;

    /**
     * A new provider's modified date defaults to the time the object was constructed.
     */
    @Column(value = "date_modified")
    private Calendar _modifiedDate = Calendar.getInstance();

    /**
     * Starts as UNSET_ID, not null, for providers that no plugin has registered.
     */
    @Column(value = "plugins_pk1")
    @RefersTo(PlugIn.class)
    private Id _pluginId = Id.UNSET_ID;

    /**
     * @return Whether or not the score analysis provider would qualify as an attempt producing
     * provider.
     */
    public boolean isAttemptBased() {
        return _attemptBasedInd;
    }

    /**
     * @param attemptBasedInd Whether or not the score analysis provider would qualify as an
     *                        attempt producing provider.
     */
    public void setAttemptBased(boolean attemptBasedInd) {
        _attemptBasedInd = attemptBasedInd;
    }

    /**
     * Indicates that a provider may produce multiple AttemptDetail instances for each GradableItem
     * that consumes its score.
     *
     * @return Whether or not multiple attempts can be grabbed from this {@link ScoreProvider}
     * provider.
     */
    public boolean isAllowMultiple() {
        return _allowMultiple;
    }

    /**
     * @param allowMultiple Whether or not multiple attempts can be grabbed from this {@link ScoreProvider}
     *                      provider.
     */
    public void setAllowMultiple(boolean allowMultiple) {
        this._allowMultiple = allowMultiple;
    }

    /**
     * Set this to false to prohibit the ability to grade attempts on the grading queue pages.
     * This flag is used to handle the case that 3P developers create a subscription
     * with attemptCollectorClass="" but mistakenly set attemptBasedInd="true"
     *
     * @param allowGrading affects whether teachers can grade individual attempts on the
     *                     grading queue pages.
     */
    public void setAllowAttemptGrading(final boolean allowGrading) {
        this._allowAttemptGrading = allowGrading;
    }

    /**
     * @return Whether or not teachers are able to grade individual attempts created by this
     * provider on the grading queue pages.
     */
    public boolean isAllowAttemptGrading() {
        return _allowAttemptGrading;
    }

    @Length(max = 512, bundle = "data_validation", message = "maxlength")
    public String getGradeAction() {
        return _gradeAction;
    }

    public void setGradeAction(String gradeAction) {
        this._gradeAction = gradeAction;
    }

    @NotNull(bundle = "data_validation", message = "required")
    public String getHandle() {
        return _handle;
    }

    public void setHandle(String handle) {
        this._handle = handle;
    }

    public String getLocalizedTypeName() {
        // Prefers the registered tool's localized label and falls back to the stored name when no
        // tool is registered for the handle. The tool lookup runs twice here.
        if (null != getScoreProviderTool()) {
            return getScoreProviderTool().getLocalizedTypeName();
        }
        return getName();
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Length(max = 512, bundle = "data_validation", message = "maxlength")
    public String getReviewAction() {
        return _reviewAction;
    }

    public void setReviewAction(String reviewAction) {
        this._reviewAction = reviewAction;
    }

    public Id getPluginId() {
        return _pluginId;
    }

    public void setPluginId(Id pluginId) {
        this._pluginId = pluginId;
    }

    /**
     * @return The modified date of this service.
     */
    public Calendar getModifiedDate() {
        return _modifiedDate;
    }

    /**
     * This should be persisted by any scoring utilities service to mark a significant change.
     *
     * @param modifiedDate this value should be set when changing a significant aspect of a service.
     */
    public void setModifiedDate(Calendar modifiedDate) {
        this._modifiedDate = modifiedDate;
    }

    /**
     * Only assessment providers need a linked assessment before attempts can be opened. Every
     * other handle always returns true. _handle is dereferenced directly, so a provider with a
     * null handle throws.
     */
    public boolean canOpenAttempts(GradableItem item) {
        // only assessment based providers allow viewing their attempts and only in when
        // the assessment is actually linked to a valid assessment
        if (this._handle.equals(ASSESSMENT)) {
            // Compares ids by reference against UNSET_ID. An unset id held in a different Id
            // instance passes this check, whereas Id.isValid in isValidContent does not.
            return item.getAssessmentId() != null && item.getAssessmentId() != Id.UNSET_ID;
        }
        return true;
    }

    /**
     *
     * @param gradableItem
     * @return true if current user has grading privilege
     */
    public boolean canCurrentUserGrade(GradableItem gradableItem) {
        // Anyone with the EnterItemGrades entitlement can always grade. Without it, only
        // discussion board graders can, checked against the current context user.
        if (!GradebookEntitlement.EnterItemGrades.isEntitled()) {
            //no entitlement, check if it's discussion board
            if (_handle.equals(DISCUSSION_BOARD)) {
                Context ctx = ContextManagerFactory.getInstance().getContext();
                // Decides grading rights by the discussion board's own grader assignment for the
                // item's course and link.
                return DiscussionBoardGradeCenterUtil.isGrader(gradableItem.getCourseId(), gradableItem.getLinkId(), ctx.getUserId());
            } else {
                return false;
            }
        } else { // Grade Entitlement
            return true;
        }
    }

    public ScoreProviderTool getScoreProviderTool() {
        // Looked up by handle on every call and may return null when no tool is registered for the
        // handle.
        return ScoreProviderHelper.getInstance().getTool(_handle);
    }

    /**
     * Returns a Boolean that may be null. Null means validity is unknown because no tool is
     * registered, so callers must not unbox it directly.
     */
    public Boolean isValidContent(GradableItem gradableItem) {
        if (ASSESSMENT.equals(this._handle)) {
            return Id.isValid(gradableItem.getAssessmentId());
        } else if (ASSIGNMENT.equals(_handle)) {
            return Id.isValid(gradableItem.getCourseContentId());
        } else {
            // For any handle other than assessment or assignment, a valid course content id is
            // enough. Only when that is missing does the check fall back to the provider tool.
            if (Id.isValid(gradableItem.getCourseContentId())) {
                return true;
            }
            ScoreProviderTool scoreProviderTool = getScoreProviderTool();
            if (null == scoreProviderTool) {
                return null;
            }
            return scoreProviderTool.isValidContent(gradableItem.getCourseId(), gradableItem.getLinkId());
        }
    }
}
