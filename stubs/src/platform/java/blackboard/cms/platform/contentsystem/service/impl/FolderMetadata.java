package blackboard.cms.platform.contentsystem.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): the operations of the
 * MetadataManager that the platform calls. The stand-in keeps no metadata forms; when a course or
 * organization is deleted, its folder (/courses/[course id] or /orgs/[course id]) is recorded as
 * orphaned in {@value #ORPHANED_FILE} in the store's folder, with the kind of its former owner.
 */
final class FolderMetadata
{
  static final String ORPHANED_FILE = ".orphaned-locations.properties";

  private final File _file;
  private final Properties _orphaned = new Properties();

  FolderMetadata(FolderStore store) throws IOException
  {
    _file = new File(store.getRoot(), ORPHANED_FILE);
    if (_file.exists())
    {
      try (InputStream in = Files.newInputStream(_file.toPath()))
      {
        _orphaned.load(in);
      }
    }
  }

  void setOrphanedCourseByLocationProperty(String courseId)
  {
    markOrphaned(FolderStore.normalize("/courses/" + courseId), "course");
  }

  void setOrphanedOrgByLocationProperty(String courseId)
  {
    markOrphaned(FolderStore.normalize("/orgs/" + courseId), "organization");
  }

  private synchronized void markOrphaned(String location, String formerOwner)
  {
    _orphaned.setProperty(location, formerOwner);
    try (OutputStream out = Files.newOutputStream(_file.toPath()))
    {
      _orphaned.store(out, "Folders of deleted courses and organizations in the content-system stand-in");
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Cannot write " + ORPHANED_FILE + " of the content-system folder", e);
    }
  }
}
