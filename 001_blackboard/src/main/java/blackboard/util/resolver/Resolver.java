package blackboard.util.resolver;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for resolving magic paramaters at runtime.
 * 
 */
public final class Resolver
{
  /**
   * Values resolved for a token are inserted as they are, with no escaping.
   */
  private static final int NO_ESCAPING = 0;

  /**
   * Values are passed through URLUTF8Encoder before insertion. Selected by the "url_escape:"
   * prefix.
   */
  private static final int URL_ESCAPING = 1;

  private static final String STR_PATTERN_NEW = "(?:<!-- COMMENT BLOCK FOR EMBEDDED FILE:[^@]*@X@([^@]*)@X@[^@]*END OF BLOCK ON NEXT LINE\\s*-->)|(?:\\[__[^\\[]*__\\])|(?:@X@[^@]*@X@)";

  /**
   * Same as the new pattern but without the "[__...__]" form. Used when only the old delimiter is
   * accepted.
   */
  private static final String STR_PATTERN_EXISTING = "(?:<!-- COMMENT BLOCK FOR EMBEDDED FILE:[^@]*@X@([^@]*)@X@[^@]*END OF BLOCK ON NEXT LINE\\s*-->)|(?:@X@[^@]*@X@)";

  public static final Pattern PATTERN_NEW = Pattern.compile(STR_PATTERN_NEW);

  private static final Pattern PATTERN_EXISTING = Pattern.compile(STR_PATTERN_EXISTING);

  private static final Pattern PATTERN_DEVARIABLE_OLD = Pattern.compile("@Y@[^@]*@Y@");

  private static final Pattern PATTERN_DEVARIABLE_NEW = Pattern.compile("\\[##[^\\[]*##\\]");

  // Attribute to indicate that values should be URL escaped
  private static final String URL_ESCAPE = "url_escape:";

  // Context attribute key under which additional resolvers are kept
  private static final String CONTEXT_KEY = "util.resolver.Resolver.list";

  /**
   * Keys are stored lower-cased, and one component may sit under several keys.
   */
  private final Map<String, ResolverComponent> _resolverComponents;

  /**
   * Default constructor
   */
  private Resolver()
  {
    _resolverComponents = new HashMap<String, ResolverComponent>();
  }

  /**
   * Registers the <b>ResolverComponent</b> with the resolver
   * 
   * @param resolverComp
   *          the component to add
   */
  public void registerResolverComponent(ResolverComponent resolverComp)
  {
    String[] keys = resolverComp.getKeys();
    for (String key : keys)
    {
      // Lower-casing makes the lookup in rewriteEmbeddedFile case-insensitive. A later component
      // registered with the same key replaces the earlier one, so registration order decides which
      // wins.
      _resolverComponents.put(key.toLowerCase(), resolverComp);
    }
  }

  /**
   * Accepts input and returns the input after performing substitution on formatting codes.
   * 
   * @param original
   * @return the resolved string
   */
  public FormattedText resolve(FormattedText original)
  {
    String text = original.getText();
    text = resolve(text);

    return new FormattedText(text, original.getType());
  }

  /**
   * Accepts input and returns the input after performing substitution on formatting codes.
   * 
   * only support old pattern string
   * 
   * @param original
   * @return the resolved string
   */
  public String resolve(String original)
  {
    return resolve(original, false);
  }

  /**
   * Accepts input and returns the input after performing substitution on formatting codes.
   * 
   * support both old and new pattern string.
   * 
   * @param original
   * @return the resolved string
   */
  public String resolve(String original, boolean isBothDelimiter)
  {
    return resolve(original, isBothDelimiter, false);
  }

  /**
   * Accepute input string and return resolved string
   * 
   * @param original, original string
   * @param isBothDelimiter, flag
   * @param fillEmpty, true means fill empty string to resolve failed
   * @return resolved string
   */
  public String resolve(String original, boolean isBothDelimiter, boolean fillEmpty)
  {
    if (StringUtil.isEmpty(original))
    {
      return original;
    }

    StringBuffer sb = new StringBuffer(original.length() * 2);

    // Cheap check before running the pattern matching
    if (original.contains("@X@") || original.contains("[__"))
    {
      // Perform the actual data substitution.
      rewriteEmbeddedFile(original, isBothDelimiter, fillEmpty, sb);
    }
    else
    {
      sb.append(original);
    }

    // This runs after substitution, so the @X@ and [__ tokens it produces are never resolved in
    // the same call.
    if (sb.indexOf("@Y@") > -1)
    {
      sb = reWriteVariableLikeString(PATTERN_DEVARIABLE_OLD, sb, "@X@", "@X@");
    }

    if (sb.indexOf("[##") > -1)
    {
      sb = reWriteVariableLikeString(PATTERN_DEVARIABLE_NEW, sb, "[__", "__]");
    }

    return sb.toString();
  }

  /**
   * Perform the actual data substitution. This is broken off into its own method to avoid overhead when there are no
   * tokens that need to be replaced.
   * 
   * @param original
   * @param isBothDelimiter
   * @param sb
   */
  private void rewriteEmbeddedFile(String original, boolean isBothDelimiter, boolean fillEmpty, StringBuffer sb)
  {
    // PATTERN_NEW is used only when "[__" tokens should be resolved too. Otherwise they are copied
    // unchanged.
    Pattern p = isBothDelimiter ? PATTERN_NEW : PATTERN_EXISTING;
    Matcher m = p.matcher(original);
    while (m.find())
    {
      String strOrigGroup = m.group();
      String copyOrigGroup = strOrigGroup;
      strOrigGroup = getInsidePart(strOrigGroup);

      // Check to see if this token is flagged to be URL escaped
      int escapeMode = NO_ESCAPING;
      String objName = "";
      String methodName = "";

      // The prefix check ignores case. For example, "url_escape:user.email.primary" leaves
      // "user.email.primary" with escaping turned on.
      if (strOrigGroup.toLowerCase().startsWith(URL_ESCAPE))
      {
        strOrigGroup = strOrigGroup.substring(URL_ESCAPE.length());
        escapeMode = URL_ESCAPING;
      }

      // Parsing examples. "user.name.given" gives object "user" and method "name.given", because
      // the first dot splits and later dots stay in the method. "user_pk_string" gives "user" and
      // "pk_string". "artifact_x/y" gives object "artifact", method "x" and attribute "y".
      int firstDot = strOrigGroup.indexOf(".");
      int firstParen = strOrigGroup.indexOf("(");
      int lastParen = strOrigGroup.lastIndexOf(")");
      int firstUnderscore = strOrigGroup.indexOf("_");
      int firstSlash = strOrigGroup.indexOf("/");

      if (firstDot > 0
          && (firstParen < 0 || firstDot < firstParen))
      {
        objName = strOrigGroup.substring(0, firstDot);

        if (firstParen > 0)
        {
          methodName = strOrigGroup.substring(firstDot + 1, firstParen);
        }
        else
        {
          methodName = strOrigGroup.substring(firstDot + 1);
        }
      } else if (firstParen > 0)
      {
        objName = strOrigGroup.substring(0, firstParen);
      } else if (firstUnderscore > 0)
      {
        objName = strOrigGroup.substring(0, firstUnderscore);
        methodName = strOrigGroup.substring(firstUnderscore + 1);
      } else
      {
        objName = strOrigGroup;
      }

      String[] atts = null;
      // && binds tighter than ||. Attributes are built either for a non-empty "(...)" pair or for
      // an artifact token containing a slash.
      if ((firstParen > 0
              && firstParen < lastParen)
              || objName.equals("artifact")
              && firstSlash > 0)
      {
        List<String> attsList = new ArrayList<String>();
        if (firstParen > 0
            && firstParen < lastParen)
        {
          String attributes = strOrigGroup.substring(firstParen + 1, lastParen);

          // StringTokenizer drops empty pieces and does not trim. "a,,b" gives ["a","b"], and " b"
          // keeps its space.
          StringTokenizer st = new StringTokenizer(attributes, ",");

          while (st.hasMoreTokens())
          {
            attsList.add(st.nextToken());
          }
        }
        if (firstSlash > 0)
        {
          methodName = strOrigGroup.substring(firstUnderscore + 1, firstSlash);
          attsList.add(strOrigGroup.substring(firstSlash + 1));
        }

        atts = new String[attsList.size()];

        for (int i = 0; i < attsList.size(); i++)
        {
          atts[i] = attsList.get(i);
        }
      }

      // An unknown object name leaves ec null, and the token is then left in place or blanked.
      ResolverComponent ec = _resolverComponents.get(objName.toLowerCase());

      String replaceValue = null;
      if (ec != null)
      {
        // atts stays null when there are no parentheses or slash, so components must accept a null
        // attribute array.
        replaceValue = ec.resolve(methodName, atts);
      }

      /*
       * We don't need attributes to evaluate to an actual value in the context of the user at runtime. This allows for
       * marking up runtime values that shouldn't be flushed from content even when saving on machines other than that
       * of the client, it's up to the component to return an empty string if they don't want a value displayed in a
       * calling code
       */

      if (replaceValue != null)
      {
        // Perform URL escaping when this attribute is set
        if (escapeMode == URL_ESCAPING)
        {
          replaceValue = URLUTF8Encoder.encode(replaceValue);
        }

        // Quoting is needed because appendReplacement treats $ and \ as group references. Without
        // it, a value containing "$1" would break or be altered.
        replaceValue = Matcher.quoteReplacement(replaceValue);

        m.appendReplacement(sb, replaceValue);

      } else
      {
        // An unresolved token is kept verbatim unless fillEmpty is set, in which case it is
        // removed.
        m.appendReplacement(sb, fillEmpty ? "" : Matcher.quoteReplacement(copyOrigGroup));
      }
    }

    m.appendTail(sb);
  }

  /**
   * handle @Y@...@Y@ or [##...##]
   * 
   * @param pattern
   * @param sb
   * @param prefix
   * @param suffix
   * @return
   */
  private StringBuffer reWriteVariableLikeString(Pattern pattern, StringBuffer sb, String prefix, String suffix)
  {
    // The buffer is edited while the matcher scans it. This works only because each replacement
    // has the same length as its match: the 3-character markers are swapped for 3-character
    // markers, so later match positions stay valid.
    Matcher matcher = pattern.matcher(sb);

    while (matcher.find())
    {
      String strOrigGroup = matcher.group();
      String replaceValue = prefix + getInsidePart(strOrigGroup) + suffix;

      // Earlier matches have already been rewritten, so the first remaining occurrence of this
      // text is the current match.
      int startIndex = sb.indexOf(strOrigGroup);

      sb.replace(startIndex, startIndex + strOrigGroup.length(), replaceValue);
    }

    return sb;
  }

  /**
   * returns a resolver that attempts to resolve everything it knows about in a persistent fashion (session included)
   * 
   * @param orig
   *          the string to substitute data for
   * @return the resolved string
   */
  public static String defaultResolving(String orig)
  {
    Resolver res = getDefaultResolver();
    return res.resolve(orig);
  }

  /**
   * returns a resolver that resolves nothing
   * 
   * @return the resolver
   */
  public static Resolver getBaseResolver()
  {
    return new Resolver();
  }

  public static Resolver getDefaultResolver()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();

    Resolver res = getBaseResolver();
    // The user is registered even when null. UserResolver then still answers "locale" and returns
    // null for everything else.
    res.registerResolverComponent(new UserResolver(ctx.getUser()));

    if (ctx.getCourseMembership() != null
        && ctx.getCourse() != null)
    {
      res.registerResolverComponent(new CourseResolver(ctx.getCourse(), ctx.getCourseMembership()));
    } else if (ctx.getCourse() != null)
    {
      res.registerResolverComponent(new CourseResolver(ctx.getCourse()));
    }

    if (ctx.getGroup() != null)
    {
      res.registerResolverComponent(new GroupResolver(ctx.getGroup()));
    }

    if (ctx.getContent() != null)
    {
      // ctx.getCourse() may be null here, when there is content but no course.
      res.registerResolverComponent(new ContentResolver(ctx.getCourse(), ctx.getContent()));
      res.registerResolverComponent(new LTIResourceLinkResolver(ctx.getContent(), ctx.getCourseMembership()));
    }

    res.registerResolverComponent(new SystemRegistryResolver());
    res.registerResolverComponent(new SessionResolver());
    res.registerResolverComponent(new TargetUserResolver());
    // Components attached to the context are registered after these, so they override any built-in
    // component with the same key.
    res.registerResolverComponent(new ArtifactResolver());

    // Additional resolvers attached to the context
    List<ResolverComponent> additionalResolvers = retrieveResolversFromContext();
    for (ResolverComponent rc : additionalResolvers)
    {
      res.registerResolverComponent(rc);
    }

    return res;
  }

  public static void attachResolverToContext(ResolverComponent obj)
  {
    // This is the live list held in the context, so adding to it affects every later
    // getDefaultResolver() in that context.
    List<ResolverComponent> resolvers = retrieveResolversFromContext();

    resolvers.add(obj);
  }

  public static List<ResolverComponent> retrieveResolversFromContext()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();

    @SuppressWarnings("unchecked")
    List<ResolverComponent> resolvers = (List<ResolverComponent>) ctx.getAttribute(CONTEXT_KEY);

    // The list is created on first use and stored, so later callers share it.
    if (null == resolvers)
    {
      resolvers = new ArrayList<ResolverComponent>();
      ctx.setAttribute(CONTEXT_KEY, resolvers);
    }

    return resolvers;
  }

  public static void removeResolversFromContext()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    ctx.removeAttribute(CONTEXT_KEY);
  }

  public final static <T extends ResolverComponent> T findResolverInContext(Class<T> cl)
  {
    for (ResolverComponent rc : retrieveResolversFromContext())
    {
      // Only an exact class match counts. Subclasses are not returned here, and not removed by
      // removeResolversFromContext(Class).
      if (cl.equals(rc.getClass()))
      {
        @SuppressWarnings("unchecked")
        T t = (T) rc;
        return t;
      }
    }
    return null;
  }

  public final static <T extends ResolverComponent> void removeResolversFromContext(Class<T> cl)
  {
    Iterator<ResolverComponent> i = retrieveResolversFromContext().iterator();
    while (i.hasNext())
    {
      if (cl.equals(i.next().getClass()))
      {
        i.remove();
      }
    }
  }

  public static Resolver getDefaultResolver(Content cnt)
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();

    Resolver res = getBaseResolver();

    if (ctx.getUser() != null)
    {
      res.registerResolverComponent(new UserResolver(ctx.getUser()));
    }
    if (ctx.getCourse() != null)
    {
      res.registerResolverComponent(new CourseResolver(ctx.getCourse()));
    }

    if (ctx.getGroup() != null)
    {
      res.registerResolverComponent(new GroupResolver(ctx.getGroup()));
    }

    if (cnt != null)
    {
      res.registerResolverComponent(new ContentResolver(ctx.getCourse(), cnt));
    }

    res.registerResolverComponent(new ArtifactResolver());

    return res;
  }

  /**
   * get the value inside <@X@ @X@>
   */
  private String getInsidePart(String strOrigGroup)
  {
    return strOrigGroup.substring(3, strOrigGroup.length() - 3);
  }

  public Map<String, ResolverComponent> getResolverComponents()
  {
    // Returns the internal map itself, so changes made through it affect resolution.
    return _resolverComponents;
  }
}
