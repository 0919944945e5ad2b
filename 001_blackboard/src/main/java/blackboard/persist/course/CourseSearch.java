/*
 * Builds SQL searches over course_main from an ordered list of SearchParameter objects plus a few
 * flags and modes, with optional paging and sorting. Callers get an instance from a constructor or
 * a SearchHelper factory and add parameters. The inner CourseSearchQuery then builds the SQL in
 * stages: generateCteClause compiles the parameters into a matching_courses CTE,
 * generateFromClause widens the matches to cross-listed relatives, generateWhereClause adds
 * entitlement, availability, node, row-status, exclusion and service-level filters, and
 * generateOrderByClause maps the sort name. Bind values are queued in the order their placeholders
 * are appended. generateCteClause must run before generateWhereClause, because it collects the
 * entitlement parameters the latter reads.
 */
package blackboard.persist.course;

import blackboard.data.BbAttributes;
import blackboard.data.RowStatus;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CrossListFilterMode;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.PagedCTEUnmarshallSelectQuery;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * CourseSearch contains common functions for course db search. Using addSearchParameter() we provide a simple 
 * way to search for courses. Examples:
 * 1) By course_id: addSearchParameter(new SearchParameter(SearchKey.CourseId, "Anatomy", SearchOperator.Contains)); 
 * 
 * 2) By term name: addSearchParameter(new SearchParameter(SearchKey.Term, "Fall", SearchOperator.Contains)); 
 * 
 */
@PublicAPI
public class CourseSearch extends BaseSearch 
{
	// special sort names
	public static final String DATA_SOURCE_KEY_SORT = "dataSourceKey";
	/**
	 * Orders by a CASE over li.short_name, putting the local institution name, with quotes
	 * doubled, in place of a null short name.
	 */
	public static final String INSTITUTION_SORT = "institution";
	/**
	 * Like CREATED_SORT, orders by cm.dtcreated; generateOrderByClause orders any unrecognized
	 * sort name by cm.course_name.
	 */
	public static final String DATE_COL_SORT = "dateCol";
	public static final String CREATED_SORT = "created";
	public static final String MODIFIED_SORT = "modified";
	public static final String IDENTIFIER_NAME_SORT = "identifier_name";
	public static final String NAME_IDENTIFIER_SORT = "name_identifier";
	public static final String IDENTIFIER_SORT = "identifier";
	public static final String NAME_SORT = "name";
	/**
	 * Orders by cm.batch_uid of the course itself; DATA_SOURCE_KEY_SORT orders by the batch_uid of
	 * the joined data_source row.
	 */
	public static final String BATCH_UID_SORT = "batchUid";
	/**
	 * The only sort that does not end in a plain column list; generateOrderByClause hands it to
	 * SearchHelper.generateOrderByStatusClause.
	 */
	public static final String AVAIL_SORT = "avail";
	/**
	 * Orders by t.name, an alias that exists only because generateWhereClause adds the term join
	 * when this sort is active.
	 */
	public static final String TERM_SORT = "termName";

	/**
	 * Read when the SQL is built: FULL filters service_level 'F', COMMUNITY filters 'C' and
	 * switches the category, domain and collection tables to their community forms, and null keeps
	 * every level except 'S' and unions both domain views.
	 */
	private Course.ServiceLevel _serviceLevel = Course.ServiceLevel.FULL;
	
	/**
	 * Order matters: the first parameter gets no leading conjunction, and bind values follow list
	 * order. setParams replaces this list with the caller's list.
	 */
	protected List<SearchParameter> _params = new ArrayList<SearchParameter>();
    /**
     * When true, generateWhereClause excludes every course linked to any hierarchy node, and a
     * Node parameter also takes that exclusion branch instead of matching its own node.
     */
    private boolean _filterNodeAssociatedCourse = false;
    /**
     * When true, a Node match also requires mn.domain_pk1 to equal the collection row's
     * parent_domain_pk1.
     */
    private boolean _hideDescendantNodeAssociations = false;
    /**
     * Null until set; generateFromClause writes SHOW_ALL into this shared field when it is null,
     * so generateWhereClause, if run afterwards, always sees a mode.
     */
    private CrossListFilterMode _crossListFilterMode;
    /**
     * Internal pk1 as a string, spliced directly into the where clause; null when the last
     * non-empty id could not be parsed.
     */
    private String                  _excludeCourseId;
    /**
     * These two flags enable buildCourseAndOrgRowStatusClause; each one restricts its own service
     * level ('F' for courses, 'C' for organizations) to row_status 0.
     */
    private boolean                 _filterEnabledCourses = false;
    private boolean                 _filterEnabledOrgs    = false;
	
    /**
     * Get search for course based on course information.
     * @param key search key
     * @param op search operator
     * @param value value to search for
     * @param serviceLevel 
     * @return search for course 
     */
    public static CourseSearch getInfoSearch(SearchKey key, SearchOperator op, String value, Course.ServiceLevel serviceLevel) 
    {
        // The factories below delegate to SearchHelper, which builds the instance and adds its
        // parameters.
        return SearchHelper.getInfoSearch(key, op, value, serviceLevel);
    }
	/**
	 * Provide a search for courses which match the username, firstname, or lastname for users 
	 * which have Instructor privileges
	 * @param op
	 * @param value
	 * @return
	 */
	public static CourseSearch getInstructorSearch(SearchOperator op, String value, Course.ServiceLevel serviceLevel)
	{
	    // Per the javadoc, matches users with instructor privileges by username, first name or
	    // last name.
	    return SearchHelper.getInstructorSearch(op, value, serviceLevel);
	}
	
	/**
	 * Search for courses created before or after the specified date
	 * @param op null, Equals, GreaterThan, GreaterOrEquals, LessThan
	 * @param value date to search with
	 * @return
	 */
	public static CourseSearch getDateCreatedSearch(SearchOperator op, Date value, Course.ServiceLevel serviceLevel)
	{
	    return SearchHelper.getDateCreatedSearch(op, value, serviceLevel);
	}
	   
	public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value, SearchOperator dateOp, Date createdDate,
			                                        Course.ServiceLevel serviceLevel)
	{

	    return SearchHelper.getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel);
	}

	public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value, SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel, boolean bFilterRowStatus)
	{
		// Entitlement checking stays on unless the caller uses the eight-argument overload.
		return getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel, bFilterRowStatus, true);
	}
	
	public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value, SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel, boolean bFilterRowStatus, boolean bCheckDomainEntitlement)
	{
		return SearchHelper.getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel, bFilterRowStatus, bCheckDomainEntitlement);
	}
	
	/**
	 * Does nothing.
	 */
	@Deprecated
	public void addEmarketPlaceEntitlementParameter()
	{
	}

	/**
	 * Does nothing; the instance passed in is not touched.
	 */
	@Deprecated
	public static void addEmarketPlaceEntitlementParameter(CourseSearch cs)
	{
	}

	/**
	 * currentPage and pageSize are forwarded as given to SearchHelper.
	 */
	public static CourseSearch getAllSearch(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus, Integer currentPage, Integer pageSize)
	{
	    return SearchHelper.getAllSearch(serviceLevel, includeAllRowStatus, currentPage, pageSize);
	}
	
    /**
     * Counterpart of getAllSearch that forwards a row offset instead of a page number.
     */
    public static CourseSearch getAllSearchByOffset(Course.ServiceLevel serviceLevel, boolean includeAllRowStatus, Integer currentOffset, Integer pageSize)
    {
        return SearchHelper.getAllSearchByOffset(serviceLevel, includeAllRowStatus, currentOffset, pageSize);
    }
    
    /**
     * Returns null for every input.
     */
    @Deprecated
	public static CourseSearch getViewCoursesSearch(SearchKey key, SearchOperator op, String value, SearchOperator dateOp, Date createdDate, Course.ServiceLevel serviceLevel, boolean bFilterRowStatus, boolean bCheckDomainEntitlement, boolean bExtra)
	{
	    return null;
	}

	/**
	 * Get the Catalog Search based on course information.
	 * @param key search key
	 * @param op search operator
	 * @param value value to search for
	 * @param dateOp search operator
	 * @param createdDate date value to search on with dateOp
	 * @param categoryId find courses in this category
	 * @param serviceLevel
	 * @return search for course
	 */
	public static CourseSearch getViewCatalogSearch(SearchKey key, SearchOperator op, String value, SearchOperator dateOp, Date createdDate, Id categoryId, Course.ServiceLevel serviceLevel)
	{
	    // Passes null and true as SearchHelper's two trailing arguments.
	    return SearchHelper.getViewCatalogSearch(key, op, value, dateOp, createdDate, categoryId, serviceLevel, null, true);
	}
	
   /**
     * Returns the list of search parameters for this CourseSearch
     *
     * @return the list of search parameters
     */
    public List<SearchParameter> getParams()
    {
        // Returns the live list, so changes made by the caller affect the next SQL build.
        return _params;
    }

    /**
     * Sets the list of search parameters on this CourseSearch
     *
     * @param params the list of search parameters
     */
    public void setParams(List<SearchParameter> params)
    {
        _params = params;
    }

    /**
     * Returns the level of the service for this course
     *
     * @return serviceLevel the level of the service for this course
     */
    public Course.ServiceLevel getServiceLevel()
    {
        return _serviceLevel;
    }

    /**
     * Sets the level of the service for this course
     *
     * @param serviceLevel the level of the service for this course
     */
    public void setServiceLevel(Course.ServiceLevel serviceLevel)
    {
        // Most clauses read this field while the SQL is built, so a later change still takes
        // effect there; addEntitlementParameter reads it at once, so set the level before calling
        // it.
        _serviceLevel = serviceLevel;
    }

	/**
     * Constructor for the paged search
     * @param currentPage
     * @param pageSize
     * @param sortCol
     * @param sortDir
     */
	public CourseSearch(int currentPage, int pageSize, String sortCol, String sortDir) 
	{
		// The user id is captured now from the current context and later bound in entitlement
		// clauses, so construction needs a current context.
		_query = new CourseSearchQuery(ContextManagerFactory.getInstance().getContext().getUserId());
		_query.setCurrentPage(currentPage);
		_query.setPageSize(pageSize);
		_query.setUsePaging(true);
		if(StringUtil.notEmpty(sortDir)) {
			// Only the exact string "ASCENDING" sorts ascending; any other non-empty value sorts
			// descending, and null or empty keeps the query's default direction.
			_query.setAscending(sortDir.equals("ASCENDING"));			
		}		
		// A missing sort column falls back to ordering by course id.
		_query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : IDENTIFIER_SORT );

	}

	/**
	 * Constructor for the non-paged search
	 */
	public CourseSearch( String sortCol, String sortDir )
	{
		// The heavy-load query maps every CourseDbMap column instead of only the _fields subset.
		_query = new CourseSearchQuery(true, ContextManagerFactory.getInstance().getContext().getUserId());
		_query.setUsePaging(false);
		if(StringUtil.notEmpty(sortDir)) {
			_query.setAscending(sortDir.equals("ASCENDING"));			
		}
		_query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : IDENTIFIER_SORT );
	}
	
	public CourseSearch()
	{
		// Default search: loads only the _fields subset, unpaged, sorted by course id.
		_query = new CourseSearchQuery(ContextManagerFactory.getInstance().getContext().getUserId());
		_query.setUsePaging(false);			
		_query.setSort(IDENTIFIER_SORT);
	}
	
	/**
	 * Replaces the map used both for the select list and for unmarshalling; the cast holds because
	 * every constructor assigns a CourseSearchQuery.
	 */
	public void setDbObjectMap(DbObjectMap dbObjectMap)
	{
		( (CourseSearchQuery)_query ).setDbObjectMap(dbObjectMap);
	}

	/**
	 * Add a entitlement parameter and value for the community admin.
	 */
	public static void addEntitlementParameter(CourseSearch cs)
	{
	    cs.addEntitlementParameter();
	}

	/**
     * Add a Course RowStatus parameter and value for the get courses and get views courses APIs
     */
	public static void addRowStatusParameter(CourseSearch cs)
	{
	    cs.addRowStatusParameter();
	}
	

	/**
	 * Sort the results in ascending order
	 * @param ascending
	 */
	public void setAscending(boolean ascending) {
		_query.setAscending(ascending);
	}

	public void setPageSize(int pageSize)
	{
	    _query.setPageSize(pageSize);
	}

	public void setCurrentPage(int currentPage)
	{
	    _query.setCurrentPage(currentPage);
	}

	public void setCurrentOffset(int currentOffset)
    {
        _query.setCurrentOffset(currentOffset);
    }
	
    /**
     * Restrict the search to courses associated with the given node
     * @param nodeId
     */
    public void setNodeParameter(Id nodeId)
	{
		// The node id is bound inside buildNodeFiltrationClause, except when
		// filterNodeAssociatedCourse is set; then the id is ignored and node-linked courses are
		// excluded.
		SearchParameter nodeParam = new SearchParameter(SearchKey.Node, nodeId, SearchOperator.Equals);
		addParameter(nodeParam);					
	}

    public void setFilterNodeAssociatedCourse(boolean filterNodeAssociatedCourse) 
    {
        _filterNodeAssociatedCourse = filterNodeAssociatedCourse;
    }
    
    public boolean filterNodeAssociatedCourse() 
    {
        return _filterNodeAssociatedCourse;
    }
    
    public void setHideDescendantNodeAssociations(boolean hideDescendantNodeAssociations)
    {
        _hideDescendantNodeAssociations = hideDescendantNodeAssociations;
    }
    
    public boolean isHideDescendantNodeAssociations()
    {
        return _hideDescendantNodeAssociations;
    }
	
	/**
	 * Total number of rows
	 * @return
	 */
	public int getRowCount()
	{
		// if null -1 is returned
		if(null != _query)
		{			
		    // Delegates to the base search's total count; -1 signals that no query exists yet.
		    return getTotalCount();
		}
		else {
			return -1;
		}
	}

    /**
     * Return whether or not pagination is in use
     * @return true if using pagination, false otherwise
     */
    public boolean getUsePaging()
    {
        return _query.isUsePaging();
    }
    
    /**
	 * Set whether or not to use pagination. Default is to not use pagination
	 * @param usePaging
	 */
	public void setUsePaging(boolean usePaging)
	{
		_query.setUsePaging(usePaging);
	}

    public void addEntitlementParameter()
    {
        // Both entitlement choices depend on the service level, so without one nothing is added.
        if ( _serviceLevel == null )
        {
            // the service level need to be defined, no matter if it is a community or full.
            return;
        }
            
        // COMMUNITY needs the organization view entitlement; FULL needs the course view one.
        String entitlement = (_serviceLevel == Course.ServiceLevel.COMMUNITY) ? "system.org.VIEW" : "system.course.VIEW";
        // The operator can be null because Entitlement parameters are only collected into
        // _entitlementParams and never compared with an operator.
        SearchParameter param = new SearchParameter(SearchKey.Entitlement, entitlement, null);
        addSearchParameter( param );
    }
    
    public void setCrossListFilter(CrossListFilterMode crossListFilterMode)
    {
        _crossListFilterMode = crossListFilterMode;
    }
    
    public void setExcludeCourseId(String excludeCourseId)
    {
        // Empty or null input leaves any earlier exclusion in place.
        if ( StringUtil.notEmpty( excludeCourseId ) )
        {
            try
            {
                // Example: an id whose pk1 is 42 stores "42", which buildExcludeCourseIdClause
                // later appends as "cm.pk1 <> 42".
                PkId pkId = (PkId)Id.generateId( Course.DATA_TYPE, excludeCourseId );
                _excludeCourseId = IdWrapper.getPk1AsString( pkId );
            }
            catch ( PersistenceException e )
            {
                // An id that cannot be parsed drops the exclusion instead of failing the search.
                _excludeCourseId = null;
            }
        }
    }
	
	public void addRowStatusParameter() {
	    // Adds row_status = 0 as a criterion inside the matching_courses CTE.
	    internalAddRowStatusParameter(SearchKey.RowStatus);
	}

	public void addIsAvailableParameter() {
	    // Binds the Y/N form of true against cm.available_ind; combining it with a non-null
	    // Availability parameter makes buildIsAvailableClause throw.
	    internalAddBooleanParameter(SearchKey.IsAvailable);
	}
	
	public void addOrgRowStatusParameter() {
		// Sets a flag rather than a parameter; generateWhereClause turns it into a row_status 0
		// test for service level 'C'.
		internalSetFilterEnabledOrgs(true);
	}

	protected void internalSetFilterEnabledOrgs(boolean filterEnabledOrgs) {
		_filterEnabledOrgs = filterEnabledOrgs;
	}
	
	public void addCourseRowStatusParameter() {
		internalSetFilterEnabledCourses(true);
	}
	
	protected void internalSetFilterEnabledCourses(boolean filterEnabledCourses) {
		_filterEnabledCourses = filterEnabledCourses;
	}
	
	private void internalAddRowStatusParameter(SearchKey searchKey) {
		// Zero is bound as is; buildRowStatusClause compares it with cm.row_status using Equals.
		SearchParameter param = new SearchParameter(searchKey, 0, SearchOperator.Equals);
		addSearchParameter(param);
	}

	private void internalAddBooleanParameter(SearchKey searchKey) {
	    SearchParameter param = new SearchParameter(searchKey, true, SearchOperator.Equals);
	    addSearchParameter(param);
	}	
	
	/**
	 * Add a SearchParameter.
	 * @param param
	 */
	public void addSearchParameter(SearchParameter param) {
		// Appends without checking for duplicates: two parameters with the same key produce two
		// ANDed clauses, while findSearchParameter sees only the first.
		addParameter(param);
	}
	
    public PagedUnmarshallSelectQuery getQuery()
    {
        return _query;
    }


	public void addParameter(SearchParameter param)
	{
		_params.add(param);
	}
	
	  /**
     * Return a SearchParameter from the internal parameter list.
     * 
     * @param paramToFind SearchKey to find in the internal list of parameters
     * 
     * @return null if not found, else the SearchParameter.
     */
    public SearchParameter findSearchParameter(SearchKey paramToFind) {
        // An empty list returns null; otherwise a linear scan returns the first parameter with the
        // key, compared by identity, which is safe for enum constants.
        if (CollectionUtils.isEmpty(_params)) {
            return null;
        }

        for (SearchParameter param : _params) {
            if (param._key == paramToFind) {
                return param;
            } // if
        } // for

        return null;
    }
  
    /**
     * Keys dispatched by buildRawCourseWhereCriteria. OrgRowStatus, CourseRowStatus and
     * ShouldAllowUltra produce no CTE clause there, and Entitlement is deferred to
     * buildDomainClause.
     */
    public static enum SearchKey {
        CourseId,
        CourseName,
        CourseDescription,
        DataSourceKey,
        Term,
        Instructor,
        DateCreated,
        DateModified,
        DurationDateRange,
        Availability,
        IsAvailable,
        IsHonorTermAvailability,
        CategoryId,
        RowStatus,
        @Deprecated OrgRowStatus,
        @Deprecated CourseRowStatus,
        UserInstRole,
        Entitlement,
        Node,
        MembershipEnabledCategoryId,
        TermId,
        BatchUid,
        IsAllowGuests,
        ShouldAllowUltra,;   
        
        /**
         * Certain SearchKeys represent actual Course values,
         * like course_id and course_name, et al.
         * 
         * The rest are really more like flags indicating the kind
         * of search you want to run.
         */
        public boolean infoKey() {
            // EnumSet.range follows declaration order, so the six keys CourseId through Instructor
            // are info keys; reordering the constants changes this result.
            return EnumSet.range(CourseId, Instructor).contains(this);
        }
    }
    
    // wraps the DbUnmarshaller with a new wrapper to extract new fields.
    protected class CourseSearchQuery extends AbstractSearchQuery implements PagedCTEUnmarshallSelectQuery
    {
    	/**
    	 * Attribute names given to FilteredDbObjectMap, limiting which CourseDbMap columns light
    	 * loads select and unmarshall.
    	 */
    	String _fields[] = { 
    		"id",
    		"CourseId", 
    		"Title", 
    		"createdDate", 
    		"RowStatus", 
    		"Description", 
    		"ServiceLevelType",
    		"IsAvailable",
            "AllowGuests",
    		"EnrollmentType",
    		"EnrollmentStartDate",
    		"EnrollmentEndDate",
			"DurationType",
			"HonorTermAvailablity",
			"DataSourceId",
			"StartDate",
			"EndDate",
			"NumDaysOfUse",
			"UltraStatus",
			"BatchUid",
			"modifiedDate",
    	};

        /**
         * One map feeds both generateSelectColumns and createUnmarshaller, so the selected columns
         * and the unmarshalled attributes stay aligned.
         */
        protected DbObjectMap _map = new FilteredDbObjectMap(CourseDbMap.MAP, _fields); 
    	/**
    	 * Bound for each udv.user_pk1 placeholder in buildDomainClause.
    	 */
    	protected Id _userId;
        /**
         * Filled while buildRawCourseWhereCriteria runs and read by generateWhereClause; nothing
         * shown clears it, so building the CTE twice on one query collects the same entitlements
         * twice.
         */
        private List<SearchParameter> _entitlementParams;

        public CourseSearchQuery(Id userId)
        {
            _userId = userId;
            _entitlementParams = new ArrayList<SearchParameter>();
        }
        
        public void setDbObjectMap(DbObjectMap dbObjectMap) {
        	_map = dbObjectMap; 
        }
        
        /**
         * load objects fully, all attributes
         */
        public CourseSearchQuery(boolean heavyLoad, Id userId)
        {
        	// heavyLoad replaces the filtered map with the full CourseDbMap.
        	this(userId);
        	if(heavyLoad)
        	{
        		_map = CourseDbMap.MAP;
        	}
        }
        
        /**
         * Wraps the map-driven unmarshaller and adds parent attributes read from the two extra
         * columns that generateSelectColumns appends.
         */
        private class CourseExUnmarshaller implements DbUnmarshaller
        {
			private DbUnmarshaller _delegate;
			private ResultSet _myRst;

			public CourseExUnmarshaller(DbUnmarshaller delegate) {
				_delegate = delegate;
			}
			
			public void init(Container container, ResultSet rst) 
			{
				_delegate.init(container, rst);
				// Keeps the result set so unmarshall can read the extra columns of the current
				// row.
				_myRst = rst;
			}

			public Object unmarshall() throws SQLException, PersistenceException
			{  
				Object obj = _delegate.unmarshall();
				// Non-Course results pass through unchanged.
				if(obj instanceof Course)
				{
					Course c = (Course)obj;
					BbAttributes attr = c.getBbAttributes();
					
					// try reading parent pk1
					long parentPk1 = _myRst.getLong("crsmain_parent_pk1");
					if(!_rst.wasNull())
					{
						// Stored as a typed Course Id so callers get an Id rather than a raw
						// number.
						attr.setId("ParentCourseId", Id.generateId(Course.DATA_TYPE, parentPk1));
					}
					
					int isParent = _myRst.getInt("crsmain_is_parent");
					if(!_rst.wasNull())
					{
						// The value is the child-row count, for example 3 for a parent with three
						// cross-listed children and 0 for a course without children.
						attr.setInteger("IsParentCourseFlag", isParent);
					}
				}
				return obj;
			}
        }
        
		/* (non-Javadoc)
		 * @see blackboard.persist.impl.AbstractUnmarshallSelectQuery#createUnmarshaller()
		 */
		@Override
		protected DbUnmarshaller createUnmarshaller()
		{
			// The delegate reads columns under the cm alias, the same alias generateSelectColumns
			// uses.
			return new CourseExUnmarshaller(new DbBbObjectMapUnmarshaller(_map, "cm"));
		}
		
		public String generateCteClause() 
		{
			StringBuilder sql = new StringBuilder();
			// The CTE holds only the pk1s of courses meeting the raw criteria; running it queues
			// the criteria bind values and fills _entitlementParams.
			sql.append("WITH ")
			   .append("matching_courses AS (")
			   .append( " SELECT pk1 FROM course_main cm WHERE ")
			   .append(buildRawCourseWhereCriteria())
			   .append(" ) ");
			return sql.toString();
		}
		
		public String generateSelectColumns() 
		{
			StringBuilder sql = new StringBuilder();
			// The cm columns come from the active map, so a map set through setDbObjectMap changes
			// what is selected.
			sql.append( "select " )
			   .append( _map.getSelectColumnListSql("cm") );
			   
			   // we add the parent ID and whether or not this course is a parent course,
			   // so that these fields be set by the unmarshaller
			   sql.append(" ,cc.crsmain_parent_pk1 crsmain_parent_pk1, ")
			      .append("(select count(*) from course_course where crsmain_parent_pk1=cm.pk1) crsmain_is_parent ");
			   return sql.toString();
		}
		
		public String generateFromClause() 
		{
		    StringBuilder sql = new StringBuilder();
		    // The derived table mcp holds every matched course plus the relatives the cross-list
		    // mode admits, and the join keeps only those rows.
		    sql.append(" from course_main cm ");
		    
		    sql.append(" join ");
		    sql.append(" ( ");
		    
		    /*
		     * The simple case: the course matched the selection criteria.
		     */
		    sql.append("      SELECT mc.pk1 /* course itself matches */ ")
		       .append("        FROM matching_courses mc ");
		    
		    // Writing the default into the outer field is visible to generateWhereClause
		    // afterwards, where SHOW_ALL adds no extra condition.
		    if(_crossListFilterMode==null) {
		         _crossListFilterMode=CrossListFilterMode.SHOW_ALL;
		    }
		       
		    // SHOW_ALL has no break, so it falls into EXCLUDE_CHILDREN: it unions matches,
		    // children, siblings and parents. EXCLUDE_CHILDREN unions matches and parents. Any
		    // other mode keeps only the matches. Example: if child C of parent P matches, SHOW_ALL
		    // yields C, P and P's other children.
		    switch(_crossListFilterMode)
		    {
		        case SHOW_ALL:
		            /* 
		             * If any course matches, then
		             * additionally, all children and siblings of the matches qualify,
		             * and (falling through) their parents as well.
		             */
		            sql.append("   UNION ")
		               .append("      SELECT cc.crsmain_pk1          /* child of a match */ ")
		               .append("        FROM matching_courses mc ")
		               .append("        JOIN course_course cc ")
		               .append("          ON cc.crsmain_parent_pk1=mc.pk1")
		               
		               .append("   UNION  ")
		               .append("      SELECT cc1.crsmain_pk1         /* sibling of a match */ ")
		               .append("        FROM matching_courses mc ")
		               .append("        JOIN course_course cc ")
		               .append("          ON cc.crsmain_pk1=mc.pk1 ")
		               .append("        JOIN course_course cc1 ")
		               .append("          ON cc1.crsmain_parent_pk1=cc.crsmain_parent_pk1 ")
		               .append("         AND cc1.crsmain_pk1<>cc.crsmain_pk1 ");
		               
		        case EXCLUDE_CHILDREN:
            		    
		            sql.append("   UNION  ")
            		   .append("      SELECT cc.crsmain_parent_pk1   /* parent of a match */ ")
            		   .append("        FROM matching_courses mc ")
            		   .append("        JOIN course_course cc ")
            		   .append("          ON cc.crsmain_pk1=mc.pk1 ");
		    }
		    // UNION removes duplicates, so a course reached by two routes is joined once.
		    sql.append(" ) mcp on cm.pk1 = mcp.pk1 "); // confine attention to rows of interest
		    
		    sql.append(" left join course_course cc on cc.crsmain_pk1=cm.pk1 "); // fetch parent rows; we need to null out orphans, so left join
            return sql.toString();
        }
	
        public String generateWhereClause() 
		{
			StringBuilder sql = new StringBuilder();
			
			// Entitlements are collected while the CTE is built; with none, no domain join is
			// added and no user id is bound.
			if(_entitlementParams.size() > 0)
			{
				buildDomainClause(sql);
			}
			
			// These joins exist only to provide the ds and t aliases that the matching ORDER BY
			// clauses reference.
			if (DATA_SOURCE_KEY_SORT.equals(getSort())) 
			{
				sql.append(getJoinDataSourceClause());
			} else if (TERM_SORT.equals(getSort())) {
			    sql.append(getJoinTermNameClause());
			}
			
			// "1 = 1" lets every following condition start with " and ".
			sql.append( " where 1 = 1 " );
			
            // Ultra course status condition
			if ( !shouldAllowUltraCourses() )
			{
                // Added only when a ShouldAllowUltra parameter carries false; the default admits
                // every ultra_status.
                sql.append(" AND (cm.ultra_status = 'C' OR cm.ultra_status = 'N' OR cm.ultra_status IS NULL)");
			}
	
			//apply course availability logic
			if (availableCoursesOnly())
			{
				// A course qualifies when it does not honor term availability and is either
				// available or the user holds a course role other than 'S' or 'U', or when it
				// honors term availability and is linked to an available term. The one placeholder
				// binds the current context user.
				sql.append(" AND ( ((cm.honor_term_avail_ind = 'N' or cm.honor_term_avail_ind is null) and ( cm.available_ind = 'Y'  or ((select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True'))  ) OR ");
                sql.append("   (cm.honor_term_avail_ind = 'Y' and  ");
                sql.append("       cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and t.available_ind = 'Y') ) ) ");
				addParameter(ContextManagerFactory.getInstance().getContext().getUserId());
			}
			
			// With the flag set, buildNodeFiltrationClause takes its exclusion branch, which never
			// reads the null parameter.
			if(CourseSearch.this.filterNodeAssociatedCourse())
			{
			    buildNodeFiltrationClause(sql, null);
			}
			
			// Either flag adds the combined course/organization clause; a flag left false lets
			// that service level through with any row status.
			if (_filterEnabledCourses || _filterEnabledOrgs) {
				buildCourseAndOrgRowStatusClause(sql);
			}
			
			// Always true once generateFromClause has run, because that method defaults the mode
			// to SHOW_ALL.
			if(CourseSearch.this._crossListFilterMode != null) {
				 buildCrossListWhereClause(sql);
			}
	        
	        if(StringUtil.notEmpty(CourseSearch.this._excludeCourseId)) {
	            buildExcludeCourseIdClause(sql);
	        }
			
	        // Runs last, so every search carries a service-level restriction.
	        appendServiceLevelClause(sql); 
			return sql.toString();	
		}
        
        private void buildCrossListWhereClause(StringBuilder sql)
        {
            String excludeChildCoursesSql = " AND cm.pk1 NOT IN (SELECT crsmain_pk1 FROM course_course) ";
            
            // EXCLUDE_CROSS_LISTED falls through to EXCLUDE_CHILDREN, removing parents and then
            // children, which leaves only courses absent from course_course. EXCLUDE_CHILDREN
            // removes only child courses, and SHOW_ALL adds nothing.
            switch(_crossListFilterMode)
            {
                case EXCLUDE_CROSS_LISTED:
                    sql.append(" AND cm.pk1 NOT IN (SELECT crsmain_parent_pk1 FROM course_course) ");
                case EXCLUDE_CHILDREN:
                    sql.append(excludeChildCoursesSql);
                case SHOW_ALL:
            }
        }
        
        private boolean availableCoursesOnly()
		{
        	boolean availableCoursesOnly = false;
        	
        	SearchParameter availabilitySearchParameter = findSearchParameter(SearchKey.Availability);
        	
        	if (availabilitySearchParameter != null)
        	{
        		// The value must be a non-null Boolean. true adds the availability filter again in
        		// the where clause, while false relies only on the CTE clause from
        		// buildAvailabilityClause.
        		availableCoursesOnly = (boolean)availabilitySearchParameter._value;
        	}
        	
        	return availableCoursesOnly;
        }

        private boolean shouldAllowUltraCourses()
        {
            // Ultra courses are allowed by default
            boolean shouldAllowUltraCourses = true;
            
            SearchParameter allowUltraCoursesParameter = findSearchParameter( SearchKey.ShouldAllowUltra );
            
            if (allowUltraCoursesParameter != null)
            {
                // The value must be a non-null Boolean; false restricts the ultra_status values in
                // generateWhereClause.
                shouldAllowUltraCourses = (boolean) allowUltraCoursesParameter.getValue();
            }
            
            return shouldAllowUltraCourses;
        }

        private void buildExcludeCourseIdClause(StringBuilder sql)
        {
            if(StringUtil.notEmpty(CourseSearch.this._excludeCourseId)) {
                // The value is the pk1 string built by setExcludeCourseId and is concatenated
                // rather than bound.
                sql.append(" AND cm.pk1 <> " + CourseSearch.this._excludeCourseId + " ");
            }
        }
        
        /**
         * Decomposed course search criteria to simplify development.
         * 
         * Callers are free to request zero, one or many values to match from the <code>SearchKey</code>s.
         * <p>
         * This method composes the set of responses as a logical AND of any non-null attributes.
         * 
         * @return Parameterized SQL that returns a list of course identifiers that match the requested criteria.
         */
        private StringBuilder buildRawCourseWhereCriteria()
        {
            StringBuilder sql = new StringBuilder();
            boolean first = true;
            // The conjunction goes before every clause except the first, so the clauses join as a
            // logical AND.
            String conjunction = " and ";
             
            
            for (SearchParameter param : _params) 
            {
                // Entitlement and ShouldAllowUltra write nothing here, so they get no conjunction;
                // first still becomes false after them.
                if (!first && (param._key != SearchKey.Entitlement) && (param._key != SearchKey.ShouldAllowUltra)) 
                {
                    sql.append(conjunction);
                }
                switch (param._key) 
                {
                    case DateCreated:
                        buildDateClause(sql, "dtcreated", param._op, param._value);
                        break;
                    case DateModified:
                        buildDateClause(sql, "dtmodified", param._op, param._value);
                        break;
                    case DurationDateRange:
                        buildDateInRangeandEnrollmentByDaysClause(sql, param._value);
                        break;
                    case CourseId:
                        buildWhereLikeClause(sql, "course_id", param);
                        break;
                    case CourseName:
                        buildWhereLikeClause(sql, "course_name", param);
                        break;
                    case CourseDescription:
                        buildWhereLikeClause(sql, "course_desc", param);
                        break;
                    case BatchUid:
                        buildWhereLikeClause(sql, "batch_uid", param);
                        break;
                    case Instructor:
                        buildInstructorClause(sql, param);
                        break;
                    case Availability:
                        buildAvailabilityClause(sql, param._value);
                        break;
                    case IsAvailable:
                    	buildIsAvailableClause(sql, param._value);
                        break;
                    case IsHonorTermAvailability:
                    	buildIsHonorTermClause(sql, param._value);
                        break;
                    case IsAllowGuests:
                        buildIsAllowGuestsClause(sql, param._value);
                        break;
                    case CategoryId:
                        buildCategoryIdClause(sql, param._value);
                        break;

                    case RowStatus:
	                        buildRowStatusClause(sql, param._op, param._value);
	                        break;

                    case UserInstRole:
                        buildUserInstRoleClause(sql, param._value);
                        break;

                    case Entitlement:
                    {
                        // Deferred: only collected here, and turned into a domain join in
                        // generateWhereClause.
                        _entitlementParams.add(param);
                    	break;
                    }  //catch in post processing step
                    case MembershipEnabledCategoryId:
                        buildMembershipEnabledCategoryIdClause(sql, param._value);
                        break;
                        
                    case DataSourceKey:
                        buildDataSourceClause(sql, param);
                        break;
                        
                    case Node:
                        buildNodeFiltrationClause(sql, param);
                        break;
                        
                    case Term:
                        buildTermClause(sql, param);
                        break;
                    case TermId:
                    	buildTermIdClause(sql, param._value);
                    	break;
                    default:
                        // Keys without a case (OrgRowStatus, CourseRowStatus, ShouldAllowUltra)
                        // write nothing, so the conjunction just appended is trimmed from the end
                        // of the buffer; ShouldAllowUltra never received one.
                        if ((sql.length() > conjunction.length()) && !first && (param._key != SearchKey.Entitlement) && (param._key != SearchKey.ShouldAllowUltra)) 
                        {
                            sql.delete(sql.length() - 1 - conjunction.length(), sql.length());
                        }
                        break;
                }
                first = false;
            }
            
            return sql;
        }
        
        
        /**
         * Two modes. With filterNodeAssociatedCourse set, it excludes every course in any
         * node-linked collection and binds nothing. Otherwise it matches courses linked to the
         * node whose pk1 is the parameter's value and binds that value, so the parameter must be
         * non-null on that path.
         */
        private void buildNodeFiltrationClause(StringBuilder sql, SearchParameter param)
        {
            // When filtering, exclude every course that is associated with a node
            String collTable = (CourseSearch.this._serviceLevel == Course.ServiceLevel.COMMUNITY)?"domain_organization_coll" : "domain_course_coll";
            if(CourseSearch.this.filterNodeAssociatedCourse())
            {
                //Fetch all the associated courses in order to avoid the those coureses in filtration
                sql.append(" and cm.pk1 not in ( ");
                sql.append(" SELECT distinct d.course_main_pk1 ");
                sql.append(" FROM " + collTable + " d ");
                sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 )");  
            }
            else
            {
                sql.append(" cm.pk1 in ( ");
                sql.append(" SELECT distinct d.course_main_pk1 ");
                sql.append(" FROM " + collTable + " d ");
                sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 ");
	            sql.append(" WHERE mn.pk1 = ? ");
	            if(CourseSearch.this.isHideDescendantNodeAssociations())
	            {
	                // Keeps only rows whose parent domain is the node's own domain.
	                sql.append(" and mn.domain_pk1 = d.parent_domain_pk1 ");
	            }
	            sql.append(" ) ");
	            addParameter(param._value);
            }
        }
        
        public String getJoinDataSourceClause()
        {
        	return " left join data_source ds on ( cm.data_src_pk1 = ds.pk1 ) ";
        }
        
        public String getJoinTermNameClause()
        {
        	return " left join course_term ct on cm.pk1 = ct.crsmain_pk1 left join (select pk1, name from term) t on ct.term_pk1 = t.pk1 ";
        }
        
        /**
         * Builds an inner join that limits results to courses in domains where the user holds a
         * system role granting any collected entitlement. Binds go in placeholder order: user id,
         * then each entitlement uid. Two entitlements, for example, bind userId, e1, e2 and
         * produce "(sre.entitlement_uid = ? or sre.entitlement_uid = ? )".
         */
        private void buildDomainClause(StringBuilder sql)
        {
            StringBuilder orClause = new StringBuilder(" (");
            boolean first = true;
            addParameter(_userId); 

            for (SearchParameter param : _entitlementParams) 
            {
                if(first)
                {
                    orClause.append("sre.entitlement_uid = ? ");
                    first = false;
                }
                else
                {
                    orClause.append("or sre.entitlement_uid = ? ");
                }               
                addParameter(param._value);
            }
            orClause.append(")");
            
            String domainView;
            if(_serviceLevel == Course.ServiceLevel.COMMUNITY)
            {
                domainView = "domain_organization_vw";
            }
            else
            {
                domainView = "domain_course_vw";
            }
            
            sql.append(" inner join ( ");
            sql.append(" select DISTINCT dcv.course_main_pk1 from " + domainView + " dcv, user_domain_vw udv, ");
            sql.append(" system_roles_entitlement sre ");
            sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = dcv.domain_pk1 ").append(" and udv.system_role = sre.system_role and ");
            sql.append(orClause.toString());
            
            // A null level uses the course view above, then unions the organization view and binds
            // the user id and every entitlement a second time for the repeated placeholders.
            if(_serviceLevel == null)
            {
            	//a null service level indicates the caller wants to search both community and full together
            	// so build out a domain clause for the organization view as well as the course view and union
            	// them

                sql.append(" UNION ");
                sql.append(" select DISTINCT dcv.course_main_pk1 from domain_organization_vw dcv, user_domain_vw udv, ");
                sql.append(" system_roles_entitlement sre ");
                sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = dcv.domain_pk1 ").append(" and udv.system_role = sre.system_role and ");
                sql.append(orClause.toString());
                
            	addParameter(_userId);   
	            for (SearchParameter param : _entitlementParams) 
	            {
	                addParameter(param._value);
	            }        
            
            }
            
            sql.append(") d on cm.pk1=d.course_main_pk1 ");                        
        }     
        
        private void buildWhereLikeClause(StringBuilder sql, String field, SearchParameter param) 
        {           
        	// The cast needs a String value for every key routed here, including Instructor,
        	// DataSourceKey and Term.
        	String stringValue = (String)param._value;
            boolean first = true;
            String[] result = null;

            switch (param._op) 
            {
                case Contains:
                    switch (param._key) 
                    {
                        // Only Contains on CourseId splits on spaces, and each token must match on
                        // its own: "BIO 101" gives two ANDed LIKE clauses bound to "BIO" and "101"
                        // (lower-cased first on case-sensitive databases). A value of only spaces
                        // yields no tokens, so the whole value is matched as one pattern.
                        case CourseId:
                        {
		                    StringTokenizer spaceToker = new StringTokenizer(stringValue, " ");
		                    if (spaceToker.countTokens() == 0) 
		                    {
		                        break;
		                    }
		
		                    result = new String[spaceToker.countTokens()];
		                    int k = 0;
		
		                    while (spaceToker.hasMoreTokens()) 
		                    {
		                        result[k] = spaceToker.nextToken();
		                        k++;
		                    }
		                    break;
                        }
                        default:
                        	// do nothing
                    }
                    break;
                    
                default:
                	// do nothing
            }
            
            DbType dbType = getBbDatabase().getType();
            DbTypeProperties dbProperties = dbType.getProperties();
            DbTypeDML dml = dbType.getDML();
            
            if (result == null) 
            {
                // On case-sensitive databases, CourseId is compared with the lower_course_id
                // column while the value is lower-cased below; name and description pass different
                // flags to dml.like.
                if ((param._key == SearchKey.CourseId) && dbProperties.isCaseSensitive()) 
                {
                    sql.append(" ");
                    sql.append(dml.like("lower_course_id", false, true, true));
                    sql.append(" ");
                } 
                else if ((param._key == SearchKey.CourseDescription) && dbProperties.isCaseSensitive()) 
                {
                    sql.append(" ");
                    sql.append(dml.like(field, true, false, true));
                    sql.append(" ");
                } 
                else if ((param._key == SearchKey.CourseName) && dbProperties.isCaseSensitive()) 
                {
                    sql.append(" ");
                    sql.append(dml.like(field, true, false, true));
                    sql.append(" ");
                } 
                else 
                {
                    sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
                }
                if (dbProperties.isCaseSensitive())
                {
                    stringValue = stringValue.toLowerCase();
                }
                // Wildcard escaping runs after lower-casing and before the operator formats the
                // pattern, and one value is bound per LIKE clause.
                stringValue = dml.escapeLikeWildcards(stringValue);
                addParameter(param._op.formatValue(stringValue));
            } 
            else 
            {
                for (int j = 0; j < result.length; j++) 
                {
                    if (!first) 
                    {
                        // Tokens are ANDed inside the same criterion, so every token must appear
                        // in the field.
                        sql.append(" and ");
                    }
                    if ((param._key == SearchKey.CourseId) && dbProperties.isCaseSensitive()) 
                    {
                        sql.append(" ");
                        sql.append(dml.like("lower_course_id", false, true, true));
                        sql.append(" ");
                    } 
                    else if ((param._key == SearchKey.CourseDescription) && dbProperties.isCaseSensitive()) 
                    {
                        sql.append(" ");
                        sql.append(dml.like(field, true, false, true));
                        sql.append(" ");
                    } 
                    else if ((param._key == SearchKey.CourseName) && dbProperties.isCaseSensitive()) 
                    {
                        sql.append(" ");
                        sql.append(dml.like(field, true, false, true));
                        sql.append(" ");
                    } 
                    else 
                    {
                        sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
                    }                                        
                    if (dbProperties.isCaseSensitive())
                    {
                        result[j] = result[j].toLowerCase();
                    }
                    result[j] = dml.escapeLikeWildcards(result[j]);
                    addParameter(param._op.formatValue(result[j]));
                    
                    first = false;
                }
            }                           
        }
        
        private void buildDataSourceClause(StringBuilder sql, SearchParameter param) 
        {                         
        	// NotBlank needs no value and binds nothing; any other operator matches the data
        	// source's batch_uid through buildWhereLikeClause and binds one value.
        	if (param._op == SearchOperator.NotBlank) 
        	{
        	    sql.append( "cm.data_src_pk1 is not null ");
        	} 
        	else 
        	{
        	    sql.append( "cm.data_src_pk1 in ( select pk1 from data_source where ");
        		buildWhereLikeClause(sql, "batch_uid", param);
        	    sql.append(" ) ");
        	}                       
        }
           
        private void buildInstructorClause(StringBuilder sql, SearchParameter param) 
        {                  
            // Instructor values are never split, so exactly three values are bound: the same
            // pattern for user_id, firstname and lastname, matched against users whose course role
            // acts as instructor.
            sql.append(" cm.pk1 in (select crsmain_pk1 from course_users cu, users u, course_roles cr where ");
            sql.append(" cu.users_pk1 = u.pk1 and cu.role = cr.course_role and cr.act_as_instructor_ind ='Y' and ( ");
            buildWhereLikeClause(sql, "user_id", param);
            sql.append(" or ");
            buildWhereLikeClause(sql, "firstname", param);
            sql.append(" or ");
            buildWhereLikeClause(sql, "lastname", param);
            sql.append(") ) ");
        }
        
        private void buildDateClause(StringBuilder sql, String field, SearchOperator op, Object value) 
        {                                            
            Date date;
            // The value must be a Date or Calendar even for IsNull, where it is otherwise unused;
            // anything else, including null, throws.
            if (value instanceof Date) {
            	date = (Date) value;
            } else if (value instanceof Calendar) {
            	date = ((Calendar) value).getTime();
            } else {
            	throw new IllegalArgumentException("Unexpected type for date.");
            }
            
            // we want to compare dates only, no time
            java.sql.Date sqlDate = new java.sql.Date(date.getTime()); 
            
            switch (op) 
            {
                case IsNull:
                    sql.append("cm." + field + " is null ");
                    break;
                case Equals:
	                sql.append("cm." + field + " = ? ");
	                addParameter(sqlDate);
	                break;
                case LessThan:
	                sql.append("cm." + field + " < ? ");
	                addParameter(sqlDate);
                	break;
                case GreaterOrEquals:
                    sql.append("cm." + field + " >= ? ");
                    addParameter(sqlDate);
                    break;
                // GreaterThan and every other unlisted operator fall through to ">".
                default:
                    sql.append("cm." + field + " > ? ");
                    addParameter(sqlDate);
                    break;
            }   // switch  
        }
               
        private void buildDateInRangeandEnrollmentByDaysClause(StringBuilder sql, Object value) 
        {
            // ORs four tests per course: a 'D' course within its days of use counted from the
            // user's enrollment date; a course that is neither 'D' nor 'T' with now between its
            // own start and end dates; a 'T' course whose term dates contain now; or a user whose
            // role there is neither 'S' nor 'U'. Both placeholders are compared with cu.users_pk1,
            // so value must be a user id, bound twice.
            String now = _bbDatabase.getType().getFunctions().now();
            
	        sql.append(" (((cm.DURATION='D' and (select CASE WHEN ");
			sql.append( _bbDatabase.getType().getFunctions().timestampNotOlderThanNDays(now, "cm.days_of_use", "cu.enrollment_date")).append(" THEN 'True' ELSE 'False' END  ");
			sql.append("from course_users cu " );          
			sql.append("where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True')");
			sql.append(" ) OR ");

			//check if date in range validation passes
			sql.append( " (cm.DURATION!='D' and cm.duration <> 'T' and " );
	        sql.append(getIsDateInRangeFunction(_bbDatabase, "start_date", "end_date"));
	        sql.append( " ) OR " );
			sql.append("(cm.duration = 'T' and ");
			sql.append("cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and ");
            sql.append(getIsDateInRangeFunction(_bbDatabase, "t.start_date", "t.end_date"));
            sql.append( "))" );
            sql.append(" OR ");
			//or the user's course role is neither 'S' nor 'U'
	        sql.append( "  ( (select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  ");
			sql.append( "from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True') )");
			
			//add in params in order of element appearance
			addParameter(value);
			addParameter(value);
		}

        /**
         * convenience method for generating a date range qualification clause
         * 
         * @param bbDatabase
         * @param startDate
         * @param endDate
         * @return StringBuilder containing clause to determine if now is between two dates
         */
        private StringBuilder getIsDateInRangeFunction(BbDatabase bbDatabase, String startDate, String endDate) {
        	StringBuilder sql = new StringBuilder();
        	DbTypeFunctions functions = bbDatabase.getType().getFunctions();
        	// Some databases need user functions qualified with a schema, which then prefixes
        	// is_date_in_range.
        	if (functions.requiresSchemaNameForUserFunctions()) {
        		sql.append( functions.getSchemaNameForUserFunctions() ).append(".");
        	}
            sql.append("is_date_in_range( ").append(startDate).append(", ").append( endDate);
            sql.append(", ").append( functions.now() ).append(" ) = 'Y'");

            return sql;
        }
        
        /**
         * Throws when an Availability parameter with a non-null value exists, so these keys and
         * Availability cannot be combined in one search.
         */
        private void assertExclusiveToAvailability(SearchKey exclusion)
        {
        	SearchParameter sp = findSearchParameter(SearchKey.Availability);
		    if (sp != null && sp.getValue() != null)
		    {
		        throw new UnsupportedOperationException(String.format("Searching using both SearchKey %s and SearchKey Availability is not supported.", exclusion.toString() ));
		    }
        }
        
		private void buildIsHonorTermClause(StringBuilder sql, Object value) {
			assertExclusiveToAvailability(SearchKey.IsHonorTermAvailability);
			
			// Null matches rows whose honor flag is unset and binds nothing; a Boolean binds its
			// Y/N form.
			if (value == null) {
				sql.append("   cm.honor_term_avail_ind IS NULL ");
			} else {
				sql.append("   cm.honor_term_avail_ind = ? ");
				addParameter(DbUtil.booleanToYN((Boolean) value));
			}
		}
        
        private void buildIsAvailableClause(StringBuilder sql, Object value) {
            assertExclusiveToAvailability(SearchKey.IsAvailable);
            // A null value is rejected instead of generating an IS NULL test.
            if (value == null) {
                throw new IllegalArgumentException("CourseSearch cannot search for course_main.available_ind IS NULL because that column is constrained to be not null.");
            }

            sql.append("   cm.available_ind = ? ");
            addParameter(DbUtil.booleanToYN((Boolean) value));
		}

        private void buildIsAllowGuestsClause(StringBuilder sql, Object value) {
            if (value == null) {
                throw new IllegalArgumentException("Value not specified for the IsAllowGuests search parameter" );
            }

            sql.append("   cm.allow_guest_ind = ? ");
            addParameter(DbUtil.booleanToYN((Boolean) value));
        }

		private void buildAvailabilityClause(StringBuilder sql, Object value) {
		    
		    // Binds three values in placeholder order: the Y/N form of value for available_ind,
		    // the context user id, then Y/N again for term availability. With false, the
		    // available_ind and term tests invert, but the role test still admits courses where
		    // the user has a role other than 'S' or 'U'.
		    sql.append(" ( ( (cm.honor_term_avail_ind = 'N' or cm.honor_term_avail_ind is null) and (cm.available_ind = ?   or ((select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True')  )  ) OR ");
            sql.append("   (cm.honor_term_avail_ind = 'Y' and  ");
            sql.append("       cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and t.available_ind = ?) ) ) ");
            addParameter(DbUtil.booleanToYN((Boolean)value));
            addParameter(ContextManagerFactory.getInstance().getContext().getUserId());
            addParameter(DbUtil.booleanToYN((Boolean)value)); //honor term logic

		}

		private void buildCategoryIdClause(StringBuilder sql, Object value) {

	        // A null level appends no clause and binds nothing; FULL uses gateway categories and
	        // COMMUNITY uses community categories.
	        if (_serviceLevel == null)
	        {
	            return;
	        }

	        if (_serviceLevel == Course.ServiceLevel.FULL)
	        {
	            sql.append(" cm.pk1 in (select crsmain_pk1 from gateway_course_categories where gatewaycat_pk1 = ?)");
	        }
	        else
	        {
	            sql.append(" cm.pk1 in (select crsmain_pk1 from community_course_categories where commcat_pk1 = ?)");
	        }

			addParameter(value);
		}
		
		private void buildMembershipEnabledCategoryIdClause(StringBuilder sql, Object value) {
            if (_serviceLevel == null) {
                return;
            }

            if (_serviceLevel == Course.ServiceLevel.FULL) {
                // Same lookup as buildCategoryIdClause, but only category links with row_status 0
                // count.
                sql.append(" cm.pk1 in "
                        + "(select crsmain_pk1 from gateway_course_categories where gatewaycat_pk1 = ? and row_status=0)");
            } else {
                sql.append(" cm.pk1 in "
                        + "(select crsmain_pk1 from community_course_categories where commcat_pk1 = ? and row_status=0)");
            }

            addParameter(value);
        }

        private void buildRowStatusClause(StringBuilder sql, SearchOperator op, Object value) {
        	// A null operator means Equals; any operator other than Equals or NotEquals throws.
        	if (op == null) {
        		op = SearchOperator.Equals;
        	}
        	
        	switch (op) {
        		case Equals:
            		sql.append("cm.row_status = ? ");
            		break;
        		case NotEquals:
            		sql.append("cm.row_status <> ? ");
            		break;
        		default:
        			throw new IllegalArgumentException("SearchOperator for RowStatus must be one of { Equals, NotEquals } but found " + op.name());
        	}
        	        	
        	// RowStatus is enumerated byte in Data Model - addsearchparameters
            // can insert enum or an integer.
            if (value instanceof RowStatus) {
                addParameter(((RowStatus) value).ordinal());
            } else {
                addParameter(value);
            }
		}

        private void buildServiceLevelRowStatusClause(StringBuilder sql, boolean enabledOnly, String serviceLevel) {
        	// Example with "F": "( cm.row_status = ? and service_level = 'F' )" binding 0 when
        	// enabledOnly is true; otherwise just "service_level = 'F'" with no bind.
        	if (enabledOnly) {
	        	sql.append(" ( ");
	        	buildRowStatusClause(sql, SearchOperator.Equals, 0);
	        	sql.append("   and service_level = '" + serviceLevel + "' ");
	        	sql.append(" ) ");
        	} else {
        		sql.append(" service_level = '" + serviceLevel + "' ");
        	}
        }
        
        /**
         * Example with only courses filtered: " and ( ( cm.row_status = ? and service_level = 'F'
         * ) or service_level = 'C' )", binding 0 once. appendServiceLevelClause may then narrow
         * the result to one level.
         */
        private void buildCourseAndOrgRowStatusClause(StringBuilder sql) {
	        sql.append(" and ( ");
	        buildServiceLevelRowStatusClause(sql, _filterEnabledCourses, "F");
	        sql.append("       or ");
	        buildServiceLevelRowStatusClause(sql, _filterEnabledOrgs, "C");
	        sql.append(" ) ");
        }

        private void buildUserInstRoleClause(StringBuilder sql, Object value) {
        	// A null level appends nothing. Otherwise a course qualifies when it is in no
        	// category, or in an active, available category that is unrestricted or granted to one
        	// of the user's primary or secondary institution roles.
        	if (_serviceLevel == null) {
        		return;
        	}
        	
        	if (_serviceLevel == Course.ServiceLevel.FULL) {
	            sql.append(" ( ( cm.pk1 not in (");
	        	sql.append("       select crsmain_pk1 from gateway_course_categories ) )");
	        	sql.append("   OR");
	        	sql.append("   ( cm.pk1 IN (");
	        	sql.append("       select crm.pk1");
	        	sql.append("         from course_main crm, ");
	        	sql.append("              gateway_course_categories gcc,");
	        	sql.append("              gateway_categories gc");
	        	sql.append("        where crm.pk1 = gcc.crsmain_pk1");
	        	sql.append("              and gcc.gatewaycat_pk1 = gc.pk1");
	        	sql.append("              and gc.row_status = 0");
	        	sql.append("              and gc.available_ind = 'Y'");
	        	sql.append("              and");
	        	sql.append("             ( gc.restrict_ind = 'N'");
	        	sql.append("               OR");
	        	sql.append("               ( SELECT count(*)");
	        	sql.append("                 FROM gateway_categories_roles gcr");
	        	sql.append("                 WHERE gcr.gateway_categories_pk1 = gc.pk1");
	        	sql.append("                       AND gcr.institution_roles_pk1 IN");
	        	sql.append("                         ( SELECT institution_roles_pk1");
	        	sql.append("                             FROM users u");
	        	sql.append("                             WHERE u.pk1 = ?");
	        	sql.append("                             UNION");
	        	sql.append("                             SELECT institution_roles_pk1");
	        	sql.append("                             FROM user_roles ur");
	        	sql.append("                             WHERE ur.users_pk1 = ? ) ) > 0");
	        	sql.append("              ) ) ) )");
        	} else {
	            sql.append(" ( ( cm.pk1 not in (");
	        	sql.append("       select crsmain_pk1 from community_course_categories ) )");
	        	sql.append("   OR");
	        	sql.append("   ( cm.pk1 IN (");
	        	sql.append("       select crm.pk1");
	        	sql.append("         from course_main crm, ");
	        	sql.append("              community_course_categories ccc,");
	        	sql.append("              community_categories cc");
	        	sql.append("        where crm.pk1 = ccc.crsmain_pk1");
	        	sql.append("               and ccc.commcat_pk1 = cc.pk1");
	        	sql.append("              and cc.row_status = 0");
	        	sql.append("              and cc.available_ind = 'Y'");
	        	sql.append("              and");
	        	sql.append("             ( cc.restrict_ind = 'N'");
	        	sql.append("               OR");
	        	sql.append("               ( SELECT count(*)");
	        	sql.append("                 FROM community_categories_roles ccr");
	        	sql.append("                 WHERE ccr.community_categories_pk1 = cc.pk1");
	        	sql.append("                       AND ccr.institution_roles_pk1 IN");
	        	sql.append("                         ( SELECT institution_roles_pk1");
	        	sql.append("                             FROM users u");
	        	sql.append("                             WHERE u.pk1 = ?");
	        	sql.append("                             UNION");
	        	sql.append("                             SELECT institution_roles_pk1");
	        	sql.append("                             FROM user_roles ur");
	        	sql.append("                             WHERE ur.users_pk1 = ? ) ) > 0 )");
	        	sql.append("             ) ) )");
        	}

        	// Both placeholders take value, which must be the user's pk1.
        	addParameter(value);
        	addParameter(value);
		}

        private void buildTermClause(StringBuilder sql, SearchParameter param) 
        {                         
        	// Term names go through buildWhereLikeClause, which never splits them, so one value is
        	// bound.
        	sql.append(" cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ");
        	sql.append(" ct.term_pk1 = t.pk1 and ( ");
        	buildWhereLikeClause(sql, "name", param);
        	sql.append(") ) ");    
        }
        
        private void buildTermIdClause(StringBuilder sql, Object value) {
        	// Matches the term by its pk1 through the course_term link.
        	sql.append(" ( cm.pk1 in (select crsmain_pk1 from course_term where term_pk1 = ?) )");
        	addParameter(value);
		}
        
        protected void appendServiceLevelClause(StringBuilder sql)
        {
        	if (_serviceLevel == Course.ServiceLevel.FULL) {
        		sql.append(" and service_level = 'F' ");
        	} else if (_serviceLevel == Course.ServiceLevel.COMMUNITY) {
        		sql.append(" and service_level = 'C' ");
        	} else {
        		// A null service level keeps courses and organizations and excludes only service
        		// level 'S'.
        		sql.append(" and service_level <> 'S'  ");
        	}
        }

        @Override
		protected String generateOrderByClause()
		{
            StringBuilder sql = new StringBuilder();
			// Every sort except AVAIL_SORT ends in a column list, to which " desc " is appended
			// when descending.
			if (!AVAIL_SORT.equals(getSort())) 
			{
				if (NAME_SORT.equals(getSort())) 
				{
					sql.append( "order by cm.course_name " );
				} 
				else if (IDENTIFIER_SORT.equals(getSort()))
				{
					sql.append( "order by cm.course_id");
				} 
				else if (NAME_IDENTIFIER_SORT.equals(getSort())) 
				{
					sql.append( "order by cm.course_name, cm.course_id " );
				} 
				else if (IDENTIFIER_NAME_SORT.equals(getSort())) 
				{
					sql.append( "order by cm.course_id, cm.course_name " );
				} 
				else if (BATCH_UID_SORT.equals(getSort())) 
				{
					sql.append( "order by cm.batch_uid " );
				} 
				else if (DATE_COL_SORT.equals(getSort()) || CREATED_SORT.equals(getSort())) 
				{
					sql.append( "order by cm.dtcreated");
				}	
	        	else if (MODIFIED_SORT.equals(getSort()))
		        {
			            sql.append("order by cm.dtmodified");
		        }
				else if(INSTITUTION_SORT.equals(getSort()))
				{
					// A null local institution name leaves escapedInstitutionName null, so the
					// literal becomes the text "null".
					String localInstitutionName = GeneralUtil.getLocalInstitutionName();
					// quotes are doubled so the name stays a valid SQL literal
					String escapedInstitutionName = localInstitutionName == null ? null : localInstitutionName.replace("'", "''");
		    		sql.append( " order by case when li.short_name is null then N'" ).append( escapedInstitutionName ).append( "' else li.short_name end " );
				}
                else if(DATA_SOURCE_KEY_SORT.equals(getSort()))
                {
                    sql.append( " order by ds.batch_uid " );
                }
                else if(TERM_SORT.equals(getSort()))
                {
                    sql.append( " order by t.name " );
                }
				else
				{
					sql.append( "order by cm.course_name " );
				}
				
	            if(!isAscending())
	            {
	                    sql.append(" desc ");
	            }
			}
	            else if (AVAIL_SORT.equals(getSort())) 
	            {
	                // The status ordering, including its direction, comes from SearchHelper using
	                // the cm row_status and available_ind columns.
	                sql.append(SearchHelper.generateOrderByStatusClause("cm", "row_status", "available_ind", isAscending()));
	            }
	        return(sql.toString());
		}

		
    }
    
   

    /**
     * Immutable triple; the outer search code reads the fields directly. The operator may be null,
     * as for Entitlement parameters, and a null RowStatus operator means Equals.
     */
    public static class SearchParameter 
    {
        private final SearchKey _key;
        private final Object _value;
        private final SearchOperator _op;

        /**
         * Convenience constructor.
         * 
         * @param key
         * @param value
         * @param op
         */
        public SearchParameter(SearchKey key, Object value, SearchOperator op) 
        {
            _key = key;
            _value = value;
            _op = op;
        } // ctor        

        public SearchKey getKey() 
        {
            return _key;
        } // getKey()

        public Object getValue() 
        {
            return _value;
        } // getValue()

        public SearchOperator getOperator() 
        {
            return _op;
        } // getOperator()
        
    } // SearchParameter    
}
