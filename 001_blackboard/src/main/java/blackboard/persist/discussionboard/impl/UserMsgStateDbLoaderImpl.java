/*
 * Finds a user's single read state for a post, and stands in an unsaved state when the user has
 * none.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads read states from user_msg_state.
 */
public class UserMsgStateDbLoaderImpl extends NewBaseDbLoader<UserMsgState> implements UserMsgStateDbLoader
{
  @Override
  public UserMsgState loadByMsgMainIdAndUserId( Id msgMainId, Id userId ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( UserMsgStateDbMap.MAP );
    query.addWhere( "msgmain_id", msgMainId );
    query.addWhere( "user_id", userId );
    try
    {
      return loadObject( query, null );
    }
    catch ( KeyNotFoundException e )
    {
      // No row means the user never had a state for this post, so a fresh UserMsgState with only
      // the two ids set is returned instead of the exception. Callers therefore get an object,
      // which has no stored id until it is persisted.
      UserMsgState state = new UserMsgState();
      state.setMsgMainId( msgMainId );
      state.setUserId( userId );
      return state;
    }
  }
}
