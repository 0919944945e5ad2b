package blackboard.data;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.UUIDPersister;
import blackboard.util.StringUtil;

import java.util.regex.Pattern;

/**
 * The UUID handling shared by the {@link UniversallyIdentifiable} data objects. UUIDs are kept in
 * their stored form: 32 lower-case hex digits without dashes.
 */
public final class UniversallyIdentifiableUtil
{
  /**
   * Matches only the stored form; getUuidToSet brings input to this form before checking.
   */
  private static final Pattern STORED_FORM = Pattern.compile( "[0-9a-f]{32}" );

  private UniversallyIdentifiableUtil()
  {
  }

  /**
   * Returns the object's UUID. An object without one gets one: a new object a fresh UUID (stored
   * when it is saved), a saved object the UUID stored in its row, or a fresh one that is stored
   * in its row right away.
   */
  public static <T extends UniversallyIdentifiable> String getUuid( T target, UUIDPersister<T> persister )
  {
    String uuid = target.getRawUuid();
    if ( StringUtil.notEmpty( uuid ) )
    {
      return uuid;
    }
    // An unsaved object has no row to read. Its fresh UUID is held only in memory until the object
    // is saved.
    if ( target.getId() == null || !target.getId().isSet() )
    {
      uuid = persister.generateUuid();
      target.setUuid( uuid );
      return uuid;
    }
    try
    {
      // Reads the row first so a UUID already stored is reused, not replaced.
      uuid = persister.loadUuid( target );
      if ( StringUtil.isEmpty( uuid ) )
      {
        uuid = persister.generateUuid();
        // Stored right away so later loads of the same row return this UUID.
        persister.persistUuid( target, uuid );
      }
    }
    catch ( PersistenceException e )
    {
      // Wrapped as unchecked because getUuid declares no checked exceptions.
      throw new PersistenceRuntimeException( "Could not read or store the UUID of " + target.getId(), e );
    }
    target.setUuid( uuid );
    return uuid;
  }

  /**
   * Returns the UUID to store for the object from the one given: null stays null, otherwise it is
   * brought to the stored form (dashes removed, lower case).
   *
   * @throws IllegalArgumentException when the value is not a UUID
   * @throws IllegalStateException when the object already has a different UUID, since a UUID is
   *           never changed once set
   */
  public static <T extends UniversallyIdentifiable> String getUuidToSet( T target, String uuid )
  {
    if ( uuid == null )
    {
      return null;
    }
    // Dashes are dropped wherever they stand, so their grouping is not checked. A 36-character
    // dashed UUID becomes 32 lower-case hex digits.
    String normalized = uuid.trim().replace( "-", "" ).toLowerCase();
    if ( !STORED_FORM.matcher( normalized ).matches() )
    {
      throw new IllegalArgumentException( "Not a UUID: " + uuid );
    }
    String current = target.getRawUuid();
    // Setting the same UUID again passes; only a different one fails. A null argument returned
    // earlier, so clearing is never refused here.
    if ( StringUtil.notEmpty( current ) && !current.equals( normalized ) )
    {
      throw new IllegalStateException( "The UUID of " + target.getId() + " is already set" );
    }
    return normalized;
  }

  /**
   * Gives the object a fresh UUID before it is saved, when it has none.
   */
  public static <T extends UniversallyIdentifiable> void prePersist( T target, UUIDPersister<T> persister )
  {
    // An object that already has a UUID keeps it.
    if ( StringUtil.isEmpty( target.getRawUuid() ) )
    {
      target.setUuid( persister.generateUuid() );
    }
  }
}
