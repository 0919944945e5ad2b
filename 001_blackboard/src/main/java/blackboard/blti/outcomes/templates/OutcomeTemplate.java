/*
 * Fills a POX message by substituting named placeholders. set stores escaped values by name, and
 * toString renders a new string from the unchanged template each time, so values can be changed
 * and the message rendered again.
 */
package blackboard.blti.outcomes.templates;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One POX message with ${name} placeholders. Values are XML-escaped when set; placeholders left
 * unset render as empty text.
 */
public class OutcomeTemplate
{
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

  private final String _template;
  private final Map<String, String> _values = new HashMap<>();

  public OutcomeTemplate(String template)
  {
    _template = template;
  }

  public void set(String name, String value)
  {
    _values.put(name, null == value ? "" : StringEscapeUtils.escapeXml(value));
  }

  @Override
  public String toString()
  {
    Matcher m = PLACEHOLDER.matcher(_template);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = _values.get(m.group(1));
      // quoteReplacement keeps $ and backslash literal, so a value such as "$1" is written as is
      // rather than read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(null == value ? "" : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
