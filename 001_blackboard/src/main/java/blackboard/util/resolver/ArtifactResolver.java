package blackboard.util.resolver;

import blackboard.platform.context.ContextManagerFactory;

import java.util.Map;

/**
 * Resolves "artifact" tokens (<code>@X@artifact_name/attribute@X@</code>) to text the rendering
 * code registered for the request. Values are kept in a map in the context under
 * {@link #CONTEXT_ATTRIBUTE}, keyed by the artifact name, or "name/attribute" when the token has
 * an attribute.
 */
public class ArtifactResolver implements ResolverComponent
{
  /** Context attribute holding the Map of artifact values. */
  public static final String CONTEXT_ATTRIBUTE = "util.resolver.ArtifactResolver.values";

  private static final String[] DEFAULT_KEYS = { "artifact" };

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    Object values = ContextManagerFactory.getInstance().getContext().getAttribute(CONTEXT_ATTRIBUTE);
    // A missing attribute or one that is not a Map leaves the token unresolved (null).
    if (!(values instanceof Map) || method == null)
    {
      return null;
    }
    // Only the first attribute is used, e.g. method "banner" with attributes {"title"} looks up
    // "banner/title"; further attributes are ignored.
    String key = attributes != null && attributes.length > 0 ? method + "/" + attributes[0] : method;
    Object value = ((Map<?, ?>) values).get(key);
    // Values that are not strings are resolved through toString().
    return value == null ? null : value.toString();
  }
}
