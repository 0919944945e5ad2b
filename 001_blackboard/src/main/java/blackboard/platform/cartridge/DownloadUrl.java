package blackboard.platform.cartridge;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.IOUtil;
import blackboard.util.URLUTF8Encoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DownloadUrl is used to generate the longer destination URL used to download
 * a cartridge.  In the simplest form, it is splitting a download key into its
 * component parts (destination URL portions, and a session id), allowing the
 * server to be pinged again in order to download portions of a cartridge.
 * 
 * More complex uses include offsetting the starting point in the cartridge file
 * from which data will be downloaded, and calculating an md5 hash of a local file - 
 * the result of which is sent on the next request to the cartridge server.
 * @see CartridgeDownloadException
 */

public class DownloadUrl
{
  public final static String PROTOCOL = "http";
  public final static String FILE = "/cgi-bin/bbcart";
  public final static String OFFSET_KEY = "ofs";
  public final static String SESSION_ID_KEY = "sid";
  public final static String PIN_KEY = "pin";
  public final static String MD5_KEY = "md5hash";
  public final static String LOCAL_FILE_KEY = "localfile";
  /**
   * Charset used to turn the raw digest bytes into the md5hash query value.
   */
  public final static String MD5_ENCODING = "UTF-8";

  /**
   * Generate the URL from the download key.
   * @param downloadKey
   */

  public DownloadUrl(String downloadKey)
    throws CartridgeDownloadException
  {
    this(downloadKey, null);
  }

  /**
   * Generate the URL from the download key, with optional support of
   * local/partial file usage/download.
   * @param downloadKey
   * @param localFile
   */
   
  public DownloadUrl(String downloadKey, File localFile)
    throws CartridgeDownloadException
  {      
    /*
     * Determine what validation server to use, then build the root URL.  This
     * only needs to be done once.
     */
    
    // break download key into components, MD5 hash of local file, 
    // if needed, and finally the query string.
    
    if (downloadKey != null)
    {
      // The whole key is used unchanged as the session id.
      _sessionId = downloadKey;

      // The hash is computed once here, and later setOffset calls reuse it.
      if (localFile != null)
      {
        try
        {
          _strMd5 = this.calcMd5Hash(localFile);
        }
        catch (FileNotFoundException fnf)
        {
          String str =
          LocalizationUtil.getBundleString( "content-exchange",
              "downloadurl.no.local.cart.found" );
          throw new CartridgeDownloadException( str, fnf );
        }
        catch (Exception e)
        {
          String str =
          LocalizationUtil.getBundleString( "content-exchange",
              "downloadurl.unable.create.md5" );
          throw new CartridgeDownloadException( str, e );
        }
      }

      // assemble a portion of the query portion of the URL...
      
      String url = "";
      try
      {
        String host = lookupValidationServer();
        
        // _rootUrl has no query, so setOffset can rebuild the query on top of it.
        _rootUrl = new URL( PROTOCOL, host, FILE );
        this.parseQueryString();
        String strQuery = this.getQueryString();
        // For example, key abc with no local file and offset 0 gives host/cgi-bin/bbcart?sid=abc.
        _url = new URL(PROTOCOL, host, FILE + "?" + strQuery);
      }
      catch (MalformedURLException m)
      {
        String str = LocalizationUtil.getBundleString( "content-exchange",
            "downloadurl.invalid.validation.server", url );
        throw new CartridgeDownloadException( str, m );
      }
    }
    // else don't try to construct a URL from nothing!
    else
    {
      String str = LocalizationUtil.getBundleString( "content-exchange", 
                                         "downloadurl.no.session.id" );
      throw new CartridgeDownloadException( str );
    }
    return;
  }


  /**
   * Host comes from the registry key validation_server, with the default shown.
   * CartridgePinValidator uses the same host.
   */
  public static String lookupValidationServer()
  {
    return SystemRegistryUtil.getString("validation_server", "cartridges.blackboard.com");
  }
  
  /**
   * Sets the offset portion of the query string so that the server 
   * knows where to start sending data in the cartridge file.
   * @param val
   */
  
  public void setOffset(long val)
    throws CartridgeDownloadException
  {
    // An offset of 0 or below drops ofs from the query. setOffset(1024) appends &ofs=1024 after
    // sid and any md5hash.
    _offset = val;
    this.parseQueryString();
    String newUrl = _rootUrl.toExternalForm() + "?" + this.getQueryString();
    
    try
    {
      _url = new URL(newUrl);
    }
    catch (MalformedURLException m)
    {
      String str =
          LocalizationUtil.getBundleString( "content-exchange",
              "downloadurl.invalid.url", newUrl );
        throw new CartridgeDownloadException( str, m );
      }
  }

  
  /**
   * Returns the current offset.
   * @return offset
   */
  
  public long getOffset()
  {
    return _offset;
  }

  
  /**
   *  Returns the fully constructed URL.
   *    
   * @return URL - the download destination
   */
  
  public URL getUrl()
  {
    return _url;
  }


  /**
   * Returns the resulting query string.
   * @return query string
   */
  
  public String getQueryString()
  {
    return _query;
  }

  
  /**
   * Calculates Md5 index value of supplied local file.  
   * @param localFile
   *    The local file to calculate the Md5 index value from
   * @return String
   *    The Md5 index value for the given file
   */

  private String calcMd5Hash(File localFile) throws FileNotFoundException,
      UnsupportedEncodingException, IOException, NoSuchAlgorithmException
  {
    FileInputStream fis = new FileInputStream( localFile );
    BufferedInputStream bis = new BufferedInputStream( fis );
    MessageDigest md = MessageDigest.getInstance( "MD5" );
    DigestInputStream dis = null;
    try
    {
      dis = new DigestInputStream( bis, md );
      byte[] buffer = new byte[8192];
      // The loop only feeds the digest; the buffer contents are discarded.
      while (dis.read( buffer ) != -1)
      {
        // read the bytes so they can be digested
      }
    }
    finally
    {
      // Closing the digest stream also closes the buffered and file streams it wraps.
      IOUtil.silentClose( dis );
    }
    // The 16 digest bytes are decoded as UTF-8 text, not hex. parseQueryString then
    // percent-encodes that text.
    return new String( md.digest(), MD5_ENCODING );
  }


  /**
   * Assembles the query string portion of the URL.
   */
  private void parseQueryString()
    throws CartridgeDownloadException
  {
    // Parameter order is always sid, then md5hash, then ofs. A null or empty session id throws
    // instead of producing a query.
    StringBuilder strBuf = new StringBuilder();

    if (_sessionId != null && _sessionId.length() > 0)
    {
      strBuf.append( URLUTF8Encoder.encode(SESSION_ID_KEY) + "=" );
      strBuf.append( URLUTF8Encoder.encode(_sessionId) );
      
      // reconstruct the query with the md5 hash, if needed
      if (_strMd5 != null && _strMd5.length() > 0)
      {
        strBuf.append("&" + URLUTF8Encoder.encode(MD5_KEY) + "=");
        strBuf.append(URLUTF8Encoder.encode(_strMd5));
      }
      
      // if offset has been set, append that as well
      if (_offset > 0)
      {
        strBuf.append( "&" + URLUTF8Encoder.encode(OFFSET_KEY) + "=" );
        strBuf.append( String.valueOf( _offset ) );
      }
      _query = strBuf.toString();
    }
    else
    {
      String str = LocalizationUtil.getBundleString( "content-exchange",
                                                     "downloadurl.no.session.id" );
      throw new CartridgeDownloadException( str );
    }
  }

  
  private URL _rootUrl = null;
  private URL _url = null;
  private String _sessionId = null;
  private String _strMd5 = null;
  private String _query = null;
  private long _offset = 0;
}
