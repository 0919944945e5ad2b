package blackboard.util.resolver;

/**
 * Resolves the tokens of one or more objects for {@link Resolver}. A token such as
 * <code>@X@course.pk_string@X@</code> names an object key ("course") and a method
 * ("pk_string"), optionally with attributes.
 */
public interface ResolverComponent
{
  /**
   * @return the object keys this component answers for, e.g. { "course" }
   */
  String[] getKeys();

  /**
   * @param method the method part of the token
   * @param attributes the token's attributes; may be null
   * @return the value, or null when the method is not known here (the token is then left as is)
   */
  String resolve(String method, String[] attributes);
}
