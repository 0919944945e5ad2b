package blackboard.util.zip;

import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts zip files into a folder. Subclasses read the archive; this class writes the entries.
 */
public abstract class UnzipUtil
{
  /**
   * Extracts every entry of the zip file under the target folder.
   */
  public abstract ZipResult unzip(File file, File targetDir) throws IOException;

  /**
   * Extracts the one entry of the given name under the target folder.
   */
  public abstract ZipResult unzipEntry(File file, File targetDir, String zipFileEntryName) throws IOException;

  /**
   * Copies the input into the target file, making its folder first, and records the file in the
   * result; a file that cannot be written is recorded as an error instead.
   *
   * @param in the data of the entry
   * @param buf the copy buffer
   * @param closeInput whether to close the input afterwards (false for a zip stream that goes on
   *          with its next entry)
   */
  protected void writeFile(InputStream in, File targetFile, byte[] buf, boolean closeInput, ZipResult result)
      throws IOException
  {
    File parent = targetFile.getParentFile();
    if (parent != null)
    {
      // An entry's folder may not have been extracted yet, so it is made here before the file is
      // opened.
      FileUtilEx.mkdirs(parent);
    }
    OutputStream out = null;
    try
    {
      out = new FileOutputStream(targetFile);
      int read;
      while ((read = in.read(buf)) != -1)
      {
        out.write(buf, 0, read);
      }
      // Registered only after the whole entry has been copied.
      result.registerFile(targetFile);
    }
    catch (IOException e)
    {
      // Write and read failures alike are recorded and not rethrown, so the caller can go on with
      // the next entry.
      result.registerError(targetFile, e);
    }
    finally
    {
      // The output is always closed, even after a failure; the input only when closeInput asks for
      // it.
      IOUtil.silentClose(out);
      if (closeInput)
      {
        IOUtil.silentClose(in);
      }
    }
  }
}
