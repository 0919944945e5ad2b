package blackboard.platform.course.recycle;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.StringUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * This is the model representation of an queued task for the recycler.
 * It is handed to the queue manager to perform an asynchronous recycle.
 */
public class RecycleTask extends BaseQueuedOperation
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(QueueTask task)
  {
    super.init(task);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute()
  {
    String results = "recycle.success";
    try
    {
      // Arguments come from the JSON written by queueTaskHelper, which stores the primary key
      // under "id" and the component names under "components".
      JSONObject args = JSONObject.fromObject(_task.getArguments());
      String courseIdKey = args.getString(ID_KEY);
      JSONArray components = args.getJSONArray(COMPONENTS_KEY);

      Id courseId = Id.generateId(Course.DATA_TYPE, courseIdKey);
      Course course = CourseManagerFactory.getInstance().getCourse(courseId);

      List<Id> contentIdList = new ArrayList<Id>();
      Recycler recycler = RecyclerFactory.newInstance(course);
      for(int index = 0; index < components.size(); index++)
      {
        String component = components.getString(index);
        // A value that is a valid primary key is taken as a content item id, and any other value
        // is taken as a component name. An unknown name makes valueOf throw, and the task then
        // ends as COMPLETE_ERRORS.
        if(!StringUtil.isEmpty(component) && PersistUtil.isValidPkId(component))
          contentIdList.add(Id.toId(Content.DATA_TYPE, component));
        else
        {
          Recycler.Component courseComponent = Recycler.Component.valueOf(component);
          recycler.addComponent(courseComponent);
          _components.add(courseComponent);
        }
      }
      // All content ids are added together as one CONTENT component, so CONTENT is listed once
      // however many items are given.
      if (contentIdList.size() > 0)
      {
        recycler.addComponent(Recycler.Component.CONTENT, contentIdList);
        _components.add(Recycler.Component.CONTENT);
      }

      List<RecycleError> errors = recycler.execute();
      if(errors.isEmpty())
        super._status = QueueTask.Status.COMPLETE;
      else
      {
        super._status = QueueTask.Status.COMPLETE_ERRORS;
        for(RecycleError error : errors)
        {
          LogServiceFactory.getInstance().logError("Recycle error: " + error.getMessage());
          _errorBuffer.append(error.getMessage()).append("\r\n");
        }

        // Any recycler error gives the same generic result key; the individual messages are kept
        // only in the log and in the error buffer.
        results = "recycler.unknown_error";
      }
    }
    catch(Exception ex)
    {
      //We will store the full message to the log and to the task's error buffer for the status detail
      LogServiceFactory.getInstance().logError("Recycle error:", ex);
      // A failure in parsing, lookup or execution still ends the task as completed, but with
      // errors, so the queue does not keep it as running.
      super._status = QueueTask.Status.COMPLETE_ERRORS;
      _errorBuffer.append(ex.getLocalizedMessage());
      results = "recycler.unknown_error";
    }
    // The result is a bundle-qualified key, for example "course!recycle.success".
    return "course!" + results;
  }

  /**
   * Helper method to generate a recycle task into the queue manager
   * @param course The course to recycle
   * @param components The list of components designated for recycle
   * @throws ValidationException If the task is invalid or otherwise fails to save
   * @throws PersistenceException If a data access error occurs
   */
  public static void queueTaskHelper(Course course, String[] components) throws ValidationException, PersistenceException
  {
    StringBuilder recycleTaskTitle = new StringBuilder();
    BbResourceBundle courseBundle = BundleManagerFactory.getInstance().getBundle("course");
    JSONObject args = new JSONObject();
    // The components array is stored as given; execute later classifies each entry as a content id
    // or a component name.
    args.put(COMPONENTS_KEY, components);
    args.put(ID_KEY, course.getId().toExternalString());
    // The readable course id is stored so that status messages can show it without loading the
    // course again.
    args.put(COURSE_ID_KEY, course.getCourseId());

    recycleTaskTitle.append(courseBundle.getString("recycle.task.title"));
    recycleTaskTitle.append(":").append(course.getCourseId());
    QueueTask task = new QueueTask();
    task.setTitle(recycleTaskTitle.toString());
    task.setArguments(args.toString());
    task.setType(TYPE_CODE);
    task.setCourseId(course.getId());
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());

    QueuedTaskManager queueManager = QueuedTaskManagerFactory.getInstance();
    queueManager.addTask(task);
    // This only sets the task id on the course object; the course itself is not saved here.
    course.setBulkDeleteTaskId(task.getId());
  }

  /**
   * Returns the task's display name.
   * 
   * @return String Display name.
   */
  @Override
  public String getDisplayName()
  {
    BbResourceBundle courseBundle = BundleManagerFactory.getInstance().getBundle("course");
    return courseBundle.getString("recycle.task.title");
  }

  /**
   * Get the type code of the task.
   *
   * @return String
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * Indicates whether the task should be deleted as soon as possible.
   * @return true if the task should be deleted immediately. 
   */
  @Override
  public boolean isDeleteTaskImmediately()
  {
    // Keeps the finished task so that its status detail can still be viewed.
    return false;
  }

  /**
   * Get a detailed status message from platform for the specified locale.
   *
   * @return String
   */
  @Override
  public String getStatusDetail(String strLocale)
  {
    StringWriter buffer = new StringWriter();
    JSONObject args = JSONObject.fromObject(_task.getArguments());
    String courseIdKey = args.getString(COURSE_ID_KEY);
    buffer.append(getDisplayName()).append(":").append(courseIdKey).append("\r\n");

    // _components and _errorBuffer are filled only by execute on this instance; if execute has not
    // run on it, both are empty.
    if(_task.getStatus() == QueueTask.Status.COMPLETE)
    {
      buffer.append(buildString(strLocale, "course", "recycle.success")).append("\r\n");
      buffer.append(buildString(strLocale, "course", "recycle.success.header")).append("\r\n");
      for(Recycler.Component c : _components)
      {
        buffer.append(c.getName()).append("\r\n");
      }
    }
    else
      buffer.append(buildString(strLocale, "course", "recycler.unknown_error")).append(":").append(_errorBuffer.toString());

    buffer.append("\n\n");
    return buffer.toString();
  }

  /**
   * Get a summarized status message from platform for the specified locale.
   *
   * @return String
   */
  @Override
  public String getStatusSummary(String strLocale)
  {
    StringWriter buffer = new StringWriter();
    JSONObject args = JSONObject.fromObject(_task.getArguments());
    String courseIdKey = args.getString(COURSE_ID_KEY);
    buffer.append(getDisplayName()).append(":").append(courseIdKey);
    return buffer.toString();
  }


  /**
   * Params passed as arguments
   */
  private static final String ID_KEY = "id";
  private static final String COMPONENTS_KEY = "components";
  private static final String COURSE_ID_KEY = "course_id_key";

  /**
   * The type code of this task.
   */
  public static final String TYPE_CODE = "RecycleTask";

  /**
   * The holders for display methods
   */
  private StringBuilder _errorBuffer = new StringBuilder();
  private List<Recycler.Component> _components = new ArrayList<Recycler.Component>();

}
