/*
 * Routes category membership loads to a course or organization loader, chosen by the data type of
 * the Id passed in. Two read-only maps are built once at class load and tie data types to the
 * concrete loaders. One map is keyed by membership types and the other by category types, and both
 * point at the same two loader singletons. Single-id lookups pick one loader, while loading by
 * course asks every membership-type loader and merges their lists.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCategoryMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CommonCategoryDbLoader;
import blackboard.persist.category.CommonCategoryMembershipDbLoader;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.category.OrganizationCategoryMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonCategoryMembershipDbLoaderImpl extends NewBaseDbLoader<BbCategoryMembership> implements CommonCategoryMembershipDbLoader
{
  /**
   * Keyed by membership data type and used for lookups by membership id; its values are also the
   * loaders queried when loading by course.
   */
  private static final Map<DataType, CommonCategoryMembershipDbLoader> TYPE_LOADERS;
  /**
   * Keyed by category data type, so a category Id can find the loader for memberships in that kind
   * of category.
   */
  private static final  Map<DataType, CommonCategoryMembershipDbLoader> CATEGORY_TYPE_LOADERS;
  
  static
  {
    // A PersistenceException from fetching either loader singleton aborts class initialization
    // with an unchecked exception, because a static initializer cannot throw checked exceptions.
    try
    {
      Map<DataType, CommonCategoryMembershipDbLoader> loaders = new HashMap<DataType, CommonCategoryMembershipDbLoader>();
      
      loaders.put(COURSE_MEMBERSHIP_TYPE, CourseCategoryMembershipDbLoader.Default.getInstance());
      loaders.put(ORG_MEMBERSHIP_TYPE, OrganizationCategoryMembershipDbLoader.Default.getInstance());
      
      TYPE_LOADERS = Collections.unmodifiableMap(loaders);
      
      Map<DataType, CommonCategoryMembershipDbLoader> catTypeLoaders = new HashMap<DataType, CommonCategoryMembershipDbLoader>();
      
      //Map categories as well
      catTypeLoaders.put(CommonCategoryDbLoader.COURSE_TYPE, CourseCategoryMembershipDbLoader.Default.getInstance());
      catTypeLoaders.put(CommonCategoryDbLoader.ORG_TYPE, OrganizationCategoryMembershipDbLoader.Default.getInstance());
      
      CATEGORY_TYPE_LOADERS = Collections.unmodifiableMap(catTypeLoaders);
    }
    catch(PersistenceException pe)
    {
      throw new RuntimeException("Unable to load DbLoaders");
    }
  }
  
  /**
   * @see blackboard.persist.Loader#loadById(blackboard.persist.Id)
   */
  public BbCategoryMembership loadById(Id id) throws PersistenceException, KeyNotFoundException
  {
    // The membership Id's own data type picks the loader, so a course membership Id goes to the
    // course loader.
    return getLoaderForType(id.getDataType()).loadById(id);
  }

  /**
   * @see blackboard.persist.category.CommonCategoryMembershipDbLoader#loadByCategoryId(blackboard.persist.Id)
   */
  public List<? extends BbCategoryMembership> loadByCategoryId(Id categoryId) throws PersistenceException, KeyNotFoundException
  {
    // Routing uses the category Id rather than a membership Id, so a course category leads to the
    // course membership loader.
    return getLoaderForType(categoryId.getDataType()).loadByCategoryId(categoryId);
  }
  
  /**
   * @see blackboard.persist.category.CommonCategoryMembershipDbLoader#loadByCourseAndCategory(blackboard.persist.Id, blackboard.persist.Id)
   */
  public BbCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException, PersistenceException
  {
    return getLoaderForType(categoryId.getDataType()).loadByCourseAndCategory(courseId, categoryId);
  }

  /**
   * @see blackboard.persist.category.CommonCategoryMembershipDbLoader#loadByCourseId(blackboard.persist.Id)
   */
  public List<? extends BbCategoryMembership> loadByCourseId(Id crsId) throws PersistenceException
  {
    List<BbCategoryMembership> memberships = new ArrayList<BbCategoryMembership>();
    
    // Each loader is queried with the same course Id and its results are appended. The order
    // across the two loaders follows HashMap iteration and is not fixed, and a course with no
    // memberships gives an empty list.
    for(CommonCategoryMembershipDbLoader loader : TYPE_LOADERS.values())
    {
      memberships.addAll(loader.loadByCourseId(crsId));
    }
    
    return memberships;
  }

  private CommonCategoryMembershipDbLoader getLoaderForType(DataType type) throws PersistenceException
  {
    try
    {
      // Membership types take precedence, and the category-type map is consulted only when the
      // type is absent from the membership map.
      return TYPE_LOADERS.containsKey(type) ? TYPE_LOADERS.get(type) : CATEGORY_TYPE_LOADERS.get(type);
    }
    catch(NullPointerException npe)
    {
      throw new PersistenceException("Id type " + type + " is not supported");
    }
  }

}
