package blackboard.data.cartridge;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A cartridge download, keyed by the session id that the cartridge server gave it, with the state
 * the download has reached.
 */
@Table("cartridge_download")
public class CartridgeDownload extends AbstractIdentifiable
{
  /**
   * The persistence layer uses this type for cartridge download rows.
   */
  public static final DataType DATA_TYPE = new DataType(CartridgeDownload.class);

  /**
   * States of a download, from its registration to the unpacked cartridge.
   */
  @EnumValueMapping(values = { "P", "I", "R", "D", "F", "U", "C" })
  public enum DownloadStatus
  {
    /** Registered, not started. */
    Pending,
    /** Being downloaded. */
    InProgress,
    /** Failed; a new attempt may succeed. */
    FailedRetry,
    /** Failed; the download must not be attempted again. */
    FailedDoNotRetry,
    /** Failed beyond recovery. */
    FailedFatal,
    /** Downloaded, being unpacked. */
    ProcessingCartridge,
    /** Downloaded and unpacked. */
    Complete
  }

  /**
   * The key a download is found by; its value comes from the cartridge server.
   */
  @Column("cartridge_session_id")
  private String _cartridgeSessionId;

  @Column("download_status")
  private DownloadStatus _downloadStatus = DownloadStatus.Pending;

  /**
   * Stays null until the target course is known; it is mapped to crsmain_pk1 and refers to Course.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * Returns this class's own DATA_TYPE, so loads and saves resolve to cartridge_download.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getCartridgeSessionId()
  {
    return _cartridgeSessionId;
  }

  public void setCartridgeSessionId(String cartridgeSessionId)
  {
    _cartridgeSessionId = cartridgeSessionId;
  }

  public DownloadStatus getDownloadStatus()
  {
    return _downloadStatus;
  }

  public void setDownloadStatus(DownloadStatus downloadStatus)
  {
    _downloadStatus = downloadStatus;
  }

  /**
   * @return the course the cartridge is imported into, or null while none is known
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
}
