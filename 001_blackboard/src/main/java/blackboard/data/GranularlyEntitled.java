package blackboard.data;

import blackboard.platform.security.AccessException;
import blackboard.platform.security.IEntitlement;

import java.util.Objects;

/**
 * An object whose fields may be changed by users holding only some of the entitlements: a user
 * without the general modify entitlement may change a field only when he holds the narrower
 * entitlement that covers it.
 *
 * @param <T> the type of the object itself
 */
public interface GranularlyEntitled<T>
{
  /**
   * Checks that the current user may turn this object into the modified one.
   *
   * @return true when a narrower entitlement allowed one of the changes
   * @throws AccessException when a field changed that the user may not change
   */
  public boolean checkUserCanModifyInto( T modified ) throws AccessException;

  /**
   * Returns the message of the AccessException thrown for a change of the given field.
   */
  public String getAccessExceptionMessage( String fieldId );

  /**
   * Throws an AccessException naming the field and the entitlement when the value changed.
   */
  default void checkFieldNotModified( Object from, Object into, String fieldId, String entitlementUid )
    throws AccessException
  {
    // For fields that no narrower entitlement covers, any change fails. The entitlement uid
    // travels with the exception.
    if ( !Objects.equals( from, into ) )
    {
      throw new AccessException( getAccessExceptionMessage( fieldId ), entitlementUid );
    }
  }

  /**
   * Returns false when the value did not change, true when it changed and the user holds the
   * entitlement; throws AccessException when it changed and the user does not.
   */
  default boolean checkUserCanModifyField( Object from, Object into, String fieldId, IEntitlement entitlement )
    throws AccessException
  {
    // Two nulls count as equal. An unchanged field needs no entitlement, so callers can pass every
    // field and only changed ones can fail.
    if ( Objects.equals( from, into ) )
    {
      return false;
    }
    // True tells the caller that this narrower entitlement allowed a change.
    if ( entitlement.isEntitled() )
    {
      return true;
    }
    throw new AccessException( getAccessExceptionMessage( fieldId ), entitlement.getEntitlementUid() );
  }
}
