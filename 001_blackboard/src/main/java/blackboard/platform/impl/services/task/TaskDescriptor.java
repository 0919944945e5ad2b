package blackboard.platform.impl.services.task;

import blackboard.db.ConnectionManager;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes one timer task for the {@link TaskManagerService}: its key, its class (or instance),
 * when it first runs and how often it repeats, and its own properties.
 * <p>
 * The system task config file lists the tasks to register at start-up:
 *
 * <pre>
 * &lt;tasks&gt;
 *   &lt;task key="bb.session.invalidation" class="blackboard.platform.session.impl.SessionInvalidationTask"
 *         delay="60000" period="300000" fixed-delay="true" db-priority="LOW"&gt;
 *     &lt;property name="chunkSize" value="1000"/&gt;
 *   &lt;/task&gt;
 * &lt;/tasks&gt;
 * </pre>
 *
 * delay and period are in milliseconds; without a period the task runs once; a negative period
 * registers the task without scheduling it. The key defaults to the class name, fixed-delay to
 * true. The properties time.range.start and time.range.end ("HH:mm") ask for a random first run in
 * that range of the day.
 */
public class TaskDescriptor
{
  /** Property of the start of the range for a random first run, "HH:mm". */
  public static final String TIME_RANGE_START = "time.range.start";

  /** Property of the end of the range for a random first run, "HH:mm". */
  public static final String TIME_RANGE_END = "time.range.end";

  private String _key;
  private String _className;
  private TimerTask _timerTask;
  /**
   * The delay defaults to 0 ms. The period defaults to null, which means a single run.
   */
  private Long _delay = 0L;
  private Long _period;
  private Calendar _calendar;
  private boolean _fixedDelay = true;
  private ConnectionManager.Priority _dbPriority;
  /**
   * Never null; setTaskProperties turns a null argument into an empty set.
   */
  private Properties _taskProperties = new Properties();

  /**
   * Reads the tasks of the system task config file.
   *
   * @param configFile the file, may be null or missing (then there are no tasks)
   * @return the descriptors in the order of the file
   * @throws IllegalStateException when the file cannot be read or holds an invalid entry
   */
  public static List<TaskDescriptor> parseConfigFile(File configFile)
  {
    List<TaskDescriptor> result = new ArrayList<TaskDescriptor>();
    // A null or missing file is not an error; it simply gives no tasks.
    if (configFile == null || !configFile.exists())
    {
      return result;
    }

    Document doc;
    try
    {
      // Any read or parse failure becomes an IllegalStateException that names the file.
      doc = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read the task config file " + configFile, e);
    }

    // getElementsByTagName finds task elements at any depth, not just direct children, and returns
    // them in document order.
    NodeList tasks = doc.getDocumentElement().getElementsByTagName("task");
    for (int i = 0; i < tasks.getLength(); i++)
    {
      // One invalid entry fails the whole file; no partial list is returned.
      result.add(parseTask((Element) tasks.item(i), configFile));
    }
    return result;
  }

  private static TaskDescriptor parseTask(Element element, File configFile)
  {
    TaskDescriptor td = new TaskDescriptor();
    // getAttribute returns an empty string for a missing attribute, so an absent class and a blank
    // class are refused alike.
    String className = element.getAttribute("class").trim();
    if (className.length() == 0)
    {
      throw new IllegalStateException("A task without a class in " + configFile);
    }
    td.setClassName(className);

    String key = element.getAttribute("key").trim();
    // The key defaults to the class name, so two entries with the same class and no key get the
    // same key.
    td.setKey(key.length() == 0 ? className : key);

    try
    {
      String delay = element.getAttribute("delay").trim();
      if (delay.length() > 0)
      {
        // Long.valueOf accepts a sign, so period="-1" registers the task without scheduling it.
        // Text that is not a number is caught below.
        td.setDelay(Long.valueOf(delay));
      }
      String period = element.getAttribute("period").trim();
      if (period.length() > 0)
      {
        td.setPeriod(Long.valueOf(period));
      }
    }
    catch (NumberFormatException e)
    {
      // The key is already set at this point, so the message names the task.
      throw new IllegalStateException("Invalid delay or period of task " + td.getKey() + " in " + configFile, e);
    }

    // Checked with hasAttribute so an absent attribute keeps the default true. parseBoolean reads
    // anything but "true" (in any case) as false, so "yes" gives false.
    if (element.hasAttribute("fixed-delay"))
    {
      td.setFixedDelay(Boolean.parseBoolean(element.getAttribute("fixed-delay").trim()));
    }
    String priority = element.getAttribute("db-priority").trim();
    if (priority.length() > 0)
    {
      // Upper-cased so the value matches the enum name regardless of the case written in the file.
      td.setDbPriority(ConnectionManager.Priority.valueOf(priority.toUpperCase()));
    }

    // Only direct property children are read, unlike the search for task elements.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && "property".equals(child.getNodeName()))
      {
        Element property = (Element) child;
        // A value attribute takes precedence over the text content. An attribute value is kept as
        // written, while text content is trimmed. A later property with the same name replaces an
        // earlier one.
        String value = property.hasAttribute("value") ? property.getAttribute("value")
                                                      : property.getTextContent().trim();
        td.getTaskProperties().setProperty(property.getAttribute("name").trim(), value);
      }
    }
    return td;
  }

  /**
   * @return the key the task is registered and scheduled under
   */
  public String getKey()
  {
    return _key;
  }

  public void setKey(String key)
  {
    _key = key;
  }

  /**
   * @return the name of the task's class
   */
  public String getClassName()
  {
    return _className;
  }

  public void setClassName(String className)
  {
    _className = className;
  }

  /**
   * Returns the task instance; when none was set, creates one from the class name (public
   * no-argument constructor) and keeps it.
   *
   * @throws TaskException when the class cannot be loaded, is not a TimerTask or cannot be created
   */
  public synchronized TimerTask getTimerTask()
    throws TaskException
  {
    // Created lazily once and then reused. The method is synchronized, so concurrent callers get
    // the same instance.
    if (_timerTask == null)
    {
      if (StringUtil.isEmpty(_className))
      {
        throw new TaskException("Task " + _key + " has neither a task instance nor a class name");
      }
      // LinkageError is caught as well, so a class with missing dependencies or a failing static
      // initializer also becomes a TaskException.
      try
      {
        // The subtype is checked before any instance is made, so no object of the wrong type is
        // ever created.
        Class<?> taskClass = Class.forName(_className, true, TaskDescriptor.class.getClassLoader());
        if (!TimerTask.class.isAssignableFrom(taskClass))
        {
          throw new TaskException("Task class " + _className + " is not a " + TimerTask.class.getName());
        }
        // getDeclaredConstructor also finds a constructor that is not public, but invoking one
        // that is not accessible throws IllegalAccessException, which is caught below.
        _timerTask = (TimerTask) taskClass.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException | LinkageError e)
      {
        throw new TaskException("Cannot create task " + _className, e);
      }
    }
    return _timerTask;
  }

  public synchronized void setTimerTask(TimerTask timerTask)
  {
    _timerTask = timerTask;
  }

  /**
   * @return milliseconds before the first run, or null
   */
  public Long getDelay()
  {
    return _delay;
  }

  public void setDelay(Long delay)
  {
    _delay = delay;
  }

  /**
   * @return milliseconds between runs; null for a single run, negative for a task that is not
   *         scheduled
   */
  public Long getPeriod()
  {
    return _period;
  }

  public void setPeriod(Long period)
  {
    _period = period;
  }

  /**
   * @return the time of the first run, which takes precedence over the delay; null when the delay
   *         applies
   */
  public Calendar getCalendar()
  {
    return _calendar;
  }

  public void setCalendar(Calendar calendar)
  {
    _calendar = calendar;
  }

  /**
   * @return true to repeat a period after the end of each run (Timer.schedule), false to keep a
   *         fixed rate (Timer.scheduleAtFixedRate)
   */
  public boolean isFixedDelay()
  {
    return _fixedDelay;
  }

  public void setFixedDelay(boolean fixedDelay)
  {
    _fixedDelay = fixedDelay;
  }

  /**
   * @return whether the first run is at a random time between the properties
   *         {@link #TIME_RANGE_START} and {@link #TIME_RANGE_END}
   */
  public boolean isRandomInitialization()
  {
    // Only the presence of both properties is checked here, not their "HH:mm" format.
    return _taskProperties.containsKey(TIME_RANGE_START) && _taskProperties.containsKey(TIME_RANGE_END);
  }

  /**
   * @return the database priority of the task's connections, or null for the standard one
   */
  public ConnectionManager.Priority getDbPriority()
  {
    return _dbPriority;
  }

  public void setDbPriority(ConnectionManager.Priority dbPriority)
  {
    _dbPriority = dbPriority;
  }

  /**
   * @return the task's own properties (never null; changes are kept)
   */
  public Properties getTaskProperties()
  {
    return _taskProperties;
  }

  public void setTaskProperties(Properties taskProperties)
  {
    // Null becomes an empty set, keeping the never-null rule of getTaskProperties.
    _taskProperties = taskProperties == null ? new Properties() : taskProperties;
  }

  @Override
  public String toString()
  {
    return "TaskDescriptor[" + _key + ", " + _className + ", delay=" + _delay + ", period=" + _period + "]";
  }
}
