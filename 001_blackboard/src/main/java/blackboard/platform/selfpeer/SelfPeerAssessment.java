/*
 * Read-only view of an assessment's settings, made only of getters: restriction dates as strings,
 * submission, marking and due dates as Calendar, identifiers as strings, and total points both as
 * BigDecimal and as a deprecated int.
 */
package blackboard.platform.selfpeer;

import blackboard.base.FormattedText;

import java.math.BigDecimal;
import java.util.Calendar;

public interface SelfPeerAssessment {

    String getRestrictEndDate();

    String getRestrictStartDate();

    String getRestrictToEndDate();

    String getRestrictToStartDate();

    boolean isAvailable();

    boolean isViewResult();

    boolean isTrack();

    String getTitle();

    String getDescription();

    boolean isAnonymous();

    boolean isSelfAssessment();

    int getNumberToMark();

    Calendar getStartDateSubmission();

    Calendar getEndDateSubmission();

    Calendar getStartDateMarking();

    Calendar getEndDateMarking();

    Calendar getDueDate();

    String getAssessmentId();

    String getCoursePkId();

    String getContentPkId();

    BigDecimal getTotalPointsPossibleBigDecimal();

    @Deprecated
    int getTotalPointsPossible();

    FormattedText.Type getFormatType();
}
