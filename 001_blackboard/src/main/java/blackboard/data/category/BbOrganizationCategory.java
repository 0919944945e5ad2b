package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * An administrative category that groups organizations.
 */
public class BbOrganizationCategory extends BbAdminCategory
{
  private static final long serialVersionUID = -2236871830446215590L;

  /** Type tag shared by every organization category; getDataType always returns it. */
  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategory.class);

  /**
   * Creates a organization category with the defaults of {@link BbAdminCategory}.
   */
  public BbOrganizationCategory()
  {
    super();
  }

  /**
   * Overrides the parent's tag, so this object reports itself as an organization category rather
   * than a generic one.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
