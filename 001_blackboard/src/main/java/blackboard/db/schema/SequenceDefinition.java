package blackboard.db.schema;

import blackboard.util.StringUtil;

import com.google.common.base.MoreObjects;

import org.w3c.dom.Element;

/**
 * The sequence that fills an identity column on databases without auto-increment keys. It is
 * named after its table plus {@value #SEQUENCE_SUFFIX} unless the column names one
 * (<code>sequence</code> attribute); <code>sequence-cache</code> gives its cache size.
 */
public class SequenceDefinition extends AbstractSchemaElement
{
  public static final String SEQUENCE_SUFFIX = "_seq";

  private static final String XML_SEQUENCE = "sequence";
  private static final String XML_SEQUENCE_CACHE = "sequence-cache";

  private final String _sequenceName;
  private final String _sequenceCache;

  /**
   * @param sequenceName the name of the sequence
   * @param sequenceCache the cache size, {@code null} for the database's default
   */
  public SequenceDefinition( String sequenceName, String sequenceCache )
  {
    _sequenceName = sequenceName;
    // The empty string DOM returns for a missing attribute becomes null, so absent and empty
    // caches compare equal.
    _sequenceCache = StringUtil.isEmpty( sequenceCache ) ? null : sequenceCache;
  }

  @Override
  public String getElementName()
  {
    return XML_SEQUENCE;
  }

  public String getSequenceName()
  {
    return _sequenceName;
  }

  /**
   * @return the cache size, {@code null} for the database's default
   */
  public String getSequenceCache()
  {
    return _sequenceCache;
  }

  /**
   * @param sequenceName a name given by the definition, or {@code null}
   * @param tableName the table of the column
   * @param isIdentity whether the column is an identity column
   * @return the name of the column's sequence, {@code null} when the column is no identity column
   */
  public static String getSequenceNameFor( String sequenceName, String tableName, boolean isIdentity )
  {
    if ( !isIdentity )
    {
      return null;
    }
    if ( StringUtil.notEmpty( sequenceName ) )
    {
      // Lower-cased with the default locale: a given "MY_SEQ" becomes "my_seq".
      return sequenceName.toLowerCase();
    }
    // Table "Users" gives "users_seq".
    return ( tableName + SEQUENCE_SUFFIX ).toLowerCase();
  }

  /**
   * Reads the sequence of a column element.
   *
   * @return the sequence, {@code null} when the column is no identity column
   */
  public static SequenceDefinition parse( Element columnElement, TableDefinition tableDef, boolean isIdentity )
  {
    // A missing sequence attribute reads as empty and so falls back to the table-based name.
    String name = getSequenceNameFor( columnElement.getAttribute( XML_SEQUENCE ), tableDef.getTableName(), isIdentity );
    if ( name == null )
    {
      return null;
    }
    return new SequenceDefinition( name, columnElement.getAttribute( XML_SEQUENCE_CACHE ) );
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( !( obj instanceof SequenceDefinition ) )
    {
      return false;
    }
    SequenceDefinition that = (SequenceDefinition) obj;
    // Equal only when both name and cache match; instanceof lets a subclass compare equal.
    return StringUtil.isEqual( _sequenceName, that._sequenceName ) && StringUtil.isEqual( _sequenceCache, that._sequenceCache );
  }

  @Override
  public int hashCode()
  {
    // Hashes the name only, consistent with equals; same name with different caches hash alike yet
    // both stay in a set.
    return _sequenceName == null ? 0 : _sequenceName.hashCode();
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper( this ).add( "sequenceName", _sequenceName ).add( "cache", _sequenceCache ).toString();
  }
}
