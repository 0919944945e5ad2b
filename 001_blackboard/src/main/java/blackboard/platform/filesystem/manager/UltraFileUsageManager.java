package blackboard.platform.filesystem.manager;

import blackboard.data.BbFile;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * The file usage manager of the Ultra (REST) tools: signed file URLs, embedded links, temporary
 * uploads and tool attachments. The implementation lives with the web code
 * (blackboard.servlet.fileusage.service.impl.FileUsageManagerImpl); get it through
 * {@link UltraFileUsageManagerFactory}.
 */
public interface UltraFileUsageManager extends BaseFileUsageManager, UltraFileUsageManagerExtension
{
  /**
   * @param fileLocation the encrypted location of a temporary upload (as handed to the browser)
   * @param fileName the uploaded file's name
   * @return the uploaded file, or null when it is not there
   * @throws BbSecurityException when the location was not made by this installation or leads
   *           outside the session's temporary storage
   */
  BbFile getTempFile(String fileLocation, String fileName) throws BbSecurityException;
}
