package blackboard.platform.term.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.term.Term;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of the query core/term/term.load_terms_with_course_counts: each row is a term (the
 * columns of the term table) and, in the column {@value #COURSE_COUNT_COLUMN}, the number of
 * courses in the term.
 */
class TermResultHandler implements ExternalSelectQuery.ResultHandler
{
  static final String COURSE_COUNT_COLUMN = "course_count";

  @Override
  public List<?> handleResult( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
  {
    // Initialized once with the result set; each unmarshall call then reads the term from the
    // current row.
    DbUnmarshaller unmarshaller = AnnotationMappingFactory.getMap( Term.class ).getUnmarshaller();
    unmarshaller.init( query.getContainer(), rst );
    List<Term> terms = new ArrayList<>();
    while ( rst.next() )
    {
      Term term = (Term) unmarshaller.unmarshall();
      // Read by name from the same row. By JDBC rules a SQL NULL count reads as 0.
      term.setCoursesPerTerm( rst.getInt( COURSE_COUNT_COLUMN ) );
      terms.add( term );
    }
    // Terms come back in the query's row order.
    return terms;
  }
}
