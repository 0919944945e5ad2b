package blackboard.platform.contentarea.service.impl;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;

/**
 * Default strategy for the embedded files of a text: they are saved to the content system when it
 * is enabled, into the content system folder that the text's location names for embedded local
 * files.
 */
public class DefaultSaveEmbeddedFilesStrategy implements SaveEmbeddedFilesStrategy
{
  /**
   * May be null.
   */
  private final Location _source;

  /**
   * @param source where the text's embedded files are kept now
   */
  public DefaultSaveEmbeddedFilesStrategy(Location source)
  {
    _source = source;
  }

  @Override
  public boolean cannotSaveToCs()
  {
    // Asked on every call, not fixed when the strategy is created.
    return !ContentSystemServiceExFactory.getInstance().isContentSystemEnabled();
  }

  @Override
  public String getTargetContentSystemFolder() throws FileSystemException
  {
    // A null source gives no target folder instead of failing.
    return null == _source ? null : _source.getCSLocationForEmbeddedLocalFiles();
  }
}
