/*
 * Every lookup goes through the GroupDAO singleton. Its unchecked PersistenceRuntimeException is
 * wrapped as the cause of a checked PersistenceException, so callers of this loader only need to
 * handle checked exceptions.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;

import java.util.List;

/**
 * {@link GroupDbLoader} over {@link GroupDAO}, which holds the group queries.
 */
public class GroupDbLoaderImpl extends NewBaseDbLoader<Group> implements GroupDbLoader
{
  /**
   * Only PersistenceRuntimeException is caught here. Anything else the DAO throws reaches the
   * caller as it is.
   */
  @Override
  public Group loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      return GroupDAO.get().loadById(id);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public List<Group> loadByCourseId(Id courseId) throws PersistenceException
  {
    try
    {
      return GroupDAO.get().loadByCourseId(courseId);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * Which groups count as available is decided entirely inside GroupDAO.loadAvailableByCourseId.
   */
  @Override
  public List<Group> loadAvailableByCourseId(Id courseId) throws PersistenceException
  {
    try
    {
      return GroupDAO.get().loadAvailableByCourseId(courseId);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }
}
