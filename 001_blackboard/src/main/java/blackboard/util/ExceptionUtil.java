package blackboard.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.annotations.VisibleForTesting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Exception Utilities
 */
public class ExceptionUtil
{
  /**
   * The cache is shared by all threads. A concurrency level of 1 and a load factor of 0.9 keep it
   * compact. Entries are replaced but never removed, so it holds one timestamp per distinct key.
   */
  private static final ConcurrentMap<RecurringErrorKey, Long> RECURRING_EXCEPTION_LOG_CACHE = new ConcurrentHashMap<>(16,
      0.9F, 1);

  /**
   * This method returns the stack trace for the {@code t} that is supplied.
   * 
   * @param t
   *          The Throwable object
   * @return The Exceptions stack trace as a String
   */
  public static final String getStackTrace(Throwable t)
  {
    StringWriter sw = null;
    PrintWriter pw = null;

    try
    {

      // Creating the writers inside the try lets the finally block close whatever was created.
      // PrintWriter is closed before the StringWriter it wraps.
      sw = new StringWriter();
      pw = new PrintWriter(sw);

      // A null throwable raises NullPointerException here.
      t.printStackTrace(pw);

      // The text is read before the finally block closes the writers. Closing a StringWriter does
      // not discard its contents.
      return sw.toString();
    }
    finally
    {
      IOUtil.silentClose(pw);
      IOUtil.silentClose(sw);
    }
  }

  /**
   * Get the root cause of a throwable. If a throwable is already the root cause, it simply returns that. It will
   * also return null if the object passed in is null.
   * 
   * @param throwable
   *          to find the root cause of.
   * @return the root cause, or null if {@code throwable} is null
   */
  public static final Throwable getRootCause(Throwable throwable)
  {
    return getRootCause(throwable, (Class<? extends Throwable>) null);
  }

  /**
   * Get the root cause of a throwable. If a throwable is already the root cause, it simply returns that. It will
   * also return null if the object passed in is null. If an exception throwables class matches the exceptionClass
   * being passed to this method the method will return that throwable.
   * 
   * @param throwable
   *          to find the root cause of.
   * @param exceptionClass
   *          class to match against
   * @return the first matching throwable in the chain, otherwise the root cause
   */
  public static final Throwable getRootCause(Throwable throwable, Class<? extends Throwable> exceptionClass)
  {
    if(throwable == null)
    {
      return null;
    }

    Throwable cause = throwable;

    // The loop stops at the last throwable whose getCause() is null. Matching uses exact class
    // equality, so subclasses of exceptionClass do not match. The final root is returned without
    // being checked against exceptionClass.
    while(cause.getCause() != null)
    {
      if(exceptionClass != null && cause.getClass().equals(exceptionClass))
      {
        return cause;
      }

      cause = cause.getCause();
    }

    return cause;
  }

  /**
   * Get the root cause of a throwable by repeatedly calling the no-argument method {@code methodName} on it, until
   * that method does not exist or returns null.
   * 
   * @param throwable
   *          to find the root cause of.
   * @param methodName
   *          name of the no-argument method returning the next cause
   * @return the last throwable reached
   * @throws RuntimeException
   *           wrapping any failure while calling the method
   */
  public static final Throwable getRootCause(Throwable throwable, String methodName) throws RuntimeException
  {
    try
    {
      Throwable cause = throwable;

      for(;;)
      {
        Object object = null;

        try
        {
          // A null parameter-types array selects the public no-argument method with this name. A
          // missing method ends the walk and returns the current throwable.
          Method method = cause.getClass().getMethod(methodName, (Class<?>[]) null);

          object = method.invoke(cause);
        }
        catch(NoSuchMethodException nsme)
        {
          break;
        }

        if(object == null)
        {
          break;
        }

        // A non-Throwable result raises ClassCastException. That exception, an invocation failure,
        // or a null starting throwable is wrapped in a RuntimeException by the outer catch.
        cause = (Throwable) object;
      }

      return cause;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Check to see if a throwable is from trying to insert a row violating a DB constraint.
   * 
   * @param t
   *          Throwable
   * @param strName
   *          primary key or constraint name
   * @return true if this is caused by the constraint violation
   */
  public static final boolean isSqlConstraintViolation(Throwable t, String strName)
  {
    // An empty or null name never matches. Without this check, every SQLException message would
    // contain the empty search string and match.
    if(StringUtil.isEmpty(strName))
    {
      return false;
    }

    String message = null;
    // Both sides are lowercased, so the name match is case-insensitive. Any SQLException anywhere
    // in the cause chain counts.
    String searchStr = strName.toLowerCase();

    for(Throwable tmp = t; tmp != null; tmp = tmp.getCause())
    {
      message = tmp.getMessage();

      if((tmp instanceof SQLException) && !StringUtil.isEmpty(message)
          && message.toLowerCase().contains(searchStr))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Overload to return if a Throwable has an constraint violation against multiple constraints
   * 
   * @param t
   *          Throwable
   * @param strNameArray
   *          array of primary key or constraint names
   * @return true if this is caused by the constraint violation
   */
  public static final boolean isSqlConstraintViolation(Throwable t, String[] strNameArray)
  {
    return getSqlConstraintViolation(t, strNameArray) != null;
  }

  public static final String getSqlConstraintViolation(Throwable t, String[] strNameArray)
  {
    // Names are checked in array order, and the first one found in a SQLException message is
    // returned. Null means none matched.
    for(String element : strNameArray)
    {
      if(isSqlConstraintViolation(t, element))
      {
        return element;
      }
    }

    return null;
  }

  public static final boolean isClassInStackTrace(Exception e, Pattern p)
  {
    for(StackTraceElement ste : e.getStackTrace())
    {
      // find() matches anywhere in the class name, so an unanchored pattern also matches nested or
      // similarly named classes.
      if(p.matcher(ste.getClassName()).find())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Ignore SQLExceptions with the given error code. If this is not a SQLException or the vendor code does not match,
   * re-throw the original exception back.
   * 
   * @param e
   * @param errorCode
   *          database vendor code
   */
  public static <T extends Exception> void ignoreSQLException(T e, int errorCode) throws T
  {
    // The result is the first SQLException in the chain (exact class only) or else the root cause.
    // The instanceof test below therefore also accepts a root cause that is a SQLException
    // subclass.
    Throwable cause = getRootCause(e, SQLException.class);

    // Anything other than a SQLException carrying exactly this vendor code is rethrown. A match is
    // silently swallowed.
    if(!(cause instanceof SQLException) || errorCode != ((SQLException) cause).getErrorCode())
    {
      throw e;
    }
  }

  /**
   * If the Throwable thrown is a ThreadDeath exception then this method will throw the ThreadDeath exception
   * according to java spec this should always happen.
   * <p/>
   * <strong>JavaDoc from {@link ThreadDeath java.lang.ThreadDeath}</strong>
   * <p/>
   * An application should catch instances of this class only if it must clean up after being terminated
   * asynchronously. If ThreadDeath is caught by a method, it is important that it be rethrown so that the thread
   * actually dies.
   * <p/>
   * The top-level error handler that reacts to otherwise uncaught exceptions does not print out a message or
   * otherwise notify the application if the uncaught exception is an instance of this class.
   *
   * If {@link #checkForThreadDeath} is called in a catch block, according to the java contract it should throw the
   * ThreadDeath exception.
   *
   * @param t
   *          The Throwable object.
   */
  public static final void checkForThreadDeath(Throwable t)
  {
    // ThreadDeath is rethrown so that a catch-all block does not stop the thread from terminating.
    // Any other throwable is ignored here.
    if(t instanceof ThreadDeath)
    {
      throw (ThreadDeath) t;
    }
  }

  /**
   * Throws the given throwable without the compiler requiring it to be declared or caught.
   * 
   * @param t
   *          the throwable to throw
   */
  @SuppressWarnings({"unchecked", "unused"})
  public static <T extends Throwable, R> R sneakyThrow(Throwable t) throws T
  {
    // The cast is unchecked and erased, so the throwable is thrown unchanged. Callers let T be
    // inferred as an unchecked type, so checked exceptions need no declaration. The generic return
    // type R lets callers write "return sneakyThrow(e)" in any method. The method never returns
    // normally.
    throw (T) t;
  }

  /**
   * Wraps a Callable with try/catch/return
   *
   * @param <T>
   *          type to return from this object
   * @return ExceptionHandler
   */
  public static <T> ExceptionHandler<T> prepareSafeCaller(Callable<T> runner)
  {
    // The handler is held in an AtomicReference so that onCatch can replace it after get() has
    // been prepared, and other threads see the change. The default maps every exception to
    // Optional.empty(), so get() returns null.
    AtomicReference<Function<Exception, Optional<T>>> catchers = new AtomicReference<>(e -> Optional.empty());

    return new ExceptionHandler<T>()
    {
      @Override
      public ExceptionHandler<T> onCatch(Function<Exception, Optional<T>> mapper)
      {
        catchers.set(mapper);
        return this;
      }

      @Override
      public T get()
      {
        try
        {
          return runner.call();
        }
        catch(Exception e)
        {
          // The exception is logged at WARNING before the handler runs, so it is logged even when
          // the handler recovers or rethrows.
          log(null, e, LogService.Verbosity.WARNING);

          Optional<T> ret = catchers.get().apply(e);

          // A handler that returns null, rather than an empty Optional, means "not handled". The
          // original exception is then rethrown as is, even if it is checked.
          if(ret == null)
          {
            return sneakyThrow(e);
          }

          return ret.orElse(null);
        }
      }
    };
  }

  /**
   * Log the throwable unless it has already been logged in the time period defined by {@code intervalSeconds}. This
   * is useful for logging exceptions that might be thrown frequently and would flood the logs. This filtering is based
   * on unique combinations of the message, throwing method and first calling blackboard method and assumes value of
   * {@code false} for {@code logUniqueMessages} in
   * {@link ExceptionUtil#logRecurringException(String, Throwable, Verbosity, long, boolean)}. If the recurring
   * exception is encountered before the filter interval lapses, this method returns {@code false}.
   * 
   * @param msg
   *          The message to log if it hasn't been logged in the past {@code intervalSeconds}
   * @param t
   *          The throwable to log if it hasn't been logged in the past {@code intervalSeconds}
   * @param verbosity
   *          Verbosity of the log message
   * @param intervalSeconds
   *          The duration of time in seconds that should occur before an exception with the same message, throwing
   *          method and calling method will be logged again. This is not an exact limit, but rather a restriction on
   *          how often the exception will be logged.
   * @return {@code true} if the throwable is logged, {@code false} otherwise.
   */
  public static boolean logRecurringException(String msg, Throwable t, Verbosity verbosity, long intervalSeconds)
  {
    return logRecurringException(msg, t, verbosity, intervalSeconds, false);
  }

  /**
   * Log the throwable unless it has already been logged in the time period defined by {@code intervalSeconds}. This is
   * useful for logging exceptions that might be thrown frequently and would flood the logs. This filtering is based on
   * unique combinations of the primary message ({@code msg}), throwing method and first calling blackboard method. If
   * the recurring exception is encountered before the filter interval lapses, this method returns {@code false}.
   * 
   * @param msg
   *          The message to log if it hasn't been logged in the past {@code intervalSeconds}
   * @param t
   *          The throwable to log if it hasn't been logged in the past {@code intervalSeconds}
   * @param verbosity
   *          Verbosity of the log message
   * @param intervalSeconds
   *          The duration of time in seconds that should occur before an exception with the same primary message,
   *          throwing method and calling method will be logged again. This is not an exact limit, but rather a
   *          restriction on how often the exception will be logged.
   * @param logUniqueMessages
   *          When true, the message is always compared for an exact match. When false, the message is ignored whenever
   *          the throwing method of the throwable is known.
   * @return {@code true} if the throwable is logged, {@code false} otherwise.
   */
  public static boolean logRecurringException(String msg, Throwable t, Verbosity verbosity, long intervalSeconds,
      boolean logUniqueMessages)
  {
    boolean logged = false;
    RecurringErrorKey key = getRecurringExceptionKey(msg, t, logUniqueMessages);

    // A null key means there is nothing to group on, so the throwable is always logged and never
    // recorded in the cache.
    if(key == null)
    {
      log(msg, t, verbosity);
      logged = true;
    }
    else
    {
      // System.nanoTime is used because only differences between its readings mean anything, and
      // they are unaffected by wall-clock changes. The stored value is never compared with any
      // other clock.
      Long currentNanoTime = System.nanoTime();

      Long lastLoggedNanoTime = RECURRING_EXCEPTION_LOG_CACHE.get(key);

      if(lastLoggedNanoTime == null)
      {
        // putIfAbsent makes the first logger win when threads race on a new key. A thread that
        // loses returns false and does not log, so each key is logged once per interval.
        if(RECURRING_EXCEPTION_LOG_CACHE.putIfAbsent(key, currentNanoTime) == null)
        {
          log(msg, t, verbosity);
          logged = true;
        }
      }
      else if((currentNanoTime - lastLoggedNanoTime) >= (intervalSeconds * 1_000_000_000L))
      {
        // The compare-and-replace succeeds only if no other thread has refreshed the timestamp
        // since it was read. This keeps concurrent callers from both logging the same expired key.
        if(RECURRING_EXCEPTION_LOG_CACHE.replace(key, lastLoggedNanoTime, currentNanoTime))
        {
          log(msg, t, verbosity);
          logged = true;
        }
      }
    }

    return logged;
  }

  @VisibleForTesting
  static RecurringErrorKey getRecurringExceptionKey(String msg, Throwable t, boolean alwaysIncludeMessage)
  {
    String throwableCaller = null;
    String throwableThrower = null;

    if(t != null)
    {
      StackTraceElement[] steArray = t.getStackTrace();

      if(steArray != null)
      {
        if(steArray.length > 0)
        {
          // The thrower is the top stack frame, the point where the throwable was created or
          // thrown. It includes the class, method, file and line.
          throwableThrower = steArray[0].toString();
        }

        for(StackTraceElement ste : steArray)
        {
          // The caller is the first frame in a "blackboard." class. It may be the same frame as
          // the thrower.
          if(ste.getClassName().startsWith("blackboard."))
          {
            throwableCaller = ste.toString();
            break;
          }
        }
      }
    }

    // With neither a message nor a thrower frame, keys would not be distinguishable, so no key is
    // built.
    if(StringUtil.isEmpty(msg) && StringUtil.isEmpty(throwableThrower))
    {
      return null;
    }
    else
    {
      // Unless asked to keep it, drop the message from the key when the throwing frame is known,
      // so the same error with varying messages counts as one
      if(StringUtil.notEmpty(throwableThrower) && !alwaysIncludeMessage)
      {
        msg = null;
      }

      return new RecurringErrorKey(msg, throwableThrower, throwableCaller);
    }
  }

  private static void log(String msg, Throwable t, Verbosity verbosity)
  {
    // A null message is replaced by an empty string before it is passed to the log service.
    msg = msg == null ? "" : msg;

    if(t != null)
    {
      LogServiceFactory.getInstance().log(msg, t, verbosity);
    }
    else
    {
      LogServiceFactory.getInstance().log(msg, verbosity);
    }
  }

  /**
   * Represents an operation that accepts a single input argument and returns a result, that may throw an
   * {@code Exception}. This is the {@code blackboard.util.ExceptionUtil.CheckedFunction} equivalent of
   * {@code java.util.function.Function<T, R>}.
   * <p>
   * This is a functional interface whose functional method is {@link #apply(Object)}.
   *
   * @param <T>
   *          the type of the input to the operation
   * @param <R>
   *          the type of the result of the function
   * @see ExceptionUtil#uncheckedMapper(CheckedFunction)
   */
  @FunctionalInterface
  public interface CheckedFunction<T, R>
  {
    /**
     * Applies this function to the given argument.
     *
     * @param t
     *          the function argument
     * @return the function result
     * @throws Exception
     *           the throwable
     */
    R apply(T t) throws Exception;
  }

  /**
   * Represents an operation that accepts an int-valued argument and returns a result, that may throw an
   * {@code Exception}. This is the {@code blackboard.util.ExceptionUtil.CheckedIntFunction} equivalent of
   * {@code java.util.function.IntFunction<R>}.
   * <p>
   * This is a functional interface whose functional method is {@link #apply(int)}.
   *
   * @param <R>
   *          the type of the result of the function
   * @see ExceptionUtil#uncheckedIntMapper(CheckedIntFunction)
   */
  @FunctionalInterface
  public interface CheckedIntFunction<R>
  {
    /**
     * Applies this function to the given argument.
     *
     * @param value
     *          the function argument
     * @return the function result
     * @throws Exception
     *           the throwable
     */
    R apply(int value) throws Exception;
  }

  /**
   * Represents an operation that accepts two input arguments and returns no result, that may throw an {@code Exception}.
   * This is the {@code blackboard.util.ExceptionUtil.CheckedBiConsumer} equivalent of {@code java.util.function.BiConsumer<T,U>}.
   * <p>
   * This is a functional interface whose functional method is {@link #accept(Object, Object)}.
   *
   * @param <T>
   *          the type of the input to the operation
   * @param <U>
   *          the type of the input to the operation
   * @see ExceptionUtil#uncheckedBiConsumer(CheckedBiConsumer)
   */
  @FunctionalInterface
  public interface CheckedBiConsumer<T, U>
  {
    /**
     * Performs this operation on the given arguments.
     *
     * @param t
     *          the first function argument
     * @param u
     *          the second function argument
     * @throws Exception
     *           the throwable
     */
    void accept(T t, U u) throws Exception;
  }

  /**
   * Represents an operation that accepts a single input argument and returns no result, that may throw an
   * {@code Exception}. This is the {@code blackboard.util.ExceptionUtil.CheckedConsumer} equivalent of
   * {@code java.util.function.Consumer<T>}.
   * <p>
   * This is a functional interface whose functional method is {@link #accept(Object)}.
   *
   * @param <T>
   *          the type of the input to the operation
   * @see ExceptionUtil#uncheckedConsumer(CheckedConsumer)
   */
  @FunctionalInterface
  public interface CheckedConsumer<T>
  {
    /**
     * Performs this operation on the given argument.
     *
     * @param t
     *          the function argument
     * @throws Exception
     *           the throwable
     */
    void accept(T t) throws Exception;
  }

  /**
   * Represents a supplier of results, that may throw an {@code Exception}. This is the
   * {@code blackboard.util.ExceptionUtil.CheckedSupplier} equivalent of {@code java.util.function.Supplier<T>}.
   * <p>
   * This is a functional interface whose functional method is {@link #get()}.
   *
   * @param <T>
   *          the type of results supplied by this supplier
   * @see ExceptionUtil#uncheckedSupplier(CheckedSupplier)
   */
  @FunctionalInterface
  public interface CheckedSupplier<T>
  {
    /**
     * Gets a result.
     *
     * @return a result
     * @throws Exception
     *           the throwable
     */
    T get() throws Exception;
  }

  /**
   * Provides a method of wrapping a {@link #get()} to catch and handle any thrown exception and potentially return a
   * different value.
   *
   * @param <T>
   *          type to return from this object
   */
  public interface ExceptionHandler<T>
  {
    /**
     * Sets the handler called if an exception occurred when running the {@link #get()} to attempt to recover and
     * return a proper return value.
     *
     * @param mapper a mapping function to convert an exception to the appropriate return type
     * @return this object for chaining
     */
    ExceptionHandler<T> onCatch(Function<Exception, Optional<T>> mapper);

    /**
     * Runs a {@link Callable#call()} and returns if no exceptions occur, otherwise logs the exception and applies the
     * {@link #onCatch(Function)} handler; if the handler returns null, the exception is rethrown.
     *
     * @return the return of the {@link Callable#call()} or as recovered by {@link #onCatch(Function)}
     */
    T get();
  }

  /**
   * Wrap a function into one that rethrows checked exceptions unchecked
   *
   * @param func
   * @param <T>
   * @param <R>
   * @return a mapper
   */
  public static <T, R> Function<T, R> uncheckedMapper(CheckedFunction<T, R> func)
  {
    return t -> {
      try
      {
        return func.apply(t);
      }
      catch(Exception e)
      {
        // R is inferred from the lambda's return type, so the statement compiles even though
        // nothing is ever returned.
        return sneakyThrow(e);
      }
    };
  }

  /**
   * Wrap a bi-consumer into one that rethrows checked exceptions unchecked
   *
   * @param biConsumer
   * @param <T>
   * @param <U>
   * @return biconsumer
   */
  public static <T, U> BiConsumer<T, U> uncheckedBiConsumer(CheckedBiConsumer<T, U> biConsumer)
  {
    return (t, u) -> {
      try
      {
        biConsumer.accept(t, u);
      }
      catch(Exception e)
      {
        // The exception escapes unchanged. Callers of BiConsumer.accept see it even though the
        // signature declares no checked exception.
        sneakyThrow(e);
      }
    };
  }

  /**
   * Wrap a function into one that rethrows checked exceptions unchecked
   *
   * @param func
   * @param <R>
   * @return a mapper
   */
  public static <R> IntFunction<R> uncheckedIntMapper(CheckedIntFunction<R> func)
  {
    return i -> {
      try
      {
        return func.apply(i);
      }
      catch(Exception e)
      {
        return sneakyThrow(e);
      }
    };
  }

  /**
   * Wrap a consumer into one that rethrows checked exceptions unchecked
   *
   * @param consumer
   * @param <T>
   * @return a consumer
   */
  public static <T> Consumer<T> uncheckedConsumer(CheckedConsumer<T> consumer)
  {
    return t -> {
      try
      {
        consumer.accept(t);
      }
      catch(Exception e)
      {
        // As above, the original checked exception propagates unchanged out of Consumer.accept.
        sneakyThrow(e);
      }
    };
  }

  /**
   * Wrap a supplier into one that rethrows checked exceptions unchecked
   *
   * @param supplier
   * @param <T>
   * @return an unchecked supplier
   */
  public static <T> Supplier<T> uncheckedSupplier(CheckedSupplier<T> supplier)
  {
    return () -> {
      try
      {
        return supplier.get();
      }
      catch(Exception e)
      {
        return sneakyThrow(e);
      }
    };
  }

  /**
   * Recurring Exceptions log key.
   *
   * This class is intended to be immutable.
   */
  static class RecurringErrorKey
  {
    private final String _message;
    private final String _thrower;
    private final String _caller;

    /**
     * The constructor is private, so keys come only from getRecurringExceptionKey, where message
     * is cleared unless it is required.
     */
    private RecurringErrorKey(String message, String thrower, String caller)
    {
      _message = message;
      _thrower = thrower;
      _caller = caller;
    }

    public String getMessage()
    {
      return _message;
    }

    public String getThrower()
    {
      return _thrower;
    }

    public String getCaller()
    {
      return _caller;
    }

    @Override
    public boolean equals(Object o)
    {
      if(this == o)
      {
        return true;
      }

      if((o == null) || (getClass() != o.getClass()))
      {
        return false;
      }

      RecurringErrorKey that = (RecurringErrorKey) o;

      // Any component may be null. Equality and hashing use the same three fields, as required for
      // a ConcurrentMap key.
      return Objects.equals(_message, that._message) && Objects.equals(_caller, that._caller)
          && Objects.equals(_thrower, that._thrower);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(_message, _caller, _thrower);
    }
  }
}
