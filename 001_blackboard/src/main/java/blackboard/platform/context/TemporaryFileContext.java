package blackboard.platform.context;

import java.io.File;

/**
 * Temporary files that live as long as a context and are deleted when it is released.
 */
public interface TemporaryFileContext
{
  /** Registers a file to delete when the context is released. */
  void registerTemporaryFile(File temp);

  /** Deletes the registered files. */
  void purgeTemporaryFiles();
}
