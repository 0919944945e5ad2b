package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;

import java.io.File;

/**
 * Manager for document resources
 * 
 * 
 */
public interface BrandingDocumentManager extends IDocumentManager
{
  /**
   * removes the resource
   * 
   * @param vendor
   * @param product
   * @param sourceFileName
   * @param ownerId
   * @throws PersistenceException 
   */
  void removeResource(String vendor, String product, String sourceFileName, Id ownerId)
    throws PersistenceException;
  
  /**
   * Creates a new ResourceFile
   *
   * @param vendor
   * @param product
   * @param resourceDir
   * @param resourceFile
   * @param ownerId
   *
   * @return ResourceFile
   *
   * @throws Exception
   */
  ResourceFile createFile(String vendor, String product, File resourceDir, File resourceFile, Id ownerId)
      throws Exception;
  
  /**
   * Loads the requested resource
   *
   * @param vendor
   * @param product
   * @param sourceFileName
   * 
   * @return ResourceFile
   *
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  ResourceFile loadFile(String vendor, String product, String sourceFileName)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * purge the requested resource's subfolder
   *
   * @param vendor
   * @param product
   * @param ownerId
   *
   * @throws PersistenceException
   */
  void purgeFolder(String vendor, String product, Id ownerId)
      throws PersistenceException;
  
  /**
   * copies the resource to the branding's local resource directory
   *
   * @param vendor
   * @param product
   * @param sourceFile
   * @param includeVendorBundle
   */
  void copyToLocalResources(String vendor, String product, File sourceFile, boolean includeVendorBundle)
    throws PersistenceException;
  
  /**
   * helper method to check for existence of a folder
   * @param vendor
   * @param product
   * @return boolean
   * @throws PersistenceException
   */
  boolean folderExists(String vendor, String product)
    throws PersistenceException;
  
  /**
   * helper method to check for existence of a non-empty folder
   * @param vendor
   * @param product
   * @return boolean
   * @throws PersistenceException
   */
  boolean isNonEmptyFolder(String vendor, String product)
    throws PersistenceException;
  
  /**
   * helper method to check for existence of a folder path
   * @param path
   * @return boolean
   * @throws PersistenceException
   */
  boolean isFileOrNonEmptyFolder(String path)
    throws PersistenceException;
  
  /**
   * helper method to check for existence of a file
   * 
   * @param path URI
   * @return boolean
   * @throws PersistenceException
   */
  boolean uriExistsAsResource(String path)
    throws PersistenceException;
  
  /**
   * helper method to check for existence of a path
   * 
   * @param path
   * @return boolean
   * @throws PersistenceException
   */
  boolean pathExists(String path)
    throws PersistenceException;

  /**
   * copies the resource to the branding's private resource directory
   * 
   * @param vendor
   * @param product
   * @param resourceDir
   * @param resourceFile
   * @param ownerId
   * @throws PersistenceException
   */
  void copyToPrivateResources(String vendor, String product, File resourceDir, File resourceFile, Id ownerId)
    throws PersistenceException;
}
