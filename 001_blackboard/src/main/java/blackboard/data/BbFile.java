package blackboard.data;

import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file reference kept by a data object: a path (a local path or a content-system location)
 * together with the name to show for it and, where known, its size.
 */
public class BbFile extends File
{
  private static final long serialVersionUID = -2297611562937573816L;

  /**
   * The file of an object that has none set.
   */
  public static final BbFile UNSET_FILE = new BbFile( "" );

  private final String _fileName;
  private final Long _size;

  public BbFile( String path )
  {
    this( path, (String) null );
  }

  /**
   * @param path the path or location of the file
   * @param fileName the name to show for the file; null means the last part of the path
   */
  public BbFile( String path, String fileName )
  {
    super( path );
    _fileName = fileName;
    // No given size, so getSize() reads the length on disk on each call.
    _size = null;
  }

  /**
   * @param path the path or location of the file
   * @param size the known size of the file in bytes
   */
  public BbFile( String path, long size )
  {
    super( path );
    _fileName = null;
    // A given size takes precedence over the disk length in getSize(), even if the file changes
    // later.
    _size = Long.valueOf( size );
  }

  public BbFile( File file )
  {
    this( file, null );
  }

  /**
   * @param file the file on disk
   * @param fileName the name to show for the file; null means the file's own name
   */
  public BbFile( File file, String fileName )
  {
    super( file.getPath() );
    _fileName = fileName;
    _size = null;
  }

  /**
   * Returns the name to show for the file: the name given when it was made, else the last part
   * of the path.
   */
  public String getFileName()
  {
    return _fileName != null ? _fileName : getName();
  }

  /**
   * Same as {@link #getFileName()}.
   */
  public String getFilename()
  {
    return getFileName();
  }

  /**
   * Returns the file at this path as a plain file.
   */
  public File getFile()
  {
    // A plain File has no display name or given size.
    return new File(getPath());
  }

  /**
   * Opens the file's contents for reading; the caller closes the stream.
   *
   * @throws IOException when the file cannot be read
   */
  public InputStream getContents() throws IOException
  {
    // Opens the path on the local disk, so a content-system location that is not a local file
    // fails with an IOException.
    return new FileInputStream(this);
  }

  /**
   * Copies the file into a new temporary folder of its own, under the name to show for it. The
   * caller removes that folder when done with the copy.
   *
   * @return the copy
   * @throws FileSystemException when the temporary folder cannot be made or the copy fails
   */
  public File copyResource() throws FileSystemException
  {
    File dir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
    // Only the last part of the display name is used, so a name with folder parts still lands
    // directly inside the new folder.
    File copy = new File(dir, new File(getFileName()).getName());
    try
    {
      FileUtil.copyFile(this, copy);
    }
    catch (IOException e)
    {
      // Removes the folder and any partial copy before rethrowing, so a failed copy leaves nothing
      // for the caller to clean up.
      FileUtil.delete(dir);
      throw new FileSystemException("Could not copy " + getPath(), e);
    }
    return copy;
  }

  /**
   * Returns the name to show to users for the file: the name given when it was made, else the last
   * part of the path (a content-system location names its file in its last part too).
   */
  public String getDisplayFilename()
  {
    return getFileName();
  }

  /**
   * Returns the size given when the file was made, else the length of the file on disk (0 when it
   * does not exist).
   */
  public long getSize()
  {
    // length() is 0 for a missing file, so an unset reference or a content-system location without
    // a given size reports 0.
    return _size != null ? _size.longValue() : length();
  }

  /**
   * Returns whether the path names a file on the local disk; false for a content-system location,
   * which the content system resolves instead.
   */
  public boolean isLocal()
  {
    // isFile() is false for an empty path and for a location not on disk; getIsSet() is tested
    // first.
    return getIsSet() && isFile();
  }

  /**
   * Returns whether this reference names a file (its path is not empty).
   */
  public boolean getIsSet()
  {
    // An empty path marks the unset reference, as in UNSET_FILE.
    return getPath().length() > 0;
  }
}
