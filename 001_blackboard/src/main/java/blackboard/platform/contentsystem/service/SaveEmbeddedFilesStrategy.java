package blackboard.platform.contentsystem.service;

import blackboard.platform.filesystem.FileSystemException;

/**
 * Decides whether and where the files embedded in a text are saved to the content system when the
 * text is stored ({@link ContentLOBProcessor}).
 */
public interface SaveEmbeddedFilesStrategy
{
  /**
   * @return true when the embedded files must stay where they are; the text is then left unchanged
   */
  boolean cannotSaveToCs();

  /**
   * @return the content system folder the embedded files go to, or null/empty to let the
   *         processor choose (the course's embedded files folder, or the folder of the current
   *         context)
   */
  String getTargetContentSystemFolder() throws FileSystemException;
}
