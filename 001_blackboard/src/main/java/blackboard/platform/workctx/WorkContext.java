package blackboard.platform.workctx;

import blackboard.persist.DataType;

/**
 * A work context: the place (course, organization, institution node) in which a user works. Ids of
 * work contexts are typed with {@link #DATA_TYPE}; {@link WorkContextInfo} carries one on the
 * request context.
 */
public final class WorkContext
{
  public static final DataType DATA_TYPE = new DataType( WorkContext.class );

  /**
   * No instances; the class only supplies DATA_TYPE for typing work context ids.
   */
  private WorkContext()
  {
  }
}
