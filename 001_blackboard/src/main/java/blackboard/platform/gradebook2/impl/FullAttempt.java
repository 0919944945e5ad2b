package blackboard.platform.gradebook2.impl;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * An attempt row loaded with every column, for code that copies or rewrites whole attempts (for
 * example when a group submission is spread to the members' attempts).
 */
@Table("attempt")
public class FullAttempt extends AttemptDetail
{
  /**
   * Data type for FullAttempt ids; rows map to the same attempt table as AttemptDetail.
   */
  public static final DataType DATA_TYPE = new DataType(FullAttempt.class);
}
