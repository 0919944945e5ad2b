/*
 * Deletes a session's folder from the private document store along two paths. Logout events that
 * are not session expirations are handled one at a time as they arrive. Sessions passed in after
 * asynchronous expiration are handled as a batch. Both paths build the folder path as the content
 * root plus the session subdirectory and call one shared removal helper.
 */
package blackboard.platform.session.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.EventType;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * Removes session folders on log out and on asynchronous session expiration
 *
 */
public class SessionDirectoryCleanupAuthListener implements AuthenticationListener
{
  public static final String EXTENSION_ID = "blackboard.platform.sessionDirectoryCleanup";

  @Override
  public void onAuthenticationEvent(AuthenticationEvent event)
  {
    // A logout that is also a session expiration is skipped here, since expired sessions reach
    // this listener through onSessionExpiredAsync.
    if (EventType.getIsLogout(event.getEventType()) &&
        !EventType.getIsSessionExpiration(event.getEventType()))
    {
      removeSessionFolder(SessionFolderUtil.getSessionSubDirectory(event.getSession()));
    }
  }

  @Override
  public void onSessionExpiredAsync(List<SessionInvalidationAsyncConfig> invalidatedSessions)
  {
    for (SessionInvalidationAsyncConfig session : invalidatedSessions)
    {
      removeSessionFolder(session.getSessionSubDirectory());
    }
  }

  private void removeSessionFolder(String sessionSubdirectory)
  {
    // An empty subdirectory would make the path equal the content root itself, so the request is
    // logged and dropped instead of removing that root.
    if (StringUtil.isEmpty(sessionSubdirectory))
    {
      LogServiceFactory.getInstance().logError("Ignoring request to remove empty session subdirectory. This should not happen.");
      return;
    }
    String sessionFolder = SessionFolderUtil.SESSION_CONTENT_ROOT + sessionSubdirectory;
    try
    {
      // A folder that is not found is quietly ignored, while other persistence failures are logged
      // as warnings, so neither reaches the caller.
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(sessionFolder);
    }
    catch (KeyNotFoundException e)
    {
      // nothing to remove
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logWarning("Failed to remove session folder: " + sessionFolder, e);
    }
  }
}
