package blackboard.persist.user.observer.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.registry.UserRegistryEntryManager;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociation;
import blackboard.persist.user.observer.ObserverDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes observer associations (table observer_user: observer_pk1 observes users_pk1)
 * and the observee an observer has currently chosen, which is kept in the observer's user
 * registry.
 */
public final class ObserverAssociationDAO
{
  /** User registry key holding the batch uid of the observer's current observee. */
  public static final String CURRENT_OBSERVEE_KEY = "observer.current_observee";

  private static final DataType ASSOCIATION_DATA_TYPE = ObserverAssociation.DATA_TYPE;

  private static final ObserverAssociationDAO INSTANCE = new ObserverAssociationDAO();

  private ObserverAssociationDAO()
  {
  }

  public static ObserverAssociationDAO get()
  {
    return INSTANCE;
  }

  /**
   * Loads the associations of the primary user: the observees when the primary user is an
   * observer, the observers when the primary user can be observed.
   *
   * @param enabledOnly keep only associations and users whose row status is enabled
   * @param availableOnly keep only users who are available
   */
  public List<ObserverDTO> loadAssociations(User primary, boolean enabledOnly, boolean availableOnly)
  {
    final Id primaryId = primary.getId();
    // Rows are collected first so that all the other users can be loaded in one batch afterwards.
    final List<Object[]> rows = new ArrayList<Object[]>();
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select pk1, observer_pk1, users_pk1, row_status from observer_user where observer_pk1 = ? or users_pk1 = ?");
    helper.setId(1, primaryId);
    helper.setId(2, primaryId);
    helper.forEach(row -> rows.add(new Object[] { row.getId(1, ASSOCIATION_DATA_TYPE), row.getId(2, User.DATA_TYPE),
                                                  row.getId(3, User.DATA_TYPE), row.getInt(4) }));

    List<Id> otherIds = new ArrayList<Id>();
    for (Object[] row : rows)
    {
      // The other user is whichever side of the row is not the primary user.
      otherIds.add(primaryId.equals(row[1]) ? (Id) row[2] : (Id) row[1]);
    }
    // Users absent from the loaded map are skipped below rather than failing the load.
    Map<Id, User> users = loadUsers(otherIds);

    boolean primaryObserves = ObserverUtil.isObserver(primary);
    boolean primaryObservable = ObserverUtil.canBeObservee(primary);
    List<ObserverDTO> result = new ArrayList<ObserverDTO>();
    for (Object[] row : rows)
    {
      boolean otherIsObservee = primaryId.equals(row[1]);
      User other = users.get(otherIsObservee ? (Id) row[2] : (Id) row[1]);
      // A null association status counts as 0, the enabled status.
      int rowStatus = row[3] == null ? 0 : ((Integer) row[3]).intValue();
      if (other == null)
      {
        continue;
      }
      // The other user's own row status is checked here because loadUsers ignores row status.
      if (enabledOnly && (rowStatus != 0 || userRowStatus(other) != 0))
      {
        continue;
      }
      if (availableOnly && !other.getIsAvailable())
      {
        continue;
      }
      // An observee is kept only when the primary user is an observer, and an observer only when
      // the primary user can be observed. A user with both roles gets both kinds.
      if ((otherIsObservee && primaryObserves) || (!otherIsObservee && primaryObservable))
      {
        result.add(new ObserverDTO((Id) row[0], other, !otherIsObservee, rowStatus));
      }
    }
    return result;
  }

  /** @return true when either user observes the other */
  public boolean isAssociated(Id userId1, Id userId2)
  {
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select count(1) from observer_user where (observer_pk1 = ? and users_pk1 = ?) or (observer_pk1 = ? and users_pk1 = ?)");
    helper.setId(1, userId1);
    helper.setId(2, userId2);
    helper.setId(3, userId2);
    helper.setId(4, userId1);
    return helper.getFirstInt(0).intValue() > 0;
  }

  /** Makes the observer observe the observee, unless it already does. */
  public void associate(Id observerId, Id observeeId)
  {
    // The not exists guard skips the insert when the pair is already present, so repeated calls
    // leave one row.
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "insert into observer_user (observer_pk1, users_pk1, row_status) select ?, ?, 0"
            + " where not exists (select 1 from observer_user where observer_pk1 = ? and users_pk1 = ?)");
    helper.setId(1, observerId);
    helper.setId(2, observeeId);
    helper.setId(3, observerId);
    helper.setId(4, observeeId);
    helper.executeUpdate();
  }

  /**
   * Removes associations; a null observer or observee id matches every user on that side.
   */
  public void dissociate(Id observerId, Id observeeId)
  {
    // With no condition, "1 = 1" alone would delete every association.
    if (observerId == null && observeeId == null)
    {
      throw new IllegalArgumentException("An observer or an observee is required");
    }
    StringBuilder sql = new StringBuilder("delete from observer_user where 1 = 1");
    List<Id> params = new ArrayList<Id>();
    if (observerId != null)
    {
      sql.append(" and observer_pk1 = ?");
      params.add(observerId);
    }
    if (observeeId != null)
    {
      sql.append(" and users_pk1 = ?");
      params.add(observeeId);
    }
    JdbcQueryHelper helper = new JdbcQueryHelper(sql.toString());
    // Parameters are numbered in the order their conditions were appended.
    for (int i = 0; i < params.size(); i++)
    {
      helper.setId(i + 1, params.get(i));
    }
    helper.executeUpdate();
  }

  /** @return the batch uid of the observer's chosen observee, or null when none was chosen */
  public String loadCurrentObserveeBatchUid(Id observerId)
  {
    try
    {
      // The registry holds a batch uid, not a primary key; callers match it against the batch uids
      // of the observees.
      UserRegistryEntry entry = UserRegistryEntryManager.loadByUserIdAndKey(observerId, CURRENT_OBSERVEE_KEY);
      return entry == null ? null : entry.getValue();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** Records the observee the observer has chosen. */
  public void saveCurrentObserveeBatchUid(Id observerId, String batchUid)
  {
    try
    {
      UserRegistryEntry entry = UserRegistryEntryManager.loadByUserIdAndKey(observerId, CURRENT_OBSERVEE_KEY);
      // Updates the existing entry when there is one, so the key keeps a single value.
      if (entry == null)
      {
        entry = new UserRegistryEntry(observerId, CURRENT_OBSERVEE_KEY, batchUid);
      }
      else
      {
        entry.setValue(batchUid);
      }
      UserRegistryEntryManager.save(entry);
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  private static int userRowStatus(User user)
  {
    // A missing RowStatus attribute counts as 0, the enabled status.
    Integer status = user.getBbAttributes().getInteger("RowStatus");
    return status == null ? 0 : status.intValue();
  }

  private Map<Id, User> loadUsers(List<Id> ids)
  {
    Map<Id, User> users = new HashMap<Id, User>();
    // An empty id list returns at once without calling the loader.
    if (ids.isEmpty())
    {
      return users;
    }
    try
    {
      for (User user : UserDbLoaderEx.Default.getInstance().loadUsersByIdListIgnoreRowStatus(ids))
      {
        users.put(user.getId(), user);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return users;
  }
}
