/*
 * Stores the Connect synchronization settings in the system registry and sends a full user import
 * to Connect over HTTP. getSynchronizationData, saveSynchronizationData and
 * deleteSynchronizationData read, write and remove the same six registry keys.
 * performFullSynchronization marks every user in the "ConnectUserMap" mapping as PendingFull,
 * buildImportFile turns those mappings into a multipart form body with a CSV file part, and
 * postImportRequest posts it. When the response holds the configured success message, the mapping
 * states are reset, and users who share a mapping key are then reported by email. The marking must
 * happen before buildImportFile, which selects only PendingFull mappings.
 */
package blackboard.platform.telephony.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManager;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsRuntimeException;
import blackboard.platform.telephony.SynchronizationException;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;
import blackboard.util.BbFileEncoding;
import blackboard.util.CollectionUtils;
import blackboard.util.ConnectUtils;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.PhoneNumberUtil;
import blackboard.util.StringUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

public class ConnectSynchronizationManagerImpl implements ConnectSynchronizationManager
{
  /**
   * CRLF ends every multipart header line, every form value and every CSV row.
   */
  private static final String EOL = "\r\n";
  /**
   * initConnection sends this constant in the Content-Type header, and buildImportFile writes it
   * as each part separator and, with "--" appended, as the closing line, so both places must use
   * the same value.
   */
  private static final String POST_BOUNDARY = "-----------------------------AaB03x"; 
  private static final String DISPOSITION_PREFIX = "Content-Disposition: form-data; name=";

  /**
   * Deleted is included so that removed users are still sent, with Terminate set to "Y", before
   * their mappings are dropped.
   */
  private static final UserMapping.MappingState[] VALID_IMPORT_STATES = new UserMapping.MappingState[] {
      UserMapping.MappingState.None, UserMapping.MappingState.Modified, UserMapping.MappingState.New,
      UserMapping.MappingState.Deleted};

  private static final Log LOG = ConnectUtils.getLog();

  public ConnectSynchronizationManagerImpl()
  {
  }

  /**
   * If any of the six keys is missing, loadByKey throws KeyNotFoundException and the whole method
   * returns null, so callers never get partly filled data. The password is not among the values
   * read here.
   */
  public ConnectSynchronizationData getSynchronizationData() throws PersistenceException
  {
    SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    ConnectSynchronizationData syncData = new ConnectSynchronizationData();

    try
    {
      syncData.setConnectUserName(loader.loadByKey(ConnectSynchronizationData
          .getConnectUserNameKey()).getValue());
      syncData.setInstitutionSisCode(loader.loadByKey(ConnectSynchronizationData
          .getInstitutionSisCodeKey()).getValue());
      syncData.setMappingKeyField(loader.loadByKey(ConnectSynchronizationData
          .getMappingKeyFieldKey()).getValue());
      syncData.setSmsPhoneField(loader.loadByKey(ConnectSynchronizationData
          .getSmsPhoneFieldKey()).getValue());
      syncData.setT2vPhoneField(loader.loadByKey(ConnectSynchronizationData
          .getT2vPhoneFieldKey()).getValue());

      String lastSyncDate = loader.loadByKey(
          ConnectSynchronizationData.getLastSynchronzationDateKey()).getValue();

      // The date was stored as text by DbUtil.calendarToString in saveSynchronizationData and is
      // parsed back here.
      syncData.setLastSynchronzationDate(DbUtil.stringToCalendar(lastSyncDate));
      return syncData;
    }
    catch (KeyNotFoundException knfe)
    {
      return null;
    }
  }

  /** Sends the full user import to Connect */
  public void performFullSynchronization(ConnectSynchronizationData data)
      throws SynchronizationException
  {
    UserMappingManager mgr = UserMappingManagerFactory.getInstance();

    // Make sure the Connect user map exists
    if (!mgr.mapExists("ConnectUserMap"))
    {
      // The map has to exist before mapAllUsers can add entries to it.
      mgr.registerMap("ConnectUserMap", true, "blackboard.platform.connectUserMappingSupport");
    }
    // The PendingFull status is what buildImportFile selects on and what the state updates below
    // match, so only users marked in this run are affected.
    mgr.mapAllUsers("ConnectUserMap", UserMapping.SynchStatus.PendingFull);

    // buildImportFile sits outside the try block, so an SmsRuntimeException from it reaches the
    // caller unwrapped.
    String requestData = buildImportFile(data);

    String response = "";
    Properties props = ConnectUtils.getConnectProperties();
    String invalidLoginResponse = props.getProperty("connect.importer.invalid.login.msg");

    try
    {

      // commit changes
      String connectImportUrl = props.getProperty("connect.importer.url");

      // The whole response body comes back as one string. Success and invalid login are both
      // recognised by searching it for configured text.
      response = postImportRequest(requestData, new URL(connectImportUrl));

      String successResponse = props.getProperty("connect.importer.success.msg");

      // Delete completely deleted entries on successful sync
      if (response.contains(successResponse))
      {
        // This runs only on success. Deleted mappings that were just sent are removed, and the
        // rest go back to None. After a failure they stay PendingFull.
        mgr.deleteMappingsByState(UserMapping.MappingState.Deleted,
            UserMapping.SynchStatus.PendingFull, "ConnectUserMap");
        mgr.updateMappingStates(UserMapping.MappingState.None, UserMapping.SynchStatus.None,
            UserMapping.SynchStatus.PendingFull, "ConnectUserMap");
      }
      LOG.logInfo("Response from Connect import request: " + response);

    }
    catch (Exception e)
    {
      String msg = "Error performing full synchronization";
      LOG.logError(msg, e);
      // Any failure here, including a malformed URL or an HTTP error status (getInputStream throws
      // on those), is wrapped with the Other key, and no collision email is sent.
      throw new SynchronizationException(msg, e, SynchronizationException.ErrorKey.Other);
    }

    // send out an email listing any users that have mapping key collisions
    List<User> dupUsers = mgr.getDuplicatedMappedUsers("ConnectUserMap");
    sendMappingKeyCollisionEmail(dupUsers, data);

    // The invalid-login check comes after the email, so a rejected login still sends the collision
    // report before this throws.
    if (response.contains(invalidLoginResponse))
    {
      throw new SynchronizationException(SynchronizationException.ErrorKey.InvalidCredentials);
    }

    return;
  }

  /** Save changes in the Registry */
  public void saveSynchronizationData(ConnectSynchronizationData info) throws PersistenceException,
      ValidationException
  {
    // Each value is written through SystemRegistryUtil.setString. The password is not persisted by
    // this method.
    smartPersistToRegistry(ConnectSynchronizationData.getInstitutionSisCodeKey(),
        info.getInstitutionSisCode());
    smartPersistToRegistry(ConnectSynchronizationData.getConnectUserNameKey(), info
        .getConnectUserName());
    smartPersistToRegistry(ConnectSynchronizationData.getMappingKeyFieldKey(), info
        .getMappingKeyField());
    smartPersistToRegistry(ConnectSynchronizationData.getSmsPhoneFieldKey(), info
        .getSmsPhoneField());
    smartPersistToRegistry(ConnectSynchronizationData.getT2vPhoneFieldKey(), info
        .getT2vPhoneField());
    // The date is stored as text so that getSynchronizationData can parse it with
    // DbUtil.stringToCalendar.
    smartPersistToRegistry(ConnectSynchronizationData.getLastSynchronzationDateKey(), DbUtil
        .calendarToString(info.getLastSynchronzationDate()));

    return;
  }

  /**
   * Deletes all of the stored syncronization data from the registry.
   */
  public void deleteSynchronizationData() throws PersistenceException
  {

    // These are the same six keys that getSynchronizationData and saveSynchronizationData use.
    String keys[] =
        {ConnectSynchronizationData.getInstitutionSisCodeKey(),
            ConnectSynchronizationData.getConnectUserNameKey(),
            ConnectSynchronizationData.getMappingKeyFieldKey(),
            ConnectSynchronizationData.getSmsPhoneFieldKey(),
            ConnectSynchronizationData.getT2vPhoneFieldKey(),
            ConnectSynchronizationData.getLastSynchronzationDateKey()};

    SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();

    for (String key : keys)
    {
      try
      {
        // A missing key is skipped, so partly saved data can be removed and repeated calls
        // succeed.
        persister.deleteByKey(key);
      }
      catch (KeyNotFoundException e)
      {
        // do nothing.
      }
    }
  }

  /**
   * @return multipart form data carrying the import data in CSV format
   */
  static String buildImportFile(ConnectSynchronizationData synchronizationData)
  {
    // The form fields come first, then the file part: a BOM, a CSV header, one row per PendingFull
    // mapping, and finally the closing boundary.
    StringBuilder buf = new StringBuilder();

    // file headers
    { 
      buf.append(POST_BOUNDARY + EOL);
      buf.append(DISPOSITION_PREFIX + "\"" + "fNTIUser" + "\"" + EOL + EOL);
      buf.append(synchronizationData.getConnectUserName() + EOL);

      buf.append(POST_BOUNDARY + EOL);
      buf.append(DISPOSITION_PREFIX + "\"" + "fNTIPass" + "\"" + EOL + EOL);
      // The password travels as a plain form field in the same body as the CSV.
      buf.append(synchronizationData.getConnectUserPassword() + EOL);

      buf.append(POST_BOUNDARY + EOL);
      buf.append(DISPOSITION_PREFIX + "\"" + "fContactType" + "\"" + EOL + EOL);
      buf.append("student" + EOL);

      buf.append(POST_BOUNDARY + EOL);
      buf.append(DISPOSITION_PREFIX + "\"" + "fPreserveData" + "\"" + EOL + EOL);
      buf.append("1" + EOL);

      buf.append(POST_BOUNDARY + EOL);
      buf.append(DISPOSITION_PREFIX + "\"" + "fSubmit" + "\"" + EOL + EOL);
      buf.append("1" + EOL);

      buf.append(POST_BOUNDARY + EOL);
      // The file part declares UTF-8. postRequest encodes the whole body as UTF-8 to match.
      buf.append(DISPOSITION_PREFIX + "\"" + "fFile" + "\"; filename=\"upload.txt\"" + EOL);
      buf.append("Content-Type: text/plain; charset=utf-8" + EOL + EOL);
    }

    // add the UTF-8 BOM before we start
    buf.append(BbFileEncoding.Utf8.getBOMHeaderAsString());

    // The Institution column appears only when an SIS code is set. The same check at the start of
    // each row keeps the rows aligned with the header.
    if (synchronizationData.getInstitutionSisCode() != null)
    {
      buf.append("Institution,");
    }

    // The column order must match the order of the params array built for each row.
    buf.append("LastName,FirstName,contacttype,SmsPhone,SmsPhone_cc,PrimaryPhone,PrimaryPhone_cc,"
        + "EmailAddress,ReferenceCode,Terminate,Group");

    buf.append(EOL);

    // build a list with the user mappings
    List<UserMapping> connectMappings = UserMappingManagerFactory.getInstance().getUserMappings(
        VALID_IMPORT_STATES, UserMapping.SynchStatus.PendingFull, "ConnectUserMap");

    try
    {
      // The group GUID fills the Group column of every row. If it cannot be fetched, the
      // SmsInitializeSendException is rethrown below as an unchecked SmsRuntimeException.
      String groupName = ConnectUtils.getWsClientProxyTool().getProxyTool().getOurGuid();
      // This number is used whenever a user's configured phone property is empty.
      String defaultPhoneNumber = ConnectUtils.getConnectProperties().getProperty(
          "connect.default.phone.number");
      // write a line for each mapped user
      for (UserMapping mapping : connectMappings)
      {
        // rowStart records where this row begins, so a failure part-way through can truncate the
        // buffer back to this point.
        int rowStart = buf.length();

        try
        {
          // The user is loaded regardless of row status, so users whose mappings are Deleted can
          // still produce a termination row.
          User user = UserDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(mapping.getUserId());

          if (synchronizationData.getInstitutionSisCode() != null)
          {
            buf.append(synchronizationData.getInstitutionSisCode() + ",");
          }

          String smsPhoneNumber = null;
          String smsPhoneCC = null;
          String primaryPhoneNumber = null;
          String primaryPhoneCC = null;
          String email = user.getEmailAddress();
          String[] parsedNumber = null;

          if (synchronizationData.getSmsPhoneField() != null)
          {
            // The stored field name is uncapitalized into a bean property. For example,
            // "HomePhone" becomes "homePhone" and is read through getHomePhone. An unknown name
            // throws, and that user's row is dropped.
            smsPhoneNumber = BeanUtils.getProperty(user, StringUtils
                .uncapitalize(synchronizationData.getSmsPhoneField()));
            if (StringUtil.isEmpty(smsPhoneNumber))
            {
              smsPhoneNumber = defaultPhoneNumber;
            }
            // As used here, element 0 of the parsed result is the country code and element 1 is
            // the number.
            parsedNumber = PhoneNumberUtil.parseIntlNumber(smsPhoneNumber);
            smsPhoneNumber = parsedNumber[1];
            smsPhoneCC = parsedNumber[0];
          }
          if (synchronizationData.getT2vPhoneField() != null)
          {
            primaryPhoneNumber = BeanUtils.getProperty(user, StringUtils
                .uncapitalize(synchronizationData.getT2vPhoneField()));
            if (StringUtil.isEmpty(primaryPhoneNumber))
            {
              primaryPhoneNumber = defaultPhoneNumber;
            }
            parsedNumber = PhoneNumberUtil.parseIntlNumber(primaryPhoneNumber);
            primaryPhoneNumber = parsedNumber[1];
            primaryPhoneCC = parsedNumber[0];
          }
          // fall back to the SMS number when no primary number is set
          if (StringUtil.isEmpty(primaryPhoneNumber))
          {
            // A row then carries the SMS number as its primary number, for example when no T2V
            // field is configured.
            primaryPhoneNumber = smsPhoneNumber;
            primaryPhoneCC = smsPhoneCC;
          }

          if (email == null)
          {
            email = "";
          }

          Object[] params =
              {user.getFamilyName(), user.getGivenName(), "Student", smsPhoneNumber, smsPhoneCC,
                  primaryPhoneNumber, primaryPhoneCC, email, mapping.getMappingKey(),
                  (mapping.getMappingState() == UserMapping.MappingState.Deleted) ? "Y" : "",
                  groupName};

          // The values are joined in the header's column order.
          buf.append(StringUtil.join(params, ","));
          buf.append(EOL);
        }
        catch (Exception e)
        {
          // Truncating to rowStart discards anything already written for this user, such as the
          // Institution prefix, so a failed user is skipped and never leaves a broken line.
          buf.setLength(rowStart);
          LOG.logWarning("Error generating Connect import entry for user " + mapping.getUserId(), e);
        }
      }

    }
    catch (SmsInitializeSendException e)
    {
      String msg = "Could not get group name for initial synchronization";
      LOG.logError(msg, e);
      throw new SmsRuntimeException(msg, e);
    }
    // A blank line follows the last row, then the closing boundary with its "--" suffix.
    buf.append(EOL);
    buf.append(POST_BOUNDARY + "--");
    buf.append(EOL);

    return buf.toString();
  }

  private static String drainReader(Reader reader) throws IOException
  {
    return FileUtilEx.readWholeString(reader);
  }

  private static String postImportRequest(String importData, URL url) throws Exception
  {

    HttpURLConnection urlc = null;
    try
    {
      // This installs a new CookieManager as the JVM-wide default cookie handler, so every later
      // HttpURLConnection in the process shares it. It runs in a privileged block because
      // setDefault is subject to a security check.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws Exception
        {
          CookieManager handler = new CookieManager();
          CookieHandler.setDefault(handler);
          return null;
        }
      });

      urlc = initConnection(url);
      return postRequest(urlc, importData);
    }
    catch (IOException e)
    {
      // The IOException is turned into a generic Exception that carries the URL and the error
      // text.
      throw new Exception("Connection error (is server running at " + url + " ?): " + e);
    }
    finally
    {
      if (urlc != null)
      {
        // The connection is released whether the post succeeds or fails.
        urlc.disconnect();
      }
    }
  }

  private static HttpURLConnection initConnection(URL url) throws java.io.IOException
  {
    // setDoOutput(true) is needed before getOutputStream can be called in postRequest. The
    // boundary in Content-Type is the same constant used to build the body.
    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
    urlc.setRequestMethod("POST");
    urlc.setDoOutput(true);
    urlc.setDoInput(true);
    urlc.setUseCaches(false);
    urlc.setAllowUserInteraction(false);
    urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + POST_BOUNDARY);
    urlc.setRequestProperty("Accept", "*/*");
    urlc.setRequestProperty("Connection", "Keep-Alive");
    urlc.setRequestProperty("User-Agent",
        "Mozilla/4.0 (compatible; Win32; WinHttp.WinHttpRequest.5)");

    return urlc;
  }

  private static String postRequest(HttpURLConnection urlc, String importData) throws Exception
  {
    DataOutputStream writer = null;
    try
    {
      writer = new DataOutputStream(urlc.getOutputStream());
      // The UTF-8 encoding matches the charset declared in the file part header.
      writer.write(importData.getBytes("UTF-8"));
      writer.flush();
    }
    catch (IOException e)
    {
      throw new Exception("IOException while posting data", e);
    }
    finally
    {
      // The writer is closed before the response is read, and a failure to close is ignored.
      IOUtil.silentClose(writer);
    }

    Reader reader = null;
    try
    {
      // The response is decoded with the platform default charset.
      reader = new InputStreamReader(urlc.getInputStream());

      String response = drainReader(reader);
      reader.close();
      return response;

    }
    catch (IOException e)
    {
      throw new Exception("IOException while reading response", e);
    }
    finally
    {
      IOUtil.silentClose(reader);
    }
  }

  private void smartPersistToRegistry(String registryKey, String valueToPersistToKey)
      throws PersistenceException, ValidationException
  {
    // An existing key is overwritten by setString.
    SystemRegistryUtil.setString(registryKey, valueToPersistToKey);
  }


  /**
   * Emails the current user, or the system administrator if the user has no address, a list of
   * the users that have mapping key collisions.
   */
  private static void sendMappingKeyCollisionEmail(List<User> users,
      ConnectSynchronizationData synchData)
  {
    // A null or empty list sends no email.
    if (CollectionUtils.isEmpty(users))
    {
      return;
    }
    try
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("admin");
      StringBuilder body = new StringBuilder();
      String subject = bundle.getString("connect.contact.sync.email.subject");
      body.append(bundle.getString("connect.contact.sync.email.header", synchData.getMappingKeyField()));

      body.append("<ul>");
      // tempKey holds the mapping key of the current group. A new list is opened each time the key
      // changes, so users with keys A, A, B give two lists: A's two users in the first and B's
      // user in the second.
      String tempKey = "";
      for (User user : users)
      {
        // As used here, element 0 of the returned array is the mapping key and element 1 is the
        // tail passed to the message.
        String[] mappingKeyArr = ConnectUtils.getTruncatedConnectMappingKeyArray(null, user, synchData);
        String mappingkey = mappingKeyArr[0];
        String tail = mappingKeyArr[1];
        if (StringUtil.isEmpty(tempKey))
        {
          tempKey = mappingkey;
        }
        else if (!tempKey.equals(mappingkey))
        {
          body.append("</ul><ul>");
          tempKey = mappingkey;
        }
        String[] args = {user.getUserName(), synchData.getMappingKeyField(), mappingkey, tail};
        
        body.append("<li>");
        body.append(bundle.getString("connect.contact.sync.email.body", args));
        body.append("</li>");
      }
      body.append("</ul>");

      body.append(bundle.getString("connect.contact.sync.email.footer"));

      BbMail bmail = BbMailManagerFactory.getInstance().createMessage();
      // The system admin address is always the sender and is the fallback recipient.
      InternetAddress admin = EmailUserLoaderUtil.loadSystemAdminDesignateInternetAddress();

      Context context = ContextManagerFactory.getInstance().getContext();
      // The recipient is the user in the current context, usually the one who started the
      // synchronization.
      String recipientEmail = context.getUser().getEmailAddress();

      if (StringUtil.isEmpty(recipientEmail))
      {
        String warning =
            "User [" + context.getUser().getUserName()
                + "] does not have an email address. Attempting to use system admin address.";
        LOG.logWarning(warning);

        bmail.setTo(admin.getAddress());
      }
      else
      {
        bmail.setTo(recipientEmail);
      }

      bmail.setFrom(admin);
      bmail.setSubject(subject);
      bmail.setBody(body.toString());
      bmail.send();
    }
    catch (Exception e)
    {
      // Errors are only logged, so a failed email never changes the outcome of the
      // synchronization.
      String msg = "An unexpected error occurred while attempting to send an email notification to the system administrator "
          + "regarding the users in the system that have mapping key collisions.";
      LOG.logError(msg, e);
    }
  }

  @Override
  public void cleanupAllConnectData() throws PersistenceException
  {
    UserMappingManager umm = UserMappingManagerFactory.getInstance();
    if (umm.mapExists("ConnectUserMap"))
    {
      // Unregistering is skipped when the map is absent. The registry keys are deleted in either
      // case.
      umm.unregisterMap("ConnectUserMap");
    }
    deleteSynchronizationData();
  }
}
