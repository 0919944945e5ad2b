/*
 * Category service that builds CategoryDbQuery objects for listing and lookup, and passes storage
 * work to the shared singletons for the category loader and persister and the membership loader
 * and persister. Saving persists the category first, then reconciles its role associations against
 * the stored ones, then reloads it with heavy set to true. Deleting a category, listing
 * memberships by category and creating a membership all first load the category by id, relying on
 * that load to fail when the category does not exist.
 */
package blackboard.persist.category.impl;

import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCategoryMembership;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CategoryCollection;
import blackboard.persist.category.CategoryManager;
import blackboard.persist.category.CommonCategoryDbLoader;
import blackboard.persist.category.CommonCategoryDbPersister;
import blackboard.persist.category.CommonCategoryMembershipDbLoader;
import blackboard.persist.category.CommonCategoryMembershipDbPersister;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CategoryManagerImpl implements CategoryManager {

    @Override
    public CategoryCollection getCategoriesForType(
            CategoryType type, boolean heavy, int limit, int offset) throws PersistenceException 
    {   
        // Passing null for both parentId and userId means no parent filter and no user
        // restriction.
        return getCategoriesForType(type, heavy, limit, offset, null, null);
    }

    @Override
    public CategoryCollection getCategoriesForType(
            CategoryType type, boolean heavy, int limit, int offset, Id parentId, Id userId) throws PersistenceException 
    {     
        // The table comes from the category type's data type; limit and offset are applied before
        // any filters are added.
        CategoryDbQuery catQuery = new CategoryDbQuery(type.getDataType()).setPaging(limit, offset);
        if (null != parentId) {
            catQuery.searchByParentId(parentId);
        }
        if (null != userId) {
            catQuery.restrictToUser(userId);
        }
        // Returns the loaded page together with the count the query reports.
        return new CategoryCollection(getLoader().loadByQuery(catQuery, null, heavy),catQuery.getCount());
    }

    @Override
    public BbAdminCategory getCategory(Id categoryId, boolean heavy) throws PersistenceException, KeyNotFoundException {
        return getCategoryForUser(categoryId, null, heavy);
    }

    @Override
    public BbAdminCategory getCategoryForUser(Id categoryId, Id userId, boolean heavy) throws PersistenceException, KeyNotFoundException {
        // The table is chosen from the id's own data type, so course and organization ids each
        // query their own table.
        CategoryDbQuery catQuery = new CategoryDbQuery(categoryId.getDataType()).searchById(categoryId);
        if (null != userId) {
            // With a user given, a category outside that user's allowed set returns no row.
            catQuery.restrictToUser(userId);
        }
        return getLoader().loadItemByQuery(catQuery, null, heavy);
    }

    @Override
    public void deleteCategory(Id categoryId) throws PersistenceException, KeyNotFoundException 
    {
        // Existence check before deletion; the persister then deletes by the same id.
        validateCategoryExists(categoryId);        
        getPersister().deleteById(categoryId);
    }

    @Override
    public BbAdminCategory saveCategory(BbAdminCategory category) throws PersistenceException, ValidationException {
        // Persist comes first so that the category has an id for looking up its stored role
        // associations.
        getPersister().persist(category);
        saveCategoryRoleUpdates(category);
        // Reloaded with heavy set to true, so the returned object reflects the stored state after
        // the role changes.
        return getLoader().loadById(category.getId(), null, true);
    }
    
    /**
     * Set difference via removeAll, which uses PortalRole equality; for example, supplied {A,B}
     * and stored {B,C} give rolesToAdd {A} and rolesToRemove {C}, while B is left alone.
     */
    private void saveCategoryRoleUpdates(BbAdminCategory category) throws PersistenceException, ValidationException 
    {
        // compute the roles to add and remove
        List<CategoryRoleAssociation> existingAssociations = getLoader().loadRoleAssociationsForCategory(category.getId());
        List<PortalRole> suppliedRoles = category.getPortalRoles();
        List<PortalRole> existingRoles = existingAssociations.stream().map(pr -> pr.getPortalRole()).collect(Collectors.toList());
        
        List<PortalRole> rolesToAdd = new ArrayList<>(suppliedRoles);
        rolesToAdd.removeAll(existingRoles);
        
        List<PortalRole> rolesToRemove = new ArrayList<>(existingRoles);
        rolesToRemove.removeAll(suppliedRoles);
        
        // Stale associations are removed before new ones are persisted.
        for (PortalRole role : rolesToRemove) {
            getPersister().removeRoleAssociation(category, role);
        }
        
        for (PortalRole role : rolesToAdd) {
            getPersister().persistRoleAssociation(category, role);
        }      
    }

    @Override
    public List<? extends BbCategoryMembership> getMembershipsByCategory(Id categoryId) throws PersistenceException {
        validateCategoryExists(categoryId);
        return getMembershipLoader().loadByCategoryId(categoryId);
    }

    @Override
    public List<? extends BbCategoryMembership> getMembershipsByCourse(Id courseId) throws PersistenceException {
        // No existence check here; the membership loader is queried directly by course id.
        return getMembershipLoader().loadByCourseId(courseId);
    }

    @Override
    public BbCategoryMembership createCategoryMembership(Id categoryId, Id courseId) throws PersistenceException, ValidationException 
    {
        validateCategoryExists(categoryId);
        // Only course-category ids get a course membership; every other data type gets an
        // organization membership.
        BbCategoryMembership membership = (categoryId.getDataType().equals(BbCourseCategory.DATA_TYPE)) ? 
                                            new BbCourseCategoryMembership() :
                                            new BbOrganizationCategoryMembership();

        membership.setCategoryId(categoryId);
        membership.setCourseId(courseId);
        getMembershipPersister().persist(membership);
        // Reloads the membership by the id assigned during persist.
        return getMembershipLoader().loadById(membership.getId());
    }

    @Override
    public void deleteCategoryMembership(Id categoryId, Id courseId) throws KeyNotFoundException, PersistenceException 
    {
        // The loader takes the course id first and the category id second, the reverse of this
        // method's parameters.
        BbCategoryMembership membership = getMembershipLoader().loadByCourseAndCategory(courseId, categoryId);
        getMembershipPersister().deleteById(membership.getId());
    }
    
    

    /**
     * Relies on loadById to throw when no category has this id; its return value is discarded.
     */
    private void validateCategoryExists(Id categoryId) throws PersistenceException 
    {
        // will throw an error if category doesn't exist
        getLoader().loadById(categoryId);
    }
    
    /**
     * Each call fetches the default singleton and does not keep it in a field.
     */
    private CommonCategoryDbLoader getLoader() throws PersistenceException {
        return CommonCategoryDbLoader.Default.getInstance();
    }
    
    private CommonCategoryDbPersister getPersister() throws PersistenceException {
        return CommonCategoryDbPersister.Default.getInstance();
    }
    
    private CommonCategoryMembershipDbLoader getMembershipLoader() throws PersistenceException {
        return CommonCategoryMembershipDbLoader.Default.getInstance();
    }
    
    private CommonCategoryMembershipDbPersister getMembershipPersister() throws PersistenceException {
        return CommonCategoryMembershipDbPersister.Default.getInstance();
    }
}
