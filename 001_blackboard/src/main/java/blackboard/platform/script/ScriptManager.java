package blackboard.platform.script;

import java.util.Map;

/**
 * Evaluates scripts (JavaScript) with a set of named variables bound into their scope.
 */
public interface ScriptManager
{
  /**
   * Evaluates the script with the given bindings visible as top-level variables.
   *
   * @param script The script text
   * @param bindings Variable names and the values bound to them
   * @return The value of the script's last expression, converted to a Java object
   * @throws ScriptingException if the script cannot be compiled or fails while running
   */
  Object evalScript( String script, Map<String, Object> bindings ) throws ScriptingException;
}
