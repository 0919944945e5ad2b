package blackboard.persist.content;

import java.util.List;

/**
 * Extension point blackboard.platform.nautilusContentProvider: names further content handlers
 * (e.g. a plug-in's) whose content items send notifications like the platform's own items.
 */
public interface NautilusContentProvider
{
  /**
   * @return the handles of the content handlers to add; null adds none
   */
  List<String> getContentHandlers();
}
