package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): a file or folder of
 * the folder store, as the document managers hand it out. Files are not versioned and folders
 * have no quota.
 */
final class FolderResource implements ResourceFile, ResourceFolder
{
  private final FolderStore _store;
  private final String _location;
  private final File _file;

  private FolderResource(FolderStore store, String location, File file)
  {
    _store = store;
    _location = location;
    _file = file;
  }

  /**
   * @return the file or folder stored at the path
   * @throws KeyNotFoundException when nothing is stored there
   */
  static FolderResource load(FolderStore store, String path) throws KeyNotFoundException
  {
    String location = FolderStore.normalize(path);
    File file;
    try
    {
      file = store.fileOf(location);
    }
    catch (FileSystemException e)
    {
      throw new KeyNotFoundException("Invalid content system path " + path, e);
    }
    if (!file.exists())
    {
      throw new KeyNotFoundException("No content system resource at " + location);
    }
    return new FolderResource(store, location, file);
  }

  @Override
  public String getPermanentId()
  {
    return _store.idOf(_location);
  }

  @Override
  public String getLocation()
  {
    return _location;
  }

  @Override
  public Type getType()
  {
    return _file.isDirectory() ? Type.FOLDER : Type.FILE;
  }

  @Override
  public long getFileSize()
  {
    return _file.isFile() ? _file.length() : 0L;
  }

  @Override
  public boolean isValidEntry()
  {
    return _file.exists();
  }

  @Override
  public String getBaseName()
  {
    return _file.getName();
  }

  @Override
  public Id getCreatorId()
  {
    return _store.creatorOf(_location);
  }

  @Override
  public int getVersion()
  {
    return ResourceURL.NON_VERSIONED;
  }

  @Override
  public InputStream getContents()
  {
    try
    {
      return new FileInputStream(_file);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The paths of all the entries below the folder, in name order, each folder followed by what it
   * holds, as the platform's callers read a folder's listing: GradebookPrivateDocumentStoreUtil
   * finds a course's feedback files under attempt/[id]/ in the listing of notesAndFeedback. The
   * store's index files are hidden.
   */
  @Override
  public List<String> getDirectoryListing(boolean includeHidden) throws PersistenceException
  {
    List<String> listing = new ArrayList<>();
    String prefix = "/".equals(_location) ? "" : _location;
    for (String name : childNames(includeHidden))
    {
      String path = prefix + "/" + name;
      listing.add(path);
      File child = new File(_file, name);
      if (child.isDirectory())
      {
        listing.addAll(new FolderResource(_store, path, child).getDirectoryListing(includeHidden));
      }
    }
    return listing;
  }

  @Override
  public List<String> getDirectoryListing() throws PersistenceException
  {
    return getDirectoryListing(false);
  }

  /** The names of the folder's own entries, in name order. */
  private List<String> childNames(boolean includeHidden)
  {
    String[] names = _file.list();
    List<String> children = new ArrayList<>();
    if (names == null)
    {
      return children;
    }
    Arrays.sort(names);
    for (String name : names)
    {
      if (includeHidden || !name.startsWith("."))
      {
        children.add(name);
      }
    }
    return children;
  }

  @Override
  public int getNumberImmediateChildren() throws PersistenceException
  {
    return childNames(true).size();
  }

  /** The stand-in keeps no permissions: every entry is readable. */
  @Override
  public int getNumberReadableImmediateChildren() throws PersistenceException
  {
    return getNumberImmediateChildren();
  }

  @Override
  public boolean isEmpty() throws PersistenceException
  {
    return getNumberImmediateChildren() == 0;
  }

  /** The stand-in has no quotas: 0, no limit. */
  @Override
  public long getDirectoryQuota() throws PersistenceException
  {
    return 0L;
  }

  @Override
  public String toString()
  {
    return _location;
  }
}
