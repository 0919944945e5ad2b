package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCategoryMembership;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Reads and changes course and organization categories and the memberships of courses in them.
 * "heavy" loads also fill in the portal roles a category is restricted to.
 */
public interface CategoryManager
{
  /**
   * The kinds of category.
   */
  enum CategoryType
  {
    /**
     * Each kind carries the data type of its category class.
     */
    COURSE(BbCourseCategory.DATA_TYPE),
    ORGANIZATION(BbOrganizationCategory.DATA_TYPE);

    private final DataType _dataType;

    CategoryType(DataType dataType)
    {
      _dataType = dataType;
    }

    /**
     * Returns the data type of the categories of this kind.
     */
    public DataType getDataType()
    {
      return _dataType;
    }
  }

  /**
   * Returns one page of the categories of the given kind.
   */
  CategoryCollection getCategoriesForType(CategoryType type, boolean heavy, int limit, int offset) throws PersistenceException;

  /**
   * Returns one page of the categories of the given kind, limited to the children of parentId and
   * to the categories the user may see when these are not null.
   */
  CategoryCollection getCategoriesForType(CategoryType type, boolean heavy, int limit, int offset, Id parentId, Id userId)
      throws PersistenceException;

  /**
   * When heavy is true, the portal roles are loaded too. KeyNotFoundException is declared for an
   * id that matches no category.
   */
  BbAdminCategory getCategory(Id categoryId, boolean heavy) throws PersistenceException, KeyNotFoundException;

  /**
   * Returns the category if the user (when not null) may see it.
   */
  BbAdminCategory getCategoryForUser(Id categoryId, Id userId, boolean heavy) throws PersistenceException,
                                                                             KeyNotFoundException;

  /**
   * KeyNotFoundException is declared for an id that matches no category.
   */
  void deleteCategory(Id categoryId) throws PersistenceException, KeyNotFoundException;

  /**
   * Saves the category and its role restrictions and returns it as stored.
   */
  BbAdminCategory saveCategory(BbAdminCategory category) throws PersistenceException, ValidationException;

  /**
   * The memberships of every course or organization in the category.
   */
  List<? extends BbCategoryMembership> getMembershipsByCategory(Id categoryId) throws PersistenceException;

  /**
   * The categories the course or organization belongs to, as memberships.
   */
  List<? extends BbCategoryMembership> getMembershipsByCourse(Id courseId) throws PersistenceException;

  /**
   * Puts the course (or organization) into the category and returns the new membership.
   */
  BbCategoryMembership createCategoryMembership(Id categoryId, Id courseId) throws PersistenceException,
                                                                           ValidationException;

  /**
   * The category id comes first, as in createCategoryMembership. Both are Ids, so the compiler
   * cannot catch a swap.
   */
  void deleteCategoryMembership(Id categoryId, Id courseId) throws KeyNotFoundException, PersistenceException;
}
