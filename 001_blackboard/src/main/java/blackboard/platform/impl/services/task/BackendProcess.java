package blackboard.platform.impl.services.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a timer task that runs only on a back-end processor node; the {@link TaskManagerService}
 * of other nodes registers it without scheduling it (see {@link BackendProcessUtil}).
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackendProcess
{
}
