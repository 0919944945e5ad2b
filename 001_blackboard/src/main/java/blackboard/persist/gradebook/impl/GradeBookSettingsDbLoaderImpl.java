/*
 * Builds a GradeBookSettings for a course from one yes/no column, read through JdbcQueryHelper.
 * When the helper yields no value, the method returns null instead of a settings object.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.ext.GradeBookSettingsDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;

/**
 * Reads the comment display flag of a course from its gradebook_settings row.
 */
public class GradeBookSettingsDbLoaderImpl extends NewBaseDbLoader<GradeBookSettings>
    implements GradeBookSettingsDbLoader
{
  private static final String SELECT_COMMENTS =
      "SELECT comments_ind FROM gradebook_settings WHERE crsmain_pk1 = ?";

  @Override
  public GradeBookSettings loadByCourseId( Id courseId ) throws PersistenceException
  {
    Boolean comments;
    try
    {
      // The null argument is what getFirstYesNo falls back on, so a null result means no flag was
      // read for the course.
      comments = new JdbcQueryHelper( SELECT_COMMENTS ).setId( 1, courseId ).getFirstYesNo( null );
    }
    catch ( PersistenceRuntimeException e )
    {
      // Rethrown as the checked exception the interface declares, keeping both the message and the
      // cause.
      throw new PersistenceException( e.getMessage(), e );
    }
    if ( comments == null )
    {
      // Callers get null rather than a settings object with a made-up flag.
      return null;
    }
    GradeBookSettings settings = new GradeBookSettings();
    settings.setCourseId( courseId );
    settings.setCommentsDisplayed( comments );
    return settings;
  }
}
