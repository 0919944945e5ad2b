package blackboard.platform.telephony.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.telephony.SmsRuntimeException;
import blackboard.platform.user.mapping.service.UserMappingSupport;
import blackboard.util.ConnectUtils;
import blackboard.util.StringUtil;

/**
 * Gives the key of a user in the Connect user map (extension point
 * blackboard.platform.connectUserMappingSupport): the value of the user field that the Connect
 * settings name as mapping key, cut to the length Connect keeps. Users with an empty value stay
 * out of the map.
 */
public class ConnectUserMappingSupport implements UserMappingSupport
{
  @Override
  public String getMappingKey( User user )
  {
    try
    {
      ConnectSynchronizationData data = ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
      if ( data == null )
      {
        throw new SmsRuntimeException( "Connect is not set up: no mapping key field", null );
      }
      // The first entry of the truncated key array is this user's key.
      String key = ConnectUtils.getTruncatedConnectMappingKeyArray( null, user, data )[ 0 ];
      // An empty key becomes null, which keeps the user out of the map.
      return StringUtil.isEmpty( key ) ? null : key;
    }
    catch ( SmsRuntimeException e )
    {
      // Rethrown as is, so the catch-all below does not wrap it a second time under a
      // user-specific message.
      throw e;
    }
    catch ( PersistenceException e )
    {
      throw new SmsRuntimeException( "Cannot read the Connect settings", e );
    }
    catch ( Exception e )
    {
      throw new SmsRuntimeException( "Cannot read the mapping key of user " + user.getUserName(), e );
    }
  }
}
