package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.user.MyPlacesUtil;

import java.io.InputStream;

/**
 * Manager for individual avatar photo resources
 *
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Evolving, rationale = "not public. Current usage hidden behind MyPlacesUtil invocation")
public interface AvatarDocumentManager
{
  /**
   * Creates a new ResourceFile
   *
   * @param avatarType
   * @param ownerId
   *
   * @param physicalFileName
   * @param fileStream
   * @return ResourceFile
   *
   * @throws PersistenceException
   */
  ResourceFile createFile(MyPlacesUtil.AvatarType avatarType, Id ownerId, String physicalFileName, InputStream fileStream)
      throws PersistenceException;
  
  /**
   * removes the resource
   * 
   * @param avatarType
   * @param ownerId
   * @throws PersistenceException 
   */
  void removeResource(MyPlacesUtil.AvatarType avatarType, Id ownerId) throws PersistenceException;
    
  /**
   * determines if the resource exists
   *
   * @param avatarType
   * @param ownerId
   * 
   * @return - boolean indicating existence of resource
   * @throws PersistenceException 
   */
  boolean resourceExists(MyPlacesUtil.AvatarType avatarType, Id ownerId) throws PersistenceException;
  
  /**
   * Loads the requested avatar resource
   *
   * @param avatarType avatar type
   * @param ownerId owner id of the file
   * @return ResourceFile
   *
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  ResourceFile loadAvatarFile(MyPlacesUtil.AvatarType avatarType, Id ownerId) throws KeyNotFoundException, PersistenceException;
  
 
}
