package blackboard.platform.cartridge;

import blackboard.data.cartridge.CartridgeDownload;
import blackboard.persist.Id;
import blackboard.persist.cartridge.CartridgeDownloadDAO;

/**
 * Registers the cartridge downloads that the cartridge server hands out.
 */
public class CartridgeDownloadManager
{
  private static final CartridgeDownloadManager INSTANCE = new CartridgeDownloadManager();

  public static CartridgeDownloadManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Registers a pending download of a cartridge for the given server session id.
   *
   * @param sessionId session id the cartridge server gave to the download
   * @param courseId course the cartridge goes into, or null when not known yet
   * @return the stored download
   */
  public CartridgeDownload importCartridge(String sessionId, Id courseId)
  {
    // A new download always starts in Pending.
    CartridgeDownload download = new CartridgeDownload();
    download.setCartridgeSessionId(sessionId);
    // The course id may be null here when the target course is not known yet.
    download.setCourseId(courseId);
    download.setDownloadStatus(CartridgeDownload.DownloadStatus.Pending);
    // The download is persisted before it is returned, so the caller receives the stored record.
    CartridgeDownloadDAO.getInstance().persist(download);
    return download;
  }
}
