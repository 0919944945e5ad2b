package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Inserts a course through course_main_cr and places it under an institutional hierarchy node in
 * the same call: the node's key follows the course columns as the last input parameter.
 */
public class CourseInsertProcedureQuery extends InsertProcedureQuery
{
  private final Id _nodeId;

  public CourseInsertProcedureQuery( DbObjectMap map, Course target, Id nodeId )
  {
    super( map, target );
    _nodeId = nodeId;
    // Added after the mapped columns, so node_pk1 is always the last input parameter.
    addInputParameter( "node_pk1" );
  }

  @Override
  protected void marshallParams( CallableStatement stmt ) throws SQLException
  {
    super.marshallParams( stmt );
    // Parameter positions start at 1 and node_pk1 is last, so its position equals the count: with
    // 10 mapped inputs it sits at 11.
    int pos = getParameterNames().size();
    if ( Id.isValidPkId( _nodeId ) )
    {
      stmt.setLong( pos, ( (PkId) _nodeId ).getKey() );
    }
    else
    {
      // A missing or non-database node id is sent as SQL NULL.
      stmt.setNull( pos, Types.BIGINT );
    }
  }
}
