package blackboard.persist.course;

/**
 * Provides the default implementations of GroupMembershipListener.
 */
@Deprecated
public class AbstractGroupMembershipListener implements GroupMembershipListener{

}
