package blackboard.platform.plugin;

import java.util.concurrent.Callable;

/**
 * Tracks the plug-in that the current thread works for. A plug-in is pinned by vendor id and
 * handle, or by the context path of its web application, and resolved through the
 * {@link PlugInManager} when asked for.
 */
public final class PlugInUtilEx
{
  /**
   * What is pinned on a thread: either vendor id and handle, or a context path.
   */
  private static final class Pin
  {
    private final String _vendorId;
    private final String _handle;
    private final String _contextPath;

    private Pin(String vendorId, String handle, String contextPath)
    {
      _vendorId = vendorId;
      _handle = handle;
      _contextPath = contextPath;
    }

    /**
     * Resolved on each request, so the result follows the manager's cache and is null once the
     * plug-in is gone.
     */
    private PlugIn resolve()
    {
      PlugInManager manager = PlugInManagerFactory.getInstance();
      // A context path takes precedence; the vendor-id overload leaves it null so the pair is
      // used.
      if (_contextPath != null)
      {
        return manager.getPlugIn(_contextPath);
      }
      return manager.getPlugIn(_vendorId, _handle);
    }
  }

  /**
   * A pin stays on the thread until cleared or replaced, so pooled threads carry it into later
   * work unless clearCurrentPlugIn runs.
   */
  private static final ThreadLocal<Pin> CURRENT = new ThreadLocal<>();

  private PlugInUtilEx()
  {
  }

  /**
   * @return the plug-in pinned on this thread, or null when none is pinned or the pinned one is
   *         not installed
   */
  public static PlugIn getCurrentPlugIn()
  {
    Pin pin = CURRENT.get();
    return pin == null ? null : pin.resolve();
  }

  /**
   * Pins the plug-in with the given vendor id and handle on this thread.
   */
  public static void setCurrentPlugIn(String vendorId, String handle)
  {
    CURRENT.set(new Pin(vendorId, handle, null));
  }

  /**
   * Pins the plug-in whose web application has the given context path on this thread; a path of
   * no plug-in (such as the root context "") pins nothing that resolves.
   */
  public static void setCurrentPlugIn(String contextPath)
  {
    CURRENT.set(new Pin(null, null, contextPath));
  }

  /**
   * Removes the pin of this thread.
   */
  public static void clearCurrentPlugIn()
  {
    CURRENT.remove();
  }

  /**
   * Runs the call with the given plug-in pinned and the given class loader as the thread's context
   * class loader; both are restored afterwards.
   *
   * @param call the work to run
   * @param vendorId vendor id of the plug-in to pin
   * @param handle handle of the plug-in to pin
   * @param classLoader context class loader for the call; null keeps the current one
   * @return what the call returns
   * @throws Exception whatever the call throws
   */
  public static <T> T callWithCurrentPlugInAndContextClassLoader(Callable<T> call, String vendorId, String handle,
                                                                 ClassLoader classLoader)
    throws Exception
  {
    Thread thread = Thread.currentThread();
    // Both are saved before anything changes, so nested calls restore the outer pin and loader
    // instead of clearing them.
    Pin previousPin = CURRENT.get();
    ClassLoader previousLoader = thread.getContextClassLoader();
    CURRENT.set(new Pin(vendorId, handle, null));
    if (classLoader != null)
    {
      thread.setContextClassLoader(classLoader);
    }
    try
    {
      return call.call();
    }
    finally
    {
      // Restored even when no loader was given, which then resets the unchanged one.
      thread.setContextClassLoader(previousLoader);
      // remove() instead of set(null), so a thread that had no pin is left with no entry.
      if (previousPin == null)
      {
        CURRENT.remove();
      }
      else
      {
        CURRENT.set(previousPin);
      }
    }
  }
}
