package blackboard.persist.content;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * The <i>loader</i> interface to database items of type <code>StaffInfo</code> (the instructor
 * information of a course). A course's staff information is a tree under one root folder; the
 * folders come back with their children attached.
 */
@PublicAPI
public interface StaffInfoDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the String ID of this loader. */
  public static final String TYPE = "StaffInfoDbLoader";

  /**
   * @param id ID of the staff information
   * @param con connection to use, or null
   * @return the item, a folder with its children attached
   * @throws KeyNotFoundException when no item has the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public StaffInfo loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @param parentId ID of the parent folder
   * @param con connection to use, or null
   * @return the direct children of the folder in position order, folders with their children attached
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws PersistenceException;

  /**
   * @param courseId ID of the course
   * @param con connection to use, or null
   * @return the course's root staff information folder with the whole tree attached
   * @throws KeyNotFoundException when the course has no root folder
   * @throws PersistenceException if a persistence-related error occurs
   */
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * @param courseId ID of the course
   * @param con connection to use, or null
   * @param failIfMissing true to throw {@link KeyNotFoundException} when the course has no root
   *          folder, false to get null
   * @return the course's root staff information folder with the whole tree attached
   * @throws PersistenceException if a persistence-related error occurs
   */
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection con, boolean failIfMissing)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader that the persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * Looks the loader up on every call; nothing is cached here, so a changed binding takes effect
     * on the next call. PersistenceException when the database persistence manager cannot supply a
     * loader for TYPE.
     */
    public static StaffInfoDbLoader getInstance() throws PersistenceException
    {
      // Loaders, like persisters, are obtained from the database persistence manager.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the object bound to TYPE does not implement
      // StaffInfoDbLoader. The cast is the only check that the registration matches this
      // interface.
      return (StaffInfoDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
