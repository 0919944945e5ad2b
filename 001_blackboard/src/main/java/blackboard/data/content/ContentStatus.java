/*
 * Records one user's standing on one content item: which user and content it refers to, when it
 * was reviewed, whether it passes a rule, its group availability and a progress state. Visibility
 * and reviewed status are not stored but derived from the other attributes on each call.
 */
package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

@PublicAPI
public class ContentStatus extends BbObject {
    private static final long serialVersionUID = 1843403181019167555L;

    public static final DataType DATA_TYPE = new DataType(ContentStatus.class);

    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }

    /**
     * Defaults are both ids unset, not reviewed, rule failing and group available, so a fresh
     * object reports invisible until PassesRule becomes true; State begins at Unlocked.
     */
    public ContentStatus() {
        _bbAttributes.setId("UserId", Id.UNSET_ID);
        _bbAttributes.setCalendar("ReviewedDate", null);
        _bbAttributes.setId("ContentId", Id.UNSET_ID);
        _bbAttributes.setBoolean("PassesRule", false);
        _bbAttributes.setBoolean("AvailGroup", true);
        _bbAttributes.setBbObject("User");
        _bbAttributes.setBbObject("Membership");
        _bbAttributes.setJavaEnum("State", State.Unlocked);
    }

    @EnumValueMapping(values = {"None", "Unlocked", "Started", "Completed"})
    public static enum State {
        None,
        Unlocked,
        Started,
        Completed
    }

    public Calendar getReviewedDate() {
        return _bbAttributes.getCalendar("ReviewedDate");
    }

    public void setReviewedDate(Calendar cal) {
        _bbAttributes.setCalendar("ReviewedDate", cal);
    }

    public Id getUserId() {
        return _bbAttributes.getId("UserId");
    }

    public void setUserId(Id userId) {
        _bbAttributes.setId("UserId", userId);
    }

    public User getUser() {
        return (User) _bbAttributes.getBbObject("User");
    }

    public CourseMembership getMembership() {
        return (CourseMembership) _bbAttributes.getBbObject("Membership");
    }

    public Id getContentId() {
        return _bbAttributes.getId("ContentId");
    }

    public void setContentId(Id contentId) {
        _bbAttributes.setId("ContentId", contentId);
    }

    public boolean getPassesRule() {
        return _bbAttributes.getBoolean("PassesRule");
    }

    public boolean getAvailGroup() {
        return _bbAttributes.getBoolean("AvailGroup");
    }

    /**
     * Both flags must hold; with the constructor defaults of false and true this yields false.
     */
    public boolean getIsVisible() {
        return getPassesRule() && getAvailGroup();
    }

    /**
     * Any non-null date counts as reviewed, so setReviewedDate(null) clears it.
     */
    public boolean getReviewed() {
        return (null != getReviewedDate());
    }

    public State getState() {
        State state = (State) _bbAttributes.getJavaEnum("State");
        // A null State, such as after setState(null), reads back as None rather than null, so
        // callers can switch on the result.
        if (state == null) {
            state = State.None;
        }
        return state;
    }

    public void setState(State state) {
        _bbAttributes.setJavaEnum("State", state);
    }
}
