/*
 * The test evaluates expressions against a bindings map: arithmetic on the bound score, string
 * joining with the bound name, and a syntax error that must surface as ScriptingException.
 */
package blackboard.platform.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptManagerFactoryTest
{
  @Test
  void evalScriptUsesBindingsAndReportsFailures() throws Exception
  {
    ScriptManager mgr = ScriptManagerFactory.getInstance();
    Map<String, Object> bindings = new HashMap<>();
    bindings.put( "score", 42 );
    bindings.put( "name", "Ada" );

    Object sum = mgr.evalScript( "score * 2 + 1", bindings );
    // 42 * 2 + 1 = 85; the result is compared as a double because its exact numeric type is not
    // fixed here.
    assertEquals( 85.0, ( (Number) sum ).doubleValue() );
    assertEquals( "Ada scored 42", mgr.evalScript( "name + ' scored ' + score", bindings ) );

    // The malformed operator sequence makes evaluation fail.
    assertThrows( ScriptingException.class, () -> mgr.evalScript( "score +* ;", bindings ) );
  }
}
