/*
 * Declares lookups of the users linked to a given user as observer or observee, filtered by
 * availability or row status, and lookups of the current observee. The overloads that take no User
 * leave the choice of user to the implementation.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.List;

public interface ObserverAssociationManager {
  public List<User> loadUsersByAvailableStatus(User user);
 
  public List<User> loadUsersByIsAvailableColumn(User user);
  
  public List<User> loadUsersByAllStatus(User user);
  
  public List<User> loadCurrentObserveeAsList(User observer);
  
  public List<User> loadCurrentObserveeAsList(Id userId);
  
  public List<User> getAvailableObservees(User user);
  
  public List<User> getAvailableObservees();
  
  public String getCurrentObserveeName(User user);
  
  public String getCurrentObserveeName();
  
  public String getObserveeName(User user);
  
  public boolean getIsCurrentObservee(User observer, User observee);
  
  public boolean getIsCurrentObservee(User observee);

}
