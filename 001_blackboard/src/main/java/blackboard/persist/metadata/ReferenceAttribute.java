package blackboard.persist.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property of an entity class as a reference to another entity: the id property named
 * {@link #name()} holds the id of an entity of type {@link #type()}.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
@Repeatable( ReferenceAttributes.class )
public @interface ReferenceAttribute
{
  /** @return the name of the id property */
  String name();

  /** @return the class of the referenced entity */
  Class<?> type();
}
