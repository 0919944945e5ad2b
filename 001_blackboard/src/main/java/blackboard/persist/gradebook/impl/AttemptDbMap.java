/*
 * Describes how the old gradebook's Attempt is stored in the attempt table, building MAP in the
 * static block at class load. Most fields go through stock mappings. Status alone uses the nested
 * IntegerCodeBbEnumMapping, which writes the bound enum codes as SQL integers rather than strings.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DB Object mapping of the old gradebook API's Attempt onto the attempt table.
 */
@Deprecated
public class AttemptDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( Attempt.class, "attempt" );

  /** The assessment result that an attempt records. */
  private static final DataType RESULT_OBJECT_DATA_TYPE = new DataType( "blackboard.data.qti.results.ResultObject" );

  static
  {
    // The key is read back after insert and never written on update.
    MAP.addMapping( new IdMapping( "id", Attempt.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    // an attempt never moves to another grade
    MAP.addMapping( new IdMapping( "outcomeId", Outcome.DATA_TYPE, "gradebook_grade_pk1", Use.INPUT, Use.NONE, false ) );
    // This is written on insert and on update, so an update can relink an attempt to another
    // result.
    MAP.addMapping( new IdMapping( "resultObjectId", RESULT_OBJECT_DATA_TYPE, "qti_result_data_pk1", Use.INPUT,
                                   Use.INPUT, false ) );
    // The score is kept as a BigDecimal, so its decimal digits reach the column without binary
    // rounding.
    MAP.addMapping( new BigDecimalMapping( "scoreBigDecimal", "score", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "grade", "grade", Use.INPUT, Use.INPUT, false, true ) );

    // The status column holds the integer codes of the gradebook's AttemptStatus (1 to 9).
    BbEnumMapping status = new IntegerCodeBbEnumMapping( "status", "status" );
    status.bind( IAttempt.Status.NOT_ATTEMPTED, "1" );
    status.bind( IAttempt.Status.ABANDONED, "2" );
    status.bind( IAttempt.Status.IN_PROGRESS, "3" );
    status.bind( IAttempt.Status.SUSPENDED, "4" );
    status.bind( IAttempt.Status.CANCELED, "5" );
    status.bind( IAttempt.Status.NEEDS_GRADING, "6" );
    status.bind( IAttempt.Status.COMPLETED, "7" );
    status.bind( IAttempt.Status.IN_MORE_PROGRESS, "8" );
    status.bind( IAttempt.Status.NEEDS_MORE_GRADING, "9" );
    status.setDefault( IAttempt.Status.DEFAULT );
    MAP.addMapping( status );

    MAP.addMapping( new CalendarMapping( "dateAttempted", "attempt_date", Use.INPUT, Use.INPUT, false ) );
    // This is set on insert only, so an update keeps the stored creation date, while the
    // modification date on the next line is rewritten each time.
    MAP.addMapping( new CalendarMapping( "dateCreated", "date_added", Use.INPUT, Use.NONE, false ) );
    MAP.addMapping( new CalendarMapping( "dateModified", "date_modified", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "sComments", "student_comments", Use.INPUT, Use.INPUT, false, true ) );
    // Each formatted text goes into its own text column paired with its own format column, for
    // example instructor_comments with feedback_format_type.
    MAP.addMapping( new FormattedTextMapping( "sSubmission", "student_submission", "text_format_type", Use.INPUT,
                                              Use.INPUT, false ) );
    MAP.addMapping( new FormattedTextMapping( "iComments", "instructor_comments", "feedback_format_type", Use.INPUT,
                                              Use.INPUT, false ) );
    MAP.addMapping( new FormattedTextMapping( "iNotes", "instructor_notes", "notes_format_type", Use.INPUT, Use.INPUT,
                                              false ) );
    MAP.addMapping( new BooleanMapping( "commentIsPublic", "comment_public_ind", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "LinkRefId", "linkrefid", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "Exempt", "exempt_ind", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "graded_anonymously_ind", "graded_anonymously_ind", Use.INPUT, Use.INPUT,
                                        false ) );
  }

  /**
   * A BbEnum stored as an integer code.
   */
  private static class IntegerCodeBbEnumMapping extends BbEnumMapping
  {
    /**
     * Both uses are fixed to INPUT, so status is written on insert and on every update.
     */
    IntegerCodeBbEnumMapping( String name, String column )
    {
      super( name, column, Use.INPUT, Use.INPUT, false );
    }

    @Override
    public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj )
        throws SQLException, PersistenceException
    {
      // enumToString yields the bound code as a string, for example "7" for COMPLETED, which the
      // branch below turns into the integer 7.
      String code = enumToString( obj );
      if ( code == null )
      {
        // A null code stores SQL NULL typed as INTEGER, matching the column's integer type.
        stmt.setNull( nStartPos, Types.INTEGER );
      }
      else
      {
        // parseInt succeeds for every bound code, since all of them are the digits 1 to 9. Binding
        // a non-numeric code would make this throw NumberFormatException.
        stmt.setInt( nStartPos, Integer.parseInt( code ) );
      }
      // Exactly one parameter, at nStartPos, is filled, and the returned count is 1.
      return 1;
    }
  }
}
