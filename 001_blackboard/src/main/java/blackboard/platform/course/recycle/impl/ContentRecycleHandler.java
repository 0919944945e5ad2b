/*
 * Deletes each given content id through the content persister and keeps going past failures. The
 * first failure becomes the thrown exception and later ones are attached to it as suppressed,
 * which RecyclerImpl turns into one error each. A PersistenceException from getting the persister
 * is wrapped and thrown before any delete.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbPersister;

import java.util.List;

/**
 * Deletes chosen content items of a course, with everything below them.
 */
public class ContentRecycleHandler extends AbstractRecycleHandler
{
  private final List<Id> _contentIds;

  public ContentRecycleHandler( Course course, List<Id> contentIds )
  {
    super( course );
    _contentIds = contentIds;
  }

  @Override
  public void execute()
  {
    try
    {
      ContentDbPersister persister = ContentDbPersister.Default.getInstance();
      // Stays null while deletes succeed and holds the first failure otherwise.
      PersistenceRuntimeException failure = null;
      for ( Id contentId : _contentIds )
      {
        try
        {
          persister.deleteById( contentId );
        }
        catch ( PersistenceException e )
        {
          if ( failure == null )
          {
            failure = new PersistenceRuntimeException( e );
          }
          else
          {
            failure.addSuppressed( new PersistenceRuntimeException( e ) );
          }
        }
      }
      if ( failure != null )
      {
        // Thrown only after every id has been tried, so one bad item does not stop the rest.
        // Example: for ids A, B and C where A and C fail, A's exception is thrown with C's
        // attached as suppressed. An empty id list deletes nothing and throws nothing.
        throw failure;
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }
}
