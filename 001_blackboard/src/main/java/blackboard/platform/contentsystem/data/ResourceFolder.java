package blackboard.platform.contentsystem.data;

import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Represents a Content System folder.
 *
 */
@PublicAPI
public interface ResourceFolder extends Resource
{
  /**
   * Returns a sorted list of all resources directly within this folder. This will return only the unique directory name, 
   * not the full path. For example, if there is another directory within this one it's unique name will be returned.
   *
   * @return  sorted {@code List} of {@code String}
   * @throws PersistenceException
   */
  List<String> getDirectoryListing() throws PersistenceException;

  /**
   * Returns the number of immediate children of this folder.
   *
   * @return number of immediate children of this folder
   * @throws PersistenceException
   */
  int getNumberImmediateChildren() throws PersistenceException;
    
  /**
   * Returns the number of immediate readable children of this folder. (Hidden folders are not included)
   *
   * @return number of immediate readable children of this folder 
   * @throws PersistenceException
   */
  int getNumberReadableImmediateChildren() throws PersistenceException;

  /**
   * Returns whether or not this Resource contains anything underneath it.
   *
   * @return true if there is nothing beneath this Resource, false otherwise
   *
   * @throws PersistenceException
   */
  boolean isEmpty() throws PersistenceException;
  
  /**
   * Returns a sorted list of all resources directly within this folder.
   * Optionally include hidden items.
   *
   * @param includeHidden
   * @return  sorted {@code List} of {@code String}
   * @throws PersistenceException
   */
  List<String> getDirectoryListing(boolean includeHidden) throws PersistenceException;
  
  /**
   * Gets the directory quota size.
   *
   * @return quota size
   * @throws PersistenceException if unable to get directory quota
   */
  long getDirectoryQuota() throws PersistenceException;
}
