package blackboard.text;

import blackboard.base.IMultiFactory;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.filesystem.Location;

/**
 * Handles a kind of data embedded in editor texts (e.g. a plug-in's embedded objects): turns it into
 * its display form when a text is shown, and stores what it refers to when a text is saved.
 * Processors are extensions of {@link #EXTENSION_POINT} and run in registration order.
 */
public interface WysiwygDataProcessor
{
  /** Id of the extension point. */
  String EXTENSION_POINT = "blackboard.platform.wysiwygDataProcessor";

  /** All registered processors. */
  IMultiFactory<WysiwygDataProcessor> Factory =
      ExtensionIFactory.getMultiFactory(WysiwygDataProcessor.class, EXTENSION_POINT, true);

  /**
   * Changes the text for display.
   *
   * @param courseId the course the text is shown in, or null
   * @param docHolder the text
   * @param flags display options of the caller
   */
  void processForDisplay(Id courseId, WysiwygTextDocHolder docHolder, String... flags);

  /**
   * Stores the embedded data of a text that is being saved and changes the text to refer to it.
   *
   * @param courseId the course of the text, or null
   * @param parentId the object the text belongs to, or null
   * @param parentFieldName the name of the text's field in that object
   * @param saveStrategy how embedded files are saved
   * @param source where the text's embedded files are
   * @param docHolder the text
   */
  void processForPersist(Id courseId, Id parentId, String parentFieldName, SaveEmbeddedFilesStrategy saveStrategy,
                         Location source, WysiwygTextDocHolder docHolder);
}
