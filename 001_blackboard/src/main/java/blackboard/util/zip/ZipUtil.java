package blackboard.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtil
{
  /**
   * The class holds no state, so one instance serves all callers.
   */
  public static final ZipUtil Default = new ZipUtil();

  /**
   * Extracts every entry of the zip file under the target folder.
   */
  public ZipResult unzip(File zipFile, File targetDir) throws IOException
  {
    return StreamingZipUtil.Default.unzip(zipFile, targetDir);
  }

  /**
   * Writes the contents of a folder into a zip file. Entry names are relative to the folder (the
   * folder itself is not an entry); at each level the files come before the subfolders.
   *
   * @param zipFile the zip file to write
   * @param sourceDir the folder whose contents are zipped
   * @param recursive true to include the subfolders' contents, false for the folder's own files only
   * @param includeDirEntries true to write an entry ("name/") for each subfolder, so that empty
   *          folders survive
   */
  public void zip(File zipFile, File sourceDir, boolean recursive, boolean includeDirEntries) throws IOException
  {
    // getAbsoluteFile gives even a bare file name a parent folder.
    File parent = zipFile.getAbsoluteFile().getParentFile();
    // mkdirs returns false when the folder already exists, hence the isDirectory test first.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
    {
      throw new IOException("Unable to create folder " + parent);
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
    {
      // The empty prefix makes names start at the folder's contents, e.g. "a.txt" and "sub/b.txt".
      addFolder(out, sourceDir, "", recursive, includeDirEntries);
    }
  }

  private void addFolder(ZipOutputStream out, File dir, String prefix, boolean recursive, boolean includeDirEntries)
      throws IOException
  {
    // listFiles gives null when dir is not a folder or cannot be read.
    File[] children = dir.listFiles();
    if (children == null)
    {
      throw new IOException("Unable to list folder " + dir);
    }
    // false sorts before true, so files come before subfolders, then by name; the entry order does
    // not depend on how the file system lists them.
    Arrays.sort(children, Comparator.comparing(File::isDirectory).thenComparing(File::getName));
    for (File child : children)
    {
      String name = prefix + child.getName();
      if (child.isDirectory())
      {
        // Without recursion, subfolders are skipped entirely, their directory entries included.
        if (!recursive)
        {
          continue;
        }
        if (includeDirEntries)
        {
          // The trailing "/" marks the entry as a directory.
          out.putNextEntry(new ZipEntry(name + "/"));
          out.closeEntry();
        }
        // Always true here, since this branch is reached only when recursing.
        addFolder(out, child, name + "/", true, includeDirEntries);
      }
      else
      {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(child.toPath(), out);
        out.closeEntry();
      }
    }
  }

  /**
   * Closes the zip file, ignoring a null file and any error on closing.
   */
  public void silentClose(ZipFile zip)
  {
    if (zip == null)
    {
      return;
    }
    try
    {
      zip.close();
    }
    catch (IOException e)
    {
      // nothing to do: the file is given up either way
    }
  }
}
