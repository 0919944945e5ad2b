package blackboard.db.impl;

import blackboard.db.SQLFunction;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.hibernate.QueryException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StringType;

/**
 * Adapter to allow functions written with {@link org.hibernate.dialect.Dialect Hibernate dialects} to be used with Blackboard's
 * {@link SQLFunction SQL function wrappers}.
 */
public final class HibernateSQLFunction implements SQLFunction
{

  /**
   * All the standard SQL functions- ones every database should support. Used to filter out dialect-specific functions and
   * ensure only standard SQL functions are registered.
   */
  public static final List<String>                    SUPPORTED_FUNCTIONS = ImmutableList.of("atan", "lower", "second", "count",
      "cos", "round", "abs", "substring", "year", "avg", "coalesce", "mod", "log", "extract", "sign", "exp", "cast", "str",
      "floor", "current_date", "month", "day", "tan", "asin", "sum", "ascii", "minute", "upper", "nullif", "length", "trim",
      "locate", "acos", "min", "max", "sqrt", "current_time", "bit_length", "hour", "concat", "current_timestamp", "sin", "user");

  /**
   * The name of this function as referred to from an HQL query. Note that this may be different then the name used to
   * give {@link #_function the Hibernate function implementation}.
   */
  private final String                                _name;

  /**
   * The Hibernate function implementation to use when rendering this function. Note that some of these functions may rely on
   * other functions registered in the {@link #_sessionFactory session factory} for help rendering complex SQL.
   */
  private final org.hibernate.dialect.function.SQLFunction _function;

  /**
   * The Hibernate session factory to pass to {@link #_function}'s {@code render} method.
   */
  private final SessionFactoryImplementor             _sessionFactory;

  /**
   * Creates a new Hibernate function with the given {@link #_name function name}, implementation and {@link #_sessionFactory
   * session factory}.
   * 
   * @param functionName
   *          The name by which the function is to be referred to from an HQL query.
   * @param function
   *          The Hibernate function implementation.
   * @param sessionFactory
   *          The Hibernate session factory with which to render the function.
   * @throws NullPointerException
   *           If any argument is {@code null}.
   */
  public HibernateSQLFunction(String functionName, org.hibernate.dialect.function.SQLFunction function,
      SessionFactoryImplementor sessionFactory)
  {
    // All three arguments are required; a null one fails at construction time rather than at
    // render time.
    _name = Preconditions.checkNotNull(functionName);
    _function = Preconditions.checkNotNull(function);
    _sessionFactory = Preconditions.checkNotNull(sessionFactory);
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public String toString()
  {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this.getClass());
    return helper.add("name", _name).add("function", _function).toString();
  }

  @Override
  public boolean equals(@Nullable final Object obj)
  {
    if (obj instanceof HibernateSQLFunction)
    {
      final HibernateSQLFunction that = (HibernateSQLFunction) obj;
      // Equality compares the function's class, not its instance, so two registrations of the same
      // implementation class under one name are equal. hashCode uses the same two fields to stay
      // consistent with this.
      return Objects.equals(_name, that._name) && Objects.equals(_function.getClass(), that._function.getClass());
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_name, _function.getClass());
  }

  /**
   * Every argument goes to Hibernate as its String.valueOf form, so a null argument becomes the
   * text "null". StringType is always passed as the first-argument type.
   */
  @Override
  public String render(final Object... args) throws IllegalArgumentException
  {
    Preconditions.checkNotNull(args);

    final List<String> argList = Lists.newArrayList();

    for (final Object arg : args)
    {
      argList.add(String.valueOf(arg));
    }

    String functionString = null;

    try
    {
      functionString = _function.render(StringType.INSTANCE, argList, _sessionFactory);
      // A null rendering is reported as IllegalArgumentException, the same type used for Hibernate
      // QueryException, so callers only need to handle one exception.
      Preconditions.checkArgument(functionString != null, "Null string returned for function '%s' with arguments %s", _name,
          argList);
      return functionString;
    }
    catch (final QueryException e)
    {
      throw new IllegalArgumentException(String.format("Hibernate error for function '%s' with arguments %s: %s", _name, argList,
          e.getMessage()), e);
    }
  }

  /**
   * Creates a {@link com.google.common.collect.Maps.EntryTransformer EntryTransformer} that produces an appropriate
   * wrapper for a Hibernate {@link org.hibernate.dialect.function.SQLFunction function} when presented with a function name
   * and the function itself.
   * 
   * @param sessionFactory
   *          The session factory to use in constructing Hibernate SQL functions.
   * @return An EntryTransformer.
   */
  public static Maps.EntryTransformer<String, org.hibernate.dialect.function.SQLFunction, SQLFunction> entryTransformer(
      final SessionFactoryImplementor sessionFactory)
  {
    // Checked eagerly, so a null factory fails when the transformer is built rather than on the
    // first entry.
    Preconditions.checkNotNull(sessionFactory);

    return (String functionName, org.hibernate.dialect.function.SQLFunction function) -> new HibernateSQLFunction(functionName,
        function, sessionFactory);
  }

  /**
   * Creates a {@link com.google.common.base.Predicate Predicate} that returns true if a function name is one of the
   * {@link #SUPPORTED_FUNCTIONS supported functions}, and false otherwise.
   * 
   * @return The predicate.
   */
  public static Predicate<String> supportedFunctions()
  {
    // Matching is exact and case-sensitive against the lowercase names in SUPPORTED_FUNCTIONS.
    return functionName -> SUPPORTED_FUNCTIONS.contains(functionName);
  }
}
