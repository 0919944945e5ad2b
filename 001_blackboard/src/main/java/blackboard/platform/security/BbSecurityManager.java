package blackboard.platform.security;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtilEx;

import com.google.common.annotations.VisibleForTesting;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.PropertyPermission;

/**
 * Keeps a per-thread stack of context class loaders so set and restore calls pair up, and limits
 * who may replace the security manager.
 */
public class BbSecurityManager extends SecurityManager
{
  /**
   * Each thread keeps its own stack; the head is the loader currently expected on that thread.
   */
  private static final ThreadLocal<Deque<ClassLoader>> CONTEXT_CLASSLOADERS
    = new ThreadLocal<Deque<ClassLoader>>()
  {
    @Override
    protected Deque<ClassLoader> initialValue()
    {
      return new ArrayDeque<ClassLoader>();
    }
  };
  
  /**
   * Overridden to allow class loader permissions, restrict setting the security manager
   * for unsigned plug-ins and log writes of the DocumentBuilderFactory property.
   */
  @Override
  public void checkPermission(Permission perm)
  {
    if (perm instanceof RuntimePermission)
    {
      switch (perm.getName())
      {
        // Class loader lookups are allowed here without the normal policy check.
        case "getClassLoader":
          return;
        case "setContextClassLoader":
          // A stack holding only the primed entry means no pairing is in progress, so an outside
          // change invalidates it and it is dropped; the call is then allowed.
          if (CONTEXT_CLASSLOADERS.get().size() == 1)
            clearContextClassLoaders();
          return;
        case "setSecurityManager":
        case "createSecurityManager":
          // only allow signed plug-ins to set the security manager
          PlugIn currentPlugIn = PlugInUtilEx.getCurrentPlugIn();
  
          // With no current plug-in, or a signed one, the request goes on to the normal policy
          // check.
          if (currentPlugIn != null)
          {
            Boolean signed = currentPlugIn.isSigned();
  
            // A missing signed flag counts as unsigned.
            if (signed == null)
              signed = Boolean.FALSE;
  
            if (!signed.booleanValue())
            {
              // we have an unsigned plugin so let's not allow setting the security manager
              String error = String
                  .format("The following permission %s is not allowed for %s.", perm.toString(),
                      currentPlugIn.getUniqueHandle());
              LogServiceFactory.getInstance().logError(error);
              throw new AccessControlException(error, perm);
            }
          }

          break;
      }
    }
    else if (perm instanceof PropertyPermission)
    {
      final String actions = perm.getActions();
      if (actions != null && actions.contains("write")
        && "javax.xml.parsers.DocumentBuilderFactory".equals(perm.getName()))
      {
        // Log who is setting the property, singling out the known Wiris caller
        Exception e = new Exception();
        boolean foundWiris = false;
        for (StackTraceElement se : e.getStackTrace())
        {
          if ("com.wiris.std.Xml".equals(se.getClassName()))
          {
            foundWiris = true;
            break;
          }
        }
        if (foundWiris)
          LogServiceFactory.getInstance().logRecurringError("com.wiris.std.Xml is still incorrectly setting the javax.xml.parsers.DocumentBuilderFactory system property - See LRN-118484");
        else
          LogServiceFactory.getInstance().logRecurringError("Call stack setting the javax.xml.parsers.DocumentBuilderFactory property", e);
      }
    }

    // Every permission not returned early above still goes through the standard check, including
    // ones that were only logged.
    actuallyCheckPermission(perm);
  }
  
  @VisibleForTesting
  void actuallyCheckPermission(Permission perm)
  {
    super.checkPermission(perm);
  }
  
  public static ClassLoader getContextClassLoader()
  {
    return getContextClassLoader(Thread.currentThread());
  }
  
  @VisibleForTesting
  static ClassLoader getContextClassLoader(Thread thread)
  {
    // The stack is kept only while this class is the installed security manager; otherwise the
    // thread's loader is read directly.
    if (isSafeToCacheClassLoader(thread))
    {
      Deque<ClassLoader> classLoaders = CONTEXT_CLASSLOADERS.get();
      ClassLoader classLoader = classLoaders.peekFirst();
      if (null == classLoader)
      {
        classLoader = thread.getContextClassLoader();
        // The first read on a thread primes the stack with its current loader, which becomes the
        // base a later restore returns to.
        classLoaders.push(classLoader);
      }
      return classLoader;
    }
    else
      return thread.getContextClassLoader();
  }
  
  public static void setContextClassLoader(ClassLoader classLoader)
  {
    setContextClassLoader(classLoader, Thread.currentThread());
  }
  
  @VisibleForTesting
  static void setContextClassLoader(ClassLoader classLoader, Thread thread)
  {
    if (isSafeToCacheClassLoader(thread))
    {
      Deque<ClassLoader> classLoaders = CONTEXT_CLASSLOADERS.get();
      if (classLoaders.isEmpty())
      {
        // Prime the stack so we know what to restore to if a restore call is made
        getContextClassLoader(thread);
        // Only checked with assertions enabled; confirms the priming call pushed a base entry.
        assert !classLoaders.isEmpty() : "No classloader was cached by getContextClassLoader";
      }
      // Place the classloader we're about to set on top of our "stack"
      classLoaders.push(classLoader);
    }
    // The thread's loader is always set, whether or not the stack is kept.
    thread.setContextClassLoader(classLoader);
  }
  
  public static void restoreContextClassLoader(ClassLoader classLoader)
  {
    restoreContextClassLoader(classLoader, Thread.currentThread());
  }
  
  @VisibleForTesting
  static void restoreContextClassLoader(ClassLoader classLoader, Thread thread)
  {
    // We use this as a test for order of set/restore to detect if something which called
    // setContextClassLoader without going through BbSecurityManager has finally called these
    assert !isSafeToCacheClassLoader(thread) || CONTEXT_CLASSLOADERS.get().getFirst() == thread.getContextClassLoader()
        : "Out of order restore or there's an external modifier of the context class loader. Expected " + CONTEXT_CLASSLOADERS.get().getFirst()
        + " found " + thread.getContextClassLoader();
    
    // This call must come after the assert
    thread.setContextClassLoader(classLoader);
    if (isSafeToCacheClassLoader(thread)) // only clean up if safe to cache
    {
      Deque<ClassLoader> classLoaders = CONTEXT_CLASSLOADERS.get();
      // Pops the loader being left; the new head must be the loader being restored, e.g. after
      // priming with A and setting B, restoring A leaves A on top.
      classLoaders.removeFirst();
      // Throws NoSuchElementException if this pops the primed base, as happens with a restore that
      // had no matching set.
      ClassLoader expectedClassLoader = classLoaders.getFirst();
      if (expectedClassLoader != classLoader)
        throw new IllegalStateException("The classloader to be restored was not the last classloader set. Expected " + expectedClassLoader + ", set " + classLoader);
    }
  }
  
  private static boolean isSafeToCacheClassLoader(Thread thread)
  {
    // The thread argument is unused; the answer depends only on the installed security manager.
    return System.getSecurityManager() instanceof BbSecurityManager;
  }
  
  @VisibleForTesting
  static void clearContextClassLoaders()
  {
    CONTEXT_CLASSLOADERS.get().clear();
  }
}
