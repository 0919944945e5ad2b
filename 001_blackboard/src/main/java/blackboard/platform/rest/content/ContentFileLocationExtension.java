package blackboard.platform.rest.content;

import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Extension (point blackboard.platform.contentFileLocationExtension) that tells where the files
 * embedded in a content item's body are kept; the web code binds it.
 */
public interface ContentFileLocationExtension
{
  /**
   * The factory looks the extension up by this string, so every binding must use exactly this
   * name.
   */
  String EXTENSION_POINT = "blackboard.platform.contentFileLocationExtension";

  /**
   * Each checked failure of finding the location is declared, so callers must handle all four.
   */
  Location getLocationObject( Content content, Context context, HttpServletRequest request )
      throws FileSystemException, PersistenceException, BbServiceException, IOException;
}
