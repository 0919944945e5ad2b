package blackboard.platform.email;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.ObjectSerializer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Queued operation to resend the failed email.
 * 
 * [If the email is failed to send, we would add this task to Queued Task to re-send it.]
 * 
 */
public class EMailResendQueuedOperation extends BaseQueuedOperation
{
  /**
   * Type code shared by getTypeCode and the tasks created here, linking stored tasks back to this
   * operation.
   */
  private static final String TYPE_CODE = "email_resend";

  private static final String BUNDLE_NAME = "platform";
  private static final String BUNDLE_KEY = BUNDLE_NAME + ".queuetask.type.email-resend";
  private static final String TASK_TITLE = "email|" + BUNDLE_KEY;

  private static final String TASK_RESULT_COMPLETE = "platform.queuetask.status.complete";
  private static final String TASK_RESULT_WAITING = "platform.queuetask.status.waiting";
  private static final String TASK_RESULT_COMPLETE_ERRORS = "platform.queuetask.status.complete.errors";
  
  private static final String ARGUMENT_EMAIL_FROM = "email.from";
  private static final String ARGUMENT_EMAIL_TO = "email.to";
  private static final String ARGUMENT_EMAIL_CC = "email.cc";
  private static final String ARGUMENT_EMAIL_BCC = "email.bcc";
  private static final String ARGUMENT_EMAIL_SUBJECT = "email.subject";
  private static final String ARGUMENT_EMAIL_BODY = "email.body";
  private static final String ARGUMENT_REMAINING_RETRIES = "remainingRetries";
  
  /**
   * Retry budget for a new resend chain; after the first failure, at most nine more resends are
   * queued.
   */
  private static final int QUEUED_TASK_RETRIES = 10;
  
  @Override
  public boolean isDeleteTaskImmediately()
  {
    // Completed resend tasks are deleted right away; each retry is a new task, not this one run
    // again.
    return true;
  }
  
  /**
   * Creates a new queued task which is same as creating a new QueuedTask data object.
   * This will compose arguments to save in the task record.
   * [NOTE] This won't create queued task instance in the database.
   * 
   * This will be called by the subscriber of failed email task {@link EMailDistributorImpl}.
   * 
   * @param bbMail the email that failed to send
   * @return the task to resend the email
   * @throws PersistenceException
   */
  public static QueueTask createQueuedTask(BbMail bbMail) throws PersistenceException
  {
    return createQueuedTask(bbMail, QUEUED_TASK_RETRIES);
  }
  
  public static QueueTask createQueuedTask(BbMail email, int remainingRetries) throws PersistenceException, IllegalArgumentException
  {
    // init parameters
    Map<String, Object> args = new HashMap<>();
    
    // Only plain address strings are stored, so the serialized argument map holds just strings,
    // lists and an integer.
    args.put(ARGUMENT_EMAIL_FROM, email.getFrom().getAddress());
    
    Function<RecipientManager, List<String>> recipientToList = (RecipientManager mgr)
        -> mgr.getValidAddresses().stream().map(InternetAddress::getAddress).collect(Collectors.toList());
    
    // to email address
    List<String> emails = recipientToList.apply(email.getToRM());
    // Empty recipient lists are left out; execute treats a missing key the same as an empty list.
    if (CollectionUtils.notEmpty(emails)) args.put(ARGUMENT_EMAIL_TO, emails);
    
    // cc email address
    emails = recipientToList.apply(email.getCCRM());
    if (CollectionUtils.notEmpty(emails)) args.put(ARGUMENT_EMAIL_CC, emails);
    
    // bcc email address
    emails = recipientToList.apply(email.getBCCRM());
    if (CollectionUtils.notEmpty(emails)) args.put(ARGUMENT_EMAIL_BCC, emails);
    
    args.put(ARGUMENT_EMAIL_SUBJECT, email.getSubject());
    args.put(ARGUMENT_EMAIL_BODY, email.getBody());
    // The count stored is the one this task runs with; execute decrements it only when the send
    // fails.
    args.put(ARGUMENT_REMAINING_RETRIES, remainingRetries); // will decrease one in the execution
    
    // create the queued task
    QueueTask task = new QueueTask();

    task.setStatus(QueueTask.Status.WAITING);
    task.setTitle(TASK_TITLE);
    task.setType(TYPE_CODE);

    // All message data travels in the serialized map; execute depends on these same argument keys.
    task.setArguments(ObjectSerializer.serializeObject(args));
    
    return task;
  }
  
  /**
   * Rebuilds the email from the task arguments and sends it again.
   * If sending fails, a new task is queued while retries remain.
   *
   * @return The result message code for queued task.
   *
   * @throws InterruptedException This API may throw InterruptedException.
   */
  @Override
  public String execute() throws InterruptedException
  {
    BbMail email = new BbMail();
    String arguments = _task.getArguments();
    String result;
    int remainingRetries = 0;
    
    try
    {
      // Rebuilds the message from the map written by createQueuedTask; string fields pass through
      // String.valueOf, so a null subject becomes "null".
      Map<String, Object> args = (HashMap<String, Object>) ObjectSerializer.deSerializeObject(arguments);
      
      remainingRetries = Integer.valueOf(String.valueOf(args.get(ARGUMENT_REMAINING_RETRIES)));
      email.setFrom(String.valueOf(args.get(ARGUMENT_EMAIL_FROM)));
      
      List<String> emails = (List<String>) args.get(ARGUMENT_EMAIL_TO);
      if (CollectionUtils.notEmpty(emails)) email.setTo(emails);
      
      emails = (List<String>) args.get(ARGUMENT_EMAIL_CC);
      if (CollectionUtils.notEmpty(emails)) email.setCc(emails);
      
      emails = (List<String>) args.get(ARGUMENT_EMAIL_BCC);
      if (CollectionUtils.notEmpty(emails)) email.setBcc(emails);
      
      email.setSubject(String.valueOf(args.get(ARGUMENT_EMAIL_SUBJECT)));
      email.setBody(String.valueOf(args.get(ARGUMENT_EMAIL_BODY)));
      
      email.send();
      
      // email is re-sent successfully
      _status = QueueTask.Status.COMPLETE;
      result = TASK_RESULT_COMPLETE;
    }
    catch (PersistenceException | UnsupportedEncodingException | ValidationException puve)
    {
      // Data and encoding errors are final: no further retry is queued.
      _status = QueueTask.Status.COMPLETE_ERRORS;
      result = TASK_RESULT_COMPLETE_ERRORS;
      NautilusToolbox.logError("The failed email resending is failed!", puve);
    }
    catch (MessagingException me)
    {
      // Only MessagingException counts as transient and can lead to another attempt.
      result = TASK_RESULT_WAITING;
      
      try
      {
        // Example: a stored count of 10 becomes 9 here, so a new task is queued with 9; a task
        // holding 1 reaches 0 and stops.
        remainingRetries--;
        
        // The recipient lists are gathered only to include the addresses in the log message.
        List<String> toList = email.getToRM().getValidAddresses().stream().map(InternetAddress::getAddress).collect(Collectors.toList());
        List<String> ccList = email.getCCRM().getValidAddresses().stream().map(InternetAddress::getAddress).collect(Collectors.toList());
        List<String> bccList = email.getBCCRM().getValidAddresses().stream().map(InternetAddress::getAddress).collect(Collectors.toList());
        
        List<String> recipientList = new ArrayList<>();
        recipientList.addAll(toList);
        recipientList.addAll(ccList);
        recipientList.addAll(bccList);
        
        if (remainingRetries > 0)
        {
          QueueTask task = createQueuedTask(email, remainingRetries);
          QueuedTaskManagerFactory.getInstance().addTask(task);
          NautilusToolbox.logError("Failed to resend the email(subject=" + email.getSubject() + ", recipient=" + String.join(",", recipientList) + ")," +
              " will resend again, remainingRetries: " + remainingRetries, me);
        }
        else
        {
          NautilusToolbox.logError("Failed to resend email(subject=" + email.getSubject() + ", recipient=" + String.join(",", recipientList) + ") after retried.", me);
        }
      }
      catch (PersistenceException | ValidationException pve)
      {
        NautilusToolbox.logError("New queued task creation of failed email is failed!", pve);
      }
    }
    
    // The "email|" prefix matches TASK_TITLE's bundle-prefix format.
    return "email|" + result;
  }

  /**
   * Gets type code for this operation.
   *
   * @return The type code.
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * Gets display name for this operation.
   *
   * @return The display name.
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage(BUNDLE_NAME, BUNDLE_KEY);
  }
}
