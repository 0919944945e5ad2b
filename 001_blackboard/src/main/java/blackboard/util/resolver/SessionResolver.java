/*
 * Answers "session" tokens by reading the current context's session on each call, so the values
 * follow whichever request is being resolved; each id method and its "_md5" alias give the same
 * digest.
 */
package blackboard.util.resolver;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.BbSession;

/**
 * Resolves "session" tokens from the current context's session, e.g. the session id digest used
 * in links to session folders.
 */
public class SessionResolver implements ResolverComponent
{
  private static final String[] DEFAULT_KEYS = { "session" };

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    if (method == null)
    {
      return null;
    }
    // With no session in the context, every method gives null and the token stays as written.
    BbSession session = ContextManagerFactory.getInstance().getContext().getSession();
    if (session == null)
    {
      return null;
    }
    if (method.equalsIgnoreCase("id") || method.equalsIgnoreCase("id_md5"))
    {
      return session.getBbSessionIdMd5();
    }
    if (method.equalsIgnoreCase("secure_id") || method.equalsIgnoreCase("secure_id_md5"))
    {
      return session.getBbSecureSessionIdMd5();
    }
    // The user check stops a session without a user from failing here; such a session gives null
    // instead.
    if (method.equalsIgnoreCase("user_pk_string") && session.getUserId() != null)
    {
      return session.getUserId().toExternalString();
    }
    return null;
  }
}
