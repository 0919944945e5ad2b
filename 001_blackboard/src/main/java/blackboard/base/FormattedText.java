package blackboard.base;

import blackboard.util.TextFormat;

import java.io.Serializable;

/**
 * A piece of user-entered text together with the format it was entered in: HTML, "smart text"
 * (text whose line breaks are kept and which may contain HTML) or plain text.
 */
public class FormattedText implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The format of the text.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    /** HTML markup, shown as is. */
    public static final Type HTML = new Type("HTML");

    /** Text that may contain HTML; line breaks are kept when shown. */
    public static final Type SMART_TEXT = new Type("SMART_TEXT");

    /** Plain text; markup characters are escaped and line breaks kept when shown. */
    public static final Type PLAIN_TEXT = new Type("PLAIN_TEXT");

    /** Text built without a type is HTML (the editor's format). */
    public static final Type DEFAULT = (Type) defineDefault(HTML);

    /**
     * Private: the only values are the three constants, and DEFAULT is the same object as HTML.
     */
    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Type[] getValues()
    {
      // The cast holds because BbEnum.getValues builds an array of Type.
      return (Type[]) BbEnum.getValues(Type.class);
    }

    public static Type fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }
  }

  private String _text;
  private Type _type;

  /**
   * Empty text of the default type.
   */
  public FormattedText()
  {
    // The text is empty rather than null.
    this("", Type.DEFAULT);
  }

  /**
   * @param text the text as entered
   * @param type its format; null means {@link Type#DEFAULT}
   */
  public FormattedText(String text, Type type)
  {
    _text = text;
    // _type is never null after construction; hashCode relies on this.
    _type = type == null ? Type.DEFAULT : type;
  }

  /**
   * @return a FormattedText of the default type holding the string, or null for null
   */
  public static FormattedText toFormattedText(String text)
  {
    // Null stays null rather than becoming empty text.
    return text == null ? null : new FormattedText(text, Type.DEFAULT);
  }

  /**
   * @return the text as entered (may be null)
   */
  public String getText()
  {
    return _text;
  }

  /**
   * @return the format of the text
   */
  public Type getType()
  {
    return _type;
  }

  /**
   * @return the text rendered as HTML according to its type (see
   *         {@link TextFormat#format(FormattedText)}); never null
   */
  public String getFormattedText()
  {
    return TextFormat.format(this);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof FormattedText))
    {
      return false;
    }
    FormattedText other = (FormattedText) obj;
    // Types compare by identity, which works because each type is a single registered constant and
    // readResolve maps copies back to it; the same text with a different type is unequal.
    return _type == other._type && (_text == null ? other._text == null : _text.equals(other._text));
  }

  @Override
  public int hashCode()
  {
    return 31 * (_text == null ? 0 : _text.hashCode()) + _type.hashCode();
  }

  @Override
  public String toString()
  {
    // Null text prints as an empty string, never "null".
    return _text == null ? "" : _text;
  }
}
