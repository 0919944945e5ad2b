package blackboard.platform.email;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BbFileEncoding;
import blackboard.util.EmailUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import com.google.common.annotations.VisibleForTesting;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.joda.time.DateTime;

/**
 * Deals with anything related to sending mails like recipients (to, cc, bcc), subject, content,
 */
public class BbMailManager
{

  protected static final String SMTP_SETTINGS_UPDATED_TS_KEY = "smtpserver_settings_updated_ts";

  private static final int DEFAULT_MAX_HEADER = 32768;

  private static final int DEFAULT_MAX_RECIPIENTS_PER_MSG = 100;

  private static final int RESEND_ATTEMPTS = 3;

  private static final String DEFAULT_MAX_THREADS = "10";

  /**
   * Run Em Evictor every 60 seconds
   */
  private static final String DEFAULT_TRANSPORT_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS = "60000";

  /**
   * SMTP connections that are idle for at least 5 seconds will be considered for removal
   */
  private static final String DEFAULT_TRANSPORT_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS = "5000";

  private Session _session;

  private ThreadPoolExecutor _threadPool;

  private GenericObjectPool<Transport> _transportPool;

  private String _lastInitTime;

  private boolean _stopped;

  /**
   * A fair lock, so a waiting re-initialization or shutdown is not held back indefinitely by a
   * steady stream of new sends.
   */
  private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock(true);

  public static final String DEFAULT_DUMMY_ADDRESS = "do-not-reply@mail.example";

  BbMailManager()
  {
    // Need to limit instantiation
  }

  /**
   * Creates an email message
   * 
   * @return An instance of the BbMail class
   */
  public BbMail createMessage()
  {
    return new BbMail();
  }

  public void shutdown()
  {
    doWithWriteLock(() -> {
      // Set under the write lock, so it waits for in-flight sends holding the read lock, and every
      // later send fails in checkState.
      _stopped = true;
      clearState();
      return null;
    });
  }

  /**
   * Clears transient state. Note that this method does not change _stopped state as it is called by doInit to re-use existing logic.
   *
   */
  private void clearState()
  {
    try
    {
      if (_transportPool != null)
      {
        _transportPool.close();
      }
      if (_threadPool != null)
      {
        _threadPool.shutdown();
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("A non-fatal exception occurred during mail service termination", e);
    }
    finally
    {
      // These run even when closing the pools fails, so the next needInit call always sees an
      // uninitialized manager.
      _transportPool = null;
      _threadPool = null;
      _session = null;
      _lastInitTime = null;
    }

  }

  /**
   * Force library class to re-initialize its members
   * 
   * Setting the registry flag will trigger re-initialization of the library
   */
  public String forceReInit()
  {
    // library should re-init itself on the next mail send
    final String nowStr = new DateTime().toString();

    SystemRegistryUtil.setString(BbMailManager.SMTP_SETTINGS_UPDATED_TS_KEY, nowStr);
    return nowStr;
  }

  /**
   * Sends a message based on the settings passed into BbMail.
   * 
   * @param email
   * @throws UnsupportedEncodingException
   * @throws MessagingException
   * @throws ValidationException
   */
  public void send(BbMail email) throws UnsupportedEncodingException, MessagingException, ValidationException
  {
    sendAndReturnMimeMessage(email);
  }

  /**
   * 
   * @param email
   * @return sent message
   * @throws UnsupportedEncodingException
   * @throws MessagingException
   * @throws ValidationException
   */
  public MimeMessage sendAndReturnMimeMessage(BbMail email) throws UnsupportedEncodingException, MessagingException, ValidationException
  {
    // Initialization runs before the read lock is taken, because doInit needs the write lock. The
    // read lock then keeps shutdown or re-initialization from replacing the session and pools
    // while a send is in progress.
    init();
    return doWithReadLock(ExceptionUtil.uncheckedSupplier(() -> sendMimeMessage(email)));
  }

  private MimeMessage sendMimeMessage(BbMail email) throws UnsupportedEncodingException, MessagingException, ValidationException
  {
    // Checked again under the lock, because shutdown may have run between init() and taking the
    // read lock.
    checkState();
    BbResourceBundle emailBundle = BundleManagerFactory.getInstance().getBundle("email");
    BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");

    InternetAddress from = email.getFrom();

    try
    {
      EmailUtil.validate(from);
    }
    catch (Exception e)
    {
      throw new ValidationException(emailBundle.getString("error.email.reset.email.address"), e);
    }

    SMTPMessage message = createMimeMessage();

    // The registry flag defaults to "true", so unless it is turned off the message goes out from
    // the dummy address and the real sender appears only in Reply-To.
    if (SystemRegistryUtil.getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.from_dmarc_override.name(), "true").equals("true"))
    {
      // Use dummy address as From: address, and save the real sender's email address in a Reply-To: header.
      InternetAddress ia = new InternetAddress(email.getDummyAddress());
      if (StringUtil.notEmpty(AddressUtil.getCustomEncoding()))
      {
        ia.setPersonal(from.getPersonal(), AddressUtil.getCustomEncoding());
      }
      else
      {
        // From: === given name | BbConfig's bbconfig.inst.name
        ia.setPersonal(StringUtil.valueOf(from.getPersonal(), ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.inst.name")));
      }
      message.setFrom(ia);

      Address[] replyTo = new Address[1];
      replyTo[0] = from;
      message.setReplyTo(replyTo);
    }
    else
    {
      message.setFrom(from);
    }

    // Add the alias in front of the subject
    String subject = email.getSubject();

    // The subject alias takes priority over the recipient alias, and only one of them is ever
    // prefixed.
    if (email.includeAliasInSubject())
    {
      if (StringUtil.notEmpty(email.getSubjectAlias()))
      {
        subject = commonBundle.getString("common.pair.colon", email.getSubjectAlias(), subject);
      }
      else if (StringUtil.notEmpty(email.getRecipientAlias()))
      {
        subject = commonBundle.getString("common.pair.colon", email.getRecipientAlias(), subject);
      }
    }
    message.setSubject(email.toValidSubjectText(subject), email.getEncoding());

    message.setSentDate(new Date());

    buildMessageBody(email, message);

    // Recipients are checked only after the message is fully built, so a message with no
    // recipients fails here with a ValidationException.
    validate(email);

    Exception e = null;
    try
    {
      PrivilegedExceptionAction<Object> action = () ->
      {
        try
        {
          attemptSend(email, message, RESEND_ATTEMPTS);
        }
        catch (Exception e1)
        {
          throw new MessagingException("Failure during email send.", e1);
        }
        return null;
      };
      AccessController.doPrivileged(action);
    }
    // Wrap original thrown PrivilegedActionException and throw original inner exception, i.e.messaging exception.
    catch (Exception t)
    {
      e = t;

      // The privileged action wraps failures in PrivilegedActionException. The first
      // MessagingException in the cause chain is rethrown so callers see the SMTP error rather
      // than the wrapper.
      MessagingException me = (MessagingException) ExceptionUtil.getRootCause(t, MessagingException.class);
      if (me != null)
      {
        throw me;
      }

      throw new MessagingException("An error occurred sending the email", t);
    }
    finally
    {
      // Runs on failure too, so the email is always marked sent and logged, with the exception if
      // there was one.
      email.setSent(true);
      log(email, message, e);
    }

    return message;
  }

  /**
   * attemptCount runs from RESEND_ATTEMPTS (the first call) upward. Failures on a send call are
   * handled only while the count is below RESEND_ATTEMPTS + 1.
   */
  @VisibleForTesting
  protected void attemptSendInner(BbMail email, MimeMessage message, int attemptCount) throws Exception
  {
    if (attemptCount < RESEND_ATTEMPTS + 1)
    {
      try
      {
        sendMessage(message);
      }
      catch (SendFailedException sfe)
      {

        // Address- and send-level SMTP failures in the chained exception are rethrown as they are,
        // with no per-recipient retry.
        Exception moreException = sfe.getNextException();
        if ((moreException != null)
            && ((SMTPAddressFailedException.class.equals(moreException.getClass()))
                || SMTPSendFailedException.class.equals(moreException.getClass())))
        {
          throw moreException;
        }

        RecipientManager toRM = email.getToRM();
        RecipientManager ccRM = email.getCCRM();
        RecipientManager bccRM = email.getBCCRM();

        Address[] validunsent = sfe.getValidUnsentAddresses();
        Address[] invalid = sfe.getInvalidAddresses();
        // An invalid address is marked failed in all three managers, because the exception does
        // not say which header it came from.
        if (invalid != null)
        {
          for (Address ia : invalid)
          {
            toRM.markInternetAddressFailed((InternetAddress) ia);
            ccRM.markInternetAddressFailed((InternetAddress) ia);
            bccRM.markInternetAddressFailed((InternetAddress) ia);
          }
        }

        if ((validunsent != null) && (validunsent.length > 0))
        {
          List<InternetAddress> to = new ArrayList<>();
          List<InternetAddress> cc = new ArrayList<>();
          List<InternetAddress> bcc = new ArrayList<>();

          for (int i = 0; i < validunsent.length; i++)
          {
            InternetAddress temp = (InternetAddress) validunsent[i];
            // Sorts each valid-but-unsent address back into its original header type, checking TO
            // first, then CC, then BCC.
            if (toRM.getValidAddresses().contains(temp))
            {
              to.add(temp);
            }
            else if (ccRM.getValidAddresses().contains(temp))
            {
              cc.add(temp);
            }
            else if (bccRM.getValidAddresses().contains(validunsent[i]))
            {
              bcc.add(temp);
            }
          }

          // Don't try again if this is the last attempt.
          if (attemptCount < RESEND_ATTEMPTS)
          {
            setRecipients(message, to, MimeMessage.RecipientType.TO);
            setRecipients(message, cc, MimeMessage.RecipientType.CC);
            setRecipients(message, bcc, MimeMessage.RecipientType.BCC);

            // A retry goes back through attemptSend with a higher count, which rebuilds the
            // batches.
            attemptSend(email, message, ++attemptCount);
          }
          else
          {
            // This is the last time through, mark them all failed.
            for (Address ia : validunsent)
            {
              toRM.markInternetAddressFailed((InternetAddress) ia);
              ccRM.markInternetAddressFailed((InternetAddress) ia);
              bccRM.markInternetAddressFailed((InternetAddress) ia);
            }
          }
        }
      }
    }
  }

  /**
   * Gets the "bbmail" log if configured. Falls back to the default log.
   * 
   * @return
   */
  private Log getLog()
  {
    Log log = LogServiceFactory.getInstance().getConfiguredLog("bbmail");
    if (log == null)
    {
      log = LogServiceFactory.getInstance().getDefaultLog();
    }
    return log;
  }

  private void sendMessage(MimeMessage mimeMessage) throws Exception
  {
    Log log = getLog();
    // The transport comes from the pool and is always given back in the finally block, including
    // when the retry fails.
    final Transport transport = _transportPool.borrowObject();

    try
    {
      Date time = new Date();
      log.logDebug("BbMail.sendMessage before transport.sendMessage() - thread=" + Thread.currentThread().getId() + " time=" + time.getTime());
      transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
      time = new Date();
      log.logDebug("BbMail.sendMessage after transport.sendMessage() - thread=" + Thread.currentThread().getId() + " time=" + time.getTime());
    }
    catch (MessagingException | IllegalStateException e)
    {
      log.logDebug("sendMessage: caught exception - thread=" + Thread.currentThread().getId(), e);

      // In some cases, the Transport instance's internal state gets corrupted, namely when sending to multiple
      // addresses, some valid and some invalid. In this case, after the exception is caught, the transport will
      // be stale, leading the the subsequent IllegalStateException's above.
      // We will test transport state and reconnect explicitly in that event.

      synchronized (BbMail.class)
      {
        log.logDebug("sendMessage: before isConnected() check - thread=" + Thread.currentThread().getId());
        // A transport that is still connected points to a real send failure, so the exception is
        // rethrown and the send is not repeated. Only a disconnected transport is reconnected and
        // retried, once.
        if (transport.isConnected())
        {
          log.logDebug("sendMessage: isConnected returned true so rethrowing - thread=" + Thread.currentThread().getId(), e);
          throw e;
        }
        log.logDebug("sendMessage: reconnecting Transport object - thread=" + Thread.currentThread().getId());
        transport.connect();
        log.logDebug("sendMessage: reconnected successfully - thread=" + Thread.currentThread().getId());
      }

      // re-try the message send
      transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
    }
    finally
    {
      _transportPool.returnObject(transport);
    }
  }

  /**
   * Sends an email asynchronously.
   * 
   * It is the responsibility of the caller to handle the Exceptions it will have previously thrown if this was a synchronous mail send.
   * 
   * @param email
   *          BbMail object that was created and populated by the caller
   * @param exHandler
   *          AysncEmailExceptionHandler that handles Exceptions for asynchronous methods
   */
  void sendAsync(BbMail email, AsyncEmailExceptionHandler exHandler)
  {
    init();
    // The read lock covers only handing the task to the pool. On a worker thread the send takes its
    // own lock later; when the caller runs the task, it sends under the read lock it already holds.
    doWithReadLock(() -> {
      _threadPool.execute(() -> {
        try
        {
          // Exceptions are passed to the handler, because nothing else observes failures of a task
          // run on the pool.
          if (_lock.getReadHoldCount() > 0)
          {
            // Run on the calling thread, which holds the read lock and cannot take the write lock.
            sendMimeMessage(email);
          }
          else
          {
            send(email);
          }
        }
        catch (UnsupportedEncodingException | MessagingException | ValidationException e)
        {
          getLog().logError("Captured exception is " + e.getClass().getCanonicalName(), e);
          exHandler.handleException(e);
        }
      });
      return null;
    });
  }

  /**
   * Marked as VisibleForTesting because unit tests need to verify the logic around whether the library class is initialized or not.
   * 
   * @return just the time stamp.
   */
  @VisibleForTesting
  String getLastInitedDateTime()
  {
    return _lastInitTime;
  }

  /**
   * Creates the MIME message.
   * 
   * @return
   */
  private SMTPMessage createMimeMessage()
  {

    final SMTPMessage msg = new SMTPMessage(_session);

    // support SMTP SUCCESS and relay notifications
    msg.setSendPartial(true);

    return msg;
  }

  /**
   * Initializes instance variables needed to send mail. Re-inits the library if the name in the registry is not equal to our last init time.
   */
  @VisibleForTesting
  protected void doInit()
  {
    // init() checks needInit without a lock. It is checked again here under the write lock so that
    // threads that waited for the lock do not initialize twice.
    checkState();
    if (!needInit())
    {
      return;
    }

    String lastSettingsUpdatedTimeStr = SystemRegistryUtil.getPersistentString(BbMailManager.SMTP_SETTINGS_UPDATED_TS_KEY, null);
    // With no timestamp in the registry, one is written now and used as the init time, so the next
    // needInit call sees matching values and does not initialize again.
    if (StringUtil.isEmpty(lastSettingsUpdatedTimeStr))
    {
      // forceReInit() will set new key into registry and return the stamp we just set
      lastSettingsUpdatedTimeStr = forceReInit();
    }

    // Old pools are closed before the new ones are built. clearState leaves _stopped unchanged, so
    // a shut-down manager stays shut down.
    clearState();
    _lastInitTime = lastSettingsUpdatedTimeStr;

    String maxThreadsStr = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.email.max.threads", DEFAULT_MAX_THREADS);
    // A non-numeric value in the configuration throws NumberFormatException here, which aborts
    // initialization.
    int maxThreads = Integer.parseInt(maxThreadsStr);

    // The pool starts with no threads and queues no tasks, because a SynchronousQueue holds
    // nothing. When all maxThreads are busy, CallerRunsPolicy runs the send on the calling thread,
    // so the send still happens but that call becomes synchronous. Idle threads end after 1
    // second.
    _threadPool = new ThreadPoolExecutor(0, maxThreads, 1L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
        new ThreadPoolExecutor.CallerRunsPolicy());

    getLog().logInfo("BBmail() threads=" + _threadPool.getMaximumPoolSize());

    String timeBetweenEvictionRunsMillisStr = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.email.connection.pool.time.between.eviction.runs",
        DEFAULT_TRANSPORT_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
    int timeBetweenEvictionRunsMillis = Integer.parseInt(timeBetweenEvictionRunsMillisStr);

    String minEvictableIdleTimeMillisStr = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.email.connection.pool.min.evictable.idle.time",
        DEFAULT_TRANSPORT_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS);
    int minEvictableIdleTimeMillis = Integer.parseInt(minEvictableIdleTimeMillisStr);

    GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
    // A negative maximum means the pool has no limit on idle or total transports. Idle transports
    // are removed only by the evictor, using the interval and idle time read above.
    poolConfig.setMaxIdle(-1);
    poolConfig.setMinIdle(0);
    poolConfig.setMaxTotal(-1);
    poolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    poolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

    final Properties props = new Properties();
    final String smtpHost = EmailUtil.getSmtpHost();
    props.put("mail.smtp.host", smtpHost);
    props.put("mail.transport.protocol", "smtp");
    props.put("mail.smtp.timeout", 30000);
    props.put("mail.smtp.connectiontimeout", 30000);
    _session = Session.getInstance(props, EmailUtil.setSMTPAuthEncryptionProperties(props));

    // enable session debug output when the registry flag is set
    String strDebug = SystemRegistryUtil.getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.email_debug.name(), "");
    // Debug output goes to a log file only when the registry flag is "true" in any case. If that
    // file cannot be opened, debug output goes to the session's default stream instead.
    if (strDebug.equalsIgnoreCase("true"))
    {
      _session.setDebug(true);
      try
      {
        _session.setDebugOut(getDebugOut());
      }
      catch (Exception e1)
      {
        // ignore the exception
      }
    }

    try {
      AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () ->
      {
        _transportPool = new GenericObjectPool<>(new TransportFactory(_session), poolConfig);
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      Throwable rootCause = e.getCause();
      final String s = "Error initializing transport pool: " + rootCause;
      LogServiceFactory.getInstance().getDefaultLog().logError(s);
      // Initialization failure is rethrown unchecked. _lastInitTime is already set at this point,
      // while _transportPool remains null.
      throw new RuntimeException(e);
    }
  }

  /**
   * Check if initialization is required by inspecting the @SMTP_SETTINGS_UPDATED_TS_KEY registry value in the DB.
   */
  @VisibleForTesting
  protected boolean needInit()
  {
    // Check to see if we need to re-read the settings from the DB or not. If this is the first time in or
    // if the settings in the DB have been changed since the last time we read them, we need to read them again.

    boolean needInit = _session == null || StringUtil.isEmpty(_lastInitTime);

    // The settings count as current only when the registry timestamp equals the one recorded at
    // init. forceReInit changes that timestamp, which makes every node re-initialize on its next
    // send.
    if (!needInit)
    {
      // Even if the library was initialized we may still need to cycle through initialization if lastSettingsUpdatedTimeStr !=_lastInitTime
      String lastInitTime = SystemRegistryUtil.getPersistentString(BbMailManager.SMTP_SETTINGS_UPDATED_TS_KEY, null);
      needInit = StringUtil.isEmpty(lastInitTime) || !lastInitTime.equals(_lastInitTime);

    }
    return needInit;
  }

  private void attemptSend(BbMail email, MimeMessage message, int attemptCount) throws Exception
  {
    List<InternetAddress> to1 = email.getToRM().getValidAddresses();
    List<InternetAddress> cc1 = email.getCCRM().getValidAddresses();
    List<InternetAddress> bcc1 = email.getBCCRM().getValidAddresses();
    // This adds to the list returned by getValidAddresses, so the sender takes part in the BCC
    // batching below.
    if (email.shouldBccSender())
    {
      bcc1.add(email.getFrom());
    }
    int maxLength = getMaxHeaderLength();

    // Account for the maximum header length
    List<ArrayList<InternetAddress>> maxHeaderBatchedTo = getHeaderBatchedInternetAddresses(to1, maxLength);
    List<ArrayList<InternetAddress>> maxHeaderBatchedCc = getHeaderBatchedInternetAddresses(cc1, maxLength);
    List<ArrayList<InternetAddress>> maxHeaderBatchedBcc = getHeaderBatchedInternetAddresses(bcc1, maxLength);

    int numBatchesBasedOnHeaderLength = Math.max(Math.max(maxHeaderBatchedTo.size(), maxHeaderBatchedCc.size()), maxHeaderBatchedBcc.size());

    int maxRecipients = getMaxRecipientsPerMsg();

    // Account for the maximum number of recipients.
    List<ArrayList<InternetAddress>> maxRecipientBatchedTo = new ArrayList<>();
    List<ArrayList<InternetAddress>> maxRecipientBatchedCc = new ArrayList<>();
    List<ArrayList<InternetAddress>> maxRecipientBatchedBcc = new ArrayList<>();
    setRecipientListsBasedOnMaxRecipients(to1, cc1, bcc1, maxRecipientBatchedTo, maxRecipientBatchedCc, maxRecipientBatchedBcc, maxRecipients);

    int numBatchesBasedOnRecipients = Math.max(Math.max(maxRecipientBatchedTo.size(), maxRecipientBatchedCc.size()), maxRecipientBatchedBcc.size());

    // Uses whichever batching needs more batches. On a tie, the header-length batches are used for
    // all three recipient types, so TO, CC and BCC always come from the same strategy.
    int numBatches = numBatchesBasedOnHeaderLength > numBatchesBasedOnRecipients ? numBatchesBasedOnHeaderLength : numBatchesBasedOnRecipients;

    List<ArrayList<InternetAddress>> batchedTo = numBatches == numBatchesBasedOnHeaderLength ? maxHeaderBatchedTo : maxRecipientBatchedTo;
    List<ArrayList<InternetAddress>> batchedCc = numBatches == numBatchesBasedOnHeaderLength ? maxHeaderBatchedCc : maxRecipientBatchedCc;
    List<ArrayList<InternetAddress>> batchedBcc = numBatches == numBatchesBasedOnHeaderLength ? maxHeaderBatchedBcc : maxRecipientBatchedBcc;

    // Collect the exceptions of all batches and throw them once every batch has been tried.
    MessagingException exceptions = null;
    // Each batch reuses the same message object and overwrites its recipients. A failing batch
    // does not stop later batches; the first exception is thrown at the end with the others
    // chained to it.
    for (int i = 0; i < numBatches; i++)
    {
      try
      {
        // Use the default recipient when this batch has no TO addresses.
        InternetAddress[] ia = getBatchedAddress(batchedTo, i);
        // A batch with no TO addresses, such as a BCC-only batch, still gets a TO header from
        // getDefaultRecipient.
        if (ia == null || ia.length == 0)
        {
          ia = getDefaultRecipient(email.getRecipientAlias(), email.getFrom());
        }
        message.setRecipients(MimeMessage.RecipientType.TO, ia);

        // A null array from getBatchedAddress is passed when this type has fewer batches than
        // numBatches.
        message.setRecipients(MimeMessage.RecipientType.CC, getBatchedAddress(batchedCc, i));
        message.setRecipients(MimeMessage.RecipientType.BCC, getBatchedAddress(batchedBcc, i));

        // Attempt to send with these recipients.
        attemptSendInner(email, message, attemptCount);
      }
      catch (MessagingException ex)
      {
        // Save the exception for future to throw, but fall through and try the next group of recipients, if there is one.
        if (null == exceptions)
        {
          exceptions = ex;
        }
        else
        {
          exceptions.setNextException(ex);
        }
      }
    }

    if (null != exceptions)
    {
      throw exceptions;
    }
  }

  /**
   * Builds the HTML and plain text alternative mail contents. If added attachments with CIDs then build HTML part as mixed-part.
   * 
   * @param email
   *          BbMail
   * @param message
   *          MimeMessage
   * @throws MessagingException
   * @throws UnsupportedEncodingException
   */
  private void buildMessageBody(BbMail email, MimeMessage message) throws MessagingException, UnsupportedEncodingException
  {
    // The plain-text part is added before the HTML part, so clients that read
    // multipart/alternative as ordered prefer HTML.
    Multipart alternativePart = new MimeMultipart("alternative");

    // Add HTML and plain text verions
    addMessageTextToMime(email, alternativePart);

    List<BbMail.BbMailAttachment> attachments = email.getAttachments();
    if (null != attachments && !attachments.isEmpty())
    {
      // If attachments, create a mixed part to hold the alternative part and attachment parts, and add to message
      Multipart mixedPart = new MimeMultipart("mixed");
      MimeBodyPart wrap = new MimeBodyPart();
      wrap.setContent(alternativePart);
      mixedPart.addBodyPart(wrap);
      addAttachmentsToMime(email, mixedPart, false);
      message.setContent(mixedPart);
    }
    else
    {
      // If no attachments, add alternative part to message
      message.setContent(alternativePart);
    }
  }

  /**
   * Adds the html and plain text version of the message to the passed mp multi part.
   * 
   * @param email
   *          BbMail
   * @param mp
   *          Multipart
   * @throws MessagingException
   * @throws UnsupportedEncodingException
   */
  private void addMessageTextToMime(BbMail email, Multipart mp) throws MessagingException, UnsupportedEncodingException
  {
    String msgText = email.getBody();
    String msgPlainText = email.getPlainTextBody();

    /* Create the "alternative part", to hold the text and html bodies. */
    {
      MimeBodyPart plaintextPart = new MimeBodyPart();
      if (StringUtil.notEmpty(msgPlainText))
      {
        plaintextPart.setText(msgPlainText, email.getEncoding());
      }
      else
      {
        // With no plain-text body, one is derived from the HTML by turning <br /> into CRLF and
        // stripping the tags. A null HTML body gives an empty text part.
        String plainText = (null == msgText ? "" : TextFormat.stripTags(msgText.replaceAll("<br />", "\\\r\\\n")));
        plaintextPart.setText(plainText, email.getEncoding());
      }
      mp.addBodyPart(plaintextPart);
    }

    // Create the html text part and set our html text into it
    MimeBodyPart htmlPart = new MimeBodyPart();
    htmlPart.setContent(XSSUtil.filter(TextFormat.format(msgText, 2), false), "text/html; charset=" + email.getEncoding());

    // Create the "related" part, this holds the html and inline images.
    // Note: Javadoc for MimeMultipart(String subType) states "subtype must not include the charset="
    // and we dont need to pass in the charset here
    Multipart relatedPart = new MimeMultipart("related;type=\"text/html\"");
    relatedPart.addBodyPart(htmlPart);
    // The related wrapper is used only when at least one inline image was added. Otherwise the
    // bare HTML part is the alternative.
    if (addAttachmentsToMime(email, relatedPart, true))
    {
      MimeBodyPart relatedWrap = new MimeBodyPart();
      relatedWrap.setContent(relatedPart);
      mp.addBodyPart(relatedWrap);
    }
    else
    {
      mp.addBodyPart(htmlPart);
      relatedPart = null;
    }
  }

  /**
   * Gets the attachments from the email and adds as many as they individually exist to the mime message.
   * 
   * @param email
   *          BbMail
   * @param mp
   *          Multipart the multipart that will hold the attachments
   * @param addInlineImages
   *          boolean true if we only want to add inline images
   * @return boolean true if any attachments were actually added
   * @throws UnsupportedEncodingException
   * @throws MessagingException
   */
  private boolean addAttachmentsToMime(BbMail email, Multipart mp, boolean addInlineImages) throws UnsupportedEncodingException, MessagingException
  {
    List<BbMail.BbMailAttachment> attachments = email.getAttachments();
    boolean attachmentsAddedToMime = false;
    if (attachments != null && !attachments.isEmpty())
    {
      Iterator<BbMail.BbMailAttachment> itr = attachments.iterator();
      while (itr.hasNext())
      {
        BbMail.BbMailAttachment bbAtt = itr.next();

        // Ignore since we only care about inline images or since the mailer does not handle inline images
        if (addInlineImages && StringUtil.isEmpty(bbAtt.getCid()) || !addInlineImages && StringUtil.notEmpty(bbAtt.getCid()))
        {
          continue;
        }

        File file = new File(bbAtt.getFilePath());

        // Ignore if the file has been removed for some reason
        if (!file.exists())
        {
          continue;
        }

        String fileEncoding = email.getEncoding();
        try
        {
          // If detection fails, the email's own encoding is used as the file encoding.
          fileEncoding = FileUtil.detectFileEncoding(file);
        }
        catch (Exception e)
        {
        }

        final BbFileEncoding bEncoding = BbFileEncoding.fromEncoding(fileEncoding);
        MimeBodyPart att = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(file)
        {
          @Override
          public String getContentType()
          {
            String contentType = super.getContentType();
            // UTF-16 files get an explicit charset in the content type, because the declared
            // charset must match the byte order.
            if (bEncoding == BbFileEncoding.Utf16_BE || bEncoding == BbFileEncoding.Utf16_LE)
            {
              return contentType + "; charset=" + bEncoding.toString();
            }
            return contentType;
          }
        };

        att.setDataHandler(new DataHandler(fds));
        att.setFileName(MimeUtility.encodeText(XSSUtil.filter(bbAtt.getFileName(), true), email.getEncoding(), "Q"));

        // JavaMail doesn't support UTF16-BE or UTF16-LE, so manually set Content-Transfer-Encoding header in this case.
        if (bEncoding == BbFileEncoding.Utf16_BE || bEncoding == BbFileEncoding.Utf16_LE)
        {
          att.setHeader("Content-Transfer-Encoding", "base64");
        }

        if (StringUtil.notEmpty(bbAtt.getCid()))
        {
          // Add CID header for inline images
          att.setHeader("Content-ID", "<" + bbAtt.getCid() + ">");
        }

        mp.addBodyPart(att);
        attachmentsAddedToMime = true;
      }
    }
    return attachmentsAddedToMime;
  }

  private InternetAddress[] getBatchedAddress(List<ArrayList<InternetAddress>> batchedAddresses, int i)
  {
    InternetAddress[] addresses = null;
    // Returns null when this recipient type has fewer batches than index i.
    if (batchedAddresses.size() > i)
    {
      addresses = new InternetAddress[batchedAddresses.get(i).size()];
      List<InternetAddress> tmp = batchedAddresses.get(i);
      addresses = tmp.toArray(addresses);
    }
    return addresses;
  }

  private void validate(BbMail email) throws ValidationException
  {
    boolean isToRecipient = email.getToRM().getValidAddresses().size() > 0;
    boolean isCcRecipient = email.getCCRM().getValidAddresses().size() > 0;
    boolean isBccRecipient = email.getBCCRM().getValidAddresses().size() > 0;
    boolean isRecipient = isToRecipient || isCcRecipient || isBccRecipient;
    if (!isRecipient)
    {
      BbResourceBundle emailBundle = BundleManagerFactory.getInstance().getBundle("email");
      throw new ValidationException(emailBundle.getString("error.email.valid_recipient"));
    }
  }

  private void setRecipients(MimeMessage mimeMsg, List<InternetAddress> addresses, Message.RecipientType type) throws MessagingException
  {
    // A null address list leaves the recipients of that type unchanged, while an empty list clears
    // them.
    if (mimeMsg != null && addresses != null)
    {
      InternetAddress[] ta = new InternetAddress[addresses.size()];
      ta = addresses.toArray(ta);
      mimeMsg.setRecipients(type, ta);
    }
  }

  /**
   * Using max recipients as a criteria for batching tiime to, cc and bcc recipients.
   * 
   * @param to
   * @param cc
   * @param bcc
   * @param batchedTo
   * @param batchedCc
   * @param batchedBcc
   * @param maxRecipients
   */
  private void setRecipientListsBasedOnMaxRecipients(List<InternetAddress> to, List<InternetAddress> cc, List<InternetAddress> bcc,
      List<ArrayList<InternetAddress>> batchedTo, List<ArrayList<InternetAddress>> batchedCc, List<ArrayList<InternetAddress>> batchedBcc, int maxRecipients)
  {
    // Kept as a double so the division below is floating point and Math.ceil rounds up instead of
    // truncating.
    double adjustedMaxRecipients = maxRecipients - 1;
    int numBatches = (int) Math.ceil((to.size() + cc.size() + bcc.size()) / adjustedMaxRecipients);
    int toMarker = 0;
    int ccMarker = 0;
    int bccMarker = 0;
    for (int i = 0; i < numBatches; i++)
    {
      int toCount = 0;
      int ccCount = 0;
      int bccCount = 0;
      ArrayList<InternetAddress> currentList = new ArrayList<>();
      batchedTo.add(currentList);

      if (to.size() > 0)
      {
        while (toCount < adjustedMaxRecipients && toMarker <= to.size() - 1)
        {
          toCount++;
          batchedTo.get(i).add(to.get(toMarker));
          toMarker++;
        }
      }

      currentList = new ArrayList<>();
      batchedCc.add(currentList);

      // CC counting starts from the TO count, so TO and CC together share the one per-batch
      // limit rather than each getting its own.
      ccCount = toCount;
      // There is room to add cc recipients
      if (cc.size() > 0 && toCount < adjustedMaxRecipients)
      {
        while (ccCount < adjustedMaxRecipients && ccMarker <= cc.size() - 1)
        {
          ccCount++;
          batchedCc.get(i).add(cc.get(ccMarker));
          ccMarker++;
        }
      }

      currentList = new ArrayList<>();
      batchedBcc.add(currentList);

      // There is room to add bcc recipients
      if (bcc.size() > 0 && ccCount < adjustedMaxRecipients)
      {
        // BCC continues from the combined TO+CC count, so the batch limit covers all three types.
        bccCount = ccCount;
        while (bccCount < adjustedMaxRecipients && bccMarker <= bcc.size() - 1)
        {
          bccCount++;
          batchedBcc.get(i).add(bcc.get(bccMarker));
          bccMarker++;
        }
      }
    }
  }

  private void log(BbMail email, MimeMessage message, Exception e)
  {
    BbResourceBundle emailBundle = BundleManagerFactory.getInstance().getBundle("email");

    String successful = getUsersEmailString(email.getSentUsers()) + getEmailString(email.getSentEmailsAddresses());

    String failed = getUsersEmailString(email.getFailedUsers()) + getEmailString(email.getFailedEmailAddressess());

    String successMsg = "email.log.success";
    String failureMsg = "email.log.fail";

    Log log = getLog();

    if (StringUtil.notEmpty(successful))
    {
      // When the send threw an exception, even recipients recorded as sent are logged with the
      // failure message.
      String statusMsg = successMsg;
      if (null != e)
      {
        statusMsg = failureMsg;
      }
      String logmsg = emailBundle.getString(statusMsg, getLogArgs(successful, message));
      log.logDebug(logmsg);
    }
    if (StringUtil.notEmpty(failed))
    {
      String logmsg = emailBundle.getString(failureMsg, getLogArgs(failed, message));
      log.logDebug(logmsg);
    }

    if (null != e)
    {
      // Add the exception, but not to the display.
      log.logError(emailBundle.getString("email.exception"), e);
    }
  }

  private String[] getLogArgs(String emails, MimeMessage message)
  {
    BbResourceBundle emailBundle = BundleManagerFactory.getInstance().getBundle("email");
    StringBuilder from = new StringBuilder();
    try
    {
      InternetAddress[] f = (InternetAddress[]) message.getFrom();
      for (InternetAddress element : f)
      {
        String ad = element.getAddress();
        if (StringUtil.notEmpty(ad))
        {
          from.append(ad);
          from.append("; ");
        }
      }
    }
    catch (Exception e)
    {
      // If the From address cannot be read, the log shows a placeholder instead of a partial list.
      from = new StringBuilder(emailBundle.getString("email.email_unavailable"));
    }

    Date timestamp = null;
    try
    {
      timestamp = message.getSentDate();
    }
    catch (Exception e)
    {
      // Falls back to the current time so the log date is never missing.
      timestamp = new Date();
    }

    String subject = null;
    try
    {
      subject = message.getSubject();
    }
    catch (Exception e)
    {
      subject = emailBundle.getString("email.subject_unavailable");
    }

    String locDate = LocaleManagerFactory.getInstance().getLocale().formatDate(timestamp);

    // TODO  Figure out why some message-ids are null
    String msgId = "";
    try
    {
      msgId = message.getMessageID();
    }
    catch (MessagingException e1)
    {
      msgId = emailBundle.getString("email.log.msgId_unknown");
    }

    String[] args = { msgId, locDate, from.toString(), subject, emails };
    return args;
  }

  /**
   * Returns a String in the format ignoring the quotes: email name;...
   * 
   * ex: first@mail.example First Name; second@mail.example Second Name;...
   * 
   * @param users
   * @return
   */
  private String getUsersEmailString(List<UserEmailView> users)
  {
    StringBuilder result = new StringBuilder();
    for (UserEmailView user : users)
    {
      String email = user.getEmailAddress();

      if (StringUtil.notEmpty(email))
      {
        result.append(email);
      }

      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

      String name = locale.formatName(user.getGivenName(), user.getMiddleName(), user.getFamilyName(), user.getTitle(), user.getOtherName(), user.getSuffix(),
          BbLocale.Name.SHORT);
      // Each user entry ends with "; " even when both the address and the name are empty.
      if (StringUtil.notEmpty(name))
      {
        result.append(' ').append(name);
      }
      result.append("; ");
    }

    return result.toString();
  }

  /**
   * Returns a nicely formatted string for all the passed in email strings
   * 
   * @param emails
   * @return
   */
  private String getEmailString(List<String> emails)
  {
    StringBuilder sb = new StringBuilder();

    Iterator<String> itr = emails.iterator();
    while (itr.hasNext())
    {
      String email = itr.next();
      if (StringUtil.notEmpty(email))
      {
        sb.append(email);
        sb.append("; ");
      }
    }

    return sb.toString();
  }

  @VisibleForTesting
  protected void init()
  {
    if (needInit())
    {
      doWithWriteLock(() -> {
        doInit();
        return null;
      });
    }
  }

  private void checkState()
  {
    if (_stopped)
    {
      final String msg = "Cannot send email: mail service has been shutdown";
      getLog().logFatal("Cannot send email: mail service has been shutdown");
      throw new RuntimeBbServiceException("Cannot send email: mail service has been shutdown");
    }
  }

  private <T> T doWithWriteLock(Supplier<T> op)
  {
    return doWithLock(_lock.writeLock(), op);
  }

  private <T> T doWithReadLock(Supplier<T> op)
  {
    return doWithLock(_lock.readLock(), op);
  }

  /**
   * Gets the default recipient when none of the TO, CC or BCC header fields are specified by adding a group address that contains no addresses or the from
   * address (if group address does not exist in the registry)
   * 
   * @return
   * @throws AddressException
   */
  @VisibleForTesting
  protected static InternetAddress[] getDefaultRecipient(String groupName, InternetAddress fromEmail) throws AddressException
  {
    String address = SystemRegistryUtil.getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.bitbucket_address.name(), "");

    // List is used since we may have a group name or from email only
    List<InternetAddress> list = new ArrayList<>();
    // A group name becomes an empty RFC 822 group ("name":;), so no real mailbox is exposed.
    // Colons are removed, and backslashes and quotes are escaped so the quoted phrase parses.
    if (StringUtil.notEmpty(groupName))
    {
      groupName = groupName.replace(":", "");

      // InternetAddress doesn't have a constructor to make a group address, so use it's parser.
      list.add(AddressUtil.getValidAddress("\"" + groupName.replace("\\", "\\\\").replace("\"", "\\\"") + "\":;"));
    }

    // It seems that a single address cannot exist in both TO/CC and BCC even though it'll get transmitted in other headers.
    // Due to this reason, we will add the _bitbucket_address as the final recipient if not empty.
    if (StringUtil.notEmpty(address))
    {
      list.add(AddressUtil.getValidAddress(address));
    }
    else if (list.isEmpty())
    {
      // Throws AddressException if the sender is not valid, because it would become the only TO
      // address.
      EmailUtil.validate(fromEmail);
      list.add(fromEmail);
    }

    return list.toArray(new InternetAddress[list.size()]);
  }

  /**
   * Creates multiple ArrayLists of InternetAddress using the passed in addresses and max length. Each ArrayList has addresses that are less than the max
   * length.
   * 
   * @param addresses
   * @param max
   * @return
   */
  private static List<ArrayList<InternetAddress>> getHeaderBatchedInternetAddresses(List<InternetAddress> addresses, int max)
  {
    List<ArrayList<InternetAddress>> batched = null;
    if (addresses != null)
    {
      batched = new ArrayList<>();

      StringBuilder tmp = new StringBuilder();
      // Adds 4 characters per address to the estimate. With max 32768 and 30-character addresses,
      // each batch holds about 32768 / 34 ≈ 964 addresses.
      String delimiter = ", \r\n\t"; // javamail will not support \t, but simply reporting the length up until the tab ~ good enough
      Iterator<InternetAddress> itr = addresses.iterator();

      ArrayList<InternetAddress> currentList = new ArrayList<>();
      batched.add(currentList);

      while (itr.hasNext())
      {
        InternetAddress address = itr.next();
        currentList.add(address);

        String next = address.getAddress() + delimiter;
        int length = next.length() + tmp.length();
        if (length >= max && itr.hasNext())
        {
          tmp = new StringBuilder();
          currentList = new ArrayList<>();
          batched.add(currentList);
        }
        tmp.append(next);
      }
    }
    return batched;
  }

  /**
   * Gets the max header length.
   * 
   * @return
   */
  private static int getMaxHeaderLength()
  {
    int length = DEFAULT_MAX_HEADER;

    String max = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.smtpserver.maxheaderlength");

    if (null != max)
    {
      try
      {
        // A missing or non-numeric value keeps the 32768 default.
        length = Integer.valueOf(max);
      }
      catch (Exception e)
      {
        // Use the default length
      }
    }

    return length;
  }

  private static int getMaxRecipientsPerMsg()
  {
    int maxRecipients = DEFAULT_MAX_RECIPIENTS_PER_MSG;

    String userSetMaxRecipients = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.smtpserver.max.recipients.per.message");

    if (null != userSetMaxRecipients)
    {
      try
      {
        // A missing or non-numeric value keeps the default of 100.
        maxRecipients = Integer.valueOf(userSetMaxRecipients);
      }
      catch (Exception e)
      {
        // Use the default maximum
      }
    }

    return maxRecipients;
  }

  private static PrintStream getDebugOut() throws FileSystemException, IOException
  {
    FileSystemService fs = FileSystemServiceFactory.getInstance();
    File logDir = fs.getLogsDirectory();
    File logFile = new File(logDir, "debugEmail.txt");
    FileUtil.createNewFile(logFile, true);

    // Each initialization with debugging on opens this file again and overwrites it.
    return new PrintStream(new FileOutputStream(logFile));
  }

  private static <T> T doWithLock(Lock lock, Supplier<T> op)
  {
    // The lock is taken before try, so unlock runs only if lock() succeeded.
    lock.lock();
    try
    {
      return op.get();
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Receives the exceptions of asynchronous sends.
   */
  interface AsyncEmailExceptionHandler
  {
    void handleException(Exception e);
  }
}
