package blackboard.platform.email;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.ValidationUtility;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * <p/>
 * Used to specify the recipients, from user/ address and the content of an email.
 * The BbMailManager is responsible for all the email logic.
 * The email only includes valid recipients. If an email address belongs to an user who does not have permission to view the data,
 * that user is not added in the recipients list.
 * <p/>
 * This is the wrapper interface around javax.mail and associated APIs that the web application can use.
 */
public class BbMail {
  /**
   * Default encoding for mail messages
   */
  protected static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * to, cc and bcc recipients
   */
  private final RecipientManager _toRM;
  private final RecipientManager _ccRM;
  private final RecipientManager _bccRM;

  // -----------------------------------------------------------
  // Member variables
  // -----------------------------------------------------------

  /**
   * encoding to use when creating MIME mapping for content
   */
  private String _encoding = DEFAULT_ENCODING;

  /**
   * message body
   */
  protected String _msgText;

  /**
   * the plain text format of message <br>
   * This is used to support multi-part mail.
   */
  protected String _msgPlainText;

  /**
   * sender
   */
  private InternetAddress _from;

  /**
   * email subject
   */
  protected String _subject;

  /**
   * attachments
   */
  private List<BbMailAttachment> _attachments;

  /**
   * the sent status of the email
   */
  private boolean _isSent;

  /**
   * set _bccSender to false if sender should not be auto-included in the bcc
   */
  private boolean _bccSender = true;

  /**
   * the inline variable that should displayed in "To:" header instead of the raw recipients
   */
  private String _recipientAlias;

  /**
   * The inline variable that should be used in email subject instead of the actual subject
   */
  private String _subjectAlias;

  /**
   * Defines if we need to include alias in email subject
   */
  private boolean _includeAliasInSubject = true;

  /**
   * Constructor.
   * Create a new Bb mail message with no attachments.
   */
  BbMail() {
    // To, cc and bcc each keep their own recipient list and their own valid and failed results.
    _toRM = new RecipientManager();
    _ccRM = new RecipientManager();
    _bccRM = new RecipientManager();
  }

  String getEncoding() {
    return _encoding;
  }

  /**
   * Sets the encoding of the body and the subject.
   *
   * @param encoding encoding to be set
   */
  public void setEncoding(String encoding) {
    // A null or empty encoding leaves the current one, UTF-8 by default, unchanged.
    if (StringUtil.isEmpty(encoding)) {
      return;
    }
    _encoding = encoding.trim();
  }

  /**
   * Sets the from
   *
   * @param from from email address
   */
  public void setFrom(String from) {
    // An empty sender string leaves the existing sender unchanged.
    if (StringUtil.isEmpty(from)) {
      return;
    }
    try {
      // If parsing fails, the previous sender stays in place.
      _from = new InternetAddress(from.trim());
    } catch (AddressException ae) {
      //should not be any error if from is constructed correctly
    }
  }

  /**
   * Sets the from
   *
   * @param from from email internet address
   */
  public void setFrom(InternetAddress from) {
    _from = from;
  }

  /**
   * Sets the from
   *
   * @param fromUser user. If the user has valid email address then set from to the user's email address
   *                 together with the user's name
   */
  public void setFrom(User fromUser) {
    try {
      // An invalid user address is dropped silently, and the previous sender stays.
      _from = AddressUtil.getValidAddressWithName(fromUser);
    } catch (AddressException ae) {
      // an invalid address is ignored
    }
  }

  /**
   * Get the bb email from
   *
   * @return sender
   */
  InternetAddress getFrom() {
    return _from;
  }

  /**
   * @return the string that should be used as recipient instead of the actual recipient list
   */
  String getRecipientAlias() {
    return _recipientAlias;
  }

  /**
   * @param recipientAlias the string that should be used as recipient instead of the actual recipient list
   */
  public void setRecipientAlias(String recipientAlias) {
    _recipientAlias = recipientAlias;
  }

  /**
   * @return the string that should be used as subject instead of actual subject
   */
  String getSubjectAlias() {
    return _subjectAlias;
  }

  /**
   * @param subjectAlias the the string that should be used as subject instead of the actual subject
   */
  public void setSubjectAlias(String subjectAlias) {
    _subjectAlias = subjectAlias;
  }

  /**
   * Sets a list of email addresses in the "to" parameter.
   *
   * @param to List of String email addresses
   */
  public void setTo(List<String> to) {
    _toRM.setEmails(to);
  }

  /**
   * Adds a list of users in the "to" parameter.
   *
   * @param users list of user email view
   */
  public void addToUsers(List<UserEmailView> users) {
    _toRM.addUsers(users);
  }

  /**
   * Sets a list of email addresses in the "to" parameter separated by comma/ semicolon/ comma-space
   *
   * @param to comma separated list of email addresses
   */
  public void setTo(String to) {
    // The list is reset through setEmail(null) before the parsed tokens are added.
    _toRM.setEmail(null);
    StringTokenizer stTo = new StringTokenizer(to, ", ;");
    while (stTo.hasMoreTokens()) {
      String token = stTo.nextToken().trim();
      if (!token.equals("")) {
        addTo(token);
      }
    }
  }

  /**
   * Sets a list of email addresses in the "cc" parameter.
   *
   * @param cc List of String email addresses
   */
  public void setCc(List<String> cc) {
    _ccRM.setEmails(cc);
  }

  /**
   * Adds a list of users in the "cc" parameter.
   *
   * @param users list of user email view
   */
  public void addCcUsers(List<UserEmailView> users) {
    _ccRM.addUsers(users);
  }

  /**
   * Sets a list of email addresses in the "cc" parameter separated by comma/ semicolon/ comma-space
   *
   * @param cc comma separated list of email addresses
   */
  public void setCc(String cc) {
    _ccRM.setEmail(null);
    // Same parsing as setTo.
    StringTokenizer stCc = new StringTokenizer(cc, ", ;");
    while (stCc.hasMoreTokens()) {
      String token = stCc.nextToken().trim();
      if (!token.equals("")) {
        addCc(token);
      }
    }
  }

  /**
   * Sets a list of email addresses in the "bcc" parameter.
   *
   * @param bcc List of String email addresses
   */
  public void setBcc(List<String> bcc) {
    _bccRM.setEmails(bcc);
  }

  /**
   * Adds a list of users in the "bcc" parameter.
   *
   * @param users list of user email view
   */
  public void addBccUsers(List<UserEmailView> users) {
    _bccRM.addUsers(users);
  }

  /**
   * Sets a list of email addresses in the "bcc" parameter separated by comma/ semicolon/ comma-space
   *
   * @param bcc comma separated list of email addresses
   */
  public void setBcc(String bcc) {
    _bccRM.setEmail(null);
    // Same parsing as setTo.
    StringTokenizer stBcc = new StringTokenizer(bcc, ", ;");
    while (stBcc.hasMoreTokens()) {
      String token = stBcc.nextToken().trim();
      if (!token.equals("")) {
        addBcc(token);
      }
    }
  }

  /**
   * Adds a list of users in the "bcc" parameter, excluding the sender
   *
   * @param sender the sender
   * @param users list of user email view
   */
  public void addBccUsersExcludingSender(User sender, List<UserEmailView> users) {
    // Users are matched to the sender by user name. Any exception ends filtering, but the list is
    // still added to bcc.
    try {
      for (UserEmailView u : users) {
        if (u.getUserName().equals(sender.getUserName())) {
          users.remove(u);
        }
      }
    } catch (Exception nusExc) {
      // ignored; the remaining users are added as they are
    }
    _bccRM.addUsers(users);
  }

  /**
   * @return true if sender should be bcc-ed this email
   */
  boolean shouldBccSender() {
    return _bccSender;
  }

  /**
   * Defaults to true. Sender will always be included in the Bcc of their emails,
   * unless this is set to false
   */
  public void doNotBccSender() {
    // Once called, the sender is not added to bcc. There is no setter to turn it back on.
    _bccSender = false;
  }

  /**
   * Gets the email's subject
   *
   * @return subject
   */
  String getSubject() {
    return _subject;
  }

  /**
   * Sets the email subject.
   * <br>
   * What gets assigned to subject will be <code>subject</code>.trim()
   *
   * @param subject subject to be set
   */
  public void setSubject(String subject) {
    if (StringUtil.isEmpty(subject)) {
      // A null or empty subject is stored as the empty string, never null.
      _subject = "";
    } else {
      _subject = subject.trim();
    }
  }

  @VisibleForTesting
  public String getBody() {
    return _msgText;
  }

  /**
   * Sets the message body.
   *
   * @param body the message body
   */
  public void setBody(String body) {
    _msgText = body;
  }

  /**
   * Returns plain text body of the message.
   *
   * @return the plain text body
   */
  String getPlainTextBody() {
    return _msgPlainText;
  }

  /**
   * Sets the plain text body of this message.
   *
   * @param body the plain text body
   */
  public void setPlainTextBody(String body) {
    _msgPlainText = body;
  }

  /**
   * Sets the message body without filtering the {@code body}, assuming it is from a <b>trusted</b> source
   *
   * @param body the message body
   */
  public void setBodyTrusted(String body) {
    // Stores the body exactly as setBody does.
    _msgText = body;
  }

  /**
   * Adds a String email to the "to" parameter.
   *
   * @param to String email
   */
  public void addTo(String to) {
    _toRM.addEmail(to);
  }

  /**
   * Adds a String email to the "cc" parameter.
   *
   * @param cc String email
   */
  private void addCc(String cc) {
    _ccRM.addEmail(cc);
  }

  /**
   * Adds a String email to the "bcc" parameter.
   *
   * @param bcc String email
   */
  public void addBcc(String bcc) {
    _bccRM.addEmail(bcc);
  }

  /**
   * Add an attachment to the mail object.
   *
   * @param attachmentPath path that will be used to construct the file whose base name is used as name of the attachment
   */
  public void addAttachment(String attachmentPath) {
    addAttachment(attachmentPath, null);
  }

  /**
   * Add an attachment to the mail object.
   *
   * @param attachmentPath the path to the attachment to add
   * @param attachmentName the name of the attachment to add
   */
  public void addAttachment(String attachmentPath, String attachmentName) {
    addAttachment(attachmentPath, attachmentName, null);
  }

  /**
   * Add an attachment to the mail object.
   *
   * @param attachmentPath the path to the attachment to add
   * @param attachmentName the name of the attachment to add
   * @param cid the content id
   */
  public void addAttachment(String attachmentPath, String attachmentName,
      String cid) {
    // An empty path adds nothing.
    if (StringUtil.isEmpty(attachmentPath)) {
      return;
    }
    // The list is created lazily, so getAttachments returns null until an attachment is added.
    if (_attachments == null) {
      _attachments = new ArrayList<BbMailAttachment>();
    }


    BbMailAttachment newAttachment = null;
    // Without a name, the file's base name is used.
    if (StringUtil.isEmpty(attachmentName)) {
      newAttachment = new BbMailAttachment(attachmentPath.trim());
    } else {
      newAttachment = new BbMailAttachment(attachmentPath.trim(), attachmentName.trim());
    }
    // A cid is set only when it is non-empty, linking inline HTML references to this attachment.
    if (StringUtil.notEmpty(cid)) {
      newAttachment.setCid(cid);
    }
    _attachments.add(newAttachment);
  }

  /**
   * Get the list of attachments
   *
   * @return attachments
   */
  List<BbMailAttachment> getAttachments() {
    return _attachments;
  }

  /**
   * Get the no-reply sender address
   *
   * @return String no-reply address
   */
  String getDummyAddress() {
    // Falls back to the built-in no-reply address when the registry value is missing or empty.
    String dummyAddress = SystemRegistryUtil.getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.from_dummy_address.name(), "do-not-reply@mail.example");

    if (StringUtil.isEmpty(dummyAddress)) {
      dummyAddress = "do-not-reply@mail.example";
    }

    // Fill out partial dummy address based on configured host name of frontend instance
    if (!dummyAddress.contains("@")) {
      String addressDomain = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
      String www = "www.";
      if (addressDomain.startsWith(www)) {
        addressDomain = addressDomain.substring(www.length());
      }
      dummyAddress = dummyAddress + "@" + addressDomain;
    }

    // if the partial address is fully filled out and still unusable, fall back to default
    if (!ValidationUtility.isValidEmail(dummyAddress)) {
      dummyAddress = "do-not-reply@mail.example";
    }

    return dummyAddress;
  }


  /**
   * Sends this mail object via the mail manager
   *
   * @throws UnsupportedEncodingException, MessagingException, ValidationException
   */
  public void send() throws UnsupportedEncodingException, MessagingException, ValidationException {
    sendAndReturnMimeMessage();
  }
  
  /**
   * Sends this mail object via the mail manager and return the MimeMessage send
   *
   * @throws UnsupportedEncodingException, MessagingException, ValidationException
   */
  public MimeMessage  sendAndReturnMimeMessage() throws UnsupportedEncodingException, MessagingException, ValidationException {
	  // All sending logic lives in the shared mail manager, which receives this object.
	  return BbMailManagerFactory.getInstance().sendAndReturnMimeMessage(this);
  }

  /**
   * Returns the subject after replacing return/new line with a space
   *
   * @param subject the subject
   * @return the subject without return/new line characters
   */
  @VisibleForTesting
  String toValidSubjectText(String subject) {
    if (subject != null) {
      // CR and LF become spaces so the subject stays a single header line. Null passes through
      // unchanged.
      subject = subject.replace('\r', ' ').replace('\n', ' ');
    }
    return subject;
  }

  /**
   * Sets the email sent status
   *
   * @param b a boolean showing whether theemail is sent
   */
  void setSent(boolean b) {
    _isSent = b;
  }

  /**
   * Get the list of users the email was sent to
   *
   * @return list of user email view
   */
  public List<UserEmailView> getSentUsers() {
    List<UserEmailView> users = new ArrayList<UserEmailView>();
    // The result is empty until the mail is marked sent.
    if (_isSent) {
      users.addAll(_toRM.getValidUsers());
      users.addAll(_ccRM.getValidUsers());
      users.addAll(_bccRM.getValidUsers());
    }
    return users;
  }

  /**
   * @return a list of email addresses that were successfully sent the email
   */
  public List<String> getSentEmailsAddresses() {
    List<String> emails = new ArrayList<String>();
    // Only manually entered addresses are included, not user-based recipients.
    if (_isSent) {
      emails.addAll(_toRM.getValidManualEmails());
      emails.addAll(_ccRM.getValidManualEmails());
      emails.addAll(_bccRM.getValidManualEmails());
    }
    return emails;
  }

  /**
   * @return the list of recipients who do not have permission to view the content
   */
  public List<UserEmailView> getFailedUsers() {
    // The to manager's list is extended in place with the cc and bcc failures.
    List<UserEmailView> users = _toRM.getFailedUsers();
    users.addAll(_ccRM.getFailedUsers());
    users.addAll(_bccRM.getFailedUsers());
    return users;
  }

  /**
   * @return a list of email addresses that could not be sent the email
   */
  public List<String> getFailedEmailAddressess() {
    // The to manager's list is extended in place with the cc and bcc failures.
    List<String> emails = _toRM.getFailedEmails();
    emails.addAll(_ccRM.getFailedEmails());
    emails.addAll(_bccRM.getFailedEmails());
    return emails;
  }

  /**
   * @return to recipient manager
   */
  RecipientManager getToRM() {
    return _toRM;
  }

  /**
   *
   * @return cc recipient manager
   */
  RecipientManager getCCRM() {
    return _ccRM;
  }

  /**
   *
   * @return bcc recipient manager
   */
  RecipientManager getBCCRM() {
    return _bccRM;
  }

  /**
   * @return true if we should include the alias in subject
   */
  boolean includeAliasInSubject() {
    return _includeAliasInSubject;
  }

  /**
   * @param includeAliasInSubject Defines if we need to include alias in email subject
   */
  public void setIncludeAliasInSubject(boolean includeAliasInSubject) {
    _includeAliasInSubject = includeAliasInSubject;
  }

  /**
   * Inner class representing mail attachments.
   */
  static class BbMailAttachment {

    /**
     * fileName to associate with the content
     */
    private final String _fileName;

    /**
     * filePath of the actual content
     */
    private final String _filePath;

    /**
     * the id of the attachment, used to link html content to an inline attachment
     */
    private String _cid;

    /**
     * Constructs an object for the specified file, and the base name of the file
     * will be used for the name
     *
     * @param filePath path that will be used to construct the file
     */
    BbMailAttachment(String filePath) {
      _filePath = filePath;
      // For example, "/tmp/a/report.pdf" gives the name "report.pdf".
      _fileName = new File(filePath).getName();
      _cid = null;
    }

    /**
     * Constructs an object for the specified file, and the specified name
     *
     * @param filePath path that will be used to construct the file
     * @param fileName name of the file
     */
    BbMailAttachment(String filePath, String fileName) {
      _filePath = filePath;
      _fileName = fileName;
      _cid = null;
    }

    /**
     * Return the filePath of where the content lives
     *
     * @return the filePath
     */
    String getFilePath() {
      return _filePath;
    }

    /**
     * Return the fileName associated with the content
     *
     * @return the fileName
     */
    String getFileName() {
      return _fileName;
    }

    /**
     * Return the cid of the attachment
     *
     * @return the cid
     */
    String getCid() {
      return _cid;
    }

    /**
     * Sets the cid to the one specified in argument
     *
     * @param cid string representing the content id
     */
    void setCid(String cid) {
      _cid = cid;
    }

  }

}
