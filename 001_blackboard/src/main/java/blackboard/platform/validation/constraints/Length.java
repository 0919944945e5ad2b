package blackboard.platform.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The string returned by the annotated getter (or held by the annotated field) must be between
 * min and max characters long. A null value passes; combine with {@link NotNull} to require one.
 * Formatted text is measured by its text.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface Length
{
  /** Smallest allowed length. */
  int min() default 0;

  /** Largest allowed length. */
  int max() default Integer.MAX_VALUE;

  /** Bundle key of the message reported on violation. */
  String message() default "maxlength";

  /** Resource bundle holding the message. */
  String bundle() default "data_validation";
}
