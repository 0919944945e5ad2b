package blackboard.platform.nautilus.service;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.nautilus.NautilusEntitlement;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Status;
import blackboard.platform.nautilus.service.impl.NotificationItemRecipientDAO;
import blackboard.platform.security.Entitlement;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Defines an array of receivers for Nautilus Server Notifications. This will represent one or more users and/or
 * user groups for a given course.
 */
public final class NotificationActors
{

  /**
   * Null means no groups were given, which hasGroups reports as false. An empty set still counts
   * as having groups.
   */
  private Set<Id> _groups;

  private Set<Id> _users;

  private Set<Entitlement> _entitlements;

  /**
   * Holds user-group pairs, each recorded with the group it came through. It is set only by the
   * group-user factories.
   */
  private List<NotificationGroupUser> _groupUsers;

  private static final Status DEFAULT_INITIAL_STATUS = Status.UNPROCESSED;

  private Status _initialStatus;

  private boolean _anonymous = false;

  private boolean _addRecipientsByEntitlements = true;

  /**
   * The default resolves roles lazily from the current entitlement uids on each call.
   * createEntitlement replaces it when explicit roles are passed.
   */
  private Supplier<Set<Role>> _supplierAllCourseRolesWithEntitlements =
      () -> RoleUtil.getAllCourseRolesWithEntitlements(getEntitlementUids());

  private NotificationActors()
  {
  }

  /**
   * Create a NotificationRecipient from a set of Groups.
   *
   * @param groups the set of Ids representing a user group
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createGroups(Set<Id> groups)
  {
    final NotificationActors recipient = new NotificationActors();
    recipient._groups = groups;
    return recipient;
  }

  /**
   * Create a NotificationRecipient from a single group.
   *
   * @param groupId the Id representing a group
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createGroup(Id groupId)
  {
    final NotificationActors recipient = new NotificationActors();

    final HashSet<Id> groupList = new HashSet<Id>();
    groupList.add(groupId);

    recipient._groups = groupList;
    return recipient;
  }

  /**
   * Create a NotificationRecipient from a GradableItem that was group assigned.
   *
   * @param gitemId the gradebook gradable item id for the due date event
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createGroupReceiversForResendingDueNotification(Id gitemId)
  {
    final NotificationActors recipient = new NotificationActors();

    // When no group lacks a submission, _groups stays null, so hasGroups is false rather than true
    // with an empty set.
    final List<Id> groupIds =
        new NotificationItemRecipientDAO().loadGroupIdsWithNoAttemptSubmittedForDueEvent(gitemId);

    if (CollectionUtils.notEmpty(groupIds))
    {
      final Set<Id> groupSet = new HashSet<Id>();
      for (final Id groupId : groupIds)
      {
        groupSet.add(groupId);
      }
      recipient._groups = groupSet;
    }
    return recipient;
  }

  /**
   * Create a NotificationRecipient from a set of Users.
   *
   * @param users the set of Ids representing a user
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createUsers(Set<Id> users)
  {
    final NotificationActors recipient = new NotificationActors();
    recipient._users = users;

    return recipient;
  }

  /**
   * Create a NotificationRecipient from a set of users.
   *
   * @param users the set of users
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createUserSet(Set<User> users)
  {
    final NotificationActors recipient = new NotificationActors();

    final Set<Id> userSet = new HashSet<Id>();
    for (final User user : users)
    {
      userSet.add(user.getId());
    }
    recipient._users = userSet;
    return recipient;
  }

  /**
   * Create a NotificationRecipient from a GradableItem for users who should receive a resend of a grade due item.
   *
   * @param ccId the course id
   * @param gitemId the gradebook gradable item id for the due date event
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createReceiversForResendingDueNotification(Id ccId, Id gitemId)
  {
    // The student entitlement is kept on the actors even though recipients are not expanded from
    // it.
    final NotificationActors recipient = createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_STUDENT_ROLE.getEntitlement(), null);

    // recipients are not added by entitlement; only the users loaded below are used
    recipient.setAddRecipientsByEntitlements(false);

    final List<Id> userIds =
        new NotificationItemRecipientDAO().loadUserIdsWithNoAttemptSubmittedForDueEvent(ccId, gitemId);

    // With no matching users, _users stays null, so hasUsers is false and the result targets
    // nobody.
    if (CollectionUtils.notEmpty(userIds))
    {
      final Set<Id> userIdSet = new HashSet<Id>();
      for (final Id userId : userIds)
      {
        userIdSet.add(userId);
      }

      recipient._users = userIdSet;
    }

    return recipient;
  }

  /**
   * Create a NotificationRecipient from a single group user.
   *
   * @param userId the Id of the user
   * @param groupId the Id of the group
   * @param initialStatus the initial status of the recipient
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createGroupUser(Id userId, Id groupId, Status initialStatus)
  {
    final NotificationGroupUser groupUser = new NotificationGroupUser(userId, groupId);
    final List<NotificationGroupUser> groupUsers = new ArrayList<NotificationGroupUser>();
    groupUsers.add(groupUser);

    final NotificationActors recipient = new NotificationActors();
    recipient._groupUsers = groupUsers;

    recipient._initialStatus = initialStatus;
    return recipient;
  }

  /**
   * Create a NotificationRecipient from a list of users in one group.
   *
   * @param userIds the Ids of the users
   * @param groupId the Id of the group
   * @param initialStatus the initial status of the recipients
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createGroupUsers(List<Id> userIds, Id groupId, Status initialStatus)
  {
    final List<NotificationGroupUser> groupUsers = new ArrayList<NotificationGroupUser>();
    for (final Id userId : userIds)
    {
      final NotificationGroupUser groupUser = new NotificationGroupUser(userId, groupId);
      groupUsers.add(groupUser);
    }

    final NotificationActors recipient = new NotificationActors();
    recipient._groupUsers = groupUsers;

    recipient._initialStatus = initialStatus;
    return recipient;

  }

  /**
   * Create a NotificationRecipient from a single user.
   *
   * @param userId the Id representing a user
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createUser(Id userId, Status initialStatus)
  {
    // This is the only factory that validates its ids. A null or unset id is rejected here instead
    // of becoming a recipient later.
    if (userId == null || !userId.getIsSet())
    {
      throw new IllegalArgumentException("Invalid user id passed in to createUser in NotificationActor");
    }

    final NotificationActors recipient = new NotificationActors();

    final HashSet<Id> userList = new HashSet<Id>();
    userList.add(userId);

    recipient._users = userList;
    recipient._initialStatus = initialStatus;
    return recipient;
  }

  public static NotificationActors createAnonymous()
  {
    final NotificationActors recipient = new NotificationActors();
    // Anonymous actors have no users, groups or entitlements, and they start as NEUTER instead of
    // the UNPROCESSED default.
    recipient._initialStatus = Status.NEUTER;
    recipient._anonymous = true;
    return recipient;
  }

  /**
   * Create a NotificationRecipient from a single entitlement.
   *
   * @param entitlement the entitlement representing a set of users
   * @param roles if supplied, the course membership roles to use, otherwise all course roles with the entitlement are used.
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createEntitlement(Entitlement entitlement, Status initialStatus, CourseMembership.Role... roles)
  {
    if (entitlement == null)
    {
      throw new IllegalArgumentException("Invalid entitlement passed in to createEntitlement in NotificationActor");
    }

    final NotificationActors actors = new NotificationActors();

    // An empty varargs array keeps the entitlement-based default supplier. Passing roles restricts
    // recipients to exactly those roles.
    if (roles.length > 0)
    {
      actors.overrideAllCourseRolesWithEntitlementsSupplier(() -> Arrays.asList(roles).stream().collect(Collectors.toSet()));
    }

    final Set<Entitlement> entitlements = new HashSet<Entitlement>();
    entitlements.add(entitlement);

    actors._entitlements = entitlements;
    actors._initialStatus = initialStatus;
    return actors;
  }

  /**
   * Create a NotificationRecipient from a set of entitlements.
   *
   * @param entitlements the Set of entitlements which represent a set of users
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createEntitlements(Set<Entitlement> entitlements, Status initialStatus)
  {
    // Null or empty is rejected, so actors from this factory always report hasEntitlements as
    // true.
    if (entitlements == null || entitlements.size() <= 0)
    {
      throw new IllegalArgumentException("Invalid entitlements passed in to createEntitlement in NotificationActor");
    }

    final NotificationActors actors = new NotificationActors();
    actors._entitlements = entitlements;
    actors._initialStatus = initialStatus;
    return actors;
  }

  /**
   * Create a NotificationRecipient from a set of Groups and users and a single entitlement.
   *
   * @param users the set of Ids representing users
   * @param groups the set of ids representing groups
   * @param entitlement the entitlement
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createAll(Set<Id> users, Set<Id> groups, Entitlement entitlement)
  {
    final NotificationActors recipient = new NotificationActors();
    final Set<Entitlement> entitlements = new HashSet<Entitlement>();

    // A null entitlement is added as a set element without any check, unlike createEntitlement.
    entitlements.add(entitlement);

    recipient._entitlements = entitlements;
    recipient._users = users;
    recipient._groups = groups;

    return recipient;
  }

  /**
   * Create a NotificationRecipient from a set of Groups and users and a set of entitlements.
   *
   * @param users the set of Ids representing users
   * @param groups the set of ids representing groups
   * @param entitlements the Set of entitlements
   * @return a newly created NotificationRecipient
   */
  public static NotificationActors createAll(Set<Id> users, Set<Id> groups, Set<Entitlement> entitlements)
  {
    final NotificationActors recipient = new NotificationActors();

    recipient._entitlements = entitlements;
    recipient._users = users;
    recipient._groups = groups;

    return recipient;
  }

  /**
   * Get the list of groups
   *
   * @return the set of ids representing groups
   */
  public Set<Id> getGroups()
  {
    return _groups;
  }

  /**
   * Get the list of users
   *
   * @return the set of ids representing users
   */
  public Set<Id> getUsers()
  {
    return _users;
  }

  /*
   * Get the list of CourseMembership.Roles
   */
  public List<Role> getCourseRoles()
  {
    // This always queries RoleUtil from the entitlements and ignores any roles given to
    // createEntitlement; use getAllCourseRolesWithEntitlements for those. It returns null, not an
    // empty list, when there are no entitlements.
    if (hasEntitlements())
    {
      return new ArrayList<Role>(RoleUtil.getAllCourseRolesWithEntitlements(getEntitlementUids()));
    }
    return null;
  }

  /**
   * Sets the initial status for a notification
   *
   * @param status The status code to be set
   */
  public void setInitialStatus(Status status)
  {
    _initialStatus = status;
  }

  /*
   * Get the initial status (UNPROCESSED when none was set)
   */
  public Status getInitialStatus()
  {
    // A null status, from factories that set none or from setInitialStatus(null), reads as
    // UNPROCESSED.
    return _initialStatus == null ? DEFAULT_INITIAL_STATUS : _initialStatus;
  }

  /**
   * Get the list of NotificationGroupUsers
   *
   * @return a list representing groupUser entries
   */
  public List<NotificationGroupUser> getGroupUsers()
  {
    return _groupUsers;
  }

  /**
   * @return true if groups exist
   */
  public boolean hasGroups()
  {
    return _groups != null;
  }

  /**
   * @return true if users exist
   */
  public boolean hasUsers()
  {
    return _users != null;
  }

  /**
   * @return true if anonymous
   */
  public boolean isAnonymous()
  {
    return _anonymous;
  }

  /**
   * @return true if entitlements exist
   */
  public boolean hasEntitlements()
  {
    // Unlike hasGroups and hasUsers, an empty set counts as absent here.
    return _entitlements != null && _entitlements.size() > 0;
  }

  /**
   * @return true if groupUsers exist
   */
  public boolean hasGroupUsers()
  {
    return _groupUsers != null;
  }

  /**
   * @return true if exactly one entitlement exists
   */
  public boolean hasSingleEntitlement()
  {
    return _entitlements != null && _entitlements.size() == 1;
  }

  /**
   * Get the entitlements
   *
   * @return the set of entitlements
   */
  public Set<Entitlement> getEntitlements()
  {
    return _entitlements;
  }

  /**
   * @return a set EntitlementUids
   */
  public Set<String> getEntitlementUids()
  {
    // Always returns a new set, which is empty when there are no entitlements, so callers need no
    // null check.
    final Set<String> entitlements = new HashSet<>();

    if (hasEntitlements())
    {
      for (final Entitlement entitlement : _entitlements)
      {
        entitlements.add(entitlement.getEntitlementUid());
      }
    }

    return entitlements;
  }

  public Set<Role> getAllCourseRolesWithEntitlements()
  {
    return _supplierAllCourseRolesWithEntitlements.get();
  }

  private void overrideAllCourseRolesWithEntitlementsSupplier(final Supplier<Set<Role>> supplier)
  {
    _supplierAllCourseRolesWithEntitlements = supplier;
  }

  /**
   * @return true if recipients should be added by course membership roles (i.e. entitlements).
   */
  public boolean getAddRecipientsByEntitlements()
  {
    return _addRecipientsByEntitlements;
  }

  public void setAddRecipientsByEntitlements(boolean addRecipientsByEntitlements)
  {
    _addRecipientsByEntitlements = addRecipientsByEntitlements;
  }
}
