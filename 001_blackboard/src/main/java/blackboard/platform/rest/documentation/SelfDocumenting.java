package blackboard.platform.rest.documentation;

/**
 * A transfer object of the REST API that documents itself with a sample of its content, for the
 * API's documentation.
 */
public interface SelfDocumenting
{
  /**
   * What a sample object stands for: a request body sent to the API, or a response it returns.
   */
  enum SampleObjectIntention
  {
    /**
     * These codes are what callers pass as the Integer intention of getSampleObject, so a changed
     * value changes which sample is picked.
     */
    INPUT( 0 ), OUTPUT( 1 );

    private final int _value;

    SampleObjectIntention( int value )
    {
      _value = value;
    }

    /**
     * @return the code of the intention, as passed to {@link SelfDocumenting#getSampleObject}
     */
    public int getValue()
    {
      return _value;
    }
  }

  /**
   * Returns a sample of this type for the documentation.
   *
   * @param sampleType the kind of sample asked for (for instance "full"); types may ignore it
   * @param intention the {@link SampleObjectIntention#getValue() code} of the intention
   * @return the sample, or null when the type has no sample of that kind
   */
  SelfDocumenting getSampleObject( String sampleType, Integer intention );
}
