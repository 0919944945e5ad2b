/*
 * Validates an object by reflection. It reads each public no-argument instance getter, and each
 * instance field up the superclass chain, that carries NotNull, IsSet or Length, and turns each
 * broken constraint into a ConstraintViolation. Messages come from the annotation's bundle and
 * key, with min and max filled in for Length. Violations are collected first and only then handed,
 * in the same order, to the optional listener.
 */
package blackboard.platform.validation.service;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.ViolationListener;
import blackboard.platform.validation.constraints.IsSet;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the constraint annotations ({@link Length}, {@link NotNull}, {@link IsSet}) on the
 * public no-argument getters and the fields of an object and its superclasses. Get one from
 * {@link ValidatorFactory}.
 */
public class Validator
{
  /**
   * This is null for the shared validator from ValidatorFactory, which only returns violations.
   */
  private final ViolationListener _listener;

  Validator(ViolationListener listener)
  {
    _listener = listener;
  }

  /**
   * Validates the object. Each violation is also passed to the listener, if there is one.
   *
   * @return the violations found; empty when the object is valid
   */
  public ConstraintViolation[] validate(Object bean)
  {
    List<ConstraintViolation> violations = new ArrayList<>();
    // A null bean yields an empty array and no listener calls.
    if (bean != null)
    {
      // getMethods lists public methods, inherited ones included, in no guaranteed order; property
      // names drop the get or is prefix.
      for (Method method : bean.getClass().getMethods())
      {
        if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
            && hasConstraint(method))
        {
          check(bean, method, propertyName(method.getName()), violations);
        }
      }
      // Fields are read from the class itself up to, but excluding, Object, under their declared
      // names. A constraint on both a getter and its field is therefore reported twice, under two
      // names.
      for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass())
      {
        for (Field field : c.getDeclaredFields())
        {
          if (!Modifier.isStatic(field.getModifiers()) && hasConstraint(field))
          {
            check(bean, field, field.getName(), violations);
          }
        }
      }
    }
    // The listener runs only after every member has been checked.
    if (_listener != null)
    {
      for (ConstraintViolation violation : violations)
      {
        _listener.violationFound(violation);
      }
    }
    return violations.toArray(new ConstraintViolation[violations.size()]);
  }

  /**
   * Only annotated members are read, so unconstrained getters are never invoked.
   */
  private static boolean hasConstraint(AccessibleObject member)
  {
    return member.isAnnotationPresent(Length.class) || member.isAnnotationPresent(NotNull.class)
           || member.isAnnotationPresent(IsSet.class);
  }

  private static void check(Object bean, AccessibleObject member, String property,
                            List<ConstraintViolation> violations)
  {
    Object value = readValue(bean, member);

    // Checks run in the order NotNull, IsSet, Length. A null value carrying both NotNull and IsSet
    // gives two violations, while Length lets null pass.
    NotNull notNull = member.getAnnotation(NotNull.class);
    if (notNull != null && value == null)
    {
      violations.add(violation(bean, property, value, notNull, notNull.bundle(), notNull.message()));
    }

    IsSet isSet = member.getAnnotation(IsSet.class);
    // IsSet fails on null or on an Id whose isSet() is false; any other non-null value passes.
    if (isSet != null && (value == null || (value instanceof Id && !((Id) value).isSet())))
    {
      violations.add(violation(bean, property, value, isSet, isSet.bundle(), isSet.message()));
    }

    Length length = member.getAnnotation(Length.class);
    if (length != null && value != null)
    {
      // FormattedText is measured by its text and anything else by toString(). Example: with min
      // 2, max 5 and the value "abcdef" (length 6), the result is a violation whose message
      // receives "2" and "5".
      String text = value instanceof FormattedText ? ((FormattedText) value).getText() : value.toString();
      if (text != null && (text.length() < length.min() || text.length() > length.max()))
      {
        violations.add(violation(bean, property, value, length, length.bundle(), length.message(),
                                 String.valueOf(length.min()), String.valueOf(length.max())));
      }
    }
  }

  private static Object readValue(Object bean, AccessibleObject member)
  {
    try
    {
      if (member instanceof Method)
      {
        return ((Method) member).invoke(bean);
      }
      Field field = (Field) member;
      // setAccessible lets private fields be read.
      field.setAccessible(true);
      return field.get(bean);
    }
    catch (InvocationTargetException e)
    {
      // The getter's own exception is unwrapped and kept as the cause.
      throw new IllegalStateException("Cannot read " + member + " for validation", e.getCause());
    }
    catch (IllegalAccessException | RuntimeException e)
    {
      throw new IllegalStateException("Cannot read " + member + " for validation", e);
    }
  }

  private static ConstraintViolation violation(Object bean, String property, Object value,
                                               Annotation constraint, String bundle, String key,
                                               String... args)
  {
    String text = BundleManagerFactory.getInstance().getBundle(bundle).getString(key);
    // MessageFormat is applied only when there are arguments, so messages without arguments are
    // used exactly as the bundle gives them.
    String message = args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
    return new ConstraintViolation(bean, property, value, constraint, message);
  }

  /**
   * getTitle gives Title and isVisible gives Visible; a bare get or is, or any other name, is
   * returned unchanged.
   */
  private static String propertyName(String getter)
  {
    if (getter.startsWith("get") && getter.length() > 3)
    {
      return getter.substring(3);
    }
    if (getter.startsWith("is") && getter.length() > 2)
    {
      return getter.substring(2);
    }
    return getter;
  }
}
