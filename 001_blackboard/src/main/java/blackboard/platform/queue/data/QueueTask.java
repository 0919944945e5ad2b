package blackboard.platform.queue.data;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.ObjectSerializer;
import blackboard.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Properties;

/**
 * Represents the data for a task in the queue.
 */
public class QueueTask extends BbObject
{
  private static final long serialVersionUID = -105596057788348280L;

  /**
   * Constructs a new queued task
   */
  public QueueTask()
  {
    // Type starts as the "NullQueuedOperation" placeholder, which validate rejects until a real
    // type is set.
    _bbAttributes.setString(QueueTaskDef.TITLE, null);
    _bbAttributes.setString(QueueTaskDef.TYPE, "NullQueuedOperation");
    _bbAttributes.setJavaEnum(QueueTaskDef.STATUS, Status.DEFAULT);
    _bbAttributes.setId(QueueTaskDef.INITIATOR_USER_ID, Id.UNSET_ID);
    _bbAttributes.setString(QueueTaskDef.ENTRY_NODE, null);
    _bbAttributes.setString(QueueTaskDef.PROCESS_NODE, null);
    _bbAttributes.setCalendar(QueueTaskDef.START_DATE, null);
    _bbAttributes.setCalendar(QueueTaskDef.END_DATE, null);
    _bbAttributes.setString(QueueTaskDef.ARGUMENTS, null);
    _bbAttributes.setString(QueueTaskDef.RESULTS, null);
    _bbAttributes.setString(QueueTaskDef.CONCURRENCY_GROUP, null);
    // Progress starts at 0 and status at WAITING, the DEFAULT.
    _bbAttributes.setInteger(QueueTaskDef.PROGRESS, 0);
    _bbAttributes.setId(QueueTaskDef.COURSEID, Id.UNSET_ID);
  }


  /**
   *  Returns the data type. This is used internally by the persistence framework.
   *
   * @return  a data type
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the persistent value for the title property.
   *
   * @return  value for title property
   */
  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString(QueueTaskDef.TITLE);
  }

  /**
   * Gets the title for the queued task.
   *
   * @return  title for the queued task
   */
  @Length(max = 255, message = "queue.task.title.length")
  public String getTitle()
  {
    // The stored title may be a "bundle|key" reference; this resolves it, while getPersistentTitle
    // returns the raw value.
    return LocalizationUtil.getEmbeddedBundleString(getPersistentTitle());
  }
  /**
   * Gets the title for the queued task in the given locale.
   *
   * @return  title for the queued task
   */
  public String getTitle(String locale)
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentTitle(), locale);
  }

  /**
   * Sets the title for the queued task.
   *
   * @param  title  for the queued task
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString(QueueTaskDef.TITLE, strTitle);
  }

  /**
   * Gets the type code for the queued task.
   *
   * @return  type code for the queued task
   */
  @Length(max = 255, message = "queue.task.type.length")
  public String getType()
  {
    // An empty or missing type reads as "NullQueuedOperation", so callers never get null.
    String type = _bbAttributes.getString(QueueTaskDef.TYPE);
    if(StringUtil.isEmpty(type))
    {
      type = "NullQueuedOperation";
    }
    return type;
  }

  /**
   * Sets the type code for the queued task.
   *
   * @param  type code for the queued task
   */
  public void setType(String typeCode)
  {
    _bbAttributes.setString(QueueTaskDef.TYPE, typeCode);
  }

  /**
   * Gets the concurrency group for the queued job.
   *
   * @return  concurrency group for the queued task
   */
  @Length(max = 255, message = "queue.task.concurrency.group.length")
  public String getConcurrencyGroup()
  {
    return _bbAttributes.getString(QueueTaskDef.CONCURRENCY_GROUP);
  }

  /**
   * Sets the concurrency group for the queued job.
   * This field is optional.
   *
   * @param  concurrency property value
   */
  public void setConcurrencyGroup(String cg)
  {
    _bbAttributes.setString(QueueTaskDef.CONCURRENCY_GROUP, cg);
  }

  /**
   * Gets the status of the queued task.
   *
   * @return status of the queued task
   */
  public Status getStatus()
  {
    return (Status) _bbAttributes.getJavaEnum(QueueTaskDef.STATUS);
  }

  /**
   * Sets the status of the queued task.
   *
   * @param  status of the queued task
   */
  public void setStatus(Status eStatus)
  {
    _bbAttributes.setJavaEnum(QueueTaskDef.STATUS, eStatus);
  }

  /**
   * Gets the initiator user id of the queued task.
   *
   * @return  initator user id of the queued task
   */
  public Id getInitiatorUserId()
  {
    return _bbAttributes.getSafeId(QueueTaskDef.INITIATOR_USER_ID);
  }

  /**
   * Sets the initiator user id of the queued task.
   *
   * @param  initiatorUserId of the queued task
   */
  public void setInitiatorUserId(Id iInitiatorUserId)
  {
    _bbAttributes.setId(QueueTaskDef.INITIATOR_USER_ID, iInitiatorUserId);
  }

  /**
   * Gets the entry node of the queued task.
   *
   * @return entry node of the queued task
   */
  @Length(max = 255, message = "queue.task.entry_node.length")
  public String getEntryNode()
  {
    return _bbAttributes.getSafeString(QueueTaskDef.ENTRY_NODE);
  }

  /**
   * Sets the entry node of the queued task.
   *
   * @param  entry node of the queued task
   */
  public void setEntryNode(String strEntryNode)
  {
    _bbAttributes.setString(QueueTaskDef.ENTRY_NODE, strEntryNode);
  }

  /**
   * Gets the process node of the queued task.
   *
   * @return process node of the queued task
   */
  @Length(max = 255, message = "queue.task.process_node.length")
  public String getProcessNode()
  {
    return _bbAttributes.getSafeString(QueueTaskDef.PROCESS_NODE);
  }

  /**
   * Sets the process node of the queued task.
   *
   * @param  process node of the queued task
   */
  public void setProcessNode(String strProcessNode)
  {
    _bbAttributes.setString(QueueTaskDef.PROCESS_NODE, strProcessNode);
  }

  /**
   * Gets the start date of the queued task.
   *
   * @return start date of the queued task
   */
  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar(QueueTaskDef.START_DATE);
  }

  /**
   * Sets the start date of the queued task.
   *
   * @param  start date of the queued task
   */
  public void setStartDate(Calendar cStartDate)
  {
    _bbAttributes.setCalendar(QueueTaskDef.START_DATE, cStartDate);
  }

  /**
   * Gets the end date of the queued task.
   *
   * @return end date of the queued task
   */
  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar(QueueTaskDef.END_DATE);
  }

  /**
   * Sets the end date of the queued task.
   *
   * @param  end date of the queued task
   */
  public void setEndDate(Calendar cEndDate)
  {
    _bbAttributes.setCalendar(QueueTaskDef.END_DATE, cEndDate);
  }

  /**
   * Gets the arguments of the queued task.
   *
   * @return arguments of the queued task
   */
  public String getArguments()
  {
    return _bbAttributes.getSafeString(QueueTaskDef.ARGUMENTS);
  }


  /**
   * Deserializes the arguments to an object of the specified type. The caller is responsible
   * for ensuring that the stored arguments are of the given type.
   *
   * @param <T>
   * @param clazz the class of the object to return
   * @return deserialized object
   * @throws PersistenceException if anything goes wrong
   */
  public <T> T getArgumentsAsObject(Class<T> clazz) throws PersistenceException
  {
    final String arguments = getArguments();
    // Throws ClassCastException if the stored object is not of the requested class.
    return clazz.cast(ObjectSerializer.deSerializeObject(arguments));
  }

  /**
   * Sets the arguments of the queued task.
   *
   * @param  arguments of the queued task
   */
  public void setArguments(String strArguments)
  {
    _bbAttributes.setString(QueueTaskDef.ARGUMENTS, strArguments);
  }

  /**
   * Converts the object specified into a serialized string for storage in the @{link Arguments} column.
   *
   * @param <T>
   * @param object the object to serialize
   * @throws PersistenceException if anything goes wrong
   */
  public <T> void setArgumentsAsObject(T object) throws PersistenceException
  {
    setArguments(ObjectSerializer.serializeObject(object));
  }

  /**
   * Set arguments based upon the given properties object. If an error occurs during serialization, the
   * arguments string will be set to 'error'.
   *
   * @param props the properties to serialize
   */
  public void setArguments(Properties props)
  {
    // Properties are stored as XML in ISO-8859-1; reading must use the same encoding or non-ASCII
    // text is garbled.
    String argString = null;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      props.storeToXML(byteStream, (String) null, PROP_ENCODING);
      argString = byteStream.toString(PROP_ENCODING);
    }
    catch(IOException ioe)
    {
      // On failure the literal "error" is stored, which getArgumentsAsProperties then reads as
      // empty properties.
      argString = "error";
    }

    setArguments(argString);
  }

  /**
   * Get the properties object from the arguments.
   *
   * @return the properties object, or an empty properties object if an error occurs during deserialization
   */
  public Properties getArgumentsAsProperties()
  {
    Properties props = new Properties();
    try
    {
      // Any parse failure, including plain or serialized arguments, yields empty properties rather
      // than an exception.
      props.loadFromXML(new ByteArrayInputStream((getArguments().getBytes(PROP_ENCODING))));
    }
    catch(Exception e)
    {
      // do nothing.
    }
    return props;
  }

  /**
   * Gets the results of the queued task.
   *
   * @return results of the queued task
   */
  public String getPersistentResults()
  {
    return _bbAttributes.getSafeString(QueueTaskDef.RESULTS);
  }

  /**
   * Resolves an embedded "bundle|key" results value, such as the incomplete message set on
   * recovery, into text.
   */
  public String getResults()
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentResults());
  }

  /**
   * Sets the results of the queued task.
   *
   * @param  results of the queued task
   */
  public void setResults(String strResults)
  {
    _bbAttributes.setString(QueueTaskDef.RESULTS, strResults);
  }

  /**
   * Gets the course id for the queued task.
   *
   * @return  course id for the queued task
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId(QueueTaskDef.COURSEID);
  }

  /**
   * Sets the course id for the queued task.
   *
   * @param  course id for the queued task
   */
  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId(QueueTaskDef.COURSEID, courseId);
  }

  /**
   * Gets the displayable type name.
   *
   * @return  displayable type name
   */
  public String getDisplayableType()
  {
    return QueuedTaskManagerFactory.getInstance().getOperationDisplayName(getType());
  }

  /**
   * Gets the progress.
   *
   * @return  progress
   */
  public int getProgress()
  {
    Integer progress = _bbAttributes.getInteger(QueueTaskDef.PROGRESS);
    // A missing value reads as 0.
    if(progress == null)
    {
      return 0;
    }

    return progress.intValue();
  }

  /**
   * Sets the percentage done for this task.
   *
   * @param  progress percent complete
   */
  public void setProgress(int progress)
  {
    _bbAttributes.setInteger(QueueTaskDef.PROGRESS, progress);
  }

  /**
   * Gets the displayable status name.
   *
   * @return  displayable status name
   */
  public String getDisplayableStatus()
  {
    // Any status outside the listed ones falls through to the "unknown" label.
    Status status = getStatus();
    if(status == Status.WAITING)
    {
      return buildMessage("platform|platform.queuetask.status.waiting");
    }
    else if(status == Status.ASSIGNED)
    {
      return buildMessage("platform|platform.queuetask.status.assigned");
    }
    else if(status == Status.RUNNING)
    {
      return buildMessage("platform|platform.queuetask.status.running");
    }
    else if(status == Status.COMPLETE)
    {
      return buildMessage("platform|platform.queuetask.status.complete");
    }
    else if(status == Status.INCOMPLETE)
    {
      return buildMessage("platform|platform.queuetask.status.incomplete");
    }
    else if(status == Status.COMPLETE_ERRORS)
    {
      return buildMessage("platform|platform.queuetask.status.complete.errors");
    }

    return buildMessage("platform|platform.queuetask.status.unknown");
  }

  /**
   * Gets the displayable created date. A blank will display if date not set.
   *
   * @return  the displayable created date
   */
  public String getDisplayableCreatedDate()
  {
    return getDisplayableCalendar(getCreatedDate(), "");
  }

  /**
   * Gets the displayable start date. If the date is not set, the specified string will be set.
   *
   * @param  strIfNull the string to return if the date is null
   * @return  the displayable start date
   */
  public String getDisplayableStartDate(String strIfNull)
  {
    return getDisplayableCalendar(getStartDate(), strIfNull);
  }

  /**
   * Gets the displayable end date. If the date is not set, the specified string will be set.
   *
   * @param  strIfNull the string to return if the date is null
   * @return  the displayable end date
   */
  public String getDisplayableEndDate(String strIfNull)
  {
    return getDisplayableCalendar(getEndDate(), strIfNull);
  }

  /**
   * Gets a displayable date.
   *
   * @param  cal calendar
   * @param  strIfNull string value to use if the calendar param is null
   * @return  the displayable date
   */
  private String getDisplayableCalendar(Calendar cal, String strIfNull)
  {
    if(cal == null)
    {
      return strIfNull;
    }

    try
    {
      // Formatting failures fall back to strIfNull, so display never throws.
      return LocaleManagerFactory.getInstance().getLocale().formatDateTime(cal.getTime(),
                                                                           BbLocale.Date.SHORT, BbLocale.Time.SHORT

      );
    }
    catch(Exception ex)
    {
    }

    return strIfNull;
  }

  /**
   * Returns true if the item can be removed. This is very simple; it just
   * checks to see if the status in one of the final statuses.
   *
   * @return true if the item can be removed
   */
  public boolean isRemovable()
  {
    // Only the final statuses count; WAITING, ASSIGNED and RUNNING tasks may still be acted on.
    return (getStatus() == Status.COMPLETE ||
      getStatus() == Status.INCOMPLETE ||
      getStatus() == Status.COMPLETE_ERRORS);
  }

  private String buildMessage(String key)
  {
    return LocalizationUtil.getEmbeddedBundleString(key);
  }

  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    ConstraintViolation [] violations = ValidatorFactory.getInstance().validate(this);
    // Length violations from the @Length getters are added under "maxlength"; this alone does not
    // throw, since only warnings are checked below.
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());

    if(StringUtil.isEmpty(getPersistentTitle()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Title value must be set."));
    }

    if(StringUtil.isEmpty(getEntryNode()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "EntryNode value must be set."));
    }

    // The placeholder type counts as unset.
    if(StringUtil.isEmpty(getType()) || "NullQueuedOperation".equals(getType()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Type value must be set."));
    }

    // All missing fields are collected before throwing, so one exception reports every one.
    if(ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("data_validation");
  }

  /**
   * Comparator that compares by type
   */
  public static class TypeComparator implements Comparator<QueueTask>
  {
    @Override
    public int compare(QueueTask qt1, QueueTask qt2)
    {
      // Sorts by localized display name, so order depends on the current locale.
      String type1 = _qtm.getOperationDisplayName(qt1.getType());
      String type2 = _qtm.getOperationDisplayName(qt2.getType());
      return type1.compareTo(type2);
    }

    /**
     * The manager is fetched once, when the comparator is built.
     */
    private final QueuedTaskManager _qtm = QueuedTaskManagerFactory.getInstance();
  }

  /**
   * Comparator that compares by status. Status are sorted in the following order: (waiting, assigned, running, complete, incomplete);
   * any other status sorts before these.
   */
  public static class StatusComparator implements Comparator<QueueTask>, Serializable
  {
    private static final long serialVersionUID = 4052198133488368156L;

    @Override
    public int compare(QueueTask qt1, QueueTask qt2)
    {
      Integer status1 = getStatusSortValue(qt1);
      Integer status2 = getStatusSortValue(qt2);
      return status1.compareTo(status2);
    }

    /**
     * COMPLETE_ERRORS gets 0 and sorts before WAITING, as does null.
     */
    private Integer getStatusSortValue(QueueTask qt)
    {
      if(qt.getStatus() == Status.WAITING)
      {
        return 1;
      }
      else if(qt.getStatus() == Status.ASSIGNED)
      {
        return 2;
      }
      else if(qt.getStatus() == Status.RUNNING)
      {
        return 3;
      }
      else if(qt.getStatus() == Status.COMPLETE)
      {
        return 4;
      }
      else if(qt.getStatus() == Status.INCOMPLETE)
      {
        return 5;
      }
      return 0;
    }
  }

  /**
   * QueueTask Status
   */
  @EnumValueMapping(values = {"W", "A", "R", "C", "E", "I"})
  public static enum Status
  {
    WAITING,
    ASSIGNED,
    RUNNING,
    COMPLETE,
    COMPLETE_ERRORS,
    INCOMPLETE;

    public static final Status DEFAULT = WAITING;
  }
  /**
   * Shared by setArguments(Properties) and getArgumentsAsProperties so both sides agree.
   */
  static final String PROP_ENCODING = "ISO-8859-1";

  public static final DataType DATA_TYPE = new DataType(QueueTask.class);
}
