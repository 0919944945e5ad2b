package blackboard.data.course.convert;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.convert.impl.BaseUltraConversionCategory;
import blackboard.data.course.convert.impl.BaseUltraConversionMessage;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

/**
 * Changes that every content item converted for Ultra goes through, and text helpers for them.
 */
public final class CourseContentUltraConversionUtil
{
  /** The colour that a title without a colour of its own is shown in. */
  private static final String DEFAULT_TITLE_COLOR = "#000000";

  private CourseContentUltraConversionUtil()
  {
  }

  /**
   * Turns a body into the plain text of a content description: tags are removed, runs of white
   * space become one space, and the text is cut to {@link Content#DESCRIPTION_LENGTH} characters.
   *
   * @param text the body; null gives an empty description
   * @return the description text
   */
  public static String transformTextUsingContentDescriptionLengthLimit( FormattedText text )
  {
    // A body whose text is null also gives an empty string. The result is never null.
    if ( text == null || text.getText() == null )
    {
      return "";
    }
    // Tags are removed before white space is collapsed, so line breaks and tabs become single
    // spaces. For example, "a\n\n  b" becomes "a b".
    String plain = TextFormat.stripTags( text.getText() ).replaceAll( "\\s+", " " ).trim();
    // The cut is made after collapsing, so the limit counts the characters that remain. It may end
    // in the middle of a word.
    if ( plain.length() > Content.DESCRIPTION_LENGTH )
    {
      plain = plain.substring( 0, Content.DESCRIPTION_LENGTH );
    }
    return plain;
  }

  /**
   * The changes shared by all converting content: Ultra shows no title colours (other than black) and no
   * tracking of views, so both are dropped, each with a low-risk partial message in the report.
   *
   * @param content the content being converted (changed in memory, not saved)
   * @param report the report that receives a message for each dropped setting
   */
  public static void commonContentConversions( Content content, UltraConversionReport report )
  {
    // A null, empty or black title colour is left as it is, and no message is added for it.
    if ( StringUtil.notEmpty( content.getTitleColor() ) && !DEFAULT_TITLE_COLOR.equalsIgnoreCase( content.getTitleColor() ) )
    {
      content.setTitleColor( null );
      report.addMessage( new BaseUltraConversionMessage( "ultra.convert.content.titlecolor.removed",
                                                         UltraConversionMessage.UltraConversionStatus.Partial,
                                                         BaseUltraConversionCategory.CONTENT, content,
                                                         UltraConversionRiskClassification.Low ) );
    }
    // Each dropped setting adds its own message, so one item can add two messages.
    if ( content.getIsTracked() )
    {
      content.setIsTracked( false );
      report.addMessage( new BaseUltraConversionMessage( "ultra.convert.content.tracking.removed",
                                                         UltraConversionMessage.UltraConversionStatus.Partial,
                                                         BaseUltraConversionCategory.CONTENT, content,
                                                         UltraConversionRiskClassification.Low ) );
    }
  }
}
