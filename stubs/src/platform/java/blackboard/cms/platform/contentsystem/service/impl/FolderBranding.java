package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * STAND-IN part of the outside content system: the private branding store. The files of a
 * vendor's product (a branding type such as "themes" and an ext ref) are kept in the folder
 * /internal/branding/&lt;vendor&gt;/&lt;product&gt; of the folder store (no vendor level for an
 * empty vendor). Given through {@link StandInProxy} as a BrandingDocumentManager.
 */
final class FolderBranding
{
  private final FolderStore _store;

  FolderBranding(FolderStore store)
  {
    _store = store;
  }

  private static String folderOf(String vendor, String product)
  {
    return "/internal/branding" + (vendor == null || vendor.isEmpty() ? "" : "/" + vendor) + "/" + product;
  }

  boolean folderExists(String vendor, String product) throws PersistenceException
  {
    try
    {
      return _store.fileOf(folderOf(vendor, product)).isDirectory();
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Bad branding folder " + folderOf(vendor, product), e);
    }
  }

  /** Copies the file, or the folder with all it holds, under resourceDir into the product's folder. */
  void copyToPrivateResources(String vendor, String product, File resourceDir, File resourceFile, Id ownerId)
      throws PersistenceException
  {
    String base = resourceDir.getAbsoluteFile().toPath().relativize(resourceFile.getAbsoluteFile().toPath()).toString();
    String target = folderOf(vendor, product) + (base.isEmpty() ? "" : "/" + base.replace(File.separatorChar, '/'));
    try
    {
      copy(resourceFile, target);
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot copy " + resourceFile + " to " + target, e);
    }
  }

  private void copy(File source, String target) throws FileSystemException
  {
    if (source.isDirectory())
    {
      _store.createFolders(target);
      File[] children = source.listFiles();
      for (File child : children == null ? new File[0] : children)
      {
        copy(child, target + "/" + child.getName());
      }
    }
    else
    {
      String dir = target.substring(0, target.lastIndexOf('/'));
      _store.store(source, dir, source.getName(), IDocumentManager.DuplicateFileHandling.Replace, true);
    }
  }

  /** Removes one file of the product's folder, or the whole folder when no file is named. */
  void removeResource(String vendor, String product, String sourceFileName, Id ownerId) throws PersistenceException
  {
    String location = folderOf(vendor, product)
                      + (sourceFileName == null || sourceFileName.isEmpty() ? "" : "/" + sourceFileName);
    try
    {
      _store.remove(location);
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException("Cannot remove " + location, e);
    }
  }
}
