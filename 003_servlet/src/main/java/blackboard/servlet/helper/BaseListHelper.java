package blackboard.servlet.helper;

import blackboard.servlet.data.ngui.ListElementMetadata;

/**
 * Base of the helpers that collect a list's data while the list tags are evaluated: the tags declare
 * the columns, then fill row after row.
 */
public abstract class BaseListHelper
{
  /**
   * Declares a column of the list.
   */
  public abstract void addColumnMetadata(ListElementMetadata metaData);

  /**
   * Adds the markup of the next cell of the current row.
   */
  public abstract void addColumnDataToCurrentRow(String cellData);

  /**
   * Sets the id of the current row's selection checkbox (or radio button).
   */
  public abstract void setCheckboxId(String id);

  /**
   * Sets the CSS class of the current row.
   */
  public abstract void setTrClass(String className);
}
