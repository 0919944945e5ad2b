/*
 * Keeps each owner's avatar as the file or files in a per-type folder of the folder store.
 * createFile first deletes whatever files are there, copies the stream to a temporary file, stores
 * it in the owner's folder and deletes the temporary file. loadAvatarFile returns the first file
 * listed. I/O and file-system failures surface as PersistenceException.
 */
package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.AvatarDocumentManager;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.user.MyPlacesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * STAND-IN part of the outside content system: the avatar store. Each owner's avatar is the one
 * file of the folder /internal/avatar/custom/user&lt;id&gt; (uploaded by the user) or
 * /internal/avatar/system/user&lt;id&gt; (a system avatar) of the folder store.
 */
final class FolderAvatars implements AvatarDocumentManager
{
  private final FolderStore _store;

  FolderAvatars( FolderStore store )
  {
    _store = store;
  }

  private static String folderOf( MyPlacesUtil.AvatarType type, Id ownerId )
  {
    return "/internal/avatar/" + ( type == MyPlacesUtil.AvatarType.user ? "custom" : "system" ) + "/user"
           + ownerId.toExternalString();
  }

  private File[] filesOf( MyPlacesUtil.AvatarType type, Id ownerId ) throws FileSystemException
  {
    File[] files = _store.fileOf( folderOf( type, ownerId ) ).listFiles( File::isFile );
    return files == null ? new File[ 0 ] : files;
  }

  /** Replaces the owner's avatar of the type with the file. */
  @Override
  public ResourceFile createFile( MyPlacesUtil.AvatarType avatarType, Id ownerId, String physicalFileName, InputStream fileStream )
      throws PersistenceException
  {
    File temp = null;
    try
    {
      removeResource( avatarType, ownerId );
      temp = File.createTempFile( "avatar", ".tmp" );
      Files.copy( fileStream, temp.toPath(), StandardCopyOption.REPLACE_EXISTING );
      String location = _store.store( temp, folderOf( avatarType, ownerId ), physicalFileName,
                                      IDocumentManager.DuplicateFileHandling.Replace, true );
      return FolderResource.load( _store, location );
    }
    catch ( IOException | FileSystemException e )
    {
      throw new PersistenceException( "Cannot store the avatar of " + ownerId.toExternalString(), e );
    }
    finally
    {
      if ( temp != null )
      {
        temp.delete();
      }
    }
  }

  @Override
  public void removeResource( MyPlacesUtil.AvatarType avatarType, Id ownerId ) throws PersistenceException
  {
    try
    {
      for ( File f : filesOf( avatarType, ownerId ) )
      {
        Files.delete( f.toPath() );
      }
    }
    catch ( IOException | FileSystemException e )
    {
      throw new PersistenceException( "Cannot remove the avatar of " + ownerId.toExternalString(), e );
    }
  }

  @Override
  public boolean resourceExists( MyPlacesUtil.AvatarType avatarType, Id ownerId ) throws PersistenceException
  {
    try
    {
      return filesOf( avatarType, ownerId ).length > 0;
    }
    catch ( FileSystemException e )
    {
      throw new PersistenceException( "Cannot read the avatar of " + ownerId.toExternalString(), e );
    }
  }

  @Override
  public ResourceFile loadAvatarFile( MyPlacesUtil.AvatarType avatarType, Id ownerId ) throws KeyNotFoundException, PersistenceException
  {
    File[] files;
    try
    {
      files = filesOf( avatarType, ownerId );
    }
    catch ( FileSystemException e )
    {
      throw new PersistenceException( "Cannot read the avatar of " + ownerId.toExternalString(), e );
    }
    if ( files.length == 0 )
    {
      throw new KeyNotFoundException( "No avatar of " + ownerId.toExternalString() );
    }
    return FolderResource.load( _store, folderOf( avatarType, ownerId ) + "/" + files[ 0 ].getName() );
  }
}
