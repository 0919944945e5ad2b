package blackboard.util;

import blackboard.persist.Id;

import java.io.File;
import java.io.FileFilter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * More file helpers: creating folders, reading lines, spreading per-object folders.
 */
public final class FileUtilEx
{
  /** Number of hash buckets used by {@link #buildDirectoryHash(Id)}. */
  private static final int HASH_BUCKETS = 100;

  private FileUtilEx()
  {
  }

  /**
   * Creates the folder and any missing parents.
   *
   * @throws UncheckedIOException when the folder does not exist afterwards
   */
  public static void mkdirs(File dir)
  {
    // The second isDirectory check covers another thread or process creating the folder between
    // the first check and mkdirs, which then returns false although the folder exists.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
    {
      throw new UncheckedIOException(new IOException("Unable to create directory " + dir.getAbsolutePath()));
    }
  }

  /**
   * Reads a text file (UTF-8) line by line.
   *
   * @param failIfMissing when false, a missing file gives an empty list
   * @param skipBlankAndComments when true, lines are trimmed and blank lines and lines starting
   *          with '#' are left out
   */
  public static List<String> readLinesFromFile(File file, boolean failIfMissing, boolean skipBlankAndComments)
      throws IOException
  {
    List<String> result = new ArrayList<>();
    // With failIfMissing true, a missing file goes on to readAllLines, which throws
    // NoSuchFileException.
    if (!file.exists() && !failIfMissing)
    {
      return result;
    }
    // Input that is not valid UTF-8 makes this throw rather than substitute characters.
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
    {
      if (skipBlankAndComments)
      {
        // Lines are trimmed only in this mode; otherwise they are kept exactly, blank and '#'
        // lines included.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
        {
          continue;
        }
      }
      result.add(line);
    }
    return result;
  }

  /**
   * Relative folder path for an object's files, spread over {@value #HASH_BUCKETS} buckets so no
   * single folder gets too many entries: "NN/&lt;external id&gt;".
   */
  public static String buildDirectoryHash(Id id)
  {
    String key = id.toExternalString();
    // floorMod keeps the bucket in 0..99 even for a negative hashCode, e.g. -3 gives 97; %02d pads
    // 7 to "07".
    int bucket = Math.floorMod(key.hashCode(), HASH_BUCKETS);
    return String.format("%02d/%s", bucket, key);
  }

  /**
   * Creates the folder (not its parents).
   *
   * @throws IOException when the folder does not exist afterwards
   */
  public static void mkdir(File dir) throws IOException
  {
    // Same re-check as in mkdirs(File); a missing parent makes mkdir fail, so this throws.
    if (!dir.isDirectory() && !dir.mkdir() && !dir.isDirectory())
    {
      throw new IOException("Unable to create directory " + dir.getAbsolutePath());
    }
  }

  /**
   * Deletes a file, or a folder with everything in it.
   *
   * @return true when nothing is left at the path
   */
  public static boolean deleteFile(File file)
  {
    return FileUtil.delete(file);
  }

  /**
   * Deletes a folder with everything in it.
   *
   * @return true when nothing is left at the path
   */
  public static boolean deleteRecursively(File dir)
  {
    return FileUtil.delete(dir);
  }

  /**
   * Deletes everything in and below a folder except the files with the given name, and the
   * folders that still hold such a file.
   *
   * @return true when everything else was deleted
   */
  public static boolean deleteRecursively(File dir, String keepFileName)
  {
    // A null or missing path has nothing to delete, so it counts as success.
    if (dir == null || !dir.exists())
    {
      return true;
    }
    if (dir.isFile())
    {
      // Only files are matched by name; a folder named keepFileName is still removed when it ends
      // up empty.
      return dir.getName().equals(keepFileName) || dir.delete();
    }
    boolean ok = true;
    File[] children = dir.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        ok &= deleteRecursively(child, keepFileName);
      }
    }
    // The folder is deleted only when the children pass left nothing, i.e. it held no kept file.
    String[] left = dir.list();
    if (left != null && left.length == 0)
    {
      ok &= dir.delete();
    }
    return ok;
  }

  /**
   * Deletes the folder that holds the file, with everything in it.
   */
  public static boolean deleteFolderContainingFile(File file)
  {
    File dir = file.getAbsoluteFile().getParentFile();
    return dir == null || FileUtil.delete(dir);
  }

  /**
   * Deletes the folder if it is empty, then its parents while they are empty, stopping at (and
   * keeping) the root folder.
   */
  public static void deleteEmptyDirectories(File dir, File root)
  {
    File rootFile = root == null ? null : root.getAbsoluteFile();
    File current = dir == null ? null : dir.getAbsoluteFile();
    // File.equals compares path strings, so root must name an ancestor by the same absolute path
    // (no "..") for the walk to stop there; otherwise it climbs until a folder is non-empty or
    // cannot be deleted.
    while (current != null && !current.equals(rootFile))
    {
      String[] entries = current.list();
      // An unreadable, non-empty or undeletable folder ends the walk, leaving it and all its
      // parents.
      if (entries == null || entries.length > 0 || !current.delete())
      {
        return;
      }
      current = current.getParentFile();
    }
  }

  /**
   * @return the paths of the files (not folders) below the folder, at any depth, that the filter
   *         accepts (a null filter accepts all); empty when the folder does not exist
   */
  public static String[] getDeepDirectoryListing(File dir, FileFilter filter)
  {
    List<String> result = new ArrayList<>();
    collect(dir, filter, result);
    return result.toArray(new String[result.size()]);
  }

  private static void collect(File dir, FileFilter filter, List<String> result)
  {
    File[] children = dir.listFiles();
    if (children == null)
    {
      return;
    }
    for (File child : children)
    {
      // Folders are always descended; the filter applies to files only. Paths start with the path
      // of dir as given.
      if (child.isDirectory())
      {
        collect(child, filter, result);
      }
      else if (filter == null || filter.accept(child))
      {
        result.add(child.getPath());
      }
    }
  }

  /**
   * Reads the reader to its end (it is not closed).
   */
  public static String readWholeString(Reader reader) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    char[] buffer = new char[8192];
    int n;
    while ((n = reader.read(buffer)) != -1)
    {
      sb.append(buffer, 0, n);
    }
    return sb.toString();
  }
}
