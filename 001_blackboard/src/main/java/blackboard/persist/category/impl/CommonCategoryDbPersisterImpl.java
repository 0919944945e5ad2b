/*
 * Category persister covering both category kinds, which passes persist, role-association and
 * delete calls to the course or organization persister chosen by data type from a static map. The
 * base-class validation and cache-notification hooks do nothing in this class, and its map and
 * constraint hooks throw, so any base-class path that needs them fails here.
 */
package blackboard.persist.category.impl;

import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CommonCategoryDbLoader;
import blackboard.persist.category.CommonCategoryDbPersister;
import blackboard.persist.category.CourseCategoryDbPersister;
import blackboard.persist.category.OrganizationCategoryDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A bit of a hack that uses the existing category persisters to query based on the datatype
 */
public class CommonCategoryDbPersisterImpl extends BaseCategoryDbPersisterImpl implements CommonCategoryDbPersister {
    
    /**
     * Filled once during class initialization; a PersistenceException while fetching either
     * delegate becomes a RuntimeException, which makes class initialization fail.
     */
    private static final Map<DataType, CommonCategoryDbPersister> TYPE_PERSISTERS;
    
    static {
        Map<DataType, CommonCategoryDbPersister> tMap = new HashMap<DataType, CommonCategoryDbPersister>() {
            private static final long serialVersionUID = -1113582265865921387L;  
            {
                try
                {
                    put(CommonCategoryDbLoader.COURSE_TYPE, CourseCategoryDbPersister.Default.getInstance() );
                    put(CommonCategoryDbLoader.ORG_TYPE, OrganizationCategoryDbPersister.Default.getInstance() );
                } catch (PersistenceException pe) { 
                    throw new RuntimeException("Unable to load DbPersisters");    
                }
            }
        };
        TYPE_PERSISTERS = Collections.unmodifiableMap(tMap);
    }

    public void persist(BbAdminCategory target) throws ValidationException,
    PersistenceException {
        // A null connection is passed on, which leaves connection handling to the delegate.
        persist(target,null);
    }

    public void persist(BbAdminCategory target, Connection con) throws ValidationException, PersistenceException 
    {
        // The delegate is chosen by the category's own data type, so a course category is saved by
        // the course persister.
        getPersisterForType(target.getDataType()).persist(target, con);
    }

    public CategoryRoleAssociation persistRoleAssociation(BbAdminCategory cat,
            PortalRole role) throws PersistenceException, ValidationException
    {
        // Returns the association created by the type-specific persister.
        return getPersisterForType(cat.getDataType()).persistRoleAssociation(cat, role);
    }
    
    public void removeRoleAssociation(BbAdminCategory cat,
            PortalRole role) throws PersistenceException
    {
        getPersisterForType(cat.getDataType()).removeRoleAssociation(cat, role);
    }

    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException 
    {
        // The delegate is chosen from the id's data type, not from a loaded category.
        getPersisterForType(id.getDataType()).deleteById(id,con);   
    }


    /**
     * Returns the persister registered for the data type.
     */
    private CommonCategoryDbPersister getPersisterForType(DataType type) throws PersistenceException
    {
        try
        {
            return TYPE_PERSISTERS.get(type);    
        } catch (NullPointerException npe) 
        {
            throw new PersistenceException("Id type " + type + " is not supported");
        }
    }
    
    /**
     * No type check here; a category reaches its own type's persister through the map lookup.
     */
    @Override
    protected void validateCategoryType(BbAdminCategory category) throws PersistenceException {
    }
    
    @Override
    protected void validateCategoryType(Id id) {
    }
    
    @Override
    protected void notifyCache() {
    }

    @Override
    protected DbObjectMap getAssociationMap() {
        // This class has no association table mapping of its own.
        throw new RuntimeException("No map for generic category");
    }

    @Override
    protected DbObjectMap getCategoryMap() {
        // This class has no category table mapping of its own.
        throw new RuntimeException("No map for generic category");
    }

    @Override
    protected String getDuplicateCategoryIdConstraint() {
        // This class has no duplicate-category-id constraint name of its own.
        throw new RuntimeException("No constraint for generic category");
    }

    @Override
    protected String getParentIdConstraint() {
        // This class has no parent-id constraint name of its own.
        throw new RuntimeException("No constraint for generic category");
    }

}
