/*
 * Persists a delegated-grader assignment linking one user to one gradable item, with a grader type
 * that decides which related collections apply. Groups are kept only for GROUPS graders and users
 * for RANDOM or GROUPS graders; both sets stay null until first asked for, then are loaded by this
 * grader's id or started empty. Reconcile permission is either set explicitly or worked out once
 * from an entitlement check in the current course context and then held in the field.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.DelegatedGraderGroupDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderUserDAO;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Only the annotated fields map to delegated_grader columns; the group and user sets are filled
 * through their own DAOs.
 */
@Table(value = "delegated_grader")
public class DelegatedGrader extends AbstractIdentifiable {

  public static final DataType DATA_TYPE = new DataType(DelegatedGrader.class);

  @Column(value = "gradebook_main_pk1")
  @RefersTo(value = GradableItem.class)
  private Id _gradableItemId;

  @Column(value = "users_pk1")
  @RefersTo(value = User.class)
  private Id _userId;

  @Column(value = "type")
  private GraderType _type;

  @Column(value = "random_count")
  private int _randomCount;

  /**
   * Defaults to true when not set by the caller or by a loaded row.
   */
  @Column(value = "can_view_others_ind")
  private boolean _canViewOthers = true;

  /**
   * Boxed so that null can mean "not yet known", which isCanReconcile resolves on first call.
   */
  @Column(value = "can_reconcile_ind")
  private Boolean _canReconcile;

  /**
   * Null means not yet loaded; getDelegatedGroups and addGroup fill it.
   */
  private Set<DelegatedGraderGroup> _delegatedGroups;

  private Set<DelegatedGraderUser> _delegatedUsers;

  public Id getGradableItemId() {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId) {
    this._gradableItemId = gradableItemId;
  }

  public Id getUserId() {
    return _userId;
  }

  public void setUserId(Id userId) {
    this._userId = userId;
  }

  public DelegatedGrader.GraderType getType() {
    return _type;
  }

  public void setType(DelegatedGrader.GraderType type) {
    this._type = type;
  }

  public int getRandomCount() {
    return _randomCount;
  }

  public void setRandomCount(int randomCount) {
    this._randomCount = randomCount;
  }

  public boolean isCanViewOthers() {
    return _canViewOthers;
  }

  public void setCanViewOthers(boolean canViewOthers) {
    this._canViewOthers = canViewOthers;
  }

  public boolean isCanReconcile() {
    if (_canReconcile != null) {
      return _canReconcile;
    }

    // Not set explicitly: derive and cache from the grader's entitlement in the current course
    Entitlement entitlement = GradebookEntitlement.ReconcileGrades.getEntitlement();
    // The course comes from the current context, so the value held after the first call reflects
    // whichever course was active then.
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();

    return _canReconcile = SecurityUtil.userHasEntitlement(_userId, courseId, entitlement);
  }

  public void setCanReconcile(Boolean canReconcile) {
    this._canReconcile = canReconcile;
  }

  /**
   * Throws for any type but GROUPS. With primeFromDbIfRequired true the stored groups are loaded
   * first, so a group already saved is not added twice; with false an empty set is started and
   * stored groups are not seen.
   */
  public void addGroup(Id groupId, boolean primeFromDbIfRequired) {
    if (_type != GraderType.GROUPS) {
      throw new IllegalArgumentException("Trying to add a group to a grader not configured to grade by groups");
    }

    if (_delegatedGroups == null) {
      if (primeFromDbIfRequired) {
        getDelegatedGroups();
      } else {
        _delegatedGroups = new HashSet<DelegatedGraderGroup>();
      }
    }

    // A group id already present makes the call a no-op.
    for (DelegatedGraderGroup dgg : _delegatedGroups) {
      if (dgg.getGroupId().equals(groupId)) {
        return;
      }

    }

    DelegatedGraderGroup dg = new DelegatedGraderGroup();
    dg.setGroupId(groupId);
    _delegatedGroups.add(dg);
  }

  /**
   * Returns null rather than an empty set for any type other than GROUPS.
   */
  public Set<DelegatedGraderGroup> getDelegatedGroups() {
    if (_type != GraderType.GROUPS) {
      return null;
    }

    if (_delegatedGroups == null) {
      _delegatedGroups = DelegatedGraderGroupDAO.get().loadAllByGrader(getId());
    }

    return _delegatedGroups;
  }

  /**
   * Adds the user as not fixed.
   */
  public void addCourseUser(Id courseUserId, boolean primeFromDbIfRequired) {
    addCourseUser(courseUserId, false, primeFromDbIfRequired);
  }

  /**
   * Accepts RANDOM and GROUPS graders only; priming follows the same rule as addGroup.
   */
  public void addCourseUser(Id courseUserId, boolean isFixedUser, boolean primeFromDbIfRequired) {
    if ((_type != GraderType.RANDOM) && (_type != GraderType.GROUPS)) {
      throw new IllegalArgumentException(
          "Trying to add a user to a grader not configured to grade by random or group users");
    }

    if (_delegatedUsers == null) {
      if (primeFromDbIfRequired) {
        getDelegatedUsers();
      } else {
        _delegatedUsers = new HashSet<DelegatedGraderUser>();
      }
    }

    // Matching is by course user id only, so an existing entry keeps its fixed flag even if
    // isFixedUser differs.
    for (DelegatedGraderUser dgu : _delegatedUsers) {
      if (dgu.getCourseUserId().equals(courseUserId)) {
        return;
      }

    }

    DelegatedGraderUser dg = new DelegatedGraderUser();
    dg.setCourseUserId(courseUserId);
    dg.setFixedUser(isFixedUser);
    _delegatedUsers.add(dg);
  }

  public Set<DelegatedGraderUser> getDelegatedUsers() {
    if ((_type != GraderType.RANDOM) && (_type != GraderType.GROUPS)) {
      return null;
    }

    if (_delegatedUsers == null) {
      _delegatedUsers = DelegatedGraderUserDAO.get().loadAllByGrader(getId());
    }

    return _delegatedUsers;
  }

  /**
   * Values are stored as single letters in declaration order: NONE is N, ALL A, GROUPS G, RANDOM
   * R.
   */
  @EnumValueMapping(values = { "N", "A", "G", "R" })
  public enum GraderType {
    NONE, ALL, GROUPS, RANDOM
  }

  /**
   * Covers the mapped fields but not the group or user sets. Because _canReconcile is included and
   * isCanReconcile may fill it, the hash can change after that first call.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (_canViewOthers ? 1231 : 1237);
    result = prime * result + ((_canReconcile == null) ? 0 : _canReconcile.hashCode());
    result = prime * result + ((_gradableItemId == null) ? 0 : _gradableItemId.hashCode());
    result = prime * result + _randomCount;
    result = prime * result + ((_type == null) ? 0 : _type.hashCode());
    result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
    return result;
  }

  /**
   * Requires the same concrete class and super.equals to agree; like hashCode it ignores the
   * delegated sets.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    DelegatedGrader other = (DelegatedGrader) obj;
    if (_canViewOthers != other._canViewOthers)
      return false;
    if (_canReconcile == null) {
      if (other._canReconcile != null)
        return false;
    } else if (!_canReconcile.equals(other._canReconcile))
      return false;
    if (_gradableItemId == null) {
      if (other._gradableItemId != null)
        return false;
    } else if (!_gradableItemId.equals(other._gradableItemId))
      return false;
    if (_randomCount != other._randomCount)
      return false;
    if (_type != other._type)
      return false;
    if (_userId == null) {
      if (other._userId != null)
        return false;
    } else if (!_userId.equals(other._userId))
      return false;
    return true;
  }
}
