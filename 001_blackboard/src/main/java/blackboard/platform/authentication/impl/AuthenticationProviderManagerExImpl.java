/*
 * Maps rows of the auth_provider table to AuthenticationProvider objects with plain SQL through
 * JdbcQueryHelper. Each load builds one query and binds its single parameter at index 1, and read
 * copies columns 1 to 5 in the order of COLUMNS. Single lookups pass through first, which keeps
 * one row or returns null, and isUsingLegacyAuth is a handle lookup built on top of them.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the providers from the auth_provider table.
 */
public class AuthenticationProviderManagerExImpl implements AuthenticationProviderManagerEx
{
  private static final String COLUMNS = "SELECT pk1, name, handle, enabled_ind, position FROM auth_provider";
  /**
   * Sorting on pk1 after position gives providers that share a position a stable order.
   */
  private static final String SELECT_ALL = COLUMNS + " ORDER BY position, pk1";
  private static final String SELECT_BY_ID = COLUMNS + " WHERE pk1 = ?";
  private static final String SELECT_BY_HANDLE = COLUMNS + " WHERE handle = ?";

  @Override
  public AuthenticationProvider loadAuthenticationProvider( Id id )
  {
    // An id that is not a valid primary key returns null without running a query.
    if ( !Id.isValidPkId( id ) )
    {
      return null;
    }
    return first( new JdbcQueryHelper( SELECT_BY_ID ).setId( 1, id ) );
  }

  @Override
  public AuthenticationProvider loadAuthenticationProviderByHandle( String handle )
  {
    return first( new JdbcQueryHelper( SELECT_BY_HANDLE ).setString( 1, handle ) );
  }

  @Override
  public List<AuthenticationProvider> loadAllAuthenticationProviders()
  {
    final List<AuthenticationProvider> result = new ArrayList<AuthenticationProvider>();
    // The lambda runs once per row, so the list keeps the SQL order.
    new JdbcQueryHelper( SELECT_ALL ).forEach( helper -> result.add( read( helper ) ) );
    return result;
  }

  @Override
  public boolean isUsingLegacyAuth()
  {
    AuthenticationProvider legacy = loadAuthenticationProviderByHandle( LegacyAuthenticationProvider.HANDLE );
    // A missing legacy row counts as not using legacy authentication, the same as a disabled one.
    return legacy != null && legacy.isEnabled();
  }

  private static AuthenticationProvider first( JdbcQueryHelper helper )
  {
    final List<AuthenticationProvider> result = new ArrayList<AuthenticationProvider>( 1 );
    // All rows are still walked, but only the first is read. The by-id and by-handle queries are
    // expected to match one row.
    helper.forEach( h -> {
      if ( result.isEmpty() )
      {
        result.add( read( h ) );
      }
    } );
    return result.isEmpty() ? null : result.get( 0 );
  }

  private static AuthenticationProvider read( JdbcQueryHelper helper )
  {
    AuthenticationProvider provider = new AuthenticationProvider();
    // The indexes must follow the column order in COLUMNS.
    provider.setId( helper.getId( 1, AuthenticationProvider.DATA_TYPE ) );
    provider.setName( helper.getString( 2 ) );
    provider.setHandle( helper.getString( 3 ) );
    // The flag is read with false as the default.
    provider.setEnabled( helper.getYesNo( 4, false ) );
    Integer position = helper.getInt( 5 );
    // A NULL position becomes 0, the same value the constructor sets.
    provider.setPosition( position == null ? 0 : position );
    return provider;
  }
}
