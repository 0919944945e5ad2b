package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.user.UserManager;

import java.util.List;

/**
 * Manages observer to observee associations on top of the user manager.
 */
public interface ObserverManager extends UserManager
{
  /**
   * The first user is the observee side and the second becomes one of its observers.
   */
  public abstract void associateObserver(User primaryObservee, User observerToRegister);
  
  /**
   * The first user is the observer side and the second becomes one of its observees.
   */
  public abstract void associateObservee(User primaryObserver, User observeeToRegister); 
  
  /**
   * This function unregisters the given observee from the primary observer
   * @param primaryObserver
   * @param observeeToUnregister
   */ 
  public abstract void dissociateObservee(User primaryObserver, User observeeToUnregister);
  
  /**
   * This function unregisters the given observer from the primary observee
   * @param primaryObservee
   * @param observerToUnregister
   */ 
  public abstract void dissociateObserver(User primaryObservee, User observerToUnregister);
  
  /**
   * This function will unregister all observees registered under the primary observer.
   * @param primaryObserver
   */
  public void dissociateObservee(User primaryObserver)
  throws PersistenceException;
  
  /**
   * This function will unregister all observers registered under the primary observee.
   * @param primaryObservee
   */
  public void dissociateObserver(User primaryObservee);
  
  /**
   * Loads every user acting as an observer, not tied to a particular observee.
   */
  public abstract List<User> loadObservers();
  
  public abstract List<ObserverType> loadObservees(ObserverType observer);
  
  public abstract List<ObserverType> loadObservees(User observer);
  
  /**
   * Determine whether the user is a valid Observer
   * @param id
   */
  public boolean isValidObserver(Id id) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Determine whether the user is a valid Observer
   * @param observer
   */
  public boolean isValidObserver(User observer);
  
  public boolean isValidObservee(User observee);

  /**
   * Selects the current observee by its batch UID rather than by user object.
   */
  public abstract void setCurrentObservee(User observer, String userBatchUID);

  public abstract void setCurrentObservee(User observer, User observee);

  public abstract User getCurrentObservee(User observer);

	/**
	 * Tests whether the association row describes the primary user's currently selected observee.
	 */
	public abstract boolean isMyCurrentObservee(User primary, ObserverDTO dto);
	
	/**
	 * The order of the two users is given as primary and secondary; which role each plays is not
	 * fixed by this signature.
	 */
	public abstract boolean isAssociated(User primary, User secondary);
	
	/**
	 * Add as many observees at a single time as you want
	 * @param observer The observer receiving new observees
	 * @param observees the observees to associate
	 */
	public void associate(User observer, String[] observees);
	
	/**
	 * Each string names an observee to remove from the observer; it takes a list where associate
	 * takes an array.
	 */
	public void dissociate(User observer, List<String> observees);
	
	/**
	 * Returns association rows where both the user and the association are active, rather than
	 * every association in any status.
	 */
	public List<ObserverDTO> loadAssociationsAsDTOByAvailableStatus(User primaryUser);
	
	public List<ObserverDTO> loadAssociationsAsDTOByAllStatus(User primaryUser);
	
	public List<User> loadAssociationsAsUserByAllStatus(User primaryUser);
	
  public List<User> loadAssociationsAsUserByAvailableStatus(User primaryUser);
  
  /**
   * Returns a list of course ids of the courses in which Observers can see the input tool type.
   * @param toolTypeKey Tool Type Key of the tool 
   * @param orgId organization Id that all the courses belong to 
   * @return a list of course ids.
   */
  public List<Id> getCourseIdsObserversCanSeeTool(String toolTypeKey, Id orgId);
	
}
