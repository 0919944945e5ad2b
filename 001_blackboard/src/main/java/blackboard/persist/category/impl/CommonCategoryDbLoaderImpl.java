/*
 * Category loader covering both category kinds, which picks a type-specific loader from a static
 * map keyed by data type. Calls that carry an id pass on to the loader for that id's data type.
 * Calls without an id, such as loading all, front-page or root categories, run against every type
 * loader and join the results, and the front-page query is built as a union of each loader's
 * query. Role associations are loaded by splitting the categories by type. The base-class hooks
 * for a base query, an object map and a list query throw, because no single table backs this
 * loader.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.DataType;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.category.CommonCategoryDbLoader;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.category.OrganizationCategoryDbLoader;
import blackboard.persist.impl.UnionQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bit of a hack that uses the existing category loaders to query based on the datatype
 */
public class CommonCategoryDbLoaderImpl extends BaseCategoryDbLoaderImpl<BbAdminCategory> implements CommonCategoryDbLoader {
    
    /**
     * Filled once during class initialization; a PersistenceException while fetching either
     * delegate becomes a RuntimeException, which makes class initialization fail.
     */
    private static final Map<DataType, BaseCategoryDbLoaderImpl<? extends BbAdminCategory>> TYPE_LOADERS;
    
    static {
        {
            Map<DataType, BaseCategoryDbLoaderImpl<? extends BbAdminCategory>> map = new HashMap<DataType, BaseCategoryDbLoaderImpl<? extends BbAdminCategory>>() {
                private static final long serialVersionUID = -1113582265865921387L;  
                {
                    try
                    {
                        put(CommonCategoryDbLoader.COURSE_TYPE, (BaseCategoryDbLoaderImpl<BbCourseCategory>) CourseCategoryDbLoader.Default.getInstance() );
                        put(CommonCategoryDbLoader.ORG_TYPE, (BaseCategoryDbLoaderImpl<BbOrganizationCategory>) OrganizationCategoryDbLoader.Default.getInstance() );
                    } catch (PersistenceException pe) { 
                        throw new RuntimeException("Unable to load DbPersisters");    
                    }
                }
            };
            TYPE_LOADERS = Collections.unmodifiableMap(map);
        }
    }

    /**
     * The delegate is chosen by the id's data type, so a course id is loaded by the course loader.
     */
    public BbAdminCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        return getLoaderForType(id.getDataType()).loadById(id,con);
    }

    public BbAdminCategory loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException {
        return getLoaderForType(id.getDataType()).loadById(id,con,heavy);
    }

    public List<BbAdminCategory> loadAll(Connection con) throws PersistenceException
    {
        List<BbAdminCategory> categoryList = new ArrayList<BbAdminCategory>();
        // Results are joined in HashMap iteration order, so course and organization categories
        // have no fixed relative order.
        for (CommonCategoryDbLoader cdl : TYPE_LOADERS.values())
        {
            categoryList.addAll(cdl.loadAll(con));
        }
        return categoryList;
    }

    public List<BbAdminCategory> loadFrontPageDisplayCategories(Id userId, Connection con) throws PersistenceException {
        
        List<BbAdminCategory> categoryList = new ArrayList<BbAdminCategory>();
        for (CommonCategoryDbLoader cdl : TYPE_LOADERS.values())
        {
            categoryList.addAll( cdl.loadFrontPageDisplayCategories( userId, con));
        }
        return categoryList;
    }

    public List<BbAdminCategory> loadRootCategories(boolean heavy) throws PersistenceException
    {
        List<BbAdminCategory> categoryList = new ArrayList<BbAdminCategory>();
        for (CommonCategoryDbLoader cdl : TYPE_LOADERS.values())
        {
            categoryList.addAll( cdl.loadRootCategories(heavy) );
        }
        return categoryList;
    }

    /**
     * A null parentId, or a data type with no loader (so the map returns null), throws
     * NullPointerException inside the try block; the catch then returns the root categories of all
     * types instead.
     */
    public List<BbAdminCategory> loadChildren(Id parentId, boolean heavy) throws PersistenceException
    {
        try
        {
            return new ArrayList<BbAdminCategory>(TYPE_LOADERS.get(parentId.getDataType())
                    .loadChildren(parentId,heavy));    
        } catch (NullPointerException npe)
        {
            return loadRootCategories(heavy);
        }
    }

    public List<BbAdminCategory> loadAllowedChildren(Id parentId, Id userId, Connection con) throws PersistenceException
    {
        // The result is copied into a new ArrayList so that the delegate's typed list can be
        // returned as a list of BbAdminCategory.
        return new ArrayList<BbAdminCategory>(getLoaderForType(parentId.getDataType())
                .loadAllowedChildren(parentId,userId,con));
    }

    public List<BbAdminCategory> loadPath(Id targetId, Connection con) throws PersistenceException 
    {
        return loadPath(targetId,con,false);
    }
    
    /**
     * Loads the path with the loader for the target id's data type; the two-argument form passes
     * bHeavy as false.
     */
    public List<BbAdminCategory> loadPath(Id targetId, Connection con, boolean bHeavy) throws PersistenceException {
        return new ArrayList<BbAdminCategory>(getLoaderForType(targetId.getDataType())
                .loadPath(targetId,con,bHeavy));
    }

    /**
     * Returns the loader registered for the data type.
     */
    private BaseCategoryDbLoaderImpl<? extends BbAdminCategory> getLoaderForType(DataType type)
    {
        try
        {
            return TYPE_LOADERS.get(type);   
        } catch (NullPointerException npe)
        {
            throw new RuntimeException("Id type " + type + " is not supported");
        }
    }

    /**
     * Clears cached entries for the course loader, the organization loader and this combined
     * loader, in that order.
     */
    public void refreshCache() {
        CoreCache cache = CoreCache.getInstance();
        cache.clear(new FilterCacheByLoader(CourseCategoryDbLoader.TYPE));
        cache.clear(new FilterCacheByLoader(OrganizationCategoryDbLoader.TYPE));
        cache.clear(new FilterCacheByLoader(CommonCategoryDbLoader.TYPE));
    }

    /**
     * File name for this loader's cache, separate from the per-type loaders.
     */
    public String getCacheFileName() {
        return "combined_categories.db";
    }
    
    @Override
    protected UnmarshallSelectQuery getLoadRoleAssociationQuery(Id id) throws PersistenceException
    {
        // Passes to the loader for the id's data type, which builds the query for its own
        // association table.
        return getLoaderForType(id.getDataType()).getLoadRoleAssociationQuery(id);
    }
    
    @Override
    protected UnmarshallSelectQuery getLoadAllowedChildrenQuery(Id parentId, Id userId)
    {
        return getLoaderForType(parentId.getDataType()).getLoadAllowedChildrenQuery(parentId, userId);
    }
    
    /**
     * Builds each type's front-page query for the same user and combines them into a UnionQuery,
     * so one statement covers both tables.
     */
    @Override
    protected UnmarshallSelectQuery getFrontPageQuery(Id userId)
    {
        List<UnmarshallSelectQuery> queryList = new ArrayList<UnmarshallSelectQuery>();
        for (BaseCategoryDbLoaderImpl<? extends BbAdminCategory> catLoader : TYPE_LOADERS.values())
        {
            queryList.add(catLoader.getFrontPageQuery(userId));
        }
        
        return new UnionQuery(queryList);
    }
    
    /**
     * Splits the categories by type and lets each type-specific loader load its role associations.
     * @throws PersistenceException 
     */
    @Override
    protected void loadRoleAssociations(List<BbAdminCategory> list) throws PersistenceException
    {      
        // Categories whose data type is not the course type are cast to organization categories,
        // so the list must hold only these two kinds.
        List<BbCourseCategory> courseCategories = new ArrayList<BbCourseCategory>();
        List<BbOrganizationCategory> organizationCategories = new ArrayList<BbOrganizationCategory>();
        for (BbAdminCategory cat : list)
        {
            if (cat.getDataType().equals(CommonCategoryDbLoader.COURSE_TYPE))
            {
                courseCategories.add((BbCourseCategory)cat);
            } else
            {
                organizationCategories.add((BbOrganizationCategory)cat);    
            }
        }
        ((BaseCategoryDbLoaderImpl<BbCourseCategory>) TYPE_LOADERS.get(CommonCategoryDbLoader.COURSE_TYPE)).loadRoleAssociations(courseCategories);
        ((BaseCategoryDbLoaderImpl<BbOrganizationCategory>) TYPE_LOADERS.get(CommonCategoryDbLoader.ORG_TYPE)).loadRoleAssociations(organizationCategories);
    }
    
    /**
     * Unused for this loader, since implemented with the sublevels 
     */
    @Override
    protected UnmarshallSelectQuery getLoadRoleAssociationListQuery(List<BbAdminCategory> categoryList)
    {
        throw new RuntimeException("List query not available for common db loader - must use subtypes ");
    }

    @Override
    protected CategoryDbQuery getBaseQuery() {
        // Any base-class path that needs a base query fails on this loader.
        throw new RuntimeException("No base query for common loader");
    }

    @Override
    protected DbObjectMap getObjectMap() {
        // Any base-class path that needs an object map fails on this loader.
        throw new RuntimeException("No object mapping available for combined object");
    }

    @Override
    protected String getCacheDataType() {
        // The cache data type under which this loader's entries are kept; refreshCache clears it
        // along with the per-type ones.
        return CommonCategoryDbLoader.TYPE;
    }
}
