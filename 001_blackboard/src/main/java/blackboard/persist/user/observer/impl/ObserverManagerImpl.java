/*
 * Adds observer associations to the user manager. Association reads and writes go through
 * ObserverAssociationDAO, which stores each pair in observer_user with observer_pk1 as the
 * observer and users_pk1 as the observee, so every call must pass the observer id first whatever
 * its own parameter order. The chosen observee is saved by batch uid in the observer's user
 * registry, and getCurrentObservee checks it against the live association list on each call. The
 * batch-uid methods load each user first and rethrow load failures wrapped in
 * PersistenceRuntimeException.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverDTO;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverType;
import blackboard.platform.user.impl.UserManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The user manager with observer associations on top. Associations live in observer_user; the
 * observee an observer currently looks at is kept in the observer's user registry by batch uid.
 */
public class ObserverManagerImpl extends UserManagerImpl implements ObserverManager
{
  private final ObserverAssociationDAO _dao = ObserverAssociationDAO.get();

  @Override
  public void associateObserver(User primaryObservee, User observerToRegister)
  {
    // The parameters put the observee first, but the DAO takes the observer id first; nothing is
    // inserted if the pair already exists.
    _dao.associate(observerToRegister.getId(), primaryObservee.getId());
  }

  @Override
  public void associateObservee(User primaryObserver, User observeeToRegister)
  {
    _dao.associate(primaryObserver.getId(), observeeToRegister.getId());
  }

  @Override
  public void dissociateObservee(User primaryObserver, User observeeToUnregister)
  {
    // Removes only this exact observer–observee pair.
    _dao.dissociate(primaryObserver.getId(), observeeToUnregister.getId());
  }

  @Override
  public void dissociateObserver(User primaryObservee, User observerToUnregister)
  {
    // Swapped into DAO order: observer id, then observee id.
    _dao.dissociate(observerToUnregister.getId(), primaryObservee.getId());
  }

  @Override
  public void dissociateObservee(User primaryObserver) throws PersistenceException
  {
    // A null observee id makes the DAO delete every association in which this user is the
    // observer.
    _dao.dissociate(primaryObserver.getId(), null);
  }

  @Override
  public void dissociateObserver(User primaryObservee)
  {
    // A null observer id removes every user who observes this one.
    _dao.dissociate(null, primaryObservee.getId());
  }

  @Override
  public List<User> loadObservers()
  {
    // Only ids are selected: enabled users (row_status 0) with the observer system role, ordered
    // by user_id; the full users are then loaded in one batch.
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select pk1 from users where system_role = ? and row_status = 0 order by user_id");
    helper.setString(1, User.SystemRole.OBSERVER.getIdentifier());
    List<Id> ids = helper.getAllIds(User.DATA_TYPE);
    // An empty id list skips the batch loader and yields a new mutable list.
    if (ids.isEmpty())
    {
      return new ArrayList<User>();
    }
    try
    {
      return UserDbLoaderEx.Default.getInstance().loadUsersByIdList(ids);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public List<ObserverType> loadObservees(ObserverType observer)
  {
    return loadObservees(observer.getUser());
  }

  @Override
  public List<ObserverType> loadObservees(User observer)
  {
    List<ObserverType> result = new ArrayList<ObserverType>();
    // Enabled associations and users only, with availability ignored, unlike getCurrentObservee;
    // DTOs for users observing this one are filtered out.
    for (ObserverDTO dto : _dao.loadAssociations(observer, true, false))
    {
      if (dto.getIsObservee())
      {
        result.add(new ObserverType(dto.getUser()));
      }
    }
    return result;
  }

  @Override
  public boolean isValidObserver(Id id) throws KeyNotFoundException, PersistenceException
  {
    return isValidObserver(UserDbLoader.Default.getInstance().loadById(id));
  }

  @Override
  public boolean isValidObserver(User observer)
  {
    // The observer role and the available flag must both hold.
    return ObserverUtil.isObserver(observer) && observer.getIsAvailable();
  }

  @Override
  public boolean isValidObservee(User observee)
  {
    return ObserverUtil.canBeObservee(observee);
  }

  @Override
  public void setCurrentObservee(User observer, String userBatchUID)
  {
    // The string is stored as given, without a check against the observer's associations;
    // getCurrentObservee ignores it when it matches no current observee.
    _dao.saveCurrentObserveeBatchUid(observer.getId(), userBatchUID);
  }

  @Override
  public void setCurrentObservee(User observer, User observee)
  {
    // Stores the batch uid, the key that getCurrentObservee matches on.
    setCurrentObservee(observer, observee.getBatchUid());
  }

  /**
   * The observee chosen last if the observer still observes that user and the user is available;
   * otherwise the first available observee; null when the observer observes no one.
   */
  @Override
  public User getCurrentObservee(User observer)
  {
    List<ObserverDTO> observees = new ArrayList<ObserverDTO>();
    // Only enabled, available observees, in the order the DAO returns them.
    for (ObserverDTO dto : _dao.loadAssociations(observer, true, true))
    {
      if (dto.getIsObservee())
      {
        observees.add(dto);
      }
    }
    if (observees.isEmpty())
    {
      return null;
    }
    // The saved choice is read only once the list is known to be non-empty.
    String chosen = _dao.loadCurrentObserveeBatchUid(observer.getId());
    if (chosen != null)
    {
      for (ObserverDTO dto : observees)
      {
        // Example: saved value "b2" with observees a1 and b2 returns b2; if b2 was dissociated or
        // became unavailable, nothing matches and the loop falls through.
        if (chosen.equals(dto.getUser().getBatchUid()))
        {
          return dto.getUser();
        }
      }
    }
    // Falls back to the first observee; the saved registry value is left as it was.
    return observees.get(0).getUser();
  }

  @Override
  public boolean isMyCurrentObservee(User primary, ObserverDTO dto)
  {
    // An entry flagged as an observer is never the current observee, so the lookup below is
    // skipped.
    if (!dto.getIsObservee())
    {
      return false;
    }
    // Runs the full lookup, with its database reads, on every call.
    User current = getCurrentObservee(primary);
    return current != null && current.getId().equals(dto.getUserId());
  }

  @Override
  public boolean isAssociated(User primary, User secondary)
  {
    // The order of the two users does not matter, because the DAO checks both directions.
    return _dao.isAssociated(primary.getId(), secondary.getId());
  }

  /** Each string is the batch uid of a user to observe. */
  @Override
  public void associate(User observer, String[] observees)
  {
    for (String batchUid : observees)
    {
      // Users are loaded and associated one uid at a time; if a load fails, this method does not
      // undo the associations made in earlier iterations.
      _dao.associate(observer.getId(), loadByBatchUid(batchUid).getId());
    }
  }

  /** Each string is the batch uid of an observee to drop. */
  @Override
  public void dissociate(User observer, List<String> observees)
  {
    for (String batchUid : observees)
    {
      // Dissociates one exact pair per batch uid.
      _dao.dissociate(observer.getId(), loadByBatchUid(batchUid).getId());
    }
  }

  @Override
  public List<ObserverDTO> loadAssociationsAsDTOByAvailableStatus(User primaryUser)
  {
    // Enabled associations and users; availability ignored.
    return _dao.loadAssociations(primaryUser, true, false);
  }

  @Override
  public List<ObserverDTO> loadAssociationsAsDTOByAllStatus(User primaryUser)
  {
    // No status filter at all.
    return _dao.loadAssociations(primaryUser, false, false);
  }

  @Override
  public List<User> loadAssociationsAsUserByAllStatus(User primaryUser)
  {
    return toUsers(loadAssociationsAsDTOByAllStatus(primaryUser));
  }

  @Override
  public List<User> loadAssociationsAsUserByAvailableStatus(User primaryUser)
  {
    return toUsers(loadAssociationsAsDTOByAvailableStatus(primaryUser));
  }

  /**
   * The courses whose observer setting lets observers see the tool, among the courses the given
   * user is enrolled in.
   */
  @Override
  public List<Id> getCourseIdsObserversCanSeeTool(String toolTypeKey, Id orgId)
  {
    return ObserverUtil.getCourseIdsObserversCanSeeTool(toolTypeKey, orgId);
  }

  private static List<User> toUsers(List<ObserverDTO> dtos)
  {
    List<User> users = new ArrayList<User>(dtos.size());
    for (ObserverDTO dto : dtos)
    {
      users.add(dto.getUser());
    }
    return users;
  }

  private static User loadByBatchUid(String batchUid)
  {
    try
    {
      // The checked exception is wrapped so that the loops in associate and dissociate need no try
      // block.
      return UserDbLoader.Default.getInstance().loadByBatchUid(batchUid);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
