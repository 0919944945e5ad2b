package blackboard.platform.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated getter (or field) must not be null.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface NotNull
{
  /** Bundle key of the message reported on violation. */
  String message() default "required";

  /** Resource bundle holding the message. */
  String bundle() default "data_validation";
}
