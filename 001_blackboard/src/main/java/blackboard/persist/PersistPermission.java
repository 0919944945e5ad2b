/*
 * Defines a Java security permission for storing objects of one kind: the constructor turns the
 * action list into a set of lower-case, trimmed names, and implies, equals and hashCode all use
 * that set, so the order, spacing and case of actions do not matter to them.
 */
package blackboard.persist;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Permission to persist or delete objects of one kind. The name is the kind ("User",
 * "CourseMembership", or "*" for all kinds), the actions a comma separated list ("persist",
 * "delete", "create", "modify").
 */
public final class PersistPermission extends Permission
{
  private static final long serialVersionUID = 1L;

  private final String _actions;
  private final Set<String> _actionSet;

  public PersistPermission( String name, String actions )
  {
    super( name );
    // A null list counts as empty; splitting "" gives one empty token, which is skipped, so no
    // actions are held.
    _actions = ( actions == null ) ? "" : actions.trim();
    _actionSet = new HashSet<>();
    for ( String a : _actions.split( "," ) )
    {
      if ( !a.trim().isEmpty() )
      {
        _actionSet.add( a.trim().toLowerCase() );
      }
    }
  }

  @Override
  public boolean implies( Permission permission )
  {
    if ( !( permission instanceof PersistPermission ) )
    {
      return false;
    }
    PersistPermission other = (PersistPermission) permission;
    // Only this permission's name is checked for "*"; a request named "*" is implied only by a "*"
    // here.
    if ( !getName().equals( "*" ) && !getName().equals( other.getName() ) )
    {
      return false;
    }
    // A "*" action grants everything; otherwise each requested action must be held, so
    // "persist,delete" implies "delete" but not "create". An empty request is implied once the
    // name matches.
    return _actionSet.contains( "*" ) || _actionSet.containsAll( other._actionSet );
  }

  @Override
  public String getActions()
  {
    return _actions;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( !( obj instanceof PersistPermission ) )
    {
      return false;
    }
    PersistPermission o = (PersistPermission) obj;
    return getName().equals( o.getName() ) && _actionSet.equals( o._actionSet );
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode( new Object[] { getName(), _actionSet } );
  }
}
