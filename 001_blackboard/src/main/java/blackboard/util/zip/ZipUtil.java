package blackboard.util.zip;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Zip archive helpers.
 */
public class ZipUtil
{
  public static final ZipUtil Default = new ZipUtil();

  /**
   * Extracts every entry of the zip file under the target folder.
   */
  public ZipResult unzip(File zipFile, File targetDir) throws IOException
  {
    return StreamingZipUtil.Default.unzip(zipFile, targetDir);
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
