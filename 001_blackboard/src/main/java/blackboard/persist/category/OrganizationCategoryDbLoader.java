package blackboard.persist.category;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.DbLoaderFactory;

/**
 * Loads organization categories; the inherited methods return only categories of that type.
 */
public interface OrganizationCategoryDbLoader extends CommonCategoryDbLoader
{
  /** The type. */
  static final String TYPE = BbOrganizationCategory.class.getSimpleName() + "DbLoader";

  /** The Default. */
  static final DbLoaderFactory<OrganizationCategoryDbLoader> Default = DbLoaderFactory.newInstance(OrganizationCategoryDbLoader.class,
                                                                                        TYPE);
}
