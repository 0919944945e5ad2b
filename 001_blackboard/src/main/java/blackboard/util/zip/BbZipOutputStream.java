package blackboard.util.zip;

import org.apache.tools.zip.ZipOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Zip output stream writing entry names in UTF-8 (with the language-encoding flag set), so that
 * names outside ASCII read back the same on every platform.
 */
public class BbZipOutputStream extends ZipOutputStream
{
  public BbZipOutputStream(File file) throws IOException
  {
    super(file);
    // Set right after construction, before any entry is written, so every entry name is written in
    // UTF-8.
    setEncoding("UTF-8");
  }

  public BbZipOutputStream(OutputStream out)
  {
    super(out);
    setEncoding("UTF-8");
  }
}
