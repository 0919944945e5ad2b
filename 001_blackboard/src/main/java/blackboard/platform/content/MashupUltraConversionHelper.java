/*
 * Converts a mashup content item into an external link for Ultra. It takes the first href in the
 * body that contains the given text, moves the body text into the short description and clears the
 * body. It then applies the shared conversion steps, sets the URL and handler, and persists the
 * content. The returned report carries a Partial message on success, or a Failure message if
 * validation or persistence fails.
 */
package blackboard.platform.content;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.convert.CourseContentUltraConversionUtil;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.data.course.convert.UltraConversionRiskClassification;
import blackboard.data.course.convert.impl.BaseUltraConversionCategory;
import blackboard.data.course.convert.impl.BaseUltraConversionMessage;
import blackboard.data.course.convert.impl.BaseUltraConversionReport;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MashupUltraConversionHelper
{
  /**
   * The lazy group captures the text between the double quotes that follow href=, ignoring case;
   * single-quoted or unquoted hrefs never match.
   */
  private static final Pattern HREF_PATTERN = Pattern.compile("href=\"(.*?)\"", Pattern.CASE_INSENSITIVE);

  /**
   * Returns the first captured href value that contains search, or null if none does. For example,
   * a body with href="a" and then href="x/youtube/1", searched with "youtube", yields
   * "x/youtube/1".
   */
  private static String getUrlFromBody(String body, String search)
  {
    String strUrl = null;
    Matcher matcher = HREF_PATTERN.matcher(body);
    while (matcher.find())
    {
      if (matcher.group(1).contains(search))
      {
        strUrl = matcher.group(1);
        break;
      }
    }
    return strUrl;
  }

  /**
   * Handles the content object and prepares it for Ultra.
   *
   * <ul>
   * <li>Extracts the first href in the body that contains the mashup type</li>
   * <li>Copies the body text into the content description, limited to the description length</li>
   * <li>Strips content body and sets content as External Link</li>
   * </ul>
   * @param content Content
   * @param mashupType text the mashup URL must contain
   * @return the conversion report
   */
  public static UltraConversionReport handleContent(Content content, String mashupType)
  {
    UltraConversionReport conversionReport = new BaseUltraConversionReport();

    try
    {
      // The URL must be read before the body is replaced below. If no href matches, urlSource is
      // null and that null is stored as the URL.
      String urlSource = getUrlFromBody(content.getBody().getText(), mashupType);

      // The description is built from the original body, so this must run before setBody clears
      // it.
      String description = CourseContentUltraConversionUtil.transformTextUsingContentDescriptionLengthLimit(content.getBody());
      content.setBody(new FormattedText());

      content.setShortDescription(description);

      // Perform shared mods for all converting assets
      CourseContentUltraConversionUtil.commonContentConversions(content, conversionReport);
      content.setUrl(urlSource);
      content.setContentHandler(ContentHandlerInfo.ExternalLink.getHandle());
      // If persisting throws, the in-memory content has already been changed.
      ContentDbPersister.Default.getInstance().persist(content);

      // Even a successful conversion is reported as Partial with High risk.
      BaseUltraConversionMessage m = new BaseUltraConversionMessage("ultra.convert.mashup.convert.partial",
                                                                    UltraConversionMessage.UltraConversionStatus.Partial,
                                                                    BaseUltraConversionCategory.CONTENT, content,
                                                                    UltraConversionRiskClassification.High);

      conversionReport.addMessage(m);
    } catch (ValidationException | PersistenceException e)
    {
      // Only these two exception types are caught here; the failure is logged and the report is
      // still returned, while runtime exceptions propagate.
      LogServiceFactory.getInstance().logError("Could not update contents " + Id.safeGetExternalString(content.getId()), e);
      BaseUltraConversionMessage m = new BaseUltraConversionMessage("ultra.convert.mashup.convert.failure",
                                                                    UltraConversionMessage.UltraConversionStatus.Failure,
                                                                    BaseUltraConversionCategory.CONTENT, content,
                                                                    UltraConversionRiskClassification.High);

      conversionReport.addMessage(m);
    }

    return conversionReport;
  }
}
