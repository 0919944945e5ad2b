package blackboard.servlet.tags;

import blackboard.servlet.data.CaretBean;

/**
 * A tag that collects the caret entries which nested caret tags add.
 */
public interface CaretBeanContainer
{
  /**
   * Adds an entry to the list.
   */
  void addCaretBean(CaretBean bean);
}
