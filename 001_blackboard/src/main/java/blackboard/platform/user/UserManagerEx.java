package blackboard.platform.user;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.user.impl.UserManagerImpl;

import java.util.List;

/**
 * UserManagerEx interface provides management of Users.
 */
public interface UserManagerEx extends UserManager {

    /**
     * Exception attribute name.
     */
    public static final String EXCEPTION_ATTRIBUTE = "exception.attribute";

    /**
     * Gets the factory to retrieve a default instance of UserManagerEx.
     */
    public static final IFactory<UserManagerEx> Factory = SingletonFactory.getFactory(UserManagerImpl.class);

    /**
     * Gets the User ignoring row status.
     * @param userId
     * @throws PersistenceException
     */
    User loadUserByUserIdIgnoreRowStatus(Id userId) throws PersistenceException;


    /**
     * Removes users matching the list of ids.
     * @param userIds
     * @param ignoreStudentWithCourse whether students enrolled in courses are to be ignored
     * @throws PersistenceException
     */
    List<User> removeUsers(List<Id> userIds, boolean ignoreStudentWithCourse) throws PersistenceException;

    /**
     * Updates the modifiedDate of a user to the current date.
     * @param userId
     * @throws PersistenceException
     */
    void touchUser(Id userId) throws PersistenceException;
    /**
     * Updates the modifiedDate of a user to the current date.
     * @param user
     * @throws PersistenceException
     */
    void touchUser(User user) throws PersistenceException;


}
