/*
 * Finds the users in one course who hold any course role granted the reconcile-grades entitlement.
 * First the roles carrying that entitlement's uid are looked up. Then the course memberships with
 * those roles are loaded, and their user ids are collected into a set.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReconcilerHelper
{

    private Id _courseId;

    public ReconcilerHelper(Id courseId)
    {
        _courseId = courseId;
    }

    /**
     * Get the course roles that have the reconcile grades entitlement.
     */
    public static Set<CourseMembership.Role> getReconcilerRoles()
    {
        String uid = GradebookEntitlement.ReconcileGrades.getEntitlementUid();
        return RoleUtil.getAllCourseRolesWithEntitlement(uid);
    }

    /**
     * Get the ids of the users within this course who hold one of the reconciler roles.
     */
    public Set<Id> getReconcilerUserIdsWithinCourse()
    {
        // The set removes duplicates when one user matches through several memberships; a null
        // course id yields an empty set.
        Set<Id> userIds = new HashSet<Id>();
        if(_courseId == null)
        {
            return userIds;
        }

        Set<CourseMembership.Role> roles = ReconcilerHelper.getReconcilerRoles();
        List<CourseMembership.Role> roleList = new ArrayList<CourseMembership.Role>();
        roleList.addAll(roles);

        try
        {
            CourseMembershipDbLoader courseMembershipDbLoader = CourseMembershipDbLoader.Default
                .getInstance();
            List<CourseMembership> courseMembers = courseMembershipDbLoader
                .loadByCourseIdAndRoles(_courseId, roleList);
            for(CourseMembership member : courseMembers)
            {
                userIds.add(member.getUserId());
            }

        }
        catch(PersistenceException e)
        {
            // A load failure is logged and an empty set is returned, so callers cannot tell it
            // apart from a course with no reconcilers.
            LogServiceFactory.getInstance().logError(_courseId.toExternalString(), e);
        }

        return userIds;
    }
}
