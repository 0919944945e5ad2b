package blackboard.platform.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.coursemap.MapItem;
import blackboard.data.coursemap.impl.CourseMapCache;
import blackboard.data.coursemap.impl.CourseMapData;
import blackboard.data.coursemap.impl.MapItemFactory;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.log.LogService;
import blackboard.util.ExceptionUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <p>Title: Basic implementation of the CourseMapManager</p>
 *
 * <p>Description: The caching implementation</p>
 *
 */
public class CourseMapManagerImpl implements CourseMapManager
{
	/**
	 * This key is stored in a folder's attributes. It marks that the folder's children have
	 * already been fetched, so later expands skip the database.
	 */
	private static final String LOAD_COMPLETE = "LoadComplete";
  
	@Override
	public List<MapItem> getItems(Id parentMapItemId, Course course, User user, CourseMembership membership, 
			boolean recursive)			
		throws PersistenceException
	{
	  return getItems(parentMapItemId,course,user,membership,recursive,false);
	}
	
	/**
	 * Retrieve a list of items (as MapItems) from the course.  This list of items is determined
	 * by passing a parentMapItemId.  If this value is null the root items are returned (TOCs).
	 */
  @Override
  public List<MapItem> getItems(Id parentMapItemId, Course course, User user, CourseMembership membership, 
                                boolean recursive, boolean isOpenInParentWindow)
                                throws PersistenceException
  {
    List<MapItem> result = new ArrayList<MapItem>();
    
    //Try to load the cache entry.  If this is a root map load the entire map since it can be use later.
    CourseMapData data = getCourseMapData(course, user, parentMapItemId == null && recursive);
    
    //Null parentMapItemID means this is a top level TOC.
    if(parentMapItemId == null)
    {
      List<CourseToc> tocs = data.getCourseTocs();
      for(CourseToc toc : tocs)
      {
        // Each table of contents entry is built on its own. One broken entry is logged and skipped
        // rather than failing the whole map.
        try
        {
          MapItem cToc = MapItemFactory.create(toc, user, membership, data, recursive, isOpenInParentWindow);
          if(cToc != null)
          {
            result.add(cToc);
          }
        }
        catch(Exception e)
        {
          String strFormatString = "Unable to load the toc named \"%s\" in course \"%s\"";
          String logMsg = String.format(strFormatString, toc.getLabel(), course.getId());
          // The log is throttled to one occurrence per day, so a permanently broken entry does not
          // flood the log on every page view.
          ExceptionUtil.logRecurringException(logMsg, e, LogService.Verbosity.ERROR, TimeUnit.DAYS.toSeconds(1));
        }

      }
    }
    else //parentMapItemId is set so we should return a list of children for this item
    {
      DataType dataType = parentMapItemId.getDataType();
      if(dataType.equals(Content.DATA_TYPE))
      {
        Content parent = data.getContent(parentMapItemId);
        
        //If the parent is not set check to see if it is cached. Otherwise
        // this is a child of a branch collapsed item so load it.
        if(parent == null)
        {
        	// A parent missing from the cache belongs to a branch that was never expanded. It is
        	// loaded and cached so later expansions find it.
        	parent = loadContent(parentMapItemId);
        	cacheContent(data, parent);
        }
        
        //If the parent is a folder check if any children are in cache.
        // if not, load children from DB.
        if(parent.getIsFolder())
        {
          ContentFolder folder = (ContentFolder)parent;
          
          //Use the loadComplete attribute to decide whether the children
          // still need to be loaded.
          boolean shouldLoad = true;
          // Loading is skipped for a folder already marked complete. For a non-recursive request
          // it is also skipped when the folder already has cached children. A recursive request
          // with partial children still reloads.
          if(isTreeComplete(folder))
          {
        	  shouldLoad = false;
          }
          else if(!recursive && folder.getChildren().size() != 0)
          {
        	  shouldLoad = false;
          }
          
          //If the children are not loaded, load them here
          if(shouldLoad)
          {
            List<Content> children = loadChildContent(parent.getId(), recursive);
            
            // An empty result marks the folder complete, so a leaf folder is not queried again on
            // each expand.
            if(children.size() == 0)
            {
            	markTreeAsComplete(folder);
            }
            else
            {
            	cacheContent(data, children);
            	if(recursive)
        	   {
            	  // The recursive load returns the whole subtree. Existing children are cleared
            	  // first so treeify does not add them twice.
            	  folder.removeAllChildren();
        	   }
            	treeify(folder, children, recursive);
            }
          }
          
          //Create map items for the children of the folder.
          for(Content c : folder.getChildren())
          {
            // The lesson flag is taken from the parent, so every child of one folder shares the
            // same value.
            MapItem cToc = MapItemFactory.create(c, user, isContentInLesson(parent.getId(), data), data, recursive,
                                                 parent.getIsAvailable());
            if(cToc != null)
            {
              result.add(cToc);
            }
          }
        }
      }
      else if(dataType.equals(StaffInfo.DATA_TYPE))
      {
    	  StaffInfo parent = data.getStaffInfo(parentMapItemId);
		  // Staff info entries are cached with their children already attached, so no database
		  // load happens here. A non-folder parent yields an empty list.
		  if(parent.getIsFolder())
		  {
			  StaffInfoFolder folder = (StaffInfoFolder)parent;
        
	          //StaffInfo has the tree structure so this part is much easier
	          // than the treeify call above for the content loads.
	          List<StaffInfo> children = folder.getChildren();
	          if(children.size() > 0)
	          {
	        	  for(StaffInfo child : children)
	        	  {
	        		  MapItem cToc = MapItemFactory.create(child, data, false, parent.getIsAvailable());
	        		  if(cToc != null)
	        	      {
	        	        result.add(cToc);
	        	      }
	        	  }
	          }
		  }
      }
      else if(dataType.equals(NavigationItem.DATA_TYPE))
      {
        NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadById(parentMapItemId);
        NavigationItemControl nic = NavigationItemControl.createInstance(navItem);
        
        //Check to see which type of link it is and make sure the info is in
        // the cache.  If not then load the collection.
        String application = navItem.getApplication();
        // Each navigation type loads its collection lazily, at most once per cached map. A null
        // collection means it has not been loaded, while an empty list counts as loaded.
        if(application.equals(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString()) && data.getForums() == null)
        {
          data.setForums(loadDiscussionForums(course.getId()));
        }
        else if(application.equals(CourseNavigationApplicationType.GROUPS.getApplicationString()) && data.getGroups() == null)
        {
          data.setGroups(loadGroups(course.getId()));
        }
        else if (application.equals(CourseNavigationApplicationType.COLLAB.getApplicationString())
                      && data.getCollabSessions() == null)
        {
          data.setCollabSessions(loadCollabSessions(course.getId()));
        }
        
        // A null result from the factory keeps the empty list, so callers never receive null.
        List<MapItem> children = MapItemFactory.getNavigationItemChildren(nic, user, membership, data, false);
        if(children != null)
        {
          result = children;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Remove this course from the cache.
   * 
   * @param courseId
   *               {@link Id} representing the course id
   */
  @Override
  public void invalidateCache(Id courseId)
  {
    CourseMapCache.getInstance().flushCourseMapData(courseId);
  }
  
  /**
   * Retrieve the course map data from the cache. If nothing is cached, or the
   * entire map is requested but the cached data does not contain it, the map
   * data is initialized. The user's content status map is loaded if missing.
   * 
   * @param course
   * @param user
   * @param preloadEntireMap
   * @return
   * @throws PersistenceException
   */
  private CourseMapData getCourseMapData(Course course, User user, boolean preloadEntireMap) 
		  throws PersistenceException
  {
    //Try to load the cache entry.
    CourseMapCache cache = CourseMapCache.getInstance();
    CourseMapData result = cache.getCourseMapData(course.getId());
    
    //We found it in the cache so update the course object. Depending on the
    // access mechanism the course object passed in could be the real course
    // object or a copy.  Ensure it's correct.
    if(result != null)
    {
      // The cached course may be stale or a different copy. Availability is refreshed from the
      // caller's course on each hit.
      result.getCourse().setIsAvailable(course.getIsAvailable());
    }
    
    //If we didn't get anything from cache or the requested mapdata hasn't been
    // initialized then retrieve and set the map data.
    if(result == null || (!result.isContainsEntireMap() && preloadEntireMap))
    {
      result = initializeCourseMapData(course, user, preloadEntireMap);
    }

    //Check for the availability flags.
    if(result.getUserContentStatusMap(user.getId()) == null)
    {
    	initializeUserContentStatusMap(result, course, user);
    }
    return result;
  }
  
  /**
   * This method will load the available flags for the user.
   * 
   * @param data
   *               The {@link CourseMapData} that is getting initialized
   * @param course
   *               The {@link Course} that is being initialized
   * @param user
   *               The {@link User} that is being initialized
   * @throws PersistenceException
   */
  private void initializeUserContentStatusMap(CourseMapData data, Course course, User user)
  	throws PersistenceException
  {
	  //Initialize the map and get the flags.
	  Map<Id, ContentStatus> statusMap = new HashMap<Id, ContentStatus>();
	  List<ContentStatus> contentStatus = ContentStatusDbLoader.Default.getInstance().
			  loadByCourseIdAndUserId(course.getId(), user.getId());
	  
	  //Go through the list and put the flags in a map. Skip any rows where visible = false 
	  // if we have already seeded the map with the same key.
	  for(ContentStatus status : contentStatus)
	  {
		  // When the same content id appears in several rows, a visible row overrides an earlier
		  // one. A hidden row is kept only if it is the first seen. For example, rows (A hidden, A
		  // visible) keep the visible row, and rows (A visible, A hidden) keep the visible row as
		  // well.
		  if(!statusMap.containsKey(status.getContentId()) || status.getIsVisible())
		  {
			  statusMap.put(status.getContentId(), status);
		  }
	  }
	  
	  //Seed the data object.
	  data.setUserContentStatusMap(user.getId(), statusMap);
  }
  
  /**
   * initialize the CourseMapData member of the CourseMapData object.  If the 
   * entire course map is to be loaded then call the preloadMapData method to 
   * load the hierarchy otherwise only load the first level items.
   *  
   * @param course
   *               {@link Course} that the map belongs to.
   * @param user
   *               {@link User} whose view the map should have
   * @param preloadEntireMap
   *               boolean flag determining to load the entire map or just the first level.
   * @return
   *  {@link CourseMapData} with a valid map.
   * @throws PersistenceException
   */
  private CourseMapData initializeCourseMapData(Course course, User user, boolean preloadEntireMap)
    throws PersistenceException
  {
    //Create an empty course map data object.
    CourseMapData result = new CourseMapData(course);
    
    //Always load up the course tocs.
    List<CourseToc> courseTocs = CourseTocDbLoader.Default.getInstance()
                                    .loadAvailableByCourseId(course.getId(), user.getId(), null);
    result.setCourseTocs(courseTocs);
    
    // The module page flag is always set to true here, whatever the course.
    result.setModulePageEnabled(true);
    
    // Whether the map is complete is recorded before loading, so later requests can tell if a full
    // preload is still needed.
    result.setContainsEntireMap(preloadEntireMap);
    

    //If the entire course map is to be loaded call the preloadMapData
    // method to preload it.
    if(preloadEntireMap)
    {
      preloadMapData(result, user);
    }
    else
    {
      //We are only loading the first level so load the first level
      // docs. It is possible that some will be context menu items that have no parent id
      for(CourseToc toc : courseTocs)
      {
        CourseToc.Target target = toc.getTargetType();
        
        // Only table of contents entries that target content are pre-cached. Other targets,
        // including context menu entries with no content, are skipped.
        if(target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM)
        {
          Content c = loadContent(toc.getContentId());
          cacheContent(result, c);
        }
      }
      
      //Try to load the root staff information
      StaffInfo topStaffInfo = loadRootStaffInfo(course.getId());
      // Root staff info is loaded even for a partial map, because staff expansions rely entirely
      // on this cached tree.
      result.setRootStaffInfo(topStaffInfo);
      cacheStaffInfo(result, topStaffInfo);
    }
    
    //Add the map data.
    CourseMapCache.getInstance().setCourseMapData(course.getId(), result);
    
    return result;
  }
  
  /**
   * Call the required loader methods and load all the content/course base CM items
   * into the CourseMapData object.
   *
   * @param data
   *               {@link CourseMapData} that will be hold the data.
   * @param user
   *               {@link User} that requires the view
   * @throws PersistenceException
   */
  private void preloadMapData(CourseMapData data, User user)
    throws PersistenceException
  {
    Id courseId = data.getCourse().getId(); 
   
    List<Content> allContent = loadAllCourseContent(courseId, user.getId());
    cacheContent(data, allContent);
    
    StaffInfo topStaffInfo = loadRootStaffInfo(courseId);
    data.setRootStaffInfo(topStaffInfo);
    cacheStaffInfo(data, topStaffInfo);
    
    data.setForums(loadDiscussionForums(courseId));
    
    data.setGroups(loadGroups(courseId));
    
    data.setCollabSessions(loadCollabSessions(courseId));
  }
  
  /**
   * Do the full load of all available content.
   * 
   * @param courseId
   *               {@link Id} to be loaded
   * @param userId
   *               {@link Id} of the user who needs view.
   * @return
   *            {@link List} of all Content objects.
   * @throws PersistenceException
   */
  private List<Content> loadAllCourseContent(Id courseId, Id userId)
    throws PersistenceException
  {
    return ContentDbLoader.Default.getInstance().loadMapView(userId, courseId, null);
  }
  
  /**
   * Load the content or children under the content represented by the contentId.  This is
   * used to expand and recollapse nodes in the structure.  We will rely on treeify later
   * to place all the children into the right spot.  Note: when this part is recursive
   * the first entry will be the parent object itself, so it is removed.
   * 
   * @param contentId
   *               {@link Id} to be loaded.
   * @param recursive
   *               boolean indicating if everything recursively needs to be brought into the subtree
   * @return
   *               {@link List} containing all loaded content.
   * @throws PersistenceException
   */
  private List<Content> loadChildContent(Id contentId, boolean recursive)
    throws PersistenceException
  {
	List<Content> result;
	if(recursive)
	{
	  // The recursive load includes the requested item itself as its first element, and it is
	  // dropped here. This relies on the loader returning the parent first.
	  result = ContentDbLoader.Default.getInstance().loadListById(contentId, null, false);
	  if(result.size() > 0)
	  {
	    result.remove(0);
	  }
	}
	else
	{
		result = ContentDbLoader.Default.getInstance().loadChildren(contentId, false, null);
	}
    
    
    return result;
  }
  
  /**
   * We have a parent item that will now hold the list of children.  This routine
   * will cause all the items passed in to appropriately get sorted into the right
   * folders
   * 
   * @param parent
   *               {@link ContentFolder} of the parent
   * @param children
   *               {@link List} containing all the content
   * @param markAsComplete
   *               whether the resulting folders are marked as load complete
   */
  private void treeify(ContentFolder parent, List<Content> children, boolean markAsComplete)
  {
	//alright the first thing that has to happen here is we have to look up
	// the parent.  So create a map and seed it that way.
	HashMap<Id, ContentFolder> parents = new HashMap<Id, ContentFolder>();
	parents.put(parent.getId(), parent);
	
	//OK we now need to loop through the list and try to assign the folders
	// to the right spots.
    for(Content child : children)
    {
      // This assumes a parent appears in the list before its children. A child whose parent is not
      // yet registered is silently dropped.
      ContentFolder folder = parents.get(child.getParentId());
      if(folder != null)
      {
        folder.addContent(child);
        if(child.getIsFolder())
        {
          ContentFolder childFolder = (ContentFolder)child;
          parents.put(child.getId(), childFolder);
        }
      }
    }
    
    //If we are supposed to mark it as load complete
    // loop through the folders and mark them as complete.
    if(markAsComplete)
    {
    	// Every folder registered during the walk is marked complete, including the starting
    	// parent. This is done only when the whole subtree was loaded.
    	for(ContentFolder folder : parents.values())
	    {
	    	markTreeAsComplete(folder);
	    }
    }
  }
  
  /**
   * Look for the boolean flag in the bbattribute to know if this node  
   * is loaded. 
   * 
   * @param folder
   * @return
   */
  private boolean isTreeComplete(ContentFolder folder)
  {
	Boolean isComplete = folder.getBbAttributes().getBoolean(LOAD_COMPLETE);
	// A missing flag means the folder has never been loaded, so it counts as incomplete.
	if (isComplete == null)
	{
		return false;
	}
	else
	{
		return isComplete;
	}
  }
  
  /**
   * Mark the given tree as being complete (direct children loaded).
   * 
   * @param folder
   */
  private void markTreeAsComplete(ContentFolder folder)
  {
	  folder.getBbAttributes().setBoolean(LOAD_COMPLETE, true);
  }
  
  private Content loadContent(Id contentId)
    throws PersistenceException
  {
    return ContentDbLoader.Default.getInstance().loadById(contentId);
  }
  
  /**
   * Discover if a content item is in a lesson by walking up its parents
   * in the cached data.
   * 
   * @param contentId
   * @param data
   * @return
   */
  private boolean isContentInLesson(Id contentId, CourseMapData data)
  {
    boolean result = false;
    Content c = data.getContent(contentId);
    
    if(c != null)
    {
      // The walk stops at the first ancestor not in the cache, so an uncached chain reports false
      // even if a lesson lies above it.
      result = c.getIsLesson() || isContentInLesson(c.getParentId(), data);
    }
    
    return result;
  }
  
  /**
   * Cache a list of content
   * 
   * @param data
   * @param list
   */
  private void cacheContent(CourseMapData data, List<Content> list)
  {
    if(list != null && list.size() > 0)
    {
      for (Content content : list)
      {
        cacheContent(data, content);
      }
    }
  }
  
  /**
   * Cache a content object.  Also if we recursive cache if this is a folder
   * 
   * @param data
   * @param content
   */
  private void cacheContent(CourseMapData data, Content content)
  {
    data.addContent(content);
    if(content instanceof ContentFolder)
    {
      // Folder children are cached too, so nested items loaded with their parent can be found by
      // id.
      cacheContent(data, ((ContentFolder)content).getChildren());
    }
  }
  
  /** 
   * This method will return the root staff information folder of the course that was passed in.  If one does not exist create it and add it.
   *
   * @param courseId
   *               {@link Id} of the course we to retrieve staff information for
   * @return
   *   root {@link StaffInfo} will be returned
   * @throws PersistenceException
   *  if a persistence error occurs
   */
  private StaffInfo loadRootStaffInfo(final Id courseId) throws PersistenceException
  {
    try 
    {
      // The loader runs with this code's own privileges, so callers with restricted permissions
      // can still load, or create, the root folder.
      return AccessController.doPrivileged(
        new PrivilegedExceptionAction<StaffInfo>()
        {
            @Override
            public StaffInfo run() throws PersistenceException
            {
              // A missing root folder is created and persisted without a caller connection, so the
              // new folder is committed outside any caller transaction.
              StaffInfo result = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId,null, false);
              if (result == null)
              {
                result = new StaffInfo();
                result.setCourseId(courseId);
                result.setIsFolder(true);
                result.setIsAvailable(true);
                try
                {
                  StaffInfoDbPersister.Default.getInstance().persist(result, null);
                }
                catch(ValidationException e)
                {
                	// Validation failures are wrapped so the privileged action reports only
                	// PersistenceException.
                	throw new PersistenceException(e);
                }
              }
              return result;
            }
        }
      );
    } 
    catch (PrivilegedActionException e) 
    {
      //Send back the persistence exception if that is what caused the Privilege 
      // exception.  Otherwise all privilege exceptions are wrapped in persistence
      // errors.
      if(e.getCause() instanceof PersistenceException)
      {
        // The original persistence exception is unwrapped so callers see the real cause, not the
        // privilege wrapper.
        throw (PersistenceException)e.getCause();
      }
      else
      {
        throw new PersistenceException(e);
      }
    }
  }
  
  /**
   * Cache the StaffInfo information.
   *
   * @param data
   * @param s
   */
  private void cacheStaffInfo(CourseMapData data, StaffInfo s)
  {
	  data.addStaffInfo(s);
	  if(s instanceof StaffInfoFolder)
	  {
		  StaffInfoFolder f = (StaffInfoFolder)s;
		  for(StaffInfo child : f.getChildren())
		  {
			  cacheStaffInfo(data, child);
		  }
	  }
  }
  
  /**
   * Load all forums associated with the course
   * 
   * @param courseId
   * @return
   * @throws PersistenceException
   */
  private List<Forum> loadDiscussionForums(Id courseId) throws PersistenceException
  {
    Conference c = ConferenceDbLoader.Default.getInstance().loadByCourseId(courseId);
    // This assumes every course has a conference. A null conference would fail here.
    return ForumDbLoader.Default.getInstance().loadByConferenceId(c.getId());
  }

  /**
   * Load all collab sessions associated with the course.
   *
   * @param courseId
   *               {@link Id} of the course to be loaded
   * @return
   *               {@link List} containing all the collab sessions.
   * @throws PersistenceException
   */
  public List<CollabSession> loadCollabSessions(Id courseId) throws PersistenceException
  {
    return CollabSessionDbLoader.Default.getInstance().loadByCourseId(courseId, false);
  }  

  /**
   * Load the groups that are connected with this course
   * 
   * @param courseId
   * @return
   * @throws PersistenceException
   */
  public List<Group> loadGroups(Id courseId) throws PersistenceException
  {
    return GroupDbLoader.Default.getInstance().loadByCourseId(courseId);
  }
}
