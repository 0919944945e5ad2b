package blackboard.platform.queue;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.platform.queue.persist.QueueTaskLimitsDAO;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs {@link QueuedOperation queued operations} in the background.
 * <p>
 * A task ({@link QueueTask}) names the type code of its operation; the operation is the extension
 * of the point {@value QueuedOperation#EXTENSION_POINT} with that type code, of which each task
 * gets its own instance. {@link #addTask(QueueTask)} saves the task as waiting and hands it to a
 * pool of worker threads (setting <code>blackboard.service.queue.param.threads</code>, default 2).
 * A worker marks the task running, runs the operation in a context of the task's virtual
 * installation, and saves its outcome. A type with a concurrency limit ({@link QueueTaskLimitsDAO})
 * runs at most that many tasks at once on this node. On first use, tasks that this node left running or
 * assigned are recovered through their operations, and its waiting tasks are queued again.
 */
public class QueuedTaskManager
{
  /** Setting for the number of worker threads. */
  public static final String PARAM_THREADS = "blackboard.service.queue.param.threads";

  /**
   * Used when the setting is missing, empty or not a number.
   */
  private static final int DEFAULT_THREADS = 2;

  /**
   * A task together with the virtual installation it belongs to.
   */
  public static class InternalQueueTask
  {
    private final QueueTask _task;
    private final VirtualInstallation _vi;

    public InternalQueueTask( QueueTask task, VirtualInstallation vi )
    {
      _task = task;
      _vi = vi;
    }

    public QueueTask getQueueTask()
    {
      return _task;
    }

    public VirtualInstallation getVirtualInstallation()
    {
      return _vi;
    }
  }

  /**
   * Host name of this machine. Tasks record it as their entry and process node, and recovery loads
   * tasks by it.
   */
  private final String _nodeName;
  private final ExecutorService _executor;
  /** Ids of the tasks this node has claimed and not yet finished. */
  private final Set<Id> _claimed = ConcurrentHashMap.newKeySet();
  /** Run slots of the task types that have a concurrency limit. */
  private final Map<String, java.util.Optional<Semaphore>> _slotsByType = new ConcurrentHashMap<>();

  /**
   * Delay before a task held back by its type's limit tries again.
   */
  private static final long RETRY_DELAY_SECONDS = 5;

  protected QueuedTaskManager()
  {
    _nodeName = findNodeName();
    // The pool size is fixed here; changing the setting later does not resize this manager's pool.
    _executor = Executors.newFixedThreadPool( getThreadCount(), new WorkerThreadFactory() );
  }

  // ============== strings ===============

  /**
   * @return the message of the bundle in the locale (the default locale when empty)
   */
  public static String buildString( String localeStr, String bundleName, String key )
  {
    return getBundle( localeStr, bundleName ).getString( key );
  }

  /**
   * @return the message of the bundle in the locale, filled with the parameters
   */
  public static String buildString( String localeStr, String bundleName, String key, Object[] parameters )
  {
    return getBundle( localeStr, bundleName ).getString( key, parameters );
  }

  private static BbResourceBundle getBundle( String localeStr, String bundleName )
  {
    // An empty locale means the bundle manager's default locale.
    return StringUtil.isEmpty( localeStr ) ? BundleManagerFactory.getInstance().getBundle( bundleName )
                                           : BundleManagerFactory.getInstance().getBundle( bundleName, localeStr );
  }

  // ============== adding and running ===============

  /**
   * Saves the task as waiting (in the virtual installation of the current context) and queues it.
   */
  public void addTask( QueueTask task ) throws PersistenceException, blackboard.data.ValidationException
  {
    VirtualInstallation vi = currentVirtualInstallation();
    task.setStatus( QueueTask.Status.WAITING );
    // An entry node that is already set is kept. Recovery queues waiting tasks again on their
    // entry node.
    if ( StringUtil.isEmpty( task.getEntryNode() ) )
    {
      task.setEntryNode( _nodeName );
    }
    // An unset initiator takes the current context's user, when there is one.
    if ( task.getInitiatorUserId() == null || !task.getInitiatorUserId().isSet() )
    {
      Id userId = currentUserId();
      if ( userId != null )
      {
        task.setInitiatorUserId( userId );
      }
    }
    // Save before queueing: the worker reloads the task by id and runs it only if it is stored as
    // waiting or assigned.
    getPersister( vi ).persist( task );
    schedule( new InternalQueueTask( task, vi ) );
  }

  /**
   * Runs the task now on a worker thread, unless it already runs.
   *
   * @return completes when the task has finished (at once when another worker runs it)
   */
  public CompletableFuture<Void> runTaskImmediately( Id taskId )
  {
    VirtualInstallation vi = currentVirtualInstallation();
    QueueTask task;
    try
    {
      // The installation is taken from the caller's context now. The worker sets it again as its
      // own context.
      task = getLoader( vi ).loadById( taskId );
    }
    catch ( PersistenceException e )
    {
      // A load failure is returned through the future instead of being thrown.
      CompletableFuture<Void> failed = new CompletableFuture<>();
      failed.completeExceptionally( e );
      return failed;
    }
    InternalQueueTask iTask = new InternalQueueTask( task, vi );
    // Same claim and limit checks as a queued task, so a task already claimed on this node is not
    // run twice.
    return CompletableFuture.runAsync( () -> runIfUnclaimed( iTask ), _executor );
  }

  /**
   * @return the display name of the operation of the type, or the type code when there is no
   *         such operation
   */
  public String getOperationDisplayName( String typeCode )
  {
    QueuedOperation op = findOperation( typeCode );
    if ( op == null )
    {
      return typeCode;
    }
    // An operation without a display name also falls back to the type code.
    String name = op.getDisplayName();
    return StringUtil.isEmpty( name ) ? typeCode : name;
  }

  /**
   * Tells the initiator of the task how it ended. The outcome goes to the platform log, with the
   * operation's summary in the platform's default locale.
   */
  public void notifyUser( InternalQueueTask iTask, QueuedOperation op )
  {
    QueueTask task = iTask.getQueueTask();
    String summary;
    // If the operation cannot give a summary, the task's stored results are logged instead.
    try
    {
      summary = op.getStatusSummary( null );
    }
    catch ( RuntimeException e )
    {
      summary = task.getResults();
    }
    LogServiceFactory.getInstance().logInfo( "Queued task '" + task.getTitle() + "' (" + task.getType() + ") of user "
                                             + ( task.getInitiatorUserId() == null ? "(none)"
                                                                                   : task.getInitiatorUserId().toExternalString() )
                                             + " ended " + task.getStatus() + ": " + summary );
  }

  private void schedule( InternalQueueTask iTask )
  {
    // Returns at once; the task runs when a worker thread is free.
    _executor.execute( () -> runIfUnclaimed( iTask ) );
  }

  private void runIfUnclaimed( InternalQueueTask iTask )
  {
    Id id = iTask.getQueueTask().getId();
    // Claim by id: while one worker holds the task, any other run of it on this node returns
    // without doing anything.
    if ( !_claimed.add( id ) )
    {
      return;
    }
    String type = iTask.getQueueTask().getType();
    Semaphore slots = getSlots( type );
    // A task over its type's limit gives up its claim, so another path may run it meanwhile. It
    // retries after RETRY_DELAY_SECONDS without holding a worker thread during the wait.
    if ( slots != null && !slots.tryAcquire() )
    {
      // the type runs as often as its limit allows: try again a little later
      _claimed.remove( id );
      CompletableFuture.runAsync( () -> runIfUnclaimed( iTask ),
                                  CompletableFuture.delayedExecutor( RETRY_DELAY_SECONDS, TimeUnit.SECONDS, _executor ) );
      return;
    }
    try
    {
      runTask( iTask );
    }
    finally
    {
      // Slot and claim are released even when runTask throws, so the type's capacity is never
      // lost.
      if ( slots != null )
      {
        slots.release();
      }
      _claimed.remove( id );
    }
  }

  /**
   * @return the run slots of the type ({@link QueueTaskLimitsDAO}), {@code null} when the type has
   *         no limit
   */
  private Semaphore getSlots( String type )
  {
    if ( type == null )
    {
      return null;
    }
    // A ConcurrentHashMap cannot hold null, so "no limit" is cached as an empty Optional. The
    // limit is read once per type for this manager's lifetime, and a failed read is also cached as
    // no limit.
    return _slotsByType.computeIfAbsent( type, t -> {
      try
      {
        // A limit below 1 still allows one task at a time: 0 gives one slot.
        return java.util.Optional.of( new Semaphore( Math.max( 1, QueueTaskLimitsDAO.Factory.getInstance().getTaskTypeLimit( t ) ) ) );
      }
      catch ( KeyNotFoundException e )
      {
        return java.util.Optional.<Semaphore> empty();
      }
      catch ( RuntimeException e )
      {
        LogServiceFactory.getInstance().logWarning( "Could not read the concurrency limit of " + t, e );
        return java.util.Optional.<Semaphore> empty();
      }
    } ).orElse( null );
  }

  /**
   * Runs one task: marks it running, runs its operation and saves the outcome.
   */
  protected void runTask( InternalQueueTask iTask )
  {
    QueueTask task = iTask.getQueueTask();
    ContextManager cm = ContextManagerFactory.getInstance();
    // The worker thread takes the task's installation as its context. The finally block releases
    // it so the pooled thread does not keep it.
    cm.setContext( iTask.getVirtualInstallation() );
    try
    {
      QueueTaskDbPersister persister = getPersister( iTask.getVirtualInstallation() );
      // reload: the task may have finished or been removed since it was queued
      QueueTask current;
      try
      {
        current = getLoader( iTask.getVirtualInstallation() ).loadById( task.getId() );
      }
      catch ( KeyNotFoundException e )
      {
        return;
      }
      // Only waiting or assigned tasks run, so a task queued twice, or finished meanwhile, is not
      // run again.
      if ( current.getStatus() != QueueTask.Status.WAITING && current.getStatus() != QueueTask.Status.ASSIGNED )
      {
        return;
      }
      task = current;
      iTask = new InternalQueueTask( task, iTask.getVirtualInstallation() );

      QueuedOperation op = findOperation( task.getType() );
      if ( op == null )
      {
        // Ends as completed with errors and is saved, so it is not picked up again.
        task.setStatus( QueueTask.Status.COMPLETE_ERRORS );
        task.setResults( "No queued operation for type " + task.getType() );
        task.setEndDate( Calendar.getInstance() );
        persister.persist( task );
        return;
      }

      // Priority applies to this thread and is reset to STANDARD in finally, because pool threads
      // are reused.
      ConnectionManager.getDefaultInstance().setThreadPriority( op.getDatabasePriority() );
      // If init throws, the outer catch logs it and the stored status is left unchanged.
      op.init( task );
      task.setStatus( QueueTask.Status.RUNNING );
      task.setProcessNode( _nodeName );
      task.setStartDate( Calendar.getInstance() );
      // Saved as running with this node as process node before executing, so recovery on this node
      // finds the task if execution never ends.
      persister.persist( task );
      op.setStatus( QueueTask.Status.RUNNING );

      boolean failed = false;
      String results;
      try
      {
        results = op.execute();
        QueueTask.Status status = op.getStatus();
        // An operation that leaves its status null or RUNNING counts as complete. Any other status
        // it sets is kept.
        task.setStatus( status == null || status == QueueTask.Status.RUNNING ? QueueTask.Status.COMPLETE : status );
      }
      catch ( InterruptedException e )
      {
        // Restores the interrupt flag (e.g. set by shutdownNow) and ends the task as incomplete.
        Thread.currentThread().interrupt();
        failed = true;
        results = "platform|platform.queuetask.msg.incomplete";
        task.setStatus( QueueTask.Status.INCOMPLETE );
      }
      catch ( Exception e )
      {
        failed = true;
        LogServiceFactory.getInstance().logError( "Queued task " + task.getTitle() + " failed", e );
        results = e.getMessage();
        task.setStatus( QueueTask.Status.COMPLETE_ERRORS );
      }
      task.setResults( results );
      task.setEndDate( Calendar.getInstance() );

      // Deleted whenever the operation asks for it, or on failure unless it keeps failed tasks.
      // Otherwise the outcome is saved.
      if ( op.isDeleteTaskImmediately() || ( failed && !op.isKeepTaskOnException() ) )
      {
        persister.deleteById( task.getId() );
      }
      else
      {
        persister.persist( task );
      }
      if ( op.isEmailEnabled() )
      {
        // Only operations with email enabled report the outcome through notifyUser.
        notifyUser( iTask, op );
      }
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logError( "Could not run queued task " + task.getTitle(), e );
    }
    finally
    {
      // Connections the task left open on this thread are released before the thread takes another
      // task.
      BbDatabase.releaseAllConnectionsOnThreadAndLogLeaks( "queued task " + task.getTitle() );
      try
      {
        ConnectionManager.getDefaultInstance().setThreadPriority( ConnectionManager.Priority.STANDARD );
      }
      catch ( RuntimeException e )
      {
        // no database registered any more
      }
      cm.releaseContext();
    }
  }

  // ============== start-up recovery ===============

  /**
   * Recovers the tasks this node left running or assigned (through their operations) and queues
   * its waiting tasks again.
   */
  protected void recover()
  {
    VirtualInstallation vi;
    try
    {
      vi = currentVirtualInstallation();
    }
    catch ( RuntimeException e )
    {
      // Without an installation nothing is recovered, and the method returns without throwing.
      LogServiceFactory.getInstance().logWarning( "Queued tasks not recovered: no virtual installation", e );
      return;
    }
    try
    {
      QueueTaskDbLoader loader = getLoader( vi );
      // Running and assigned tasks are loaded by process node, waiting ones by entry node.
      for ( QueueTask.Status status : new QueueTask.Status[] { QueueTask.Status.RUNNING, QueueTask.Status.ASSIGNED } )
      {
        for ( QueueTask task : loader.loadByProcessingNodeAndStatus( _nodeName, status ) )
        {
          QueuedOperation op = findOperation( task.getType() );
          // Tasks of unknown types are left as they are.
          if ( op != null )
          {
            // Each recovered task gets a fresh operation, initialized with it before
            // recoverDuringStartup.
            op.init( task );
            op.recoverDuringStartup( new InternalQueueTask( task, vi ) );
          }
        }
      }
      for ( QueueTask task : loader.loadByEntryNodeAndStatus( _nodeName, QueueTask.Status.WAITING ) )
      {
        // Re-queued through the normal path, so the claim and status checks keep a task from
        // running twice on this node.
        schedule( new InternalQueueTask( task, vi ) );
      }
    }
    catch ( PersistenceException e )
    {
      LogServiceFactory.getInstance().logError( "Could not recover queued tasks", e );
    }
  }

  /**
   * Stops the workers; running operations are interrupted.
   */
  public void shutdown()
  {
    // Interrupts running operations. Queued tasks not yet started are dropped from memory but stay
    // waiting in the database, where recovery queues them again.
    _executor.shutdownNow();
  }

  // ============== helpers ===============

  /**
   * @return a new instance of the operation with the type code, {@code null} when there is none
   */
  protected QueuedOperation findOperation( String typeCode )
  {
    if ( typeCode == null )
    {
      return null;
    }
    // Registry instances are only used to match the type code.
    Collection<QueuedOperation> ops = ExtensionRegistryFactory.getInstance().getExtensions( QueuedOperation.EXTENSION_POINT );
    for ( QueuedOperation op : ops )
    {
      if ( typeCode.equals( op.getTypeCode() ) )
      {
        try
        {
          // Each call creates a new instance, so tasks do not share operation state. The class
          // needs a no-argument constructor, or null is returned.
          return op.getClass().getDeclaredConstructor().newInstance();
        }
        catch ( ReflectiveOperationException e )
        {
          LogServiceFactory.getInstance().logError( "Cannot create queued operation " + op.getClass().getName(), e );
          return null;
        }
      }
    }
    return null;
  }

  private static QueueTaskDbPersister getPersister( VirtualInstallation vi ) throws PersistenceException
  {
    return (QueueTaskDbPersister) getPersistenceManager( vi ).getPersister( QueueTaskDbPersister.TYPE );
  }

  private static QueueTaskDbLoader getLoader( VirtualInstallation vi ) throws PersistenceException
  {
    return (QueueTaskDbLoader) getPersistenceManager( vi ).getLoader( QueueTaskDbLoader.TYPE );
  }

  private static BbPersistenceManager getPersistenceManager( VirtualInstallation vi ) throws PersistenceException
  {
    try
    {
      return BbPersistenceManager.getInstance( vi );
    }
    catch ( InitializationException e )
    {
      // Wraps the start-up failure so callers handle a single exception type.
      throw new PersistenceException( "No persistence manager for " + vi.getBbUid(), e );
    }
  }

  private static VirtualInstallation currentVirtualInstallation()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    // Falls back to the default installation when no context is set, the context fails, or it has
    // no installation.
    if ( cm.isContextSet() )
    {
      try
      {
        VirtualInstallation vi = cm.getContext().getVirtualInstallation();
        if ( vi != null )
        {
          return vi;
        }
      }
      catch ( Exception e )
      {
        // no usable context: the default installation
      }
    }
    return VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
  }

  private static Id currentUserId()
  {
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      // Null when there is no context or reading it fails.
      return cm.isContextSet() ? cm.getContext().getUserId() : null;
    }
    catch ( Exception e )
    {
      return null;
    }
  }

  private static int getThreadCount()
  {
    try
    {
      String value = ConfigurationServiceFactory.getInstance().getBbProperty( PARAM_THREADS );
      if ( StringUtil.notEmpty( value ) )
      {
        // Values below 1 become 1, e.g. "0" gives one thread. A non-number falls back to the
        // default, since NumberFormatException is a RuntimeException.
        return Math.max( 1, Integer.parseInt( value.trim() ) );
      }
    }
    catch ( RuntimeException e )
    {
      // no configuration: default
    }
    return DEFAULT_THREADS;
  }

  private static String findNodeName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch ( UnknownHostException e )
    {
      return "localhost";
    }
  }

  /** Daemon worker threads named after the queue. */
  private static final class WorkerThreadFactory implements ThreadFactory
  {
    private final AtomicInteger _count = new AtomicInteger();

    @Override
    public Thread newThread( Runnable r )
    {
      // Names count from 1: QueuedTaskWorker-1, QueuedTaskWorker-2, and so on.
      Thread t = new Thread( r, "QueuedTaskWorker-" + _count.incrementAndGet() );
      // Daemon threads do not keep the JVM alive at exit.
      t.setDaemon( true );
      return t;
    }
  }

  /**
   * Returns the latest queued task of a course: the task that the course records as its last
   * import (Course.getImportTaskId()).
   *
   * @return the task, or null when the course records none or the task is gone
   */
  public static QueueTask getLatestTaskByCourse( blackboard.data.course.Course course ) throws PersistenceException
  {
    // A missing or invalid import task id gives null without a lookup.
    if ( course == null || !Id.isValid( course.getImportTaskId() ) )
    {
      return null;
    }
    try
    {
      // Looked up in the current context's installation, or in the default one.
      return getLoader( currentVirtualInstallation() ).loadById( course.getImportTaskId() );
    }
    catch ( blackboard.persist.KeyNotFoundException e )
    {
      return null;
    }
  }
}
