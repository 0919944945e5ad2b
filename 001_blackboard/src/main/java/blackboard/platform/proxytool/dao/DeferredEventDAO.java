package blackboard.platform.proxytool.dao;

import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the deferred events of each proxy tool (identified by vendor and program id) in a file
 * under the system data directory, so that events survive restarts and are shared by the nodes
 * that share that directory. A lock file guards each tool's event file.
 */
public final class DeferredEventDAO
{
  /**
   * One instance per process, so heldLocks covers every thread of that process.
   */
  private static final DeferredEventDAO INSTANCE = new DeferredEventDAO();

  /**
   * Directory under the system data directory that holds the event files.
   */
  public static final String DEFERRED_EVENTS_DIR = "proxytool_deferred_events";

  /**
   * Tools whose lock is held (or being taken) by a thread of this process, with the file lock once taken.
   */
  private final Map<String, FileLock> heldLocks = new HashMap<>();

  private DeferredEventDAO()
  {
  }

  public static DeferredEventDAO getInstance()
  {
    return INSTANCE;
  }

  private File getDirectory()
  {
    try
    {
      File dir = new File(FileSystemServiceFactory.getInstance().getVISystemDataDirectory(), DEFERRED_EVENTS_DIR);
      // Created on first use; after that the isDirectory check alone passes.
      if (!dir.isDirectory() && !dir.mkdirs())
      {
        throw new IllegalStateException("Cannot create " + dir);
      }
      return dir;
    }
    catch (IllegalStateException e)
    {
      // Rethrown as is, so that the failure to create the directory is not wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Deferred event directory not available", e);
    }
  }

  private File getEventFile(String vendorId, String programId)
  {
    // For example, vendor "v1" and program "p2" give "v1-p2.events" next to the lock file
    // "v1-p2.lock".
    return new File(getDirectory(), vendorId + "-" + programId + ".events");
  }

  /**
   * Takes the lock of the tool's event file, waiting while another process holds it.
   *
   * @return the lock, to be given back to {@link #unlockDeferredEvents(FileLock)}
   */
  public FileLock lockDeferredEvents(String vendorId, String programId)
  {
    String key = vendorId + "-" + programId;
    File lockFile = new File(getDirectory(), key + ".lock");
    synchronized (heldLocks)
    {
      while (heldLocks.containsKey(key))
      {
        try
        {
          heldLocks.wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while waiting for " + lockFile, e);
        }
      }
      // A null value reserves the key while the file lock is taken outside the monitor. Other
      // threads then wait here instead of blocking the monitor during a long lock().
      heldLocks.put(key, null);
    }
    FileLock lock = null;
    try
    {
      // The channel stays open as long as the lock is held; unlockDeferredEvents closes it.
      @SuppressWarnings("resource")
      FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
      // Blocks until no other process holds the lock file.
      lock = channel.lock();
      return lock;
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot lock " + lockFile, e);
    }
    finally
    {
      synchronized (heldLocks)
      {
        // On failure the reservation is dropped and waiters are woken; on success the lock is
        // recorded so that unlock can find the key by its value.
        if (lock == null)
        {
          heldLocks.remove(key);
          heldLocks.notifyAll();
        }
        else
        {
          heldLocks.put(key, lock);
        }
      }
    }
  }

  /**
   * Releases a lock taken by {@link #lockDeferredEvents(String, String)}; does nothing for null.
   */
  public void unlockDeferredEvents(FileLock lock)
  {
    if (lock == null)
    {
      return;
    }
    try
    {
      lock.release();
      // Only the channel is closed; the lock file stays for the next lock.
      lock.channel().close();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot release deferred event lock", e);
    }
    finally
    {
      synchronized (heldLocks)
      {
        // Removes by value because the lock does not carry its key.
        heldLocks.values().remove(lock);
        heldLocks.notifyAll();
      }
    }
  }

  /**
   * @return the stored events of the tool in the order they were saved; empty when there are none
   */
  @SuppressWarnings("unchecked")
  public List<DeferredEvent> loadDeferredEvents(String vendorId, String programId)
  {
    File file = getEventFile(vendorId, programId);
    // A missing file means no events; a mutable list is returned because saveDeferredEvent appends
    // to it.
    if (!file.exists())
    {
      return new ArrayList<>();
    }
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
    {
      // The file holds the single list written by writeEvents.
      return (List<DeferredEvent>) in.readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  private void writeEvents(File file, List<DeferredEvent> events) throws IOException
  {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      // Copied into an ArrayList, so the stored object is the same type whatever list was passed.
      out.writeObject(new ArrayList<>(events));
    }
  }

  /**
   * Appends an event to the tool's stored events and marks the tool as having pending events.
   *
   * @return true when the event was stored
   */
  public boolean saveDeferredEvent(String vendorId, String programId, DeferredEvent event, ProxyTool tool)
  {
    // The lock spans read, append and write, so saves from other threads or nodes do not drop each
    // other's events.
    FileLock lock = lockDeferredEvents(vendorId, programId);
    try
    {
      List<DeferredEvent> events = loadDeferredEvents(vendorId, programId);
      events.add(event);
      writeEvents(getEventFile(vendorId, programId), events);
      // The tool is saved only when the flag changes, not once per event.
      if (!tool.getPendingEventsInd())
      {
        tool.setPendingEventsInd(true);
        ProxyToolManagerFactory.getInstance().saveTool(tool);
      }
      return true;
    }
    catch (IOException e)
    {
      // A write failure reports false; a read failure throws an IllegalStateException from
      // loadDeferredEvents. Either way the lock is released.
      return false;
    }
    finally
    {
      unlockDeferredEvents(lock);
    }
  }

  /**
   * Removes all stored events of the tool and clears its pending-events flag. The caller holds the
   * tool's lock.
   */
  public void deleteDeferredEvents(String vendorId, String programId, ProxyTool tool)
  {
    File file = getEventFile(vendorId, programId);
    // A missing file is no error.
    if (file.exists() && !file.delete())
    {
      throw new IllegalStateException("Cannot delete " + file);
    }
    if (tool.getPendingEventsInd())
    {
      tool.setPendingEventsInd(false);
      ProxyToolManagerFactory.getInstance().saveTool(tool);
    }
  }
}
