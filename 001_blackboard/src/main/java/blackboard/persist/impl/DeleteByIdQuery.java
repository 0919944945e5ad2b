package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PkId;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Deletes one object through a remove procedure that takes its primary key ("&lt;table&gt;_rm(pk1)").
 * The key is bound as a NUMERIC value, so on databases that tell procedures apart by parameter
 * types (PostgreSQL) the remove-by-key procedure can sit beside a same-named one-argument procedure
 * that takes another BIGINT key (gradebook_main_rm by course).
 */
public class DeleteByIdQuery extends StoredProcedureQuery
{
  private final Id _id;

  /**
   * @param procedureName the remove procedure, e.g. "gradebook_grade_rm"
   * @param id the key of the object to delete
   */
  public DeleteByIdQuery( String procedureName, Id id )
  {
    super( procedureName );
    _id = id;
    addInputParameter( "pk1" );
  }

  @Override
  protected void marshallParams( CallableStatement stmt ) throws SQLException
  {
    int pos = getColumnPosition( "pk1" );
    if ( _id instanceof PkId && _id.isSet() )
    {
      // For example, a PkId with key 42 is bound as NUMERIC 42, not as a long, so the
      // remove-by-key procedure is the one chosen.
      stmt.setBigDecimal( pos, BigDecimal.valueOf( ( (PkId) _id ).getKey() ) );
    }
    else
    {
      // An unset or non-PkId id binds NULL, still typed NUMERIC so the same procedure is resolved.
      stmt.setNull( pos, Types.NUMERIC );
    }
  }
}
