/*
 * Collects the content-type handle strings that score providers are grouped by, some written here
 * as literals and the rest read from content handler and score provider constants when the
 * interface is initialized.
 */
package blackboard.data.gradebook;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 *   Defines the set of string constants used to group types of content for score providers
 */
@PublicAPI
public interface ScoreProviderStrings
{
  public static final String ASSESSMENT = "resource/x-bb-assessment";
  public static final String ULTRA_ASSIGNMENT = "resource/x-bb-assessment-ultraassignment";
  public static final String ASSIGNMENT = ContentHandlerInfo.Assignment.getHandle();
  public static final String BLOG = ContentHandlerInfo.Blog.getHandle();
  /**
   * Takes the score provider's discussion board value rather than a content handler handle, so it
   * follows whatever that constant holds.
   */
  public static final String FORUMTHREAD = ScoreProvider.DISCUSSION_BOARD;
  public static final String SURVEY = "resource/x-bb-assessment-survey";
  public static final String TEST = ContentHandlerInfo.Test.getHandle();
  public static final String WIKI = ContentHandlerInfo.Wiki.getHandle();

}
