package blackboard.servlet.data;

import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.UuidFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * A fresh folder of the current session in the private document store
 * (/internal/sessions/&lt;session key&gt;/&lt;uuid&gt;), for files uploaded before the object they
 * belong to exists. The folder is removed with the session's storage.
 */
public class TempFileLocation extends FileLocation
{
  private final String _folder;

  /**
   * Each instance names a new folder, because a new UUID is drawn on every construction.
   */
  public TempFileLocation(HttpServletRequest request)
  {
    // The request must have a session; its key becomes the first folder below the sessions
    // location.
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    _folder = ResourceUtil.getSecuredSessionsLocation(session.getBbSessionKey() + "/" + UuidFactory.createUuid());
  }

  /**
   * @return the session folder's path in the private document store
   */
  @Override
  public String getEmbeddedFileDirectory()
  {
    return _folder;
  }

  @Override
  public String getCSLocationForEmbeddedLocalFiles()
  {
    // The files live in the content system, so the embedded directory and the content system
    // location are the same path.
    return _folder;
  }

  @Override
  public String getFileUrlStub()
  {
    // Example: the folder "/internal/sessions/k/u" gives the stub
    // "/bbcswebdav/internal/sessions/k/u/".
    return "/bbcswebdav" + _folder + "/";
  }

  @Override
  public boolean getUsesPrivateDocumentsForEmbeddedFiles()
  {
    return true;
  }

  @Override
  public boolean useCSLocationForPrivateDocuments()
  {
    return true;
  }
}
