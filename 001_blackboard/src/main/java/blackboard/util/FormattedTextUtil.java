package blackboard.util;

import blackboard.base.FormattedText;

/**
 * Helpers for {@link FormattedText}.
 */
public final class FormattedTextUtil
{
  private FormattedTextUtil()
  {
  }

  /**
   * Compares two formatted texts by text and type. Null and an empty text count as the same.
   *
   * @return true when they differ
   */
  public static boolean notEqual(FormattedText a, FormattedText b)
  {
    boolean aEmpty = StringUtil.isEmptyEx(a);
    boolean bEmpty = StringUtil.isEmptyEx(b);
    if (aEmpty || bEmpty)
    {
      return aEmpty != bEmpty;
    }
    // Reached only when neither side is empty, so two empty values never go to equals.
    return !a.equals(b);
  }
}
