package blackboard.platform.tinymce;

/**
 * Settings and text processing of the TinyMCE content editor.
 */
public interface TinyMceService
{
  /**
   * @return true when HTML saved from the editor is validated and repaired (unclosed tags...) before
   *         it is stored
   */
  boolean isAutoValidateHtmlOn();

  /**
   * Replaces each MathML formula (&lt;math&gt;...&lt;/math&gt;) in the HTML by an image of the formula
   * rendered by the math editor's image service; the image keeps the MathML so the editor can open
   * it again.
   *
   * @param html the HTML; null stays null
   * @return the HTML with images in place of the formulas
   */
  String getImageForMathml(String html);
}
