package blackboard.platform.contentsystem.data;

import java.io.InputStream;

/**
 * A file of the content system.
 */
public interface ResourceFile extends Resource
{
  /**
   * @return the version of the file, or {@link ResourceURL#NON_VERSIONED}
   */
  int getVersion();

  /**
   * Opens the file's contents for reading; the caller closes the stream.
   */
  InputStream getContents();
}
