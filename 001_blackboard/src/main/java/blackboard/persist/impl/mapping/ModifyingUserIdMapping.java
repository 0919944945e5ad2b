package blackboard.persist.impl.mapping;

import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The Id of the user who last modified a row ("modifyingUserId"): every insert and update writes
 * the user of the current context, whatever the object holds.
 */
public class ModifyingUserIdMapping extends IdMapping
{
  public static final String NAME = "modifyingUserId";

  /** The column that the tables with a modifying user share. */
  public static final String DEFAULT_COLUMN = "modifier_user_pk1";

  /**
   * The mapping on the shared column {@link #DEFAULT_COLUMN}.
   */
  public ModifyingUserIdMapping()
  {
    this( DEFAULT_COLUMN );
  }

  public ModifyingUserIdMapping( String strColumnName )
  {
    // Written on both insert and update, so every statement records the acting user.
    super( NAME, User.DATA_TYPE, strColumnName, Use.INPUT, Use.INPUT, false );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // The value the object holds is never used.
    Id userId = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a context the Id stays null, and null is what IdMapping.marshall receives.
    if ( ctx != null )
    {
      userId = ctx.getUserId();
    }
    return super.marshall( container, stmt, nStartPos, userId );
  }
}
