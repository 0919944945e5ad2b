package blackboard.db;

/**
 * A database function that renders itself as vendor specific SQL text.
 */
public interface SQLFunction
{
  /**
   * @return the name under which the function is looked up
   */
  public String getName();

  /**
   * Renders the function call with the given arguments, each one already being SQL text (a column,
   * a literal or a placeholder).
   *
   * @param args the arguments of the call
   * @return the SQL text of the call
   * @throws IllegalArgumentException if the arguments do not fit the function
   */
  public String render( Object... args ) throws IllegalArgumentException;
}
