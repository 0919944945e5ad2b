/*
 * Coordinates the gradebook's grade operations by combining DAOs for gradable items, grades, grade
 * details, attempts and grade history with attempt and gradebook managers. Read methods check a
 * view entitlement and then load from the DAOs. Write methods check entitlements and course
 * context when _securityCheck is set, then either change an attempt through AttemptManagerImpl or
 * persist an override on the grade detail, and most record a history entry with the current
 * context's user and IP. Many public overloads only fill in defaults, such as clearing comments or
 * auto-posting, or turn a double score into a BigDecimal before calling a small set of working
 * methods. Calculated grades are refreshed by building BookData, running cumulative grading and
 * persisting the computed grades with the book version read before the run.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDTO;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeScoreDesignationSpecifier;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO.OperationType;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CompareUtil;
import blackboard.util.FormattedTextUtil;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GradeManagerImpl implements GradeManager {

    /**
     * Context attribute keys under which getComments stores the item and grade detail it has just
     * loaded, so later code on the same Context can read them back.
     */
    public static final String LAST_COMMENTS_GRADABLEITEM = "GradeManagerImpl.comments.item";
    public static final String LAST_COMMENTS_GRADEDETAIL = "GradeManagerImpl.comments.grade";
    /**
     * Keys of the map returned by getComments; the map holds both keys, each with a non-null
     * FormattedText.
     */
    public static final String INSTRUCTOR_COMMENTS_MAPKEY = "instructorComment";
    public static final String STUDENT_COMMENTS_MAPKEY= "studentComment";

    /**
     * DAO singletons fetched once when an instance is built and shared by all of its methods.
     */
    private final GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
    private final GradeDAO _gradeDAO = GradeDAO.get();
    private final GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
    private final GradeHistoryDAO _gradeHistoryDAO = GradeHistoryDAO.get();
    private final AttemptDAO _attemptDAO = AttemptDAO.get();

    /**
     * Built in the constructor with the same security flag as this manager, so attempt updates
     * made here follow the same checking mode.
     */
    private final AttemptManagerImpl _attemptManager;
    /**
     * Built with the flag false; getStudentChanges uses it to load book data.
     */
    private final GradebookManagerImpl _gradebookManagerImpl = new GradebookManagerImpl(false);

    /**
     * Passed to entitlement checks and to the managers created here; the explicit
     * if(_securityCheck) blocks below are skipped entirely when it is false.
     */
    private final boolean _securityCheck;
    /**
     * Package-private, so instances are created from inside this package.
     */
    GradeManagerImpl(boolean securityCheck)
    {
        _securityCheck = securityCheck;
        _attemptManager = new AttemptManagerImpl(securityCheck);
    }

    @Override
    public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId)
            throws KeyNotFoundException, BbSecurityException {

        // The view entitlement is tested before any read; failing it throws a BbSecurityException
        // that carries no message.
        if(!GradebookEntitlement.ViewCourseGrades.isEntitled(_securityCheck))
            throw new BbSecurityException();

        return _gradeDAO.getGrade(gradeableItemId, courseUserId);
    }

    /**
     * Loads GradeDetail for given GradableItem and CourseUser which will include
     * GradableItem and GradeHistory information.
     */
    @Override
    public GradeDetail getGradeDetailWithAttemptsAndHistory(
            Id itemId, Id courseUserId) throws BbSecurityException
    {
        // Returns null both when no grade detail exists and when the course user or the item
        // cannot be found, so callers cannot tell these cases apart.
        GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

        GradeDetail detail = _gradeDetailDAO.getGradeDetail(itemId,
                courseUserId);

        if(null == detail)
            return null;

        // History stays null when no course user information is found, and the detail then gets a
        // null history.
        List<GradeHistoryEntry> history = null;
        GradableItem item = null;


        try{
            GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
            CourseUserInformation userInfo = null;
            userInfo = studentInfoMgr.getCourseUserInfo(courseUserId);
            if (userInfo != null) {
                // History is looked up by the platform user id taken from the course user
                // information, not by the course membership id.
                history = _gradeHistoryDAO.getGradeHistory(itemId, userInfo.getUserId());
            }
            item = _gradableItemDAO.loadById(itemId);

        }catch(KeyNotFoundException e){
            // A KeyNotFoundException from any of the lookups gives null instead of a partly filled
            // detail.
            return null;
        }


        detail.setGradableItem(item);

        // For items that hide attempts, each history entry is flagged too, so every part of the
        // returned detail follows the item's setting.
        if(item.isHideAttempt() && history != null)
            for(GradeHistoryEntry entry : history)
                entry.setIsHideAttempt(true);

        detail.setHistory(history);

        return detail;
    }

    /**
     * @deprecated use {@link #getGradeDetailWithAttemptsAndHistory(Id, Id)}
     */
    @Override
    @Deprecated
    public GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException {
        // Kept only as a delegate; it has the same checks and result as
        // getGradeDetailWithAttemptsAndHistory.
        return getGradeDetailWithAttemptsAndHistory(itemId, courseUserId);
    }

    @Override
    public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback)
    {
        // Passes straight through to the DAO, with no entitlement check, unlike getGrade.
        return _gradeDAO.getGradeBookGradesForItem(itemId, includeNotesAndFeedback);
    }

    @Override
    public boolean hasGradesForItem(Id itemId)
    {
        return _gradeDAO.hasGradeForItem(itemId);
    }

    @Override
    public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback, long version)
    {
        // Same as the two-argument overload, with the version passed on to the DAO query.
        return _gradeDAO.getGradeBookGradesForItem(itemId, includeNotesAndFeedback, version);
    }

    /**
     * Retrieves the list of students for the given course.
     *
     * @param courseId the course to return the student list for
     * @return the resulting list of course member information for students
     */
    @Override
    public List<CourseUserInformation> getStudentList(Id courseId){
        // Delegates to the DAO with no entitlement check and no null handling.
        return CourseUserInformationDAO.get().getStudentList(courseId);
    }

    /**
     * Retrieves the list of students for the given course membership that is a limited grader.
     *
     * @param graderCourseMembershipId the course membership of the limited grader
     * @return the resulting list of course member information for students
     */
    @Override
    public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId){

        // A null grader membership short-circuits to an empty immutable list without touching the
        // DAO.
        if(null == graderCourseMembershipId){
            return Collections.emptyList();
        }

        return CourseUserInformationDAO.get().getStudentListByLimitedGrader(graderCourseMembershipId);
    }

    @Override
    public GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException {

        // Uses the gradebook view check, while getSuperLightGradeDetailByAttempt below uses the
        // ViewCourseGrades entitlement.
        GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

        return GradeDetailDAO.get().getGradeDetailByAttempt(attemptId);
    }

    @Override
    public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException {

        // Fails with a message-less BbSecurityException when the caller may not view course
        // grades.
        if(!GradebookEntitlement.ViewCourseGrades.isEntitled(_securityCheck))
            throw new BbSecurityException();

        return GradeDetailDAO.get().getSuperLightGradeDetailByAttempt(attemptId);
    }

    /**
     * 
     * Updates exemption status for given user.
     * If no grade exists yet, one is created with the given exemption status.
     * 
     */
    @Override
    public void updateExemption(Id courseUserId,
            Id gradableItemId, boolean exempted)
            throws BbSecurityException {
        // Defaults to clearing comments when un-exempting returns the grade to an empty state.
        updateExemption(courseUserId,
            gradableItemId, exempted, true);
    }
    
    @Override
    public void updateExemption(Id courseUserId,
            Id gradableItemId, boolean exempted,
            boolean clearCommentsIfReturnToNullGrade)
            throws BbSecurityException {
        
        // With checking on, the caller needs ExecuteGradebook and the item and course user must
        // belong to the course in the current context; without it both checks are skipped.
        if(_securityCheck)
        {
            if(!GradebookEntitlement.ExecuteGradebook.isEntitled())
                throw new BbSecurityException( "Not entitled to update an attempt exemption");

            Id currentCourseId = ContextManagerFactory.getInstance().getContext().getCourseId();
            if(!GradeDAO.get().isValidCombination(currentCourseId, gradableItemId, courseUserId))
            {
                throw new BbSecurityException("Attempting to alter grades from another course");
            }

        }

        // The current grade decides which of the three persistence paths below is taken.
        GradeDetail gradeDetail = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);
        
        // No grade exists yet, so one is created that shows "-" as its manual grade, is marked as
        // needing grading, and carries the requested exemption. Only the exempt-changed flag is
        // set when persisting.
        if (gradeDetail == null) {
            gradeDetail = new GradeDetail();
            gradeDetail.setManualGrade("-");
            gradeDetail.setCourseUserId(courseUserId);
            gradeDetail.setGradableItemId(gradableItemId);
            gradeDetail.setGradingRequired(true);
            gradeDetail.setExempt(exempted);
            _gradeDetailDAO.persistGrade(gradeDetail, true, false, false);
        } else {
            // Un-exempting a grade that has neither an attempt nor an override returns it to an
            // empty grade; when the flag is true both comment fields are reset to empty text and
            // persisted as changed.
            if (gradeDetail.isNoAttemptAndNoOverride() && !exempted) {
                gradeDetail.setExempt(false);
                if (clearCommentsIfReturnToNullGrade) {
                    gradeDetail.setInstructorComments(new FormattedText());
                    gradeDetail.setStudentComments(new FormattedText());
                }
                _gradeDetailDAO.persistGrade(gradeDetail, true, true,
                    true, clearCommentsIfReturnToNullGrade);
            } else {
                // In every other case only the exempt flag changes and comments are kept; the
                // clear flag is still passed on to the DAO.
                gradeDetail.setExempt(exempted);
                _gradeDetailDAO.persistGrade(gradeDetail, true,
                    false, false, clearCommentsIfReturnToNullGrade);
            }
        }
        
        // Context may be null here, and the history entry is then written with a null modifier and
        // a null IP address.
        Id modifierId = null;
        String ip = null;
        Context ctx = ContextManagerFactory.getInstance().getContext();
        if (ctx != null) {
            modifierId = ctx.getUserId();
            ip = ctx.getIPAddress();
        }
        // Setting and clearing exemption are both logged as EXEMPTED, with an empty comment.
        _gradeHistoryDAO.logGradeChange(gradeDetail.getId(),
                ip, modifierId, "", OperationType.EXEMPTED);
    }

    /**
     * The first non-null argument decides. Callers pass (grade, item), so an existing grade's
     * answer wins over the item's; with both null the result is false.
     */
    private boolean canSetAttemptScore(GradeScoreDesignationSpecifier... gradeScoreDesignationSpecifiers) {
        for (GradeScoreDesignationSpecifier gradeOrItem : gradeScoreDesignationSpecifiers) {
            if (gradeOrItem != null) {
                return gradeOrItem.canSetAttemptScore();
            }
        }
        return false;
    }

    /**
     * Same selection rule as canSetAttemptScore, asking the first non-null specifier whether an
     * override score may be set.
     */
    private boolean canSetOverrideScore(GradeScoreDesignationSpecifier... gradeScoreDesignationSpecifiers) {
        for (GradeScoreDesignationSpecifier gradeOrItem : gradeScoreDesignationSpecifiers) {
            if (gradeOrItem != null) {
                return gradeOrItem.canSetOverrideScore();
            }
        }
        return false;
    }

    /**
     * Updates the grade for the given course user and item, either through
     * the grade attempt or as an override of the grade.
     */
    @Override
    @Deprecated
    public void updateGrade(double score, String textInput,Id
            courseUserId, Id itemId, boolean isAutoPost)
            throws BbSecurityException, AccessException {
        
    	// BigDecimal.valueOf goes through Double.toString, so a score of 0.1 becomes exactly 0.1
    	// rather than its binary expansion.
    	updateGrade(BigDecimal.valueOf(score), textInput,courseUserId, itemId, isAutoPost);
    }
    
    @Override
    public void updateGrade(BigDecimal scoreBD, String textInput, Id courseUserId,
            Id itemId, boolean isAutoPost) throws BbSecurityException, AccessException {
    	// Defaults to clearing comments when an override is reverted.
    	updateGrade(scoreBD, textInput, courseUserId, itemId, isAutoPost, true);
    }

    /**
     * Same as {@link #updateGrade(double, String, Id, Id, boolean)} with a flag
     * controlling whether comments are cleared when overrides are reverted.
     */
    @Override
    @Deprecated
    public void updateGrade(double score, String textInput,Id
            courseUserId, Id itemId, boolean isAutoPost,
            boolean clearCommentsIfRevertOverrides)
            throws BbSecurityException, AccessException {
    	
    	// Converts the double as in the five-argument variant and keeps the caller's
    	// comment-clearing flag.
    	updateGrade(BigDecimal.valueOf(score), textInput, courseUserId, itemId, isAutoPost, clearCommentsIfRevertOverrides);
    }
    
    @Override
    public void updateGrade(BigDecimal scoreBD, String textInput, Id courseUserId,
            Id itemId, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException, AccessException {
       
        try
        {
            // The item is loaded through a manager that uses the same security flag, so loading it
            // is subject to the same checks.
            GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
            GradableItem item = itemMgr.getGradebookItem(itemId);

            // Either entitlement lets the call continue here; the branch below then checks the one
            // it needs, EnterItemGrades for the attempt path and OverrideItemGrades inside
            // updateOverride.
            if( !GradebookEntitlement.EnterItemGrades.isEntitled(_securityCheck)
                && !GradebookEntitlement.OverrideItemGrades.isEntitled(_securityCheck)){
                throw new BbSecurityException("Not entitled to update or override attempt");
            }

            // Stops callers from writing to an item of a course other than the one in the current
            // context.
            if(_securityCheck)
                GradebookSecurityUtil.confirmThatCourseMatchesContext(item);

            GradeDetail grade = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
            
            // Setting the attempt score is tried first, and an override is used only when the
            // grade or item does not allow an attempt score.
            if( canSetAttemptScore(grade ,item) ) {
                GradebookEntitlement.EnterItemGrades.checkEntitlement(_securityCheck,
                        "Not entitled to update an attempt");

                // attemptId is null when there is no grade yet.
                Id attemptId = grade != null ? grade.getGradeAttemptId(item.getAggregationModel(),true) : null;

                // textInput is dereferenced here, so it must not be null; "-" or an empty string
                // means the grade should be cleared.
                boolean isNullGrade = textInput.equals("-") || textInput.equals("");
                // Clearing a grade on an item that is not attempt-based removes its attempt. For
                // attempt-based items a clearing value goes on to updateAttemptGrade like any
                // other value.
                if(isNullGrade && !item.isAttemptBased()){
                    if(Id.isValid(attemptId))
                        GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().removeAttempt(attemptId);
                    else
                        throw new BbSecurityException("Cannot remove unknown attempt");
                }else{
                    // No grade attempt found: fall back to the single exempted attempt, if there is one
                    if(!Id.isValid(attemptId)) {
                        // Only a grade with exactly one exempted attempt falls back to it; with
                        // zero or several, attemptId stays invalid and updateAttemptGrade receives
                        // it unchanged.
                        if (null != grade && grade.isHasExemptAttempt()) {
                            List<Id> exemptedAttempts = AttemptDAO.get()
                                    .getExemptedAttemptIds(grade.getId());
                            if (exemptedAttempts.size() == 1) {
                                attemptId = exemptedAttempts.get(0);
                            }
                        }
                    }

                    // Scores are written through this manager's own AttemptManagerImpl, so its
                    // security flag applies.
                    _attemptManager.updateAttemptGrade(courseUserId, itemId, attemptId, scoreBD, textInput);
                }
            }
            // If no attempt score can be set, override the grade
            else if( canSetOverrideScore(grade, item) ) {
                // The override keeps the caller's auto-post and comment-clearing choices.
                updateOverride(courseUserId,itemId, scoreBD, textInput, isAutoPost,
                    clearCommentsIfRevertOverrides);
            }
            else {
                // Reached when neither the grade nor the item allows an attempt score or an
                // override score.
                throw new BbSecurityException( "Cannot update grade on this item for this course user");
            }
            
            // Invalidate cached computed rules for the course.
            Context context = ContextManagerFactory.getInstance().getContext();
            // Runs only when the grade update succeeded, since any exception above skips it. The
            // context is used without a null check, so a course context must be present.
            CourseMapManagerFactory.getInstance().invalidateCache(context.getCourseId());
        }
        catch(PersistenceException e)
        {
            // Checked persistence failures surface as the unchecked PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void clearAll(boolean isDelete, Id courseUserId, Id
            itemId) throws BbSecurityException
    {
        // Defaults to clearing comments when an override is reverted.
        clearAll(isDelete, courseUserId, itemId,  true);
    }

    @Override
    public void clearAll(boolean isDelete, Id courseUserId, Id
            itemId, boolean clearCommentsIfRevertOverrides) throws
            BbSecurityException
    {
        // Passes null attempt ids with isAll true; the isAll tests short-circuit before attemptIds
        // is read, so the null is never dereferenced.
        clearGradeAndAttempts(null, isDelete, courseUserId, itemId, true, clearCommentsIfRevertOverrides);
    }
    
    @Override
    public void clearSelected(Collection<Id> attemptIds, boolean
            isDelete, Id courseUserId, Id itemId) throws
            BbSecurityException
    {
        // Defaults to clearing comments when an override is reverted.
        clearSelected(attemptIds,  isDelete, courseUserId, itemId, true);
    }

    @Override
    public void clearSelected(Collection<Id> attemptIds, boolean
            isDelete, Id courseUserId, Id itemId, boolean 
            clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // isAll is false here, so attemptIds is read for each attempt and must not be null.
        clearGradeAndAttempts(attemptIds, isDelete, courseUserId, itemId, false, clearCommentsIfRevertOverrides);
    }

    private void clearGradeAndAttempts
        (Collection<Id> attemptIds, boolean isDelete, Id courseUserId,
                Id itemId, boolean isAll, boolean clearCommentsIfRevertOverrides)
            throws BbSecurityException
    {
        try
        {
            // The item must load before the course check, which compares the item's course with
            // the context.
            GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
            GradableItem item = itemMgr.getGradebookItem(itemId);
            
            if(_securityCheck)
            {
                // With checking on, ExecuteGradebook is required and the item's course must match
                // the current context.
                GradebookEntitlement.ExecuteGradebook.checkEntitlement();
                GradebookSecurityUtil.confirmThatCourseMatchesContext(item);
            }
            GradeDetail grade = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
            // Without a grade there are no attempts or override to clear, so the method does
            // nothing.
            if(null != grade)
            {
            	
            	// Attempts are fetched once, and each one is either deleted or reset depending on
            	// isDelete.
            	List<AttemptDetail> attempts = _attemptDAO.getAttemptsOrderedByDate(grade.getId());
            	Context ctx = ContextManagerFactory.getInstance().getContext();
            	for(AttemptDetail attempt : attempts)
            	{
            	    // Delete path: unselected attempts are skipped, and the group flag is passed
            	    // so group attempts are removed as such.
            	    if (isDelete) {
            	        if (!isAll && !attemptIds.contains(attempt.getId())) {
                            continue;
                        }
            	        _attemptManager.removeAttempt(attempt.getId(), attempt.isGroupAttempt());
            	    }
            	    else {
            	        // Reset path: in-progress attempts are left alone; selected ones get
            	        // NEEDS_GRADING, no grade, a zero score and not ready to post, and each
            	        // reset is logged as DELETED. ctx is used without a null check.
            	        if (isAll || attemptIds.contains(attempt.getId())) {
            	            if (AttemptStatus.IN_PROGRESS.equals(attempt.getStatus()))
                                continue;
                            attempt.setReconciliationMode(null);
                            attempt.setStatus(AttemptStatus.NEEDS_GRADING);
            	            attempt.setGrade(null);
            	            attempt.setScore(BigDecimal.ZERO);
            	            attempt.setReadyToPost(false);
                            _attemptDAO.persist(attempt);
                            GradeHistoryDAO.get().logAttemptChange(attempt, null,
                            ctx.getIPAddress(), ctx.getUserId(), null, "",  OperationType.DELETED);
            	        }
            	    }
                }
            	// Only the reset path asks the DAO to recompute the grade from its attempts.
            	if( !isDelete )
            	    GradeDetailDAO.get().updateGrade( grade.getId() );
                // Uses the grade state read before the attempts changed; an existing override,
                // pending ones included, is reverted by writing "-" with a zero score and
                // auto-post on.
                if( grade.isOverridden(true) ) {
                    // update override
                	updateOverride(courseUserId, itemId, BigDecimal.ZERO, "-", true, clearCommentsIfRevertOverrides);	
                }
 
            }
        }
        catch(PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        } 
    }

    @Override
    public Collection<GradeDTO> getStudentChanges(Id courseId, Id 
            studentId, long version)
    {
        // Returns an empty collection when no grade qualifies.
        Collection<GradeDTO> changes = new ArrayList<GradeDTO>();
        try
        {
            BookDataRequest req = new BookDataRequest(courseId);
            req.setStudentId(studentId);
            req.setForGradesOnly(true);
            // Loads book data for a single student, limited to grades.
            BookData studentData = _gradebookManagerImpl.getBookData(req);
            
            Map<Id, AttemptStatus> statusByGradeId = studentData.getAttemptStatus();
            // One timestamp is formatted once, as a long date with a short time in the current
            // locale, and shared by every DTO in this call.
            String lastSavedDate =
                LocalizationUtil.formatDateTime( new Date(),
                    BbLocale.Date.LONG, BbLocale.Time.SHORT );
            
            for(GradeWithAttemptScore grade: studentData.getGradeWithAttemptScore())
            {
                // Grades newer than the caller's version, or with version 0, are sent. For
                // example, with version 5 a grade at 7 or at 0 is included and one at 5 is not.
                if(grade.getVersion() > version || grade.getVersion() == 0) {
                    GradeDTO gradeDTO = new GradeDTO();
                    // Both the student id and the item id are cast to PkId to get their numeric
                    // keys, so both must be PkId instances.
                    gradeDTO.setCourseUserId(((PkId) studentId).getKey());
                    gradeDTO.setItemId(((PkId) grade.getGradableItemId()).getKey());
                    if(grade.getScoreValueBigDecimal() != null) {
                        gradeDTO.setScore(grade.getScoreValueBigDecimal());
                    }
                    gradeDTO.setTextInput(grade.getTextValue());
                    // A DTO is marked as reset when the grade has neither a score nor a text
                    // value.
                    gradeDTO.setReset(grade.getScoreValueBigDecimal() == null &&
                            grade.getTextValue() == null ? true : false);
                    gradeDTO.setExempt(grade.isExempt());
                    gradeDTO.setExcluded(grade.isExcluded());
                    gradeDTO.setOverride(grade.isOverridden());
                    gradeDTO.setNumOfAttempts(grade.getAttemptCardinality());
                    
                    // Attempt status is looked up only for grades that have an id; null is passed
                    // to syncStatusFlags otherwise.
                    AttemptStatus attemptStatus = null != grade.getId()?statusByGradeId.get(grade.getId()):null;
                    gradeDTO.syncStatusFlags(attemptStatus);
                    if(grade.getPointsPossibleBigDecimal() != null) {
                        gradeDTO.setPoints(grade.getPointsPossibleBigDecimal());
                    }
					gradeDTO.setLastSavedDate(lastSavedDate);
					gradeDTO.setOverrideBeforeAttempt( grade.isOverrideBeforeAttempt() );
                    
                    changes.add(gradeDTO);
                }
            }
        }
        catch(BbSecurityException e)
        {
            throw new GradebookException(e);
        }
        return changes;
    }
    /**
     * Persists the given grade detail as an override and logs the changes.
     * A grade id is created if the grade detail has none.
     *
     * @param gd the grade detail
     * @param exemptChanged whether exempt changed
     * @param instructorCommentsChanged whether instructor notes changed
     * @param studentCommentsChanged whether student feedback changed
     * @return the new history Date in MS
     */
    @Override
    public long updateOverride(GradeDetail gd, boolean exemptChanged,
            boolean instructorCommentsChanged, boolean studentCommentsChanged)
            throws BbSecurityException {
        
        // Defaults to clearing comments when an override is reverted.
        return updateOverride(gd, exemptChanged,
            instructorCommentsChanged, studentCommentsChanged, true);
    }
    
    @Override
    public long updateOverride(GradeDetail gd, boolean exemptChanged,
            boolean instructorCommentsChanged, boolean studentCommentsChanged,
            boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
        // With checking on, OverrideItemGrades is required and the item and course user must come
        // from the current course context.
        if (_securityCheck) {
            GradebookEntitlement.OverrideItemGrades.checkEntitlement();
            GradebookSecurityUtil.checkIsFromSameCourseContext(
                gd.getGradableItemId(), gd.getCourseUserId());
        }
        // A detail without a set id gets one from getOrCreateGradeId, which may create an empty
        // grade row, so the persist and the history entry below have a grade to refer to.
        Id gradeId = gd.getId();
        if(gradeId == null || !gradeId.isSet()){
            gd.setId(getOrCreateGradeId(gd.getCourseUserId(), gd.getGradableItemId()));
        }
        _gradeDetailDAO.persistGrade(gd, exemptChanged,
            instructorCommentsChanged, studentCommentsChanged,
            clearCommentsIfRevertOverrides);
        
        // GRADE_MODIFIED is always logged, plus one type per changed flag. With exempt and student
        // comments changed the list is GRADE_MODIFIED, EXEMPTED, COMMENT_MODIFIED.
        List<OperationType> operationType = new ArrayList<OperationType>();
        operationType.add(OperationType.GRADE_MODIFIED);
        if (exemptChanged) {
            operationType.add(OperationType.EXEMPTED);
        }
        if (instructorCommentsChanged) {
            operationType.add(OperationType.NOTE_MODIFIED);
        }
        if (studentCommentsChanged) {
            operationType.add(OperationType.COMMENT_MODIFIED);
        }
        // Returns the value from the history DAO, which the javadoc describes as the new history
        // date in milliseconds.
        return logGradeChange(gd.getId(), operationType.toArray(new OperationType[operationType.size()]));
    }
    
    @Override
    @Deprecated
    public void updateOverrideComments(GradeDetail gd, boolean instructorCommentsChanged, 
            boolean isForStudent, boolean autoPost) throws BbSecurityException
    {
        // Same entitlement and course-context checks as updateOverride(GradeDetail, ...).
        if(_securityCheck)
        {
            GradebookEntitlement.OverrideItemGrades.checkEntitlement();
            GradebookSecurityUtil.checkIsFromSameCourseContext(gd.getGradableItemId(), gd.getCourseUserId());
        }
        
        Id gradeId = gd.getId();
        if(gradeId == null || !gradeId.isSet())
        {
            // The new id is also stored in the local gradeId and set on the detail, so the comment
            // persist below has a grade row.
            gd.setId(gradeId = getOrCreateGradeId(gd.getCourseUserId(), gd.getGradableItemId()));
        }
        
     // persisting grade
        _gradeDetailDAO.persistGradeComments(gd, instructorCommentsChanged, isForStudent);
        
        // The history entry lists GRADE_MODIFIED plus NOTE_MODIFIED and COMMENT_MODIFIED when the
        // matching flags are true.
        List<OperationType> operationType = new ArrayList<OperationType>();
        operationType.add(OperationType.GRADE_MODIFIED);
        if (instructorCommentsChanged) {
            operationType.add(OperationType.NOTE_MODIFIED);
        }
        if (isForStudent) {
            operationType.add(OperationType.COMMENT_MODIFIED);
        }
        
        logGradeChange(gd.getId(), operationType.toArray(new OperationType[operationType.size()]));
    }

    @Deprecated
    public Id updateOverride(Id courseUserId, Id itemId,
            double score, String textInput, boolean autoPost)
            throws BbSecurityException 
    {
        // Converts the double through BigDecimal.valueOf and uses the default of clearing comments
        // on revert.
        return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, autoPost);
    }
    
    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, boolean autoPost) throws BbSecurityException 
    {
        // Defaults to clearing comments when an override is reverted.
        return updateOverride(courseUserId, itemId, scoreBD, textInput, autoPost, true);
    }
    
    @Deprecated
    public Id updateOverride(Id courseUserId, Id itemId,
            double score, String textInput, boolean autoPost,
            boolean clearCommentsIfRevertOverrides)
            throws BbSecurityException 
    {
        // Converts the double through BigDecimal.valueOf and keeps the caller's comment-clearing
        // flag.
        return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score),
            textInput, autoPost, clearCommentsIfRevertOverrides);
    }

    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, boolean autoPost,
            boolean clearCommentsIfRevertOverrides)
            throws BbSecurityException 
    {
        // Requires OverrideItemGrades and a matching course context only when checking is on.
        if(_securityCheck)
        {
            GradebookEntitlement.OverrideItemGrades.checkEntitlement("Not entitled to update or override attempt");
            GradebookSecurityUtil.checkIsFromSameCourseContext(itemId, courseUserId);
        }

        // If the course user has no grade for the item yet, an empty one is created so the
        // override has a row to write to.
        Id gradeId = getOrCreateGradeId(courseUserId, itemId);
        
        // The comparison must happen before persisting; afterwards the stored values would equal
        // the new ones and the result would always be false.
        boolean gradeHasChanged = hasGradeChanged(gradeId, scoreBD, textInput);
        _gradeDetailDAO.persistGrade(gradeId, scoreBD, textInput, autoPost,
            clearCommentsIfRevertOverrides);
       
        logGradeChange(gradeId, OperationType.GRADE_MODIFIED);
        // The grade is persisted and logged either way, but the id is returned only when the score
        // or the text differed, and null otherwise.
        return gradeHasChanged ? gradeId : null;
    }
    
	/**
	 * Returns true if grade or textInput has changed since the value stored in DB or
	 * false if there is some exception while finding GradeDetail with given Id.   
     */
	private boolean hasGradeChanged(Id existingGradeId, BigDecimal scoreBD, String textInput) { 
		// Stays false when the grade row cannot be found, so a missing row reads as unchanged.
		boolean gradeHasChanged = false;
		try{
			GradeDetail grade = _gradeDetailDAO.loadById(existingGradeId);
			
			BigDecimal newScoreBD = scoreBD == null ? null : scoreBD;
						
			// Either a different manual score or a different manual grade string counts as a
			// change.
			if(!CompareUtil.isEqual(grade.getManualScoreBigDecimal(), newScoreBD) || 
					!StringUtil.isEqual(textInput, grade.getManualGrade()))
				gradeHasChanged = true;
									
		}catch(KeyNotFoundException knfe){
		    // A missing grade is logged at error level and not rethrown; the caller goes on to
		    // persist anyway.
		    String msg = "Error in finding Grade Detail with id: "+
		    existingGradeId.toExternalString()+
		        " during Gradebook Upload. Exception: ";
		    LogServiceFactory.getInstance().log(msg+knfe.getMessage(), LogService.Verbosity.ERROR);
		}
		return gradeHasChanged;				
	}
    
    @Deprecated
    public Id updateOverride(Id courseUserId, Id itemId,
            double score, String textInput, FormattedText textComments,
            boolean isCommentsForStudent) throws BbSecurityException {
        // Converts the double through BigDecimal.valueOf and uses the default of clearing comments
        // on revert.
        return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, textComments, isCommentsForStudent);
    }
    
    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, FormattedText textComments,
            boolean isCommentsForStudent) throws BbSecurityException {
        
        // Defaults to clearing comments when an override is reverted.
        return updateOverride(courseUserId, itemId,
            scoreBD, textInput, textComments,
            isCommentsForStudent, true);
    }

    public Id updateOverride(Id courseUserId, Id itemId, double score,
            String textInput, FormattedText textComments,
            boolean isCommentsForStudent,
            boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // Converts the double and keeps the caller's flags; auto-post is set to true by the
        // BigDecimal overload it calls.
        return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, textComments,
                isCommentsForStudent, clearCommentsIfRevertOverrides);
    }
    
    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, FormattedText textComments,
            boolean isCommentsForStudent,
            boolean clearCommentsIfRevertOverrides, boolean isAutoPost) 
    		throws BbSecurityException 
    {
        // Requires OverrideItemGrades and a matching course context only when checking is on.
        if(_securityCheck)
        {
            GradebookEntitlement.OverrideItemGrades.checkEntitlement("Not entitled to update or override attempt");
            GradebookSecurityUtil.checkIsFromSameCourseContext(itemId, courseUserId);
        }

        // If the course user has no grade for the item yet, an empty one is created.
        Id gradeId = getOrCreateGradeId(courseUserId, itemId);
        
        // Compared before persisting, for the same reason as in the other overrides.
        boolean gradeHasChanged = hasGradeChanged(gradeId, scoreBD, textInput);
        // Only one comment field is written, chosen by isCommentsForStudent.
        _gradeDetailDAO.persistGrade(gradeId, scoreBD, textInput, textComments,
            isCommentsForStudent, isAutoPost, clearCommentsIfRevertOverrides);
        
        // The second history type matches the comment field written: COMMENT_MODIFIED for student
        // feedback, NOTE_MODIFIED for instructor notes.
        logGradeChange(gradeId, OperationType.GRADE_MODIFIED,
                isCommentsForStudent ? OperationType.COMMENT_MODIFIED : OperationType.NOTE_MODIFIED);
        
        return gradeHasChanged ? gradeId : null;
    }
    
    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, FormattedText textComments,
            boolean isCommentsForStudent,
            boolean clearCommentsIfRevertOverrides)
            throws BbSecurityException 
    {
    	// Defaults auto-post to true.
    	return updateOverride(courseUserId, itemId, scoreBD, textInput, 
    			textComments, isCommentsForStudent, clearCommentsIfRevertOverrides, true);
    }

    @Deprecated
    public Id updateOverride(Id courseUserId, Id itemId,
            double score, String textInput, FormattedText instructorComments,
            FormattedText studentComments) throws BbSecurityException
    {
        // Converts the double through BigDecimal.valueOf and uses the default of clearing comments
        // on revert.
        return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, instructorComments,
                studentComments);
    }

    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, FormattedText instructorComments,
            FormattedText studentComments) throws BbSecurityException
    {
        
        // Defaults to clearing comments when an override is reverted.
        return updateOverride(courseUserId, itemId,
            scoreBD, textInput, instructorComments,
            studentComments, true);
    }
    
    @Deprecated
    public Id updateOverride(Id courseUserId, Id itemId,
            double score, String textInput, FormattedText instructorComments,
            FormattedText studentComments, boolean 
            clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // Converts the double through BigDecimal.valueOf and keeps the caller's comment-clearing
        // flag.
        return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, instructorComments,
                studentComments, clearCommentsIfRevertOverrides);
    }
    
    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, FormattedText instructorComments,
            FormattedText studentComments, boolean 
            clearCommentsIfRevertOverrides, boolean isAutoPost) 
    		throws BbSecurityException
    {
        // Requires OverrideItemGrades and a matching course context only when checking is on.
        if(_securityCheck)
        {
            GradebookEntitlement.OverrideItemGrades.checkEntitlement("Not entitled to update or override attempt");
            GradebookSecurityUtil.checkIsFromSameCourseContext(itemId, courseUserId);
        }
        
        // If the course user has no grade for the item yet, an empty one is created.
        Id gradeId = getOrCreateGradeId(courseUserId, itemId);
        
        boolean gradeHasChanged = hasGradeChanged(gradeId, scoreBD, textInput);
        // Writes both comment fields together with the score and text.
        _gradeDetailDAO.persistGrade(gradeId, scoreBD, textInput, instructorComments,
                studentComments, isAutoPost, clearCommentsIfRevertOverrides);
      
        // Both comment types are logged even if the comments were passed unchanged, since no
        // comparison is made here.
        logGradeChange(gradeId, OperationType.GRADE_MODIFIED,
                OperationType.COMMENT_MODIFIED, OperationType.NOTE_MODIFIED);
        
        return gradeHasChanged ? gradeId : null;
    }
    
    @Override
    public Id updateOverride(Id courseUserId, Id itemId,
            BigDecimal scoreBD, String textInput, FormattedText instructorComments,
            FormattedText studentComments, boolean 
            clearCommentsIfRevertOverrides) throws BbSecurityException
    {
    	// Defaults auto-post to true.
    	return updateOverride(courseUserId, itemId, scoreBD, textInput, 
    			instructorComments, studentComments, clearCommentsIfRevertOverrides, true);
    }

    /**
     * Shared history writer: the modifier and IP come from the current context when there is one,
     * and are null otherwise. The comment field is always empty.
     */
    private long logGradeChange(Id gradeId, OperationType... operations) {
        Id modifierId = null;
        String ip = null;
        Context ctx = ContextManagerFactory.getInstance().getContext();
        if (ctx != null) {
            modifierId = ctx.getUserId();
            ip = ctx.getIPAddress();
        }
        return _gradeHistoryDAO.logGradeChange(gradeId, ip, modifierId, "", operations);
    }

    @Override
    public Id getOrCreateGradeId(Id courseUserId, Id itemId){
        // Looks up the existing grade id first and creates an empty grade only when there is none,
        // so repeated calls for the same pair return the same id.
        Id gradeId = _gradeDAO.getGradeId(courseUserId, itemId);
        if(gradeId == null)
        {
            return _gradeDetailDAO.createNullGrade(courseUserId, itemId);
        }
        return gradeId;
    }

    /**
     * Consolidated updateGrade method.
     *
     * @param gradeDetail - the grade detail with changes made to it.
     * @param overrideIfManualItem - only passed in for override (manual non-gradebook item) methods. Pass False in all others.
     * @param courseId - required for security check.
     */
    @Override
    public void updateGrade(GradeDetail gradeDetail, boolean overrideIfManualItem, Id courseId) throws BbSecurityException
    {
        // With checking on, either EnterItemGrades or OverrideItemGrades is enough, and the given
        // courseId must equal the context's course; courseId must not be null here.
        if(_securityCheck)
        {
            if(!GradebookEntitlement.EnterItemGrades.isEntitled() && !GradebookEntitlement.OverrideItemGrades.isEntitled())
                throw new BbSecurityException("Not entitled to update or override attempt");

            Id currentCourseId = ContextManagerFactory.getInstance().getContext().getCourseId();
            if(!courseId.equals(currentCourseId))
            {
                throw new BbSecurityException("Attempting to alter grades from another course");
            }
        }
        
        try {
            // Final copies let the anonymous transaction below capture them.
            final Id gradeableItemId = gradeDetail.getGradableItemId();
            final Id courseUserId = gradeDetail.getCourseUserId();
            // All of the chosen branch runs inside one DatabaseTransaction run by the default
            // ConnectionManager.
            DatabaseTransaction tx = new DatabaseTransaction("updateGrade") {
                @Override
                public void run(Connection con) throws PersistenceException {

                    try {
                        GradableItem item = _gradableItemDAO.loadById(gradeableItemId);
                        GradeDetail oldGrade = _gradeDetailDAO.getGradeDetail(gradeableItemId, courseUserId);

                        String manualGrade = gradeDetail.getManualGrade();
                        boolean isUserCreatedColumn = item.isUserCreatedColumn();
                        // An old grade counts as overridden when its manual grade is non-empty.
                        boolean isOverridden = oldGrade != null && StringUtil.notEmpty(oldGrade.getManualGrade());
                        boolean isNullGrade = StringUtil.isEmpty(manualGrade) || manualGrade.equals("-");

                        // Override when the grade is already overridden, when a user-created
                        // column asks for it, or when a system column gets a real value. For
                        // example, a system column given "B" goes to override, and a user-created
                        // column given "-" without a prior override removes the manual attempt.
                        if (isOverridden || (isUserCreatedColumn && overrideIfManualItem) || (!isUserCreatedColumn && !isNullGrade)) {
                            updateOverride(gradeDetail, oldGrade);
                        } else if (isNullGrade && isUserCreatedColumn) {
                            removeManualAttempt(item, gradeDetail, oldGrade);
                        } else {
                            // Reached by a non-null value on a user-created column without
                            // overrideIfManualItem, or by a null value on a system column, when
                            // neither has an override.
                            Id attemptId = _attemptManager.getGradeAttemptId(item, oldGrade);
                            // The attempt is built from scratch: a missing score becomes zero,
                            // feedback is copied only when present, and exemption and override
                            // status are cleared.
                            AttemptDetail attempt = new AttemptDetail();
                            attempt.setId(attemptId);
                            BigDecimal manualScoreBD = gradeDetail.getManualScoreBigDecimal();
                            attempt.setScore(manualScoreBD == null ? BigDecimal.ZERO : manualScoreBD);
                            attempt.setGrade(gradeDetail.getManualGrade());
                            FormattedText studentComments = gradeDetail.getStudentComments();
                            if (studentComments != null) {
                                attempt.setFeedBackToUser(studentComments);
                            }
                            attempt.setInstructorNotes(gradeDetail.getInstructorComments());
                            attempt.setExempt(false);
                            attempt.setOverrideStatus(BaseAttempt.OverrideStatus.NO_OVERRIDE);
                            // Exemption is then applied through updateExemption, and the grade id
                            // the attempt update assigned is copied back to the caller's detail.
                            _attemptManager.updateAttemptGrade(attempt, gradeDetail.getCourseUserId(), gradeDetail.getGradableItemId(), null);
                            // update exempt
                            updateExemption(gradeDetail.getCourseUserId(), gradeDetail.getGradableItemId(), gradeDetail.isExempt());
                            gradeDetail.setId(attempt.getGradeId());
                        }
                    } catch (BbSecurityException be) {
                        // run may only throw PersistenceException, so security failures are
                        // wrapped in RuntimeException to leave the transaction.
                        throw new RuntimeException(be);
                    }
                }
            };
            ConnectionManager.getDefaultInstance().performTransaction(tx);
        } catch (PersistenceException | ValidationException e) {
            // Both persistence and validation failures from the transaction are rethrown as
            // PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Persists the new grade as an override, flagging exemption and comment
     * changes by comparing it with the old grade.
     *
     * @return the new history Date in MS
     * @throws BbSecurityException
     */
    private long updateOverride(GradeDetail newGrade, GradeDetail oldGrade)
            throws BbSecurityException {
        // With no old grade every flag stays true, so exemption and both comment types are logged
        // as changed.
        boolean exemptChanged = true;
        boolean instCommentsChanged = true;
        boolean feedbackToUserChanged = true;

        // With an old grade, each flag is true only when that field actually differs.
        if (oldGrade != null) {
            exemptChanged = (oldGrade.isExempt() != newGrade.isExempt());
            instCommentsChanged = FormattedTextUtil.notEqual(
                    oldGrade.getInstructorComments(),
                    newGrade.getInstructorComments());
            feedbackToUserChanged = FormattedTextUtil.notEqual(
                    oldGrade.getStudentComments(),
                    newGrade.getStudentComments());
        }

        return updateOverride(newGrade, exemptChanged, instCommentsChanged,
                feedbackToUserChanged);
    }

    /**
     * Helper method to remove the manual attempt and update the exemption if it changed.
     */
    private void removeManualAttempt(GradableItem item, GradeDetail newGrade, GradeDetail oldGrade) throws BbSecurityException {
        // The attempt is removed first; exemption is updated afterwards only when an old grade
        // exists and its exempt flag differs from the new one.
        Id attemptId = _attemptManager.getGradeAttemptId(item, oldGrade);
        _attemptManager.removeAttempt(attemptId);
        // update exemption
        if (oldGrade != null && (oldGrade.isExempt() != newGrade.isExempt())) {
            updateExemption(newGrade.getCourseUserId(), item.getId(),
                    newGrade.isExempt());
        }
    }

    @Override
    public Map<String, FormattedText> getComments(Id courseUserId,
            Id gradableItemId, boolean includePendingManualGrades) throws BbSecurityException {
        // Only the gradebook view check guards this read.
        GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
        
        try {
            Context context = ContextManagerFactory.getInstance().getContext();
            GradableItem item = _gradableItemDAO.loadById(gradableItemId);
            GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);
            
            // Both attributes are set before any decision, and the grade may be null.
            context.setAttribute(LAST_COMMENTS_GRADABLEITEM, item);
            context.setAttribute(LAST_COMMENTS_GRADEDETAIL, grade);
            
            // May be null when there is no grade attempt.
            Id attemptId = _attemptManager.getGradeAttemptId(item, grade);
            
            // If the grade has been overridden or exempted, use the comments from the grade,
            // otherwise use the comments of a completed grade attempt.
    
			FormattedText studentComments = null;
			FormattedText instructorComments = null;
    
			// An overridden or exempt grade supplies its own comments. Otherwise a completed grade
			// attempt supplies its feedback and notes, and any other state leaves both empty.
			if(null != grade && 
				(grade.isOverridden(includePendingManualGrades) || grade.isExempt())){
	    
                studentComments = grade.getStudentComments();
				instructorComments = grade.getInstructorComments();							
			}else if(null != attemptId){
				AttemptDetail attempt = _attemptDAO.loadById(attemptId);
	    
				if(AttemptStatus.COMPLETED.equals(attempt.getStatus())){
		    
                    studentComments = attempt.getFeedBackToUser();
                    instructorComments = attempt.getInstructorNotes();
				}
			}
            
			// Return the comments in the map
			Map<String, FormattedText> map = new HashMap<String, FormattedText>();
	    
			// Missing comments are replaced with new empty FormattedText, so callers always get
			// non-null values.
			map.put(INSTRUCTOR_COMMENTS_MAPKEY, instructorComments != null ?
				instructorComments : new FormattedText());
			map.put(STUDENT_COMMENTS_MAPKEY, studentComments != null ?
				studentComments : new FormattedText());
	    
			return map;
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    
    }
    
    @Override
    public long setComments(GradeDetail gradeDetail, FormattedText studentComments,
            FormattedText instructorComments, boolean studentCommentsChanged, 
            boolean instructorCommentsChanged)
            throws BbSecurityException {
        // Keeps the check that the grade is overridden or exempt.
        return setComments(gradeDetail, studentComments, instructorComments, 
                studentCommentsChanged, instructorCommentsChanged, false);
    }
    
    /**
     * Persists given studentComments, instructorComments into given GradeDetail if they are changed.
     * 
     * @return the new history Date in MS, 0 if not saved
     */
    @Override
    public long setComments(GradeDetail gradeDetail, FormattedText studentComments,
            FormattedText instructorComments, boolean studentCommentsChanged, 
            boolean instructorCommentsChanged, boolean skipTargetValidation)
            throws BbSecurityException {
        
        // Either entitlement is enough to write comments at grade level.
        if (!GradebookEntitlement.EnterGradingFeedback.isEntitled(_securityCheck)
                && !GradebookEntitlement.OverrideItemGrades
                        .isEntitled(_securityCheck))
            throw new BbSecurityException("Not entitled to enter feedback or override attempt");

        // Unless skipped, comments may only be stored on a grade that is overridden or exempt,
        // since otherwise the attempt holds them.
        if(!skipTargetValidation && !gradeDetail.isOverridden() && !gradeDetail.isExempt())
            throw new BbSecurityException("Unable to enter feedback or instructor notes for non-overridden or non-exempt grade");

        // Stays 0 when nothing changed, which the caller can read as not saved.
        long historyDate = 0;
        List<OperationType> operationType = new ArrayList<OperationType>();
        
        if (studentCommentsChanged) {
            gradeDetail.setStudentComments(studentComments);
            operationType.add(OperationType.COMMENT_MODIFIED);
        }
        if (instructorCommentsChanged) {
            gradeDetail.setInstructorComments(instructorComments);
            operationType.add(OperationType.NOTE_MODIFIED);
        }
        
        // Persists and logs only if at least one flag was set. With only instructor comments
        // changed, one NOTE_MODIFIED entry is logged.
        if (!operationType.isEmpty()) {
            _gradeDetailDAO.persist(gradeDetail);
            historyDate = logGradeChange(gradeDetail.getId(),
                    operationType
                            .toArray(new OperationType[operationType.size()]));
        }
        
        return historyDate;
    }

    /*
     * Display comments for most recent attempt, For overridden and exempted grade, 
     * display the comments from grade.
     */
    @Override
    public Map<String, FormattedText> getComments(Id courseUserId,
        Id gradableItemId) throws BbSecurityException {

        // Pending manual grades are not counted as overrides when choosing where comments come
        // from.
        return getComments( courseUserId, gradableItemId, false );
    }

    /**
     * Persists given studentComments, instructorComments into the grade or its attempt,
     * depending on the current grade state.
     *
     * @return the new history Date in MS
     */
    @Override
    public long setComments(Id courseUserId, Id gradableItemId,
            FormattedText studentComments, FormattedText instructorComments,
            boolean studentCommentsChanged, boolean instructorCommentsChanged)
            throws BbSecurityException {

        // Any of three entitlements permits this call.
        if (!GradebookEntitlement.EnterGradingFeedback.isEntitled(_securityCheck)
                && !GradebookEntitlement.OverrideItemGrades.isEntitled(_securityCheck) 
                && !GradebookEntitlement.EnterItemGrades.isEntitled(_securityCheck))
            throw new BbSecurityException("Not entitled to set comments.");
            
        // Unlike most writers here, the course-context check is not gated on _securityCheck.
        GradebookSecurityUtil
            .checkIsFromSameCourseContext(gradableItemId, courseUserId);

        try {
            GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(
                    _securityCheck);
            GradableItem item = itemMgr.getGradebookItem(gradableItemId);

            GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradableItemId,
                    courseUserId);
            // && binds tighter than ||, so this rejects a missing grade, or a grade with no
            // attempt and no override that is also not exempt.
            if (null == grade
                    || grade.isNoAttemptAndNoOverride()
                    && !grade.isExempt())
                throw new BbSecurityException(
                        "Cannot set comments for ungraded and non-exempt.");

            // edit feedback
            if (grade.isOverridden() || grade.isExempt()) {
                // Grade-level comments go through the five-argument setComments, which checks
                // entitlements and the overridden-or-exempt rule again.
                return setComments(grade, studentComments, instructorComments,
                        studentCommentsChanged, instructorCommentsChanged);

            }

            Id attemptId = _attemptManager.getGradeAttemptId(item, grade);
            // With no grade attempt, nothing is saved and 0 is returned.
            if (null == attemptId)
                return 0;

            AttemptDetail attempt = _attemptDAO.loadById(attemptId);
            // Otherwise the comments are written on the grade attempt, and the attempt manager's
            // history date is returned.
            return _attemptManager.setComments(attempt, studentComments,
                    instructorComments, studentCommentsChanged,
                    instructorCommentsChanged);

        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Returns the course grade for the given user and course.
     *
     * @param courseId the course
     * @param studentId the user
     * @return the resulting GradeWithAttemptScore or null
     * @throws BbSecurityException if user is not entitled to view grades
     */
    @Override
    public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId) throws BbSecurityException {
        // Loads book data without the grades-only restriction.
        return getCourseGrade(courseId, studentId, false);
    }

    @Override
    public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId, boolean feedback)
            throws BbSecurityException {
        // Requires the entitlement to view course grades.
        if(!GradebookEntitlement.ViewCourseGrades.isEntitled(_securityCheck))
            throw new BbSecurityException();

        // Null ids give null rather than an error.
        if (null == courseId || null == studentId)
            return null;

        try {
            BookDataRequest req = new BookDataRequest(courseId);
            req.setStudentId(studentId);
            // The feedback argument is passed as the grades-only flag of the request.
            req.setForGradesOnly(feedback);
            GradebookManagerImpl bookMgr = new GradebookManagerImpl(_securityCheck);
            BookData studentData =
                bookMgr.getBookDataForStudent(req);
            // fetch the public item.
            Id publicItemId = studentData.getGradebookSettings().getPublicItemId();
            if( publicItemId == null )
              return null;

            GradableItem publicItem = studentData.getItem(publicItemId);
            if( publicItem == null)
              return null;

            // The student id is normalized with fixDataType before the lookup.
            studentId = CourseUserInformation.fixDataType(studentId);
            GradeWithAttemptScore grade = studentData.get(studentId, publicItemId);
            if( grade == null )
              return null;
            // The item and its grading schema are attached to the grade before it is returned.
            grade.setGradableItem(publicItem);

            publicItem.loadGradingSchema();
            return grade;
        }
        catch(GradebookException | PersistenceRuntimeException | BbSecurityException e) {
            throw new GradebookException(e);
        }
    }

    /**
     * Adds all members of the given group as attendees to the specified item.
     *
     * @param gradableItemId the item
     * @param groupId the group
     * @throws PersistenceRuntimeException if persisting to DB fails
     */
    @Override
    public void addAllAsAttendee(Id gradableItemId, Id groupId){
        try
        {
            // Checked persistence failures are rethrown unchecked.
            GradeAttendanceDAO.get().addAllAsAttendee(gradableItemId, groupId);
        }
        catch(PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

        /**
     * Adds all members of the given group as attendees to the specified item.
     *
     * @param linkRefId the item
     * @param groupId the group
     * @throws PersistenceRuntimeException if persisting to DB fails
     */
    @Override
    public void addAllAsAttendee(String linkRefId, Id groupId){
        try
        {
            // The item is found from the group and link reference; when none matches the call does
            // nothing.
            Id gradableItemId = GradableItemDAO.get().getIdFromGroupAndLinkRefId(groupId, linkRefId);
            if(null != gradableItemId)
                GradeAttendanceDAO.get().addAllAsAttendee(gradableItemId, groupId);
        }
        catch(PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Syncs GB attendance to Group member list for group item 
     * 
     * @param gradableItemId the item
     * @param groupIds the groups
     * @throws PersistenceRuntimeException if persisting to DB fails
     */
    @Override
    public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds)
    {
        try
        {
            // Checked persistence failures are rethrown unchecked.
            GradeAttendanceDAO.get().syncAttendanceWithGroups(
                gradableItemId, groupIds);
        }
        catch(PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
        
    }
  
    /**
     * Syncs GB attendance to Group member list for group item 
     * 
     * @param gradableItemId the item
     * @param groupId the group
     * @throws PersistenceRuntimeException if persisting to DB fails
     */
    @Override
    public void syncAttendanceWithGroup(Id gradableItemId, Id groupId)
    {
        try
        {
            // Checked persistence failures are rethrown unchecked.
            GradeAttendanceDAO.get().syncAttendanceWithGroup(
                gradableItemId, groupId);
        }
        catch(PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
        
    }

    /**
     * syncs GB attendance to Group member list for group item
     *
     * @param linkRefId the item
     * @param groupId the group
     */
    @Override
    public void syncAttendanceWithGroup(String linkRefId, Id groupId) {
        try {
            // When no item matches the group and link reference, nothing is synced.
            Id gradableItemId = GradableItemDAO.get().getIdFromGroupAndLinkRefId(groupId, linkRefId);
            if (null != gradableItemId)
                GradeAttendanceDAO.get().syncAttendanceWithGroup(gradableItemId, groupId);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Refreshes the calculated grades for the given student in the given course
     * 
     * @param courseId
     *          the course
     * @param courseMemberId
     *          the student
     */
    @Override
    public boolean refreshCalculatedGrades(Id courseId, Id courseMemberId) {
        
        // Check if we need to update calculated grade for this student?
        if (CalculatedGradeDAO.get().isNeedsUpdate(courseId, courseMemberId)) {
                    
            // The version is read before computing, so stored grades are tagged with the book
            // version from the start of this run.
            long version = BookVersionDAO.get().getBookVersion();
            // Book data is built without security checks and limited to this one member's grades
            // and attempt statuses.
            BookData bookData = new GradebookManagerImpl(false)
                .getBookDataForCalculation(courseId);
            List<GradeWithAttemptScore> grades = _gradeDAO.getStudentGrades(
                courseMemberId, false, false);
            bookData.setCourseUserInformation(courseMemberId);
            bookData.setGradeWithAttemptScore(grades);
            bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId,
                courseMemberId));
            // Computed grades exist only after runCumulativeGrading has run on the filled
            // BookData.
            bookData.runCumulativeGrading();
            CalculatedGradeDAO.get().persistComputedGrades(courseMemberId,
                bookData.getComputedGrades(), version);
            
            // true means a refresh ran, false means the member needed none.
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean refreshCalculatedGrades(Id courseId) {
        // Retrieve the list of students that need an update
        List<Id> idsOfStudentThatNeedRefresh =  CalculatedGradeDAO.get().getIdsOfStudentsThatNeedUpdate(courseId);
        
        // With nobody needing an update the method returns false without loading anything.
        if (!idsOfStudentThatNeedRefresh.isEmpty()) {
            
            List<CourseUserInformation> courseUsers = new ArrayList<CourseUserInformation>(idsOfStudentThatNeedRefresh.size());

            // create course users objects so we have the database ids
            for (Id studentId : idsOfStudentThatNeedRefresh) {
                // Minimal CourseUserInformation objects built from the ids are enough for the
                // calculation and for persisting.
                courseUsers.add(new CourseUserInformation(studentId));
            }
            
            // The version is read before computing, as in the single-member refresh.
            long version = BookVersionDAO.get().getBookVersion();
			BookData bookData = new GradebookManagerImpl(false).getBookDataForCalculation(courseId);
			// Grades are fetched for the whole course, not only for the members listed.
			List<GradeWithAttemptScore> grades = _gradeDAO.getGradesForCalculatedGradesRefresh(courseId);
			bookData.setGradeWithAttemptScore(grades);
			bookData.setCourseUserInformation(courseUsers);

			// Under ten members, statuses are fetched per member and merged; otherwise one
			// course-wide query with 0L is made. For example, 3 members give 3 queries and 25 give
			// 1.
			if (courseUsers.size() < 10) {
				Map<Id, AttemptStatus>  attemptStatuses = new HashMap<Id, AttemptStatus>(); 
				for (CourseUserInformation user : courseUsers) {
					attemptStatuses.putAll(_gradeDAO.getAttemptStatus(courseId,user.getId()));
				}
				bookData.setAttemptStatus(attemptStatuses);
			} else {
	            bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, 0L));
			}
            bookData.runCumulativeGrading();
            // Computed grades are filtered to the listed members before persisting.
            persistComputedGrades(courseUsers, bookData.getComputedGrades(), version);
            
            return true;
        } else {
            return false;
        }
    }
    
	/**
     * Helper method to persist computed grades of the given users
     */
	private void persistComputedGrades(List<CourseUserInformation> users,
			final Collection<GradeWithAttemptScore> computedGrades,
			final long version) {

		// Lookup set of members whose computed grades should be kept.
		Set<Id> idsOfStudentsToRefresh = new HashSet<Id>();
        for (CourseUserInformation courseUser : users) {
        	idsOfStudentsToRefresh.add(courseUser.getId());
		}
        
        // Keys join the course-user and item external ids, so a later grade for the same pair
        // replaces an earlier one.
        Map<String, GradeWithAttemptScore> mapOfCourseUserIdGradableItemIdToGrade = new HashMap<String, GradeWithAttemptScore>();
        
        for (GradeWithAttemptScore gradeToCompute : computedGrades) {
			Id courseUserId = gradeToCompute.getCourseUserId();
			Id gradableItemId = gradeToCompute.getGradableItemId();
			// Grades of members not in the refresh list are dropped.
			if (idsOfStudentsToRefresh.contains(courseUserId)) {
				mapOfCourseUserIdGradableItemIdToGrade.put(
						courseUserId.toExternalString()
								+ gradableItemId.toExternalString(),
						gradeToCompute);
			}
        }
        
        CalculatedGradeDAO.get().persistComputedGrades(users,
                mapOfCourseUserIdGradableItemIdToGrade.values(), version);
	}

    @Override
    @Deprecated
    public boolean canOverrideGrade(GradeDetail gradeDetail) {
        // The current context user is used as the grader, so a context must be present.
        Id graderId = ContextManagerFactory.getInstance().getContext().getUserId();
        return canOverrideGrade(graderId, gradeDetail);
    }
    
    @Override
    public boolean canOverrideGrade(Id graderId, GradeDetail gradeDetail) {
        // if gradeDetail is null, that attempt doesn't exist on this grade, so we can override it
        if (null == gradeDetail) {
            // A null detail means nothing blocks an override.
            return true;
        }

        // A non-null detail must carry its gradable item, since its settings decide the result.
        GradableItem item = gradeDetail.getGradableItem();
        // Hidden-attempt items can never be overridden.
        if (item.isHideAttempt())
            return false;

        // Without delegated grading any grader may override.
        if (!item.isDelegatedGrading()) {
            return true;
        }

        // Delegated grading: only when no grading is required, and only by users who can reconcile
        if (!gradeDetail.isGradingRequired()) {
            // With delegated grading, grades that still need grading are refused, and otherwise
            // only a user who can reconcile grades for the item may override.
            return GradebookSecurityUtil.userCanReconcileGrades(graderId, item);
        }

        return false;
    }

    @Override
    public GradeDetail getGradeDetailById(Id gradeDetailId) {
        GradeDetailDAO gradeDAO = GradeDetailDAO.get();
        GradeDetail grade = null;
        try{
            // A missing id is logged at debug level and null is returned.
            grade = gradeDAO.loadById(gradeDetailId);
        }catch(KeyNotFoundException knfe){
            LogServiceFactory.getInstance().logDebug(
                    "Unable to load gradable detail by Id, Id=" + gradeDetailId, knfe);
        }
        return grade;
    }

    @Override
    public boolean isRevertLastOverride(String gradeStr) {
        // Null gives false; blank input or exactly "-" gives true. For example "  " is true, while
        // " - " is false because "-" is compared with the untrimmed string.
        return gradeStr != null && (gradeStr.trim().length() == 0 || "-".equals(gradeStr));
    }

    @Override
    public long postPendingGradeDetailsForGivenColumn(
            Id gradableItemId) {
        GradeDetailDAO gradeDAO = GradeDetailDAO.get();
        List<GradeDetail> gradeList = gradeDAO.getGradeDetails(gradableItemId);
        // Counts only the details that actually had a pending grade to post.
        long count = 0;
        for (GradeDetail gd : gradeList) {
            if (postGradeDetailIfOverriddenAndPending(gd)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean postGradeDetailIfOverriddenAndPending(GradeDetail gradeDetail) {
        // Either pending value being non-null triggers posting; both are copied, so a missing
        // pending score also clears the manual score.
        if (gradeDetail != null && 
            (gradeDetail.getPendingManualGrade() != null
                || gradeDetail.getPendingManualScoreBigDecimal() != null)) {
            gradeDetail.setManualGrade(gradeDetail.getPendingManualGrade());
            gradeDetail.setManualScoreBigDecimal(gradeDetail.getPendingManualScoreBigDecimal());
            // Pending values are cleared so the same detail is not posted twice.
            gradeDetail.setPendingManualGrade(null);
            gradeDetail.setPendingManualScore(null);
            // Persisted with all change flags false, then logged as GRADE_MODIFIED.
            GradeDetailDAO.get().persistGrade(gradeDetail, false, false, false);
            logGradeChange(gradeDetail.getId(), OperationType.GRADE_MODIFIED);
            return true;
        }
        return false;
    }
}
