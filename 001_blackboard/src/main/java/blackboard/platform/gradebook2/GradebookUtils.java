/*
 * Offers a single shared set of gradebook helpers for code outside the gradebook. They read a
 * member's current aggregated grade with its aggregation model label, revert an override grade,
 * check a cvid request parameter, and fetch a results class's DataType by reflection. The grade
 * methods turn the string ids into CourseUserInformation and GradableItem Ids before calling the
 * gradebook manager. No state is kept between calls.
 */
package blackboard.platform.gradebook2;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.ValidationUtility;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;

/**
 * Gradebook Utils class provides utilities used by action beans or other classes that are not
 * technically part of the Gradebook product but need access to Gradebook.
 *
 */
public class GradebookUtils {
    
    /**
     * Singleton factory around one instance, which is possible because the class holds no fields.
     */
    public static final IFactory<GradebookUtils> Factory = SingletonFactory.getFactory(new GradebookUtils());

    /**
     * 
     * @param courseMembershipIdStr
     * @param outcomeDefIdStr
     * @return array [String grade, String aggregationModel]. Returns null if not gradeable and/or unattempted.
     * @throws BbSecurityException
     * @throws PersistenceException
     */
    public String[] getCurrentGradeMetadata(String courseMembershipIdStr, String outcomeDefIdStr)
            throws BbSecurityException, PersistenceException {
        // Filled only when an aggregation model label is found; in every other case the method
        // returns null instead of this array.
        String[] arrayToReturn = new String[2];
        String aggregatedGrade = null;
        String aggregationModel = null;
        GradebookManager gbMgr = GradebookManagerFactory.getInstance();

        Id courseUserId = Id.generateId(CourseUserInformation.DATA_TYPE, courseMembershipIdStr);
        Id gradeableItemId = Id.generateId(GradableItem.DATA_TYPE, outcomeDefIdStr);
        GradeDetail grade = gbMgr.getGradeDetailWithAttemptsAndHistory(gradeableItemId, courseUserId);
        // When no grade detail exists, the item is loaded on its own; with grade null the check
        // below still fails, so the result is null.
        GradableItem item = (grade != null ? grade.getGradableItem() : gbMgr.getGradebookItem(gradeableItemId));

        // Only grades that have an attempt or an override go on to be read.
        if (item != null && grade != null && !grade.isNoAttemptAndNoOverride()) {
            String gradeStatusKey = grade.getGradeStatusKey(item.getAggregationModel(), true);
            boolean needsGrading = (gradeStatusKey != null && gradeStatusKey
                    .equals("gradebook.needs_grading"));
            boolean inProgress = (gradeStatusKey != null && gradeStatusKey
                    .equals("gradebook.in_progress"));

            // A grade needing grading, one in progress, or one on an item that hides attempts
            // leaves aggregatedGrade null, which ends in a null result.
            if (!needsGrading && !inProgress && !(item.isHideAttempt())) {
                aggregatedGrade = grade.getGrade(item.getAggregationModel(), true);
            }

            // The label is attached only for multi-attempt items, either on the item itself or
            // through its score provider. A single-attempt item with grade "8" therefore still
            // returns null.
            if (null != aggregatedGrade && !aggregatedGrade.equals("")
                    && (item.isAllowMultipleAttempts() || (item.getScoreProvider() != null && item
                            .getScoreProvider().isAllowMultiple()))) {
                // The bundle key is "gradebook." followed by the model's toString, looked up in
                // the gradebook2 bundle.
                aggregationModel = BundleManagerFactory.getInstance()
                        .getBundle("gradebook2").getString("gradebook."+item.getAggregationModel().toString());
            }
        }
        // A non-null label implies a non-empty grade, so both array slots are always filled when
        // the array is returned.
        if (null != aggregationModel) {
            arrayToReturn[0] = aggregatedGrade;
            arrayToReturn[1] = aggregationModel;
            return arrayToReturn;
        }

        return null;
    }

    /**
     * Reverts the override grade of the given course member for the given gradable item
     * @param courseMembershipIdStr
     * @param outcomeDefIdStr
     * @throws PersistenceException
     * @throws BbSecurityException
     */
    public void revertOverrideGrade(String courseMembershipIdStr, String outcomeDefIdStr) throws PersistenceException, BbSecurityException {
        Id courseUserId = Id.generateId(CourseUserInformation.DATA_TYPE, courseMembershipIdStr);
        Id gradeableItemId = Id.generateId(GradableItem.DATA_TYPE, outcomeDefIdStr);
        GradeDetail gd = new GradeDetail();
        GradebookManager manager = GradebookManagerFactory.getInstance();
        // Reuses the stored grade id or creates one, so the override update targets an existing
        // grade row.
        gd.setId(manager.getOrCreateGradeId(courseUserId, gradeableItemId));
        gd.setCourseUserId(courseUserId);
        gd.setGradableItemId(gradeableItemId);
        // The override written here has a score of zero and a manual grade of "-".
        gd.setManualScoreBigDecimal(BigDecimal.ZERO);
        gd.setManualGrade("-");
        // Copies the stored exemption onto the new detail so the update does not lose it.
        gd.setExempt(GradeDAO.get().isExempted(gd.getId()));
        manager.updateOverride(gd, false, false, false);
        // The notification is sent only after the override update has run, and it is given the
        // same detail object.
        manager.handleGradeDetailNotification(gradeableItemId, gd, courseUserId);
    }
    
    /**
     * Passes null, empty or "fullGC" unchanged. Otherwise it strips the first "cv_" and the first
     * "gp_" anywhere in the string, so "cv_12" becomes "12" and is accepted as an integer. A
     * remainder that is not an integer, such as "_5_1", must pass isValidPkId or a
     * BbSecurityException is thrown.
     */
    public void validateCVID(String cvid) throws BbSecurityException{
        String originalCvid = cvid;
        if (StringUtil.notEmpty(cvid) && !StringUtil.isEqual(cvid, "fullGC")) {
            cvid = cvid.replaceFirst("cv_", "");
            cvid = cvid.replaceFirst("gp_", "");
            try {
                Integer.valueOf(cvid);
            } catch (NumberFormatException nfe) {
                if (!ValidationUtility.isValidPkId(cvid)) {
                    throw new BbSecurityException("The cvid parameter is not valid: "+originalCvid);
                }
            }
        }
    }
    
    /**
     * Finds the class by name at runtime and reads its static DATA_TYPE field. Any failure, such
     * as a missing class or field or a denied access, is rethrown wrapped in a RuntimeException.
     */
    public DataType getDataTypeOfResultObject() throws RuntimeException{
        try{
            Class<?> resultObjectClass = Class.forName("blackboard.data.qti.results.ResultObject");
            Field dataType = resultObjectClass.getDeclaredField("DATA_TYPE");
            return (DataType)dataType.get(null);
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
