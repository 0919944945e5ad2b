/*
 * Records the added components in insertion order, then on execute builds one handler per
 * component and runs it. Runtime exceptions are caught, so later components still run after one
 * fails. Each caught exception is logged and becomes one RecycleError, plus one more for every
 * exception suppressed inside it.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.course.recycle.RecycleError;
import blackboard.platform.course.recycle.Recycler;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recycler that runs one handler per added component, in the order added.
 */
public class RecyclerImpl implements Recycler
{
  private final Course _course;
  /**
   * Adding a component that is already present replaces its item list but keeps its first
   * position, because a LinkedHashMap keeps insertion order when a key is put again.
   */
  private final Map<Component, List<Id>> _components = new LinkedHashMap<>();

  public RecyclerImpl( Course course )
  {
    _course = course;
  }

  @Override
  public void addComponent( Component component )
  {
    // CONTENT added through this overload gets an empty list and so deletes nothing; the
    // assessment handler takes no items at all.
    _components.put( component, Collections.<Id> emptyList() );
  }

  @Override
  public void addComponent( Component component, List<Id> itemIds )
  {
    _components.put( component, itemIds );
  }

  @Override
  public List<RecycleError> execute()
  {
    List<RecycleError> errors = new ArrayList<>();
    for ( Map.Entry<Component, List<Id>> entry : _components.entrySet() )
    {
      try
      {
        newHandler( entry.getKey(), entry.getValue() ).execute();
      }
      catch ( RuntimeException e )
      {
        LogServiceFactory.getInstance().logError( "Recycling " + entry.getKey() + " of course " + _course.getCourseId()
                                                  + " failed", e );
        // String.valueOf turns a null exception message into the text "null" instead of failing.
        errors.add( new RecycleError( entry.getKey(), String.valueOf( e.getMessage() ) ) );
        // a handler that goes on past failed items reports the further ones as suppressed
        for ( Throwable item : e.getSuppressed() )
        {
          errors.add( new RecycleError( entry.getKey(), String.valueOf( item.getMessage() ) ) );
        }
      }
    }
    return errors;
  }

  private AbstractRecycleHandler newHandler( Component component, List<Id> itemIds )
  {
    switch ( component )
    {
      case CONTENT:
        return new ContentRecycleHandler( _course, itemIds );
      case ASSESSMENT:
        return new AssessmentRecycleHandler( _course );
      default:
        // Reached only by a component without a case here. It is thrown inside the try in execute,
        // so it is recorded as that component's error.
        throw new IllegalArgumentException( "No recycle handler for " + component );
    }
  }
}
