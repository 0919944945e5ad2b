package blackboard.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a manager interface whose call runs in one database transaction when the
 * manager is made through {@link TransactionInterfaceFactory}. On a type it applies to every
 * method of the type.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.TYPE } )
public @interface Transaction
{
}
