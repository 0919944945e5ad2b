package blackboard.platform.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface method that a caller may only use with the given permission. An interface
 * wrapped by {@link PermissionInterfaceFactory} checks the permission (built by
 * PermissionParser.buildPermissionObject from type, name and actions) before each call of such a
 * method, and then runs the method privileged.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginPermission
{
  /**
   * @return the kind of permission, as plug-in manifests name it (for example "attribute")
   */
  String type();

  /**
   * @return the name of the permission (for example "sessionmanager")
   */
  String name();

  /**
   * @return the actions the permission allows (for example "get" or "set"), empty for none
   */
  String actions() default "";
}
