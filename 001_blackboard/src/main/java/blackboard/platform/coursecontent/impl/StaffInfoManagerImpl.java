/*
 * Manages a course's staff information records by handing loads, saves and deletes to the shared
 * StaffInfoDbLoader and StaffInfoDbPersister instances, always passing along the caller's
 * Connection. Saving also registers the embedded resource links found in the record's biography.
 * The course's top-level folder is found by looking up its folder by course id.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.StaffInfoManager;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.List;

public class StaffInfoManagerImpl implements StaffInfoManager
{    
  public static final String STAFF_INFO_DIR = "staffinformation";
  
  public static final String EMBED_DIR = "embedded";
  
  @Override
  public StaffInfo loadById(Id staffInfoId, Connection con) throws KeyNotFoundException,
                                                          PersistenceException
  {
    return StaffInfoDbLoader.Default.getInstance().loadById(staffInfoId, con);
  }

  @Override
  public void persist(StaffInfo staffInfo, Connection con) throws ValidationException,
  PersistenceException
  {
    StaffInfoDbPersister.Default.getInstance().persist(staffInfo, con);
    // Links are registered only after the persist returns, so a persist that throws leaves no
    // links registered.
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(
          staffInfo.getCourseId(), staffInfo.getId(), staffInfo.getBiography());
  }
  
  @Override
  public List<StaffInfo> loadByParentId(Id parentStaffInfoId, Connection con) throws KeyNotFoundException,
                                                                          PersistenceException
  {
    return StaffInfoDbLoader.Default.getInstance().loadByParentId(parentStaffInfoId, con);
  }
  
  @Override
	public List<StaffInfo> loadTopFolder(Id courseId, Connection con) throws KeyNotFoundException, 
	                                                               PersistenceException
	{
	  // Returns the children of the course's root folder, not the folder itself; loadTopFolderId
	  // does the same lookup and keeps only the folder's id.
	  StaffInfoFolder folder = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, con);
	  return folder.getChildren();
	}
  
  @Override
  public Id loadTopFolderId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    StaffInfoFolder folder = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, con);
    return folder.getId();
  }
  
  @Override
	public void remove(Id staffInfoId, Connection con) throws PersistenceException
	{
		StaffInfoDbPersister.Default.getInstance().deleteById(staffInfoId, con);
	}
  
	@Override
	public void reposition(Id staffInfoId, int newPosition, Connection con)throws ConcurrentModificationException, 
	                                                                       PersistenceException 
	{ 
        try
        {
            // Loading the record first means an unknown id fails in the loader before any
            // reposition is attempted; the persister then gets the id read back from the loaded
            // record.
            StaffInfo staff = StaffInfoDbLoader.Default.getInstance().loadById(staffInfoId, con);
                    StaffInfoDbPersister persister = StaffInfoDbPersister.Default.getInstance();
            persister.reposition(staff.getId(), newPosition, con);
       }
	   catch (PersistenceException pe)
       {
           // A PersistenceException from the load or the reposition is wrapped in a new
           // PersistenceException with the original as its cause; a
           // ConcurrentModificationException is not caught here and passes through unchanged.
           throw new PersistenceException(pe);
       }
	}
  

  
}
