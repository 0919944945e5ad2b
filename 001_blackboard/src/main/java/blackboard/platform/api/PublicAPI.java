package blackboard.platform.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type or member as part of the API that building-block developers may use, with how widely
 * it is published and how stable it is.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface PublicAPI
{
  /** How widely the API is published. */
  Visibility visibility() default Visibility.Public;

  /** How stable the API is. */
  Volatility volatility() default Volatility.Stable;

  /** Why the visibility or volatility differs from the default. */
  String rationale() default "";
}
