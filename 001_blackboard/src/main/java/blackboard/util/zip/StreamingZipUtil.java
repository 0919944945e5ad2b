package blackboard.util.zip;

import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzip utility that reads zip contents as a stream.
 */
public class StreamingZipUtil extends UnzipUtil
{
  public static final StreamingZipUtil Default = new StreamingZipUtil();

  /**
   * unzip the contents of the file to the target directory
   *
   * @param file The zip file.
   * @param targetDir The directory to place the extracted zip contents
   */
  @Override
  public ZipResult unzip(final File file, final File targetDir) throws IOException
  {
    ZipInputStream zis = null;

    try
    {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

      return unzip(zis, targetDir);
    }
    finally
    {
      // The stream is closed even when extraction throws, and any error from closing is not
      // thrown.
      IOUtil.silentClose(zis);
    }
  }

  @Override
  public ZipResult unzipEntry(final File file, final File targetDir, String zipFileEntryName) throws IOException
  {
    ZipInputStream zis = null;

    try
    {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

      return unzip(zis, targetDir, zipFileEntryName);
    }
    finally
    {
      IOUtil.silentClose(zis);
    }
  }
  
  /**
   * Unzips a ZipInputStream to a directory.
   *
   * @param zis ZipInputStream to expand.
   * @param targetDir The directory to place the extracted zip contents.
   * @return the result of the zip extraction
   * @throws IOException if an error occurs during unzipping. Recoverable errors are captured in the ZipResult
   */
  public ZipResult unzip(ZipInputStream zis, File targetDir) throws IOException
  {
    ZipResult result = new ZipResult();
    ZipEntry zipEntry = null;
    String entryName = null;
    File targetFile = null;
    // One 10 KB buffer is reused for every entry in the stream.
    byte[] byteBuf = new byte[10240];

    // unzip each Entry in the zip file
    while ((zipEntry = zis.getNextEntry()) != null)
    {
      entryName = FileUtil.formatPath(zipEntry.getName());
      targetFile = new File(targetDir, entryName);

      // Rejects entries whose canonical path leaves targetDir, for example "../x". The error is
      // recorded and extraction moves on to the next entry.
      if (!isWithinDir(targetDir, targetFile))
      {
        result.registerError(targetFile, new IOException(String.format("Zip entry outside of target directory: %s", zipEntry.getName())));
      }
      else if (zipEntry.isDirectory())
      {
        FileUtilEx.mkdirs(targetFile);
      }
      else
      {
        // Each file entry is written straight from the stream's current position, so it must be
        // read before closeEntry or getNextEntry is called.
        writeFile(zis, targetFile, byteBuf, false, result);
      }

      // Close the entry so we can work with the next one
      zis.closeEntry();
    }

    return result;
  }

  /**
   * Unzips a zip entry within a zip input stream to a directory.
   *
   * @param zis ZipInputStream to extract from.
   * @param targetDir Target directory to place the extracted zip contents.
   * @param zipFileEntryName Name of the zip entry to extract.
   * @return The result of the zip extraction.
   * @throws IOException if an error occurs during unzipping. Recoverable errors are captured in the ZipResult.
   */
  private ZipResult unzip(ZipInputStream zis, File targetDir, String zipFileEntryName) throws IOException
  {
    byte[] byteBuf = new byte[10240];
    ZipResult result = new ZipResult();
    ZipEntry zipEntry = null;
    while ((zipEntry = zis.getNextEntry()) != null)
    {
      // The name match ignores case, and only the first matching entry is extracted.
      if (zipEntry.getName().equalsIgnoreCase(zipFileEntryName))
      {
        String entryName = FileUtil.formatPath(zipEntry.getName());
        File targetFile = new File(targetDir, entryName);

        if (!isWithinDir(targetDir, targetFile))
        {
          result.registerError(targetFile, new IOException(String.format("Zip entry outside of target directory: %s", zipEntry.getName())));
        }
        else if (zipEntry.isDirectory())
        {
          FileUtilEx.mkdirs(targetFile);
        }
        else
        {
          writeFile(zis, targetFile, byteBuf, false, result);
        }
        zis.closeEntry();
        // Found and extracted our entry. Let's call it success and return.
        return result;
      }
    }
    // Reached the end of the file without finding the desired entry. Update result and return.
    String message = String.format("Zip entry not found: %s", zipFileEntryName);
    // When no entry matches, no exception is thrown; a FileNotFoundException is registered for the
    // requested name instead.
    File targetFile = new File(targetDir, zipFileEntryName);
    result.registerError(targetFile, new FileNotFoundException(message));
    return result;
  }

  private static boolean isWithinDir(File dir, File file) throws IOException
  {
    // A null dir means the current working directory.
    String base = (dir != null ? dir : new File("")).getCanonicalPath();
    String path = file.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/a/bc" from passing as inside "/a/b".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * Returns the entry names of a given zip input stream.
   *
   * @param zis ZipInputStream to list entries from.
   * @return List of entry names given in the ZipInputStream
   * @throws IOException if an error occurs while reading the stream.
   */
  public List<String> getZipEntryNames(ZipInputStream zis) throws IOException
  {
    List<String> zipEntryNames = new ArrayList<>();
    ZipEntry zipEntry;

    // read each Entry in the zip file
    while ((zipEntry = zis.getNextEntry()) != null )
    {
      // Names are returned unformatted and unchecked, in stream order, and may include duplicates.
      zipEntryNames.add(zipEntry.getName());
      zis.closeEntry();
    }
    return zipEntryNames;
  }
}
