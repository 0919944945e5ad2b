package blackboard.platform.cartridge;

import blackboard.data.cartridge.CartridgeDownload;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.cartridge.CartridgeDownloadDAO;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

/**
 * Tracks one download's status by session id and writes each code change to the stored download
 * row. Warnings stay in memory only.
 */
public class DownloadStatus
{

  /**
   * Loads the stored download status for the given session id, inserting a
   * pending download if none is stored yet.
   * @param sessionId
   * @throws CartridgeDownloadException
   */
  public DownloadStatus(String sessionId)
    throws CartridgeDownloadException
  {
    _sessionId = sessionId;
    _code = CartridgeDownload.DownloadStatus.Pending;
    _warning = new StringBuffer();
    _logService = LogServiceFactory.getInstance();
    // If a persistence error escapes, the code stays Pending and the error goes into the warning
    // text. A CartridgeDownloadException still propagates to the caller.
    try
    {
      _code = initStatusCode();
    }
    catch (PersistenceRuntimeException pe)
    {
      // persistence errors are only recorded as warnings
      addWarning(pe);
    }  
  }
  
  /**
   * The new code is written straight to the stored row. If no row exists for the session, only the
   * in-memory value changes.
   */
  public void setCode(CartridgeDownload.DownloadStatus statusCode)
  {
    _code = statusCode;
    
    update();
  }
  
  public CartridgeDownload.DownloadStatus getCode()
  {
    return _code;
  }

  
  public CartridgeInfo getCartridgeInfo()
  {
    return _cartInfo;
  }


  public void setCartridgeInfo(CartridgeInfo cartInfo)
  {
    _cartInfo = cartInfo;
  }

  
  public void addWarning(String warning)
  {
    _warning.append( warning );
  }

  
  /**
   * Warnings are joined with no separator. A null argument throws NullPointerException.
   */
  public void addWarning(Object warning)
  {
    _warning.append( warning.toString() );
  }

  
  public String getWarning()
  {
    return _warning.toString();
  }

  
  private CartridgeDownload.DownloadStatus initStatusCode()
    throws CartridgeDownloadException
  {
    // Check the database for this key and return its status.
    CartridgeDownload.DownloadStatus initCode = lookup();
    if (initCode == null)
    {
      // if the download key isn't already in the database, insert it now
      try
      {
        initCode = insert();
      }
      catch (PersistenceRuntimeException pe)
      {
        // An insert failure is only logged here. The null check below then turns it into a
        // CartridgeDownloadException.
        _logService.logDebug( "Can't insert Status for " + _sessionId + " into database " + pe );
      }
    }
    if (initCode == null)
    {
      // if we still don't have an initial status code, we have a problem.
      String str = LocalizationUtil.getBundleString( "content-exchange",
          "status.download.key.not.found" );
      _logService.logDebug( str );
      throw new CartridgeDownloadException( str );
    }
    return initCode;
  }
  
  /**
   * Looks up the current download key in the database.
   * @return CartridgeDownload.DownloadStatus
   */
  private CartridgeDownload.DownloadStatus lookup()
  {
    CartridgeDownloadDAO cartDownloadDao = CartridgeDownloadDAO.getInstance();
    CartridgeDownload cartDownload = cartDownloadDao.loadByCartridgeSessionId(_sessionId);
    if(null == cartDownload)
    {
      return null;
    }
    
    return cartDownload.getDownloadStatus();
  }

  
  /**
   * Updates a pending download key in the database.
   */
  private void update()
  {
    CartridgeDownloadDAO cartDownloadDao = CartridgeDownloadDAO.getInstance();
    CartridgeDownload cartDownload = cartDownloadDao.loadByCartridgeSessionId(_sessionId);
    if(null == cartDownload)
    {
      return;
    }
    
    cartDownload.setDownloadStatus(_code);
    cartDownloadDao.persist(cartDownload);
  }

  
  /**
   * Inserts a new pending download key into the database.
   */
  private CartridgeDownload.DownloadStatus insert()
  {
    _logService.logDebug( "trying to insert a key into the database" );
    // The status returned below is assumed, not read back from the database.
    CartridgeDownloadManager.getInstance().importCartridge(_sessionId, null);
     _logService.logDebug( "inserted key into database: " + _sessionId );

     return CartridgeDownload.DownloadStatus.Pending; // new key so status is Pending
  }
  
  
  private final LogService _logService;

  // member variables
  private final String _sessionId;
  private CartridgeDownload.DownloadStatus _code;
  private final StringBuffer _warning;
  private CartridgeInfo _cartInfo;
}
