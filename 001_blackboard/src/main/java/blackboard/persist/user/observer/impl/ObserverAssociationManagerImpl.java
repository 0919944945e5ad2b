/*
 * Turns observer associations into user lists, display names and yes/no checks. Every list comes
 * from ObserverAssociationDAO.loadAssociations, whose two flags decide whether disabled rows and
 * unavailable users are dropped. Questions about the current observee go to the shared
 * ObserverManager's getCurrentObservee. The overloads without a user argument take the user of the
 * current context and pass it on unchecked.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.observer.ObserverAssociationManager;
import blackboard.persist.user.observer.ObserverDTO;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the users on the other side of a user's observer associations. The forms without a user
 * work on the user of the current context.
 */
public class ObserverAssociationManagerImpl implements ObserverAssociationManager
{
  private final ObserverAssociationDAO _dao = ObserverAssociationDAO.get();

  @Override
  public List<User> loadUsersByAvailableStatus(User user)
  {
    // enabledOnly on and availableOnly off: disabled associations and disabled users are dropped,
    // but users whose available flag is off are kept; observees or observers are returned
    // according to the primary user's roles.
    return toUsers(_dao.loadAssociations(user, true, false));
  }

  @Override
  public List<User> loadUsersByIsAvailableColumn(User user)
  {
    // Both flags on, so users whose available flag is off are dropped as well.
    return toUsers(_dao.loadAssociations(user, true, true));
  }

  @Override
  public List<User> loadUsersByAllStatus(User user)
  {
    // Both flags off: every association row whose other user could be loaded, whatever its status.
    return toUsers(_dao.loadAssociations(user, false, false));
  }

  @Override
  public List<User> loadCurrentObserveeAsList(User observer)
  {
    // The manager returns the saved observee if it is still enabled and available, else the first
    // such observee, else null.
    User current = observerManager().getCurrentObservee(observer);
    return current == null ? Collections.<User> emptyList() : Collections.singletonList(current);
  }

  @Override
  public List<User> loadCurrentObserveeAsList(Id userId)
  {
    try
    {
      // The user is loaded by id first; a failing load is rethrown wrapped in
      // PersistenceRuntimeException.
      return loadCurrentObserveeAsList(UserDbLoader.Default.getInstance().loadById(userId));
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public List<User> getAvailableObservees(User user)
  {
    List<User> result = new ArrayList<User>();
    // Enabled, available associations are narrowed to the DTOs flagged as observees, so users
    // observing this user are left out.
    for (ObserverDTO dto : _dao.loadAssociations(user, true, true))
    {
      if (dto.getIsObservee())
      {
        result.add(dto.getUser());
      }
    }
    return result;
  }

  @Override
  public List<User> getAvailableObservees()
  {
    return getAvailableObservees(contextUser());
  }

  /** @return the formatted name of the observer's current observee, or "" when there is none */
  @Override
  public String getCurrentObserveeName(User user)
  {
    User current = observerManager().getCurrentObservee(user);
    // An observer with no current observee yields an empty string, not null.
    return current == null ? "" : getObserveeName(current);
  }

  @Override
  public String getCurrentObserveeName()
  {
    return getCurrentObserveeName(contextUser());
  }

  @Override
  public String getObserveeName(User user)
  {
    // Name order and parts follow the locale manager's current locale in the DEFAULT name style.
    return LocaleManagerFactory.getInstance().getLocale().formatName(user.getGivenName(), user.getMiddleName(),
        user.getFamilyName(), user.getTitle(), user.getOtherName(), user.getSuffix(), BbLocale.Name.DEFAULT);
  }

  @Override
  public boolean getIsCurrentObservee(User observer, User observee)
  {
    User current = observerManager().getCurrentObservee(observer);
    // Compared by id because the current observee is a separately loaded User object; false when
    // either side is null.
    return current != null && observee != null && current.getId().equals(observee.getId());
  }

  @Override
  public boolean getIsCurrentObservee(User observee)
  {
    return getIsCurrentObservee(contextUser(), observee);
  }

  private static ObserverManager observerManager()
  {
    return ObserverManagerFactory.getInstance();
  }

  private static User contextUser()
  {
    return ContextManagerFactory.getInstance().getContext().getUser();
  }

  private static List<User> toUsers(List<ObserverDTO> dtos)
  {
    // Keeps the DTO order and sizes the list to match.
    List<User> users = new ArrayList<User>(dtos.size());
    for (ObserverDTO dto : dtos)
    {
      users.add(dto.getUser());
    }
    return users;
  }
}
