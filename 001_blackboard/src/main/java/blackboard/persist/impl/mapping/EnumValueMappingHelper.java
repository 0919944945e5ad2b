package blackboard.persist.impl.mapping;

/**
 * Converts Java enum constants to and from their database codes, as declared by
 * {@link EnumValueMapping} (the constant's name when the enum has no such annotation).
 */
public final class EnumValueMappingHelper
{
  private EnumValueMappingHelper()
  {
  }

  /**
   * Looks one level up when the class has no annotation, so a constant with a body still finds the
   * enum's codes.
   */
  private static EnumValueMapping getAnnotation( Class<?> enumClass )
  {
    Class<?> c = enumClass;
    // constants with bodies are subclasses of the enum class
    if ( c.getAnnotation( EnumValueMapping.class ) == null && c.getSuperclass() != null
         && c.getSuperclass().isEnum() )
    {
      c = c.getSuperclass();
    }
    return c.getAnnotation( EnumValueMapping.class );
  }

  /**
   * @return true if the enum's codes are stored as integers
   */
  public static boolean isInteger( Class<?> enumClass )
  {
    EnumValueMapping m = getAnnotation( enumClass );
    return m != null && m.integer();
  }

  /**
   * @return the code of the constant; null for null
   */
  public static String getMapping( Enum<?> value )
  {
    if ( value == null )
    {
      return null;
    }
    EnumValueMapping m = getAnnotation( value.getDeclaringClass() );
    if ( m == null )
    {
      return value.name();
    }
    // The code is picked by ordinal, so reordering the constants changes what is stored. With
    // codes {"A","B"} a third constant has no code and throws here.
    int ordinal = value.ordinal();
    if ( ordinal >= m.values().length )
    {
      throw new IllegalArgumentException( "No code declared for " + value.getDeclaringClass().getName() + "."
                                          + value.name() );
    }
    return m.values()[ordinal];
  }

  /**
   * @return the constant of the enum whose code is given; null for a null or unknown code
   */
  public static <E extends Enum<E>> E getEnum( Class<E> enumClass, String code )
  {
    if ( code == null )
    {
      return null;
    }
    E[] constants = enumClass.getEnumConstants();
    EnumValueMapping m = getAnnotation( enumClass );
    for ( E e : constants )
    {
      // A constant past the end of the codes has no code and is never matched.
      String c = ( m == null ) ? e.name() : ( e.ordinal() < m.values().length ? m.values()[e.ordinal()] : null );
      // Trimmed equality lets a padded value such as "B  " match the code "B".
      if ( code.equals( c ) || ( c != null && code.trim().equals( c.trim() ) ) )
      {
        return e;
      }
    }
    return null;
  }
}
