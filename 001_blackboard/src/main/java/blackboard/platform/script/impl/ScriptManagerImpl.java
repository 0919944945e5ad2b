package blackboard.platform.script.impl;

import blackboard.platform.script.ScriptManager;
import blackboard.platform.script.ScriptingException;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the {@link ScriptManager} that uses Rhino as the JavaScript engine.
 */
public class ScriptManagerImpl implements ScriptManager
{

  /**
   * Internal cache used to store compiled scripts
   */
  private final LoadingCache<String, Script> _scriptCache;

  /**
   * The shared top level scope for Rhino.
   */
  private final Scriptable _sharedScope;

  /**
   * Constructor
   */
  public ScriptManagerImpl()
  {
    // Get the shared global scope as a prototype to have access to all
    // default globals. This will be used as the parent scope for each use
    // of the manager.
    Context cx = ContextFactory.getGlobal().enterContext();
    try
    {
      // Standard objects are built once here and shared as the prototype of every evaluation
      // scope, so they are never rebuilt per call.
      _sharedScope = cx.initStandardObjects();
    }
    finally
    {
      // Rhino contexts are bound to the entering thread; exit even on failure so this thread is
      // not left holding one.
      Context.exit();
    }

    final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();

    // Expire compiled scripts five minutes after last access
    builder.expireAfterAccess(5L, TimeUnit.MINUTES);

    // Keyed by the full script text, so two scripts differing only in whitespace compile and cache
    // separately.
    _scriptCache = builder.build(new CacheLoader<String, Script>() {

      /**
       * {@inheritDoc}
       */
      @Override
      public Script load(String script) throws Exception
      {
        return compile(script);
      }
    });
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object evalScript(String script, Map<String, Object> bindings) throws ScriptingException
  {
    // Enter the global static context
    Context cx = ContextFactory.getGlobal().enterContext();

    try
    {
      // Grab the compiled script or compile it.
      Script cs = _scriptCache.get(script);

      // Make a new variable scope based on the shared scope.
      Scriptable scope = cx.newObject(_sharedScope);
      // Globals resolve through the prototype while writes land on this object, so bindings from
      // one call never leak into the shared scope or another call.
      scope.setPrototype(_sharedScope);
      // A null parent makes this object the top-level scope for the script.
      scope.setParentScope(null);

      // Map the variables in
      for (Map.Entry<String, Object> binding : bindings.entrySet())
      {
        // Each binding is wrapped as a JavaScript object before being stored; a null map here
        // fails and is rethrown as ScriptingException.
        scope.put(binding.getKey(), scope, Context.toObject(binding.getValue(), scope));
      }

      // Perform the evaluation
      Object ret = cs.exec(cx, scope);

      // Maybe we have a printable wrapper?
      if (ret instanceof ScriptableObject && ((ScriptableObject) ret).getClassName().equals("String"))
      {
        // do it again but this time make sure it is a String
        ret = Context.jsToJava(ret, String.class);
      }
      else
      {
        // A String wrapper is converted to a Java String above; every other result gets the
        // generic conversion to a Java object.
        ret = Context.jsToJava(ret, Object.class);
      }

      return ret;
    }
    catch (Exception e)
    {
      // Compile failures surface from the cache wrapped in its own exception, and are wrapped
      // again here, so callers see one exception type.
      throw new ScriptingException(e);
    }
    finally
    {
      // Pairs with the enterContext above and runs on every path, including a failed cache load.
      Context.exit();
    }
  }


  /**
   * Compiles a script with the maximum optimization level.
   *
   * @param script The script to compile
   * @return The compiled script
   * @throws ScriptException
   */
  private static Script compile(String script) throws ScriptException
  {
    // Null cannot be a cache key or a source, so it fails before a context is entered.
    Preconditions.checkNotNull(script);

    Context cx = ContextFactory.getGlobal().enterContext();

    // Set the optimization level to the maximum and use JavaScript language version 1.7
    cx.setOptimizationLevel(9);
    // These settings apply to this entered context only, which is why compilation enters its own
    // rather than reusing the caller's.
    cx.setLanguageVersion(Context.VERSION_1_7);

    try
    {
      final String fileName = "<Unknown Source>";
      // Compiles with this class's own permissions rather than those of the calling code on the
      // stack.
      return AccessController.doPrivileged(new PrivilegedAction<Script>()
      {
        @Override
        public Script run()
        {
          try
          {
            return cx.compileReader(new StringReader(script), fileName, 1, null);
          }
          catch (final IOException e)
          {
            // PrivilegedAction cannot throw checked exceptions, so the IOException is wrapped and
            // unwrapped into ScriptException by the outer catch.
            throw new RuntimeException(e);
          }
        }
      });
    }
    catch (Exception e)
    {
      throw new ScriptException(e);
    }
    finally
    {
      Context.exit();
    }
  }

}
