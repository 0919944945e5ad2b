package blackboard.platform.cartridge;

import blackboard.data.cartridge.CartridgeDownload;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.GeneralUtil;
import blackboard.util.ProxyUtil;
import blackboard.util.StringUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * <p>
 * The methods used to perform the required steps for downloading and
 * unzipping a Blackboard content cartridge are grouped into a single class.
 * </p>
 * 
 * <p>
 * To download and unzip a content cartridge, invoke the download method by
 * passing in its download key, which is the sid obtained from the Blackboard
 * validation server, a destination for the cartridge files, and a location to
 * place a local copy of the cartridge's reference file. When the download
 * method is invoked, a timer is initiated, and every two minutes the
 * downloaded file size is checked. The file must grow by 20kb every 2 minutes,
 * otherwise the method will issue a retry notice, and the connection will
 * refresh at the point in the stream where the connection failed. Optionally,
 * the user can pass in the following values to override the default settings:
 * </p>
 * 
 * <ul>
 * <li>time delta - the number of minutes in which the quantum file size must be
 * reached</li>
 * <li>total time - the total time allowed since the initial download
 * request</li>
 * <li>quantum file size - the number of kilobytes the file must grow within the
 * given time delta</li>
 * <li>number of retries - the number of times the connection can be
 * reestablished, and the downloading of the file reverted to the last byte
 * required before the connection failed</li>
 * </ul>
 */
public class CartridgeDownloader
{
  ////////////////////////////////////////////////////////////////////////////////
  // constants

  private static final String BOUNDARY = "=[BbRocks_fa58cc701ac51d415e9200600832de87]=--";
  private static final String HTML_BR = "";

  /**
   * User-Agent header sent with requests to the validation server.
   */
  private static String USER_AGENT = null;
  static {
    try {
      String version = "Blackboard Cartridge System: " + "ContentExchange";
      String library_version = SystemRegistryUtil.getString(
          "library_version", "");
      String license_type = SystemRegistryUtil.getString("license_type", "");
      String release_number = GeneralUtil.getReleaseNumber();
      String db_schema_version = SystemRegistryUtil.getString(
          "db_schema_version", "");
      StringBuilder sb = new StringBuilder();
      sb.append(version);
      sb.append(" library_version: ").append(library_version);
      sb.append("; license_type: ").append(license_type);
      sb.append("; release_number: ").append(release_number);
      sb.append("; db_schema_version: ").append(db_schema_version);
      USER_AGENT = sb.toString();
    }
    catch (Exception pe) {
      // This fallback is used when any registry or release lookup throws, so an exception here
      // never stops the class from loading.
      USER_AGENT = "Blackboard Cartridge System: ContentExchange";
    }
  }

  private static final String PUBLISHER_NAME = "X-Publisher-name";
  private static final String SUPPORT_INSTRUCTION = "X-Support-instruction";
  private static final String X_SESSION = "X-Session";

  private final long _startTime;

  private int _retries;

  // default settings
  private static final long TIME_DELTA = 2; // 2 minutes
  private static final long FILE_SIZE_DELTA = 20; // 20kb
  private static final long TOTAL_TIME = 24 * 60 * 60;
  private static final int MAX_RETRIES = 10; // retry 10 times

  private static final int MINUTES_TO_MILLIS = 60 * 1000;

  private final ActiveConnection _isActiveConnection;

  private Timer _timer;

  private long _timeDelta = TIME_DELTA;
  private long _fileSizeDelta = FILE_SIZE_DELTA;
  private long _totalTime = TOTAL_TIME;
  private int _maxRetries = MAX_RETRIES;

  private boolean _isFileNotFound = false;
  private int _respCode = -1;
  private String _respMsg = null;

  private final String _sid;

  private final File _cartridgeDir;

  // The file is placed under the File System Service 'recycle' area
  private File _cartridgeFile;

  private final DownloadUrl _downloadUrl;

  private final DownloadStatus _status;

  private final LogService _logService;

  private BbResourceBundle _bundle = null;

  ////////////////////////////////////////////////////////////////////////////////
  // private constructor
  private CartridgeDownloader(String downloadKey, final File cartridgeDir,
      File localReferenceFile)
    throws CartridgeDownloadException
  {
    _sid = downloadKey;
    _cartridgeDir = cartridgeDir;
    // This object is shared with every DownloadTimer this instance schedules. The read loop stops
    // once a timer clears it.
    _isActiveConnection = new ActiveConnection(true);
    _logService = LogServiceFactory.getInstance();
    _bundle = LocalizationUtil.getBundle("content-exchange");

    // the downloaded zip is stored in a "cartridges" folder of the recycle directory
    try {
      FileSystemService service = FileSystemServiceFactory.getInstance();
      File tmpDir = new File(service.getRecycleDirectory(), "cartridges");
      FileUtilEx.mkdirs(tmpDir);
      // The zip is named after the sid, so a later attempt with the same key finds the partial
      // file and resumes from its length.
      _cartridgeFile = new File(tmpDir, _sid + ".zip");
    }
    catch (FileSystemException fse) {
      String str = _bundle.getString("cartridgedownloader.file.service.not.found");
      throw new CartridgeDownloadException("" + str, fse);
    }

    /*
     * Every CartridgeDownloader needs to know where to send the download
     * request.
     */
    _downloadUrl = new DownloadUrl(downloadKey, localReferenceFile);

    _status = new DownloadStatus(downloadKey);

    final CartridgeDownload.DownloadStatus statCode = _status.getCode();
    // Only a Pending key, or one that ended as FailedDoNotRetry, may start a download. Every other
    // state throws with a message naming the reason.
    if (statCode == CartridgeDownload.DownloadStatus.Pending
        || statCode == CartridgeDownload.DownloadStatus.FailedDoNotRetry)
      // these are good, so you can continue downloading
    {
      _startTime = System.currentTimeMillis();
      _retries = 0;
    }
    else {
      final Object[] args1 = { downloadKey };
      final StringBuilder msg = new StringBuilder();
      msg.append(_bundle.getString("cartridgedownloader.downloadkey.notvalid",
          args1));

      // the previous cartridge download hasn't finished
      if (statCode == CartridgeDownload.DownloadStatus.InProgress
          || statCode == CartridgeDownload.DownloadStatus.FailedRetry
          || statCode == CartridgeDownload.DownloadStatus.ProcessingCartridge) {
        msg.append(_bundle.getString("cartridgedownloader.simultaneous.notpermitted"));
      }
      else if (statCode == CartridgeDownload.DownloadStatus.Complete) {
        msg.append(_bundle.getString("cartridgedownloader.already.downloaded"));
      }
      else if (statCode == CartridgeDownload.DownloadStatus.FailedFatal) {
        msg.append(_bundle.getString("cartridgedownloader.earlierdownload.failed"));
      }
      throw new CartridgeDownloadException(msg.toString());
    }
  }

  /*
   * The CartridgeDownloader needs to know which download key to use, where to
   * put the cartridge, and where to put the local reference file.
   */
  public static DownloadStatus download(String downloadKey, File cartridgeDir)
    throws CartridgeDownloadException
  {
    // downloads without a local copy of the cartridge reference file
    return download(downloadKey, cartridgeDir, null);
  }

  public static DownloadStatus download(String downloadKey, File cartridgeDir,
      File localReferenceFile)
    throws CartridgeDownloadException
  {
    CartridgeDownloader downloader = new CartridgeDownloader(downloadKey,
        cartridgeDir, localReferenceFile);
    return downloader.downloadCartridge();
  }

  public static DownloadStatus download(String downloadKey, File cartridgeDir,
      File localReferenceFile, long timeDelta, long totalTime,
      long fileSizeDelta, int maxRetries)
    throws CartridgeDownloadException
  {
    CartridgeDownloader downloader = new CartridgeDownloader(downloadKey,
        cartridgeDir, localReferenceFile);
    downloader.setTimeoutConditions(timeDelta, totalTime, fileSizeDelta,
        maxRetries);
    return downloader.downloadCartridge();
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // public methods

  /**
   * report sends the result of the content cartridge installation process
   * back to the validation server.
   * 
   * @param strSid
   *          the unique identifier associated with this transaction
   * @param nStatus
   *          the status code
   * @param strLog
   *          the log information
   */
  public static void report(String strSid, int nStatus, String strLog)
  {
    LogService logService = LogServiceFactory.getInstance();
    logService.logDebug("report back to validation server...");
    OutputStream ostream = null;

    try {
      final String hostName = DownloadUrl.lookupValidationServer();
      final InetAddress address = InetAddress.getByName(hostName);
      // port hard coded as 80
      final int port = 80;
      Socket connection = new Socket(address, port);
      ostream = connection.getOutputStream();

      StringBuilder body = new StringBuilder();
      // BOUNDARY separates the multipart fields. Under the multipart rules it must not occur
      // inside strSid or strLog.
      body.append("--").append(BOUNDARY).append("\r\n");
      body.append("Content-Disposition: form-data; name=\"sid\"")
          .append("\r\n").append("\r\n");
      body.append(strSid).append("\r\n");

      body.append("--").append(BOUNDARY).append("\r\n");
      body.append("Content-Disposition: form-data; name=\"status\"").append(
          "\r\n").append("\r\n");
      body.append(String.valueOf(nStatus)).append("\r\n");

      body.append("--").append(BOUNDARY).append("\r\n");
      body.append("Content-Disposition: form-data; name=\"log\"").append(
          "\r\n");
      body.append("Content-type: text/plain; charset=utf-8").append("\r\n");
      body.append("Content-transfer-encoding: 8bit").append("\r\n").append(
          "\r\n");
      body.append(strLog).append("\r\n");

      body.append("--").append(BOUNDARY).append("\r\n");

      // Content-length counts UTF-8 bytes, not characters. A log containing "é" adds 2 bytes but
      // only 1 char, so a char count would understate the body length.
      final int len = getUTF8(body.toString()).length;
      // build a simple HTTP request
      final String xmit = "POST /cgi-bin/bbok HTTP/1.1\r\n" //
          + "Host: " + hostName + "\r\n" //
          + "MIME-Version: 1.0\r\n" //
          + (USER_AGENT == null ? "" : "User-Agent: " + USER_AGENT + "\r\n") //
          + "Content-type: multipart/form-data; boundary=\"" + BOUNDARY
          + "\"; charset=utf-8\r\n" //
          + "Content-length: " + len + "\r\n" //
          + "\r\n" //
          + body//
      ;

      ostream.write(getUTF8(xmit));
      ostream.flush();
    }
    catch (IOException e) {
      // a failed report is ignored
    }
    finally {
      // Closing the socket's output stream also closes the socket.
      close(ostream);
    }
    logService.logDebug("|| END ||");
  }

  /**
   * getSid will return the unique identifer associated with the user (or
   * caller's) request to obtain a given content cartridge from the Blackboard
   * validation server.
   * 
   * @param pin
   *          The pin number (i.e. validation string) used to identify a
   *          particular content cartridge
   * 
   * @return The sid.
   */
  public static String getSid(String pin)
    throws CartridgeDownloadException
  {
    return getSid(pin, null);
  }

  public static String getSid(String pin, final Id currentCartridgeId)
    throws CartridgeDownloadException
  {
    try {
      pin = cleanupAndValidatePin(pin);

      final List<NameValuePair> form_data = new ArrayList<NameValuePair>();
      form_data.add(new NameValuePair("pin", pin));

      // ind=Y is sent only when the caller passes a cartridge id that is set.
      if ((null != currentCartridgeId) && currentCartridgeId.isSet()) {
        form_data.add(new NameValuePair("ind", "Y"));
      }

      GetMethod get = new GetMethod(getCartridgeUrl().toExternalForm());
      try {
        get.setQueryString(form_data.toArray(new NameValuePair[form_data.size()]));
        HttpClient httpClient = new HttpClient();
        ProxyUtil.setProxyServer(httpClient);

        int status = httpClient.executeMethod(get);

        if (status != HttpStatus.SC_OK) {
          String str = LocalizationUtil.getBundleString("content-exchange",
              "cartridgedownloader.sid.error");
          String publisherName = "";
          // Publisher name and support instruction are passed on only when the server sent those
          // headers; otherwise they are empty strings.
          if (get.getResponseHeader(PUBLISHER_NAME) != null) {
            publisherName = get.getResponseHeader(PUBLISHER_NAME).getValue();
          }
          String supportInstruction = "";
          if ((get.getResponseHeader(SUPPORT_INSTRUCTION) != null)) {
            supportInstruction = get.getResponseHeader(SUPPORT_INSTRUCTION)
                .getValue();
          }
          throw new CartridgeDownloadDetailedException(str, status,
              publisherName, supportInstruction, pin);
        }
        // On a 200 reply, the sid is taken from the X-Session response header.
        return get.getResponseHeader(X_SESSION).getValue();
      }
      finally {
        // This runs on every path, including the throw for a non-200 status.
        get.releaseConnection();
      }
    }
    catch (IOException io) {
      String str = LocalizationUtil.getBundleString("content-exchange",
          "cartridgedownloader.sid.error");
      throw new CartridgeDownloadException(str, io);
    }

  } // end of static method getSid()

  private static String cleanupAndValidatePin(String pin)
    throws CartridgeDownloadException
  {
    // pin must not be null. After trimming, an empty pin is rejected, and so is one made only of
    // digits, whitespace and hyphens, each with its own localized message.
    pin = pin.trim();
    if (StringUtil.isEmpty(pin)) {
      String str = LocalizationUtil.getBundleString("course", "cart.error.none");
      throw new CartridgeDownloadException(str);
    }
    else if (pin.matches("^[\\d\\s\\-]+$")) {
      String str = LocalizationUtil.getBundleString("course", "cart.error.fmt");
      throw new CartridgeDownloadException(str);
    }
    return pin;
  }

  /**
   * Builds the cartridge URL on the configured validation server.
   */
  private static URL getCartridgeUrl()
    throws CartridgeDownloadException
  {
    final String host = DownloadUrl.lookupValidationServer();
    try {
      return new URL("http", host, "/cgi-bin/bbcart");
    }
    catch (MalformedURLException e) {
      String str = LocalizationUtil.getBundleString("content-exchange",
          "cartridgedownloader.invalid.validation.server");
      throw new CartridgeDownloadException(str, e);
    }
  }

  /**
   * Opens a connection to the given URL that identifies itself with the
   * cartridge system's User-Agent.
   */
  public static HttpURLConnection getUrlConnection(URL url)
    throws IOException
  {
    final HttpURLConnection uc = (HttpURLConnection) url.openConnection();
    uc.setRequestProperty("User-Agent", USER_AGENT);
    return uc;
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // private methods

  private void setTimeoutConditions(long timeDelta, long totalTime,
      long fileSizeDelta, int maxRetries)
  {
    _timeDelta = timeDelta;
    _totalTime = totalTime;
    _fileSizeDelta = fileSizeDelta;
    _maxRetries = maxRetries;
  }

  private DownloadStatus downloadCartridge()
    throws CartridgeDownloadException
  {
    _logService.logDebug("beginning download...");
    if (_status.getCode() != CartridgeDownload.DownloadStatus.Complete) {
      try {
        final HttpURLConnection uc = initRequest();
        processResponse(uc);
        unpackCartridge();
      }
      catch (CartridgeDownloadException cde) {
        try {
          // Marking the key FailedDoNotRetry lets the constructor accept it again on a later call.
          _status.setCode(CartridgeDownload.DownloadStatus.FailedDoNotRetry);
        }
        catch (PersistenceRuntimeException pe) {
          _status.addWarning(_bundle.getString("cartridgedownloader.statuscode.notupdated"));
        }
        throw new CartridgeDownloadException(
            _bundle.getString("cartridgedownloader.download.failed"), cde);
      }
    }
    return _status;
  }

  private HttpURLConnection initRequest()
    throws CartridgeDownloadException
  {
    OutputStreamWriter out = null;
    HttpURLConnection uc = null;

    try {
      _logService.logDebug("initializing request...");
      // The offset is the size of the partial zip already on disk, 0 on a first attempt. A file
      // left by an earlier call with the same sid is resumed rather than restarted.
      final long offset = _cartridgeFile.length();
      _downloadUrl.setOffset(offset);

      uc = getUrlConnection(_downloadUrl.getUrl());

      if (_isFileNotFound) {
        _logService.logDebug("getting status codes for 400 level error...");
        uc.setRequestMethod("HEAD");
      }
      else {
        uc.setDoOutput(true);
        final OutputStream os = uc.getOutputStream();

        // send in the request
        out = new OutputStreamWriter(os, "UTF-8");
        out.write(_downloadUrl.getQueryString());
        out.flush();
      }
    }
    catch (IOException io) {

      // Once the HEAD probe is under way, a failure is not retried, whatever retries remain.
      if (!confirmRetry() || _isFileNotFound) {
        // no use in retrying. The file might not be found
        try {
          _status.setCode(CartridgeDownload.DownloadStatus.FailedDoNotRetry);
        }
        catch (PersistenceRuntimeException pe) {
          _status.addWarning(pe);
        }
        final String str = _bundle.getString("cartridgedownloader.network.error");
        throw new CartridgeDownloadException("" + str, io);
      }
      // try to re-initiate the connection, starting from the currentPosition
      _retries++;
      close(out);

      try {
        _status.setCode(CartridgeDownload.DownloadStatus.FailedRetry);
      }
      catch (PersistenceRuntimeException pe) {
        _status.addWarning(pe);
      }
      // The retry works by recursion. Each level adds one to _retries, so the depth is bounded by
      // _maxRetries.
      uc = initRequest();
    }
    finally {
      close(out);
    }
    _logService.logDebug("request initialization complete...");
    return uc;
  }

  private void processResponse(HttpURLConnection uc)
    throws CartridgeDownloadException
  {
    _logService.logDebug("processing response...");
    try {
      _status.setCode(CartridgeDownload.DownloadStatus.InProgress);
    }
    catch (PersistenceRuntimeException pe) {
      final String str = _bundle.getString("cartridgedownloader.inprogress.update.error");
      throw new CartridgeDownloadException("" + str, pe);
    }
    // A new Timer is made on every call, and every exit path below and every retry cancels it.
    _timer = new Timer("CartridgeDownloader$DownloadTimer");
    RandomAccessFile rArchive = null;
    InputStream is = null;
    boolean isLocalValid = false;

    try {
      _respMsg = "";
      _respCode = -1;

      try {
        _respCode = uc.getResponseCode();
        _respMsg = uc.getResponseMessage();
        int contentLength = uc.getContentLength();

        // a response code of 200 and data content length of 0 would mean that the local files are up to date
        if ((_respCode == HttpURLConnection.HTTP_OK) && contentLength == 0) {
          isLocalValid = true;
        }

        is = uc.getInputStream();
      }
      catch (FileNotFoundException fnf) {
        // HttpURLConnection.getInputStream throws FileNotFoundException for a not-found reply. On
        // the second, HEAD pass the status is already in _respCode and _respMsg, so this returns
        // and the outer call throws.
        if (_isFileNotFound) {
          // the HEAD request has already read the status code and message
          return;
        }
        // the server answered with a 400 level code; repeat the request as HEAD to read the status
        _logService.logDebug("the server returned a 400 level code, so closing process and re-initializing requests...");
        // Setting this flag before calling initRequest makes it send a HEAD request instead of the
        // query body. It also makes the nested processResponse return as soon as the code and
        // message are read, so this path goes only one level deep.
        this._isFileNotFound = true;
        close(rArchive);
        // The nested call assigns a new _timer, so this one is cancelled first. Each Timer keeps
        // its own background thread, which would otherwise keep running with no reference to it.
        _timer.cancel();
        _timer = null;

        final HttpURLConnection retryUc = initRequest();
        processResponse(retryUc);

        // _respCode and _respMsg now hold the values of the HEAD reply, written by the nested
        // call.
        _logService.logDebug("server returned: " + _respCode + _respMsg);
        _status.addWarning(_respCode + _respMsg);
        // Codes in this list are reported without the FileNotFoundException as cause; any other
        // code keeps it attached.
        if ((_respCode == 407) || (_respCode == 408) || (_respCode == 409)
            || (_respCode == 410) || (_respCode == 411) || (_respCode == 412)
            || (_respCode == 413) || (_respCode == 500) || (_respCode == 414)
            || (_respCode == 415) || (_respCode == 416) || (_respCode == 600)) {
          throw new CartridgeDownloadException("" + _respCode + ": " + _respMsg);
        }
        else {
          throw new CartridgeDownloadException("" + _respCode + ": "
              + _respMsg, fnf);
        }
      }
      catch (IOException io) {
        _logService.logDebug("There is a problem establishing the HttpURLConnection. ",
            io);
        final String str = _bundle.getString("cartridgedownloader.connection.error",
            _respMsg);
        throw new CartridgeDownloadException("" + str, io);
      }

      // After a 200 with zero content length nothing is written, and unpackCartridge then unzips
      // the zip already on disk.
      if (isLocalValid || _isFileNotFound) {
        // nothing to download when the local files are up to date or the server returned an error
        return;
      }

      _logService.logDebug("begin downloading file...");

      // There is no problem with processing the response,
      // so set up for processing the download
      _status.setCartridgeInfo(BbCartridgeInfo.create(uc));

      try {
        FileUtil.createNewFile(_cartridgeFile, false);
        rArchive = new RandomAccessFile(_cartridgeFile, "rw");
        // The write position is the current file length, which is the same length initRequest sent
        // as the offset, so the bytes of a resumed response are appended right after those kept
        // from the earlier attempt.
        final long offSet = rArchive.length();
        rArchive.seek(offSet);
      }
      catch (IOException io) {
        final String msg = "Could not access cartridge file "
            + _cartridgeFile.getParent() + File.separator
            + _cartridgeFile.getName();
        _logService.logDebug(msg, io);
        throw new CartridgeDownloadException(msg, io);
      }

      try {
        _logService.logDebug("initializing download timer...");

        // The first check runs one full period after the start. With the default of 2 minutes, the
        // delay and the period are both 120,000 ms.
        _timer.schedule(new DownloadTimer(_cartridgeFile, _isActiveConnection),
            _timeDelta * MINUTES_TO_MILLIS, _timeDelta * MINUTES_TO_MILLIS);
        // The flag is shared across attempts, and the previous attempt's timer may have cleared
        // it. Without this reset the resumed loop would stop at once.
        _isActiveConnection.isActive(true);

        int iBytesRead = 0;
        byte[] byteBuf = new byte[10240];

        // The flag is read only between reads, so a read that is already blocked must return
        // before the loop stops. DownloadTimer clears the flag from its own thread.
        while (_isActiveConnection.isActive()
            && (iBytesRead = is.read(byteBuf, 0, 10240)) != -1) {
          rArchive.write(byteBuf, 0, iBytesRead);
        }
        if (_isActiveConnection.isActive()) {
          _logService.logDebug("finished downloading at "
              + System.currentTimeMillis());
          _logService.logDebug("file "
              + _cartridgeFile.getAbsolutePath() + File.separator
              + _cartridgeFile.getName() + " size = "
              + _cartridgeFile.length());
        }
        else {
          _logService.logDebug("downloading stopped because of poor connection at "
              + System.currentTimeMillis());
          _logService.logDebug("file "
              + _cartridgeFile.getAbsolutePath() + File.separator
              + _cartridgeFile.getName() + " size = "
              + _cartridgeFile.length());
        }
        if (!_isActiveConnection.isActive()) {
          final String str = _bundle.getString("cartridgedownloader.connection.hung");
          throw new IOException(str);
        }
      }
      catch (IOException io) {
        if (!confirmRetry()) {
          final String args[] = {
              _status.getCartridgeInfo().getIdentifier(),
              String.valueOf(_retries) };
          final String str = _bundle.getString("cartridgedownloader.download.failed.attempts",
              args);
          throw new CartridgeDownloadException("" + str, io);
        }
        // A stalled or broken transfer is retried here. The streams and timer are released before
        // the nested call, which reopens the file at its new length and creates its own timer. The
        // outer finally then finds _timer null.
        _retries++;
        _logService.logDebug("trying to download it again, retries = "
            + _retries);
        close(is);
        close(rArchive);
        _timer.cancel();
        _timer = null;

        final HttpURLConnection retryUc = initRequest();
        processResponse(retryUc);
      }
    }
    catch (CartridgeDownloadException cd) {
      try {
        _status.setCode(CartridgeDownload.DownloadStatus.FailedDoNotRetry);
      }
      catch (PersistenceRuntimeException pe) {
        _status.addWarning(_bundle.getString("cartridgedownloader.statuscode.notupdated"));
      }
      final String str = _bundle.getString("cartridgedownloader.unrecoverable.download.error");
      throw new CartridgeDownloadException("" + str, cd);
    }
    finally {
      close(is);
      close(rArchive);

      if (_timer != null) {
        _timer.cancel();
        _timer = null;
      }
    }
  }

  private void unpackCartridge()
    throws CartridgeDownloadException
  {
    _logService.logDebug("download complete, unpacking cartridge...");
    try {
      // A failed status update here only adds a warning; unpacking goes on.
      _status.setCode(CartridgeDownload.DownloadStatus.ProcessingCartridge);
    }
    catch (PersistenceRuntimeException pe) {
      _status.addWarning(pe);
    }

    ZipFile zip = null;
    try {
      FileUtilEx.mkdirs(_cartridgeDir);
      ZipUtil.Default.unzip(_cartridgeFile, _cartridgeDir);

    }
    catch (IOException io) {
      try {
        _status.setCode(CartridgeDownload.DownloadStatus.FailedDoNotRetry);
      }
      catch (PersistenceRuntimeException pe) {
        _status.addWarning(_bundle.getString("cartridgedownloader.statuscode.notupdated.notunpacked"));
      }
      final String str = _bundle.getString("cartridgedownloader.unpack.error");
      throw new CartridgeDownloadException("" + str, io);
    }
    finally {
      ZipUtil.Default.silentClose(zip);
    }

    _logService.logDebug("deleting zip file...");
    // The zip is deleted only after a successful unzip. When unzipping fails, the method throws
    // first and the zip stays on disk.
    FileUtilEx.deleteFile(_cartridgeFile);

    try {
      _status.setCode(CartridgeDownload.DownloadStatus.Complete);
    }
    catch (PersistenceRuntimeException pe) {
      _status.addWarning(_bundle.getString("cartridgedownloader.statuscode.notupdated.download.successful"));
    }
  }

  private boolean confirmRetry()
  {
    final long timerDelta = (this._startTime - System.currentTimeMillis());
    // _retries counts retries already made. With the default of 10, up to ten retries can follow
    // the first attempt.
    return ((_retries < _maxRetries) && (timerDelta < _totalTime));
  }

  private static void close(InputStream obj)
  {
    if (obj != null) {
      try {
        obj.close();
      }
      catch (IOException io) {
        LogServiceFactory.getInstance().logDebug(
            "Exception closing connection", io);
      }
    }
  }

  private static void close(OutputStreamWriter obj)
  {
    if (obj != null) {
      try {
        obj.close();
      }
      catch (IOException io) {
        LogServiceFactory.getInstance().logDebug(
            "Exception closing connection", io);
      }
    }
  }

  private static void close(OutputStream obj)
  {
    if (obj != null) {
      try {
        obj.close();
      }
      catch (IOException io) {
        LogServiceFactory.getInstance().logDebug(
            "Exception closing connection", io);
      }
    }
  }

  private static void close(RandomAccessFile obj)
  {
    if (obj != null) {
      try {
        obj.close();
      }
      catch (IOException io) {
        LogServiceFactory.getInstance().logDebug(
            "Exception closing connection", io);
      }
    }
  }

  private static final byte[] getUTF8(String s)
  {
    try {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      LogServiceFactory.getInstance().logDebug(
          "Exception getting bytes as UTF-8", e);
      return s.getBytes(StandardCharsets.UTF_8);
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // inner classes

  static class ActiveConnection
  {
    boolean _isActive;

    public ActiveConnection(boolean isActive)
    {
      super();
      _isActive = isActive;
    }

    public boolean isActive()
    {
      return _isActive;
    }

    public void isActive(boolean isActive)
    {
      _isActive = isActive;
    }

    public String toString()
    {
      return String.valueOf(_isActive);
    }
  }

  class DownloadTimer
    extends TimerTask
  {

    File _downloadFile;
    ActiveConnection _isActive;
    long _lastLength;

    public DownloadTimer(File downloadFile, ActiveConnection isActive )
    {
      super();
      _downloadFile = downloadFile;
      _isActive = isActive;
      // The baseline is the file length when the timer is created, including bytes kept from
      // earlier attempts, so only bytes added by this attempt count.
      _lastLength = downloadFile.length();

      _logService.logDebug("initializing download timer... ");
      _logService.logDebug("in order to qualify as a live connection, "
                + _fileSizeDelta + "kb must be downloaded every "
                + _timeDelta + " minutes. If the connection fails, it will retry "
                + _maxRetries + " times. The entire file must be downloaded within "
                + _totalTime + " minutes. You can override the default "
                + "settings by passing them into the download method.");
    }

    public void run()
    {
      // check whether the file grew enough to qualify the connection as active
      _logService.logDebug("running timer at " + System.currentTimeMillis());
      long currentLength = _downloadFile.length();
      long amountDownloaded = currentLength - _lastLength;
      _logService.logDebug("chunk downloaded = " + amountDownloaded);

      // The threshold in bytes is _fileSizeDelta times 1000. With the defaults, the file must grow
      // by at least 20,000 bytes in each 2-minute period. _lastLength moves forward only when a
      // period passes. The flag is cleared at the first period that falls short, and nothing in
      // this class sets it back until the next attempt.
      if (amountDownloaded < (_fileSizeDelta * 1000)) {
        // the connection is too slow; mark it inactive to stop the download
        _isActive.isActive(false);
        _logService.logDebug("connection is still active: " + _isActive);
      }
      else {
        _lastLength = currentLength;
      }
    }

  }
}
