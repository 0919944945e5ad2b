package blackboard.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.test.PlatformTestSupport;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyPermission;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Permission checks: interfaces wrapped by PermissionInterfaceFactory, and what BbSecurityManager
 * lets through without the policy check.
 */
class PermissionCheckTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * greet names a permission that can be built, refuse names a type with no class, and plain has
   * no annotation.
   */
  public interface Greeter
  {
    @PluginPermission(type = "java.util.PropertyPermission", name = "user.home", actions = "read")
    String greet(String name);

    @PluginPermission(type = "no.such.PermissionType", name = "x")
    String refuse();

    /**
     * With no annotation the call needs no permission, so the target's exception is what the
     * caller sees.
     */
    String plain();
  }

  @Test
  void wrappedInterfaceChecksAnnotatedMethods()
  {
    Greeter impl = new Greeter()
    {
      public String greet(String name)
      {
        return "hello " + name;
      }

      public String refuse()
      {
        return "never";
      }

      public String plain()
      {
        throw new IllegalArgumentException("own exception");
      }
    };
    Greeter wrapped = PermissionInterfaceFactory.wrap(Greeter.class, impl);

    // no security manager runs: the permission check passes and the call runs privileged
    assertEquals("hello you", wrapped.greet("you"));
    // a permission that cannot be built refuses the call
    assertThrows(IllegalStateException.class, wrapped::refuse);
    // the target's own exception comes through unwrapped
    assertThrows(IllegalArgumentException.class, wrapped::plain);
  }

  @Test
  void securityManagerShortCutsAndPolicyChecks()
  {
    List<Permission> checked = new ArrayList<>();
    BbSecurityManager manager = new BbSecurityManager()
    {
      // Recording the permission instead of consulting the policy shows which checks reach the
      // policy. The override needs this test to sit in the package of BbSecurityManager.
      @Override
      void actuallyCheckPermission(Permission perm)
      {
        checked.add(perm);
      }
    };

    // class loader lookups skip the policy
    manager.checkPermission(new RuntimePermission("getClassLoader"));
    manager.checkPermission(new RuntimePermission("setContextClassLoader"));
    // Neither class loader permission reached the policy.
    assertEquals(0, checked.size());

    // without a current plug-in, setting the security manager and writing the parser property go
    // on to the policy
    Permission setManager = new RuntimePermission("setSecurityManager");
    Permission parserWrite = new PropertyPermission("javax.xml.parsers.DocumentBuilderFactory", "write");
    manager.checkPermission(setManager);
    manager.checkPermission(parserWrite);
    // Both reached the policy, in the order they were checked.
    assertEquals(List.of(setManager, parserWrite), checked);
  }
}
