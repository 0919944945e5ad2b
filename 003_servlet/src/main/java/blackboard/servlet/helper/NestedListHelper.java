package blackboard.servlet.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 *  A modification of the inventory list helper for nested lists. Nested lists render a child list to be
 *  folded into the parent list. <br/><br/>
 * 
 *  For each element in the row, we record an elements display text, level, a checkbox value and various
 *  other properties used in rendering the tag.
 */
public class NestedListHelper extends InventoryListHelper
{

  private static final int CURRENT_ROW_ACCESSIBLE_DND_VALUE1_INDEX = 0;
  /** The index in a list row which holds the second part of the accessible drag and drop messages */
  private static final int CURRENT_ROW_ACCESSIBLE_DND_VALUE2_INDEX = 1;
  /** The index in a list row which holds checkbox ID */
  private static final int CURRENT_ROW_CHECKBOX_ID = 2;

  /** The index in a list row which holds the className for a new a row */
  private static final int CURRENT_ROW_CLASS_NAME = 3;

  /** The index in the list of columns for nested lists, where we store the checbox value */
  private static final int CURRENT_ROW_CHECKBOX_VALUE = 4;
  /** The index in the list for nested lists columns where we store the list items level */
  private static final int CURRENT_ROW_LEVEL = 5;
  /** The index in the list for nested lists columns where we store the list display text */
  private static final int CURRENT_ROW_DISPLAY_TEXT = 6;
  /** The index in the list for columns in nested lists which denotes the level of the next element
   * in the nested list instruction set. */
  private static final int CURRENT_ROW_NEXT_LEVEL = 7;
  /** the index in the list for columns in nested lists which denotes the row end image url */
  private static final int CURRENT_ROW_ROW_END_IMAGE_URL = 8;
  /** the index in the list column for nested lists which denotes the id of the list element */
  private static final int CURRENT_ROW_ELEMENT_ID = 9;
  /** the index in the list column for nested lists which denotes the url of the list element image */
  private static final int CURRENT_ROW_IMG_URL = 10;
  /** the index in the list column for nested lists which denotes the alt text of the list element image */
  private static final int CURRENT_ROW_IMG_ALT = 11;
  /** the index in the list column for nested lists which denotes the radio input id of the list element */
  private static final int CURRENT_ROW_RADIO_ID = 12;
  /** the index in the list column for nested lists which denotes the radio input value of the list element */
  private static final int CURRENT_ROW_RADIO_VALUE = 13;
  /** the index in the list column for nested lists which denotes the rowEnd image alt text of the list element */
  private static final int CURRENT_ROW_ROW_END_IMAGE_ALT = 14;
  /** the index in the list column for nested lists which denotes the element id */
  private static final int CURRENT_ROW_ID = 15;
   /** the index in the list column for nested lists which denotes the element image anchor tag href */
  private static final int CURRENT_ROW_IMG_HREF = 16;
  /** the index in the list column for nested lists which denotes the child count of the list element */
  private static final int CURRENT_ROW_CHILD_COUNT = 17;

   /** the name of the method to invoke in order to determine the nesting level of an object from the source data*/
  private String _levelMethodName = null;
  
 
 /**
    * Constructs an NestedListHelper from a collection of objects to be listed.
    * @param collection Collection of items to list
    * @param objectVar default objectVar to use when none is specified
    * @param itemIdAccessor One or more accessor methods, separated by '.', giving the internal ID
    * @param itemNameAccessor name of the method that returns the nesting level of an object
    * @param request The Request Object
    */
  
  public NestedListHelper(Collection<?> collection, String objectVar, String itemIdAccessor, String itemNameAccessor, HttpServletRequest request)
  {
    // Paging uses showAll true and an empty list id and sort values, so all nested items are
    // listed on one page; the name accessor is passed as null and used as the level method name
    // instead.
    super(collection, "", "", "", objectVar, itemIdAccessor, null, request, -1, true, "");
    _levelMethodName = itemNameAccessor;
  }

  /**
   *
   * @return the next object in the underlying list
   */
  public Object getNextObject()
  {
    Object result = null;

    // Looks one ahead of the row being built, since the current index counts the rows committed so
    // far; returns null on the last element.
    if(_sourceData.size() > 0)
    {
      if(getCurrentIndex() + 1 < _sourceData.size())
      {
        result = _sourceData.get(getCurrentIndex() + 1);
      }
    }

    return result;
  }

  @Override
  protected List<String> createNewRow(Object obj)
  {
    // Returning null after the last element leaves no current row, so every setter below becomes a
    // no-op.
    if(obj == null){
      return null;
    }

    // Nested rows fill slots 0 to 17 with fixed meanings; the indexes are passed to add in order,
    // so any new slot must be inserted in sequence.
    List<String> newRow = new ArrayList();
    // set some reasonable default values on the new row.
    newRow.add(CURRENT_ROW_ACCESSIBLE_DND_VALUE1_INDEX, invokeCachedMethods(obj, _idAccessMethods, String.valueOf(getCurrentIndex())));
    newRow.add(CURRENT_ROW_ACCESSIBLE_DND_VALUE2_INDEX, invokeCachedMethods(obj, _nameAccessMethods, ""));
    newRow.add(CURRENT_ROW_CHECKBOX_ID, "");

    newRow.add(CURRENT_ROW_CLASS_NAME, "");
    newRow.add(CURRENT_ROW_CHECKBOX_VALUE, "");
    // The level is read before any setter runs, so a missing or non-Integer level method fails row
    // creation.
    newRow.add(CURRENT_ROW_LEVEL, "" + getLevel(obj, _levelMethodName));
    newRow.add(CURRENT_ROW_DISPLAY_TEXT, "");
    newRow.add(CURRENT_ROW_NEXT_LEVEL, "");
    newRow.add(CURRENT_ROW_ROW_END_IMAGE_URL, "");
    newRow.add(CURRENT_ROW_ELEMENT_ID, "");
    newRow.add(CURRENT_ROW_IMG_URL, "");
    newRow.add(CURRENT_ROW_IMG_ALT, "");
    newRow.add(CURRENT_ROW_RADIO_ID, "");
    newRow.add(CURRENT_ROW_RADIO_VALUE, "");
    newRow.add(CURRENT_ROW_ROW_END_IMAGE_ALT, "");
    newRow.add(CURRENT_ROW_ID, "");
    newRow.add(CURRENT_ROW_IMG_HREF, "");
    newRow.add(CURRENT_ROW_CHILD_COUNT, "");
    return newRow;
  }


  /**
   * Reads the nesting level of a list data object by invoking the named method through reflection.
   * @param obj nested list data object to invoke the method on
   * @param levelProperty Method to invoke on obj
   * @return result of the invocation on obj
   */
  public int getLevel(Object obj, String levelProperty){
    int level = 1;
    try
    {   Class cl = obj.getClass();
        // The level method must take no arguments and return an Integer; anything else, or a null
        // level method name, is rethrown as a RuntimeException after the trace is printed.
        Method m = cl.getMethod(levelProperty, new Class[] {});
        Object resultObj = m.invoke(obj, new Object[] {});
        level = ((Integer) resultObj).intValue();
      return level;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

  }

  /**
   * Sets the display text of the current row.
   * @param text
  */
  public void setDisplayText(String text)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_DISPLAY_TEXT, text);
    }
  }

 /**
   * Sets the level of the next element for the current row.
   * @param nextLevel
  */
  public void setNextLevel(String nextLevel)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_NEXT_LEVEL, nextLevel);
    }
  }

 /**
   * Sets the checkbox value of the current row.
   * @param chkValue
  */
  public void setCheckboxValue(String chkValue)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_CHECKBOX_VALUE, chkValue);
    }
  }
  
 /**
   * Sets the radio input id of the current row.
   * @param radId
  */
  public void setRadioId(String radId)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_RADIO_ID, radId);
    }
  }
  
 /**
   * Sets the radio input value of the current row.
   * @param radValue
  */
  public void setRadioValue(String radValue)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_RADIO_VALUE, radValue);
    }
  }

  /**
   * Sets the row end image url of the current row.
   * @param imageTitle
  */
  public void setRowEndImageUrl(String imageTitle)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_ROW_END_IMAGE_URL, imageTitle);
    }
  }

    /**
   * Sets the row end image alt text of the current row.
   * @param imageAlt
  */
  public void setRowEndImageAlt(String imageAlt)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_ROW_END_IMAGE_ALT, imageAlt);
    }
  }

    /**
   * Sets the list element id of the current row.
   * @param elementId
  */
  public void setListElementId(String elementId)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_ELEMENT_ID, elementId);
    }
  }

   /**
   * Sets the image url of the current row.
   * @param imgUrl
  */
  public void setImgUrl(String imgUrl)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_IMG_URL, imgUrl);
    }
  }

   /**
   * Sets the image alt text of the current row.
   * @param imgAlt
  */
  public void setImgAlt(String imgAlt)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_IMG_ALT, imgAlt);
    }
  }
   /**
   * Sets the id of the current row.
   * @param id
  */
  public void setId(String id)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_ID, id);
    }
  }
  /**
   * Sets the image anchor href of the current row.
   * @param imgHref
  */

  public void setImgHref(String imgHref)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_IMG_HREF, imgHref);
    }
  }
/**
   * Sets the child count of the current row.
   * @param count
   * @return true if there is a current row to set it on
  */

  public boolean setChildCount(String count)
  {
    if (_currentRow != null)
    {
      // Unlike the other setters this reports whether a row was present, so callers can tell when
      // the value was dropped.
      _currentRow.set(CURRENT_ROW_CHILD_COUNT, count);
      return true;
    }
    return false;
  }
}
