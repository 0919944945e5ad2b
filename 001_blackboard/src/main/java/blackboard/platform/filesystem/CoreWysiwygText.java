package blackboard.platform.filesystem;

import blackboard.base.FormattedText;

/**
 * Text from a WYSIWYG editor whose embedded file links have been processed: local files saved to
 * their location and references rewritten (the web code's WysiwygText implements it).
 */
public interface CoreWysiwygText
{
  /**
   * @return the processed text, with the embedded links in the stored (encoded) form
   */
  FormattedText getEncodedFormattedText();
}
