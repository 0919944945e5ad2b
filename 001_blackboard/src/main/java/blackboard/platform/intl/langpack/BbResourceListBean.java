package blackboard.platform.intl.langpack;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.resource.BbProperties;
import blackboard.util.TextFormat;

import java.util.regex.Matcher;

/**
 * The bean class used to represent an element in a List of resource
 * indices (or keys). This class is intended to represent the contents on a
 * single line of a resource file.
 * 
 *  
 */

public class BbResourceListBean
{

  /*
   * Number of characters of edit text per displayed row; longer edit text
   * adds rows accordingly.
   */
  private static final int MAX_WIDTH = 70;

  /**
   * A line counts as a key entry until the key pattern fails to match it; comment lines keep an
   * empty key, reference text and edit text.
   */
  private Boolean _isComment = Boolean.FALSE;

  private String _commentText = "";

  private String _key = "";

  private String _referenceText = "";

  private String _editText = "";

  /**
   * Starts at one row; setEditText only ever adds to it, so setting long text more than once keeps
   * growing the count.
   */
  private int _numRows = 1;

  private final String _lineListText;

  public BbResourceListBean(String lineListText,
      BbResourceBundle referenceBundle, BbResourceBundle editBundle)
  {
    _lineListText = lineListText;
    // Must run before the bundle lookups, because they read _key, which this call fills in.
    setIsComment(_lineListText);

    // Comment lines carry no key, so neither bundle is consulted for them.
    if (!_isComment) {
      setReferenceText(referenceBundle);
      setEditText(editBundle);
    }
  }

  public String getCommentText ()
  {
    return _commentText;
  }

  private void setCommentText (String text)
  {
    _commentText = text;
  }

  public String getEditText ()
  {
    return _editText;
  }

  private void setEditText (BbResourceBundle editBundle)
  {
    String editText = editBundle.getString(_key);
    editText = BbProperties.handleSingleQuotes(editText);
    setEditText(editText);
  }

  public void setEditText (String editText)
  {
    _editText = editText;
    if (null != _editText && _editText.length() > MAX_WIDTH) {
      // Integer division adds one row per full block of MAX_WIDTH characters, e.g. 150 characters
      // gives 1 + 150 / 70 = 3 rows.
      _numRows += _editText.length() / MAX_WIDTH;
    }
  }

  public String getKey ()
  {
    return _key;
  }

  private void setKey (String key)
  {
    _key = key;
  }

  public String getReferenceText ()
  {
    return _referenceText;
  }

  private void setReferenceText (BbResourceBundle refBundle)
  {
    _referenceText = refBundle.getString(_key);
  }

  /**
   * @return the number of rows this element should have when displayed in a
   *         HTML table.
   */
  public int getNumRows ()
  {
    return _numRows;
  }

  /**
   * Check whether the line this bean represents is a comment, not an actual
   * resource key entry.
   */
  public boolean isComment ()
  {
    return _isComment;
  }

  /**
   * Extracts the resource key from the line, or marks the line as a comment
   * if it holds no resource key entry.
   * 
   * @param text
   */
  private void setIsComment (String text)
  {
    // Group 1 of the shared key pattern is taken as the key; any line without a match, blank lines
    // included, becomes a comment.
    Matcher mKey = BbResourceBundleBean.KEY_PATTERN.matcher(text);
    if (mKey.find()) {
      setKey(mKey.group(1));
    }
    else {
      _isComment = true;
      setCommentText(text);
    }
  }

  public String getFormattedCommentText()
  {
    return TextFormat.format(getCommentText(), "", 0);
    
  }
    
  public String getFormattedEditText()
  {
    return TextFormat.format(getEditText(), "", 0);
    
  }
  
  public String getFormattedReferenceText()
  {
    return TextFormat.format(getReferenceText(), "", 0);
    
  }
  
}
