package blackboard.platform.spring.web.json;

/**
 * Shared definitions of the JSON response filtering: which kinds of filter field there are and
 * what each kind supports when a filter string is parsed.
 */
public final class CustomJsonResponseFilterHelper
{
  /**
   * Not instantiated; the class only groups the FieldType enum.
   */
  private CustomJsonResponseFilterHelper()
  {
  }

  /**
   * The kinds of filter field a request can give.
   */
  public enum FieldType
  {
    /** "fields=": the properties that the response keeps. */
    REQUESTED(true, true, true, true),
    /** "expand=": the properties whose referenced objects are written in full. */
    EXPAND(true, true, false, false),
    /** Fields that the server adds to every response of a type. */
    OVERRIDE_INCLUSION(true, true, false, true),
    /** Fields that the server removes from every response of a type. */
    OVERRIDE_EXCLUSION(true, false, false, false);

    /**
     * The flags follow the constructor order nested, wildcard, negative, implicit. So REQUESTED
     * supports all four, and OVERRIDE_EXCLUSION supports only nested names.
     */
    private final boolean _nestedInclusion;
    private final boolean _wildcardFiltering;
    private final boolean _negativeInclusion;
    private final boolean _implicitInclusion;

    /**
     * The flags are fixed per constant, so parsing can ask the field type what it allows without a
     * switch over the constants.
     */
    FieldType(boolean nestedInclusion, boolean wildcardFiltering, boolean negativeInclusion,
        boolean implicitInclusion)
    {
      _nestedInclusion = nestedInclusion;
      _wildcardFiltering = wildcardFiltering;
      _negativeInclusion = negativeInclusion;
      _implicitInclusion = implicitInclusion;
    }

    /** @return true when "a.b" names property b of the type of property a */
    public boolean supportsNestedInclusion()
    {
      return _nestedInclusion;
    }

    /** @return true when "*" names every property of a type */
    public boolean supportsWildcardFiltering()
    {
      return _wildcardFiltering;
    }

    /** @return true when "-a" names every property of a type except a */
    public boolean supportsNegativeInclusion()
    {
      return _negativeInclusion;
    }

    /** @return true when "a.b" also includes a in its parent type */
    public boolean supportsImplicitInclusion()
    {
      return _implicitInclusion;
    }
  }
}
