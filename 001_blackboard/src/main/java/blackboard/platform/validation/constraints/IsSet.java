package blackboard.platform.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The id returned by the annotated getter (or held by the annotated field) must be set: not null
 * and not the unset id.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface IsSet
{
  /** Bundle key of the message reported on violation. */
  String message() default "required";

  /** Resource bundle holding the message. */
  String bundle() default "data_validation";
}
