/*
 * Defines the course group entitlements, each wrapping a delegate built once from its uid string,
 * plus static helpers that read the current request context. The group helpers check the two view
 * uids kept in the nested Uid class, either one sufficing, and the throwing variant turns a failed
 * check into an AccessException.
 */
package blackboard.platform.course;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum CourseGroupEntitlement implements IEntitlement
{
    ModifyGroup("course.groups.MODIFY"),
    ViewGroup("course.groups.VIEW"),
    CreateGroup("course.groups.CREATE"),
    DeleteGroup("course.groups.DELETE"),
    AdminViewGroup("course.groups.admin.VIEW"),
    /**
     * Shares the uid of ModifyGroup, so both constants grant or deny together.
     */
    ModifyGroupModulePage("course.groups.MODIFY"),
    ManageGroupMembership("course.group-user.manage.EXECUTE");

    /**
     * Holds the same uids as compile-time strings so they can go into string arrays and error text
     * without touching enum constants.
     */
    public static class Uid
    {
        public static final String MODIFY_GROUP = "course.groups.MODIFY";
        public static final String VIEW_GROUP = "course.groups.VIEW";
        public static final String CREATE_GROUP = "course.groups.CREATE";
        public static final String DELETE_GROUP = "course.groups.DELETE";
        public static final String MANAGE_GROUP_MEMBERSHIP = "course.group-user.manage.EXECUTE";
        public static final String MODIFY_GROUP_MODULE_PAGE = "course.groups.MODIFY";
        public static final String ADMIN_VIEW_GROUP = "course.groups.admin.VIEW";
    }
    
    private final EntitlementDelegate _delegate;
    
    private CourseGroupEntitlement(String entitlementUid)
    {
        _delegate = EntitlementDelegateFactory.createDelegate(entitlementUid);
    }

    private CourseGroupEntitlement(String primaryEntitlementUid, String... otherEntitlementUids)
    {
        _delegate = EntitlementDelegateFactory.createDelegate(primaryEntitlementUid, otherEntitlementUids);
    }
    
    /* (non-Javadoc)
     * @see blackboard.platform.security.IEntitlement#getDelegate()
     */
    @Override
    public EntitlementDelegate getDelegate()
    {
        return _delegate;
    }

    /**
     * Indicates if the current user is a member of the current group.
     */
    public static boolean isGroupMember()
    {
        Context ctx = ContextManagerFactory.getInstance().getContext();
        // The context carries a group membership only when the user belongs to the group in the
        // current context, so null means not a member.
        return ctx.getGroupMembership() != null;
    }

    public static boolean canViewOrAdministerGroups()
    {
        // Passes when the user holds either uid, so an administrator without plain view rights
        // still passes.
        return SecurityUtil.userHasAnyEntitlements(new String[]{Uid.VIEW_GROUP, Uid.ADMIN_VIEW_GROUP});
    }

    public static void checkCanViewOrAdministerGroups()
    {
        if (!canViewOrAdministerGroups())
        {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");

            // The message comes from the "common" bundle, and the second argument names both
            // accepted uids.
            throw new AccessException(
                bundle.getString("common.accessdenied.text"), Uid.VIEW_GROUP + ", " + Uid.ADMIN_VIEW_GROUP);
        }
    }
}
