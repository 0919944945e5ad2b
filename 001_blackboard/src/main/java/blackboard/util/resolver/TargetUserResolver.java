package blackboard.util.resolver;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Resolves "targetuser" tokens for the user a page or message is about (e.g. the student whose
 * grade is shown), when the code that renders it has put that user in the context under
 * {@link #CONTEXT_ATTRIBUTE}. The methods are those of {@link UserResolver}.
 */
public class TargetUserResolver implements ResolverComponent
{
  /** Context attribute holding the target {@link User}. */
  public static final String CONTEXT_ATTRIBUTE = "util.resolver.TargetUserResolver.user";

  private static final String[] DEFAULT_KEYS = { "targetuser" };

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    Object user = ContextManagerFactory.getInstance().getContext().getAttribute(CONTEXT_ATTRIBUTE);
    // The attribute is checked by type, so a missing or non-User value leaves the token unresolved
    // instead of failing on the cast.
    if (!(user instanceof User) || method == null)
    {
      return null;
    }
    // A new UserResolver per call, since the target user can differ from one context to the next.
    return new UserResolver(DEFAULT_KEYS, (User) user).resolve(method, attributes);
  }
}
