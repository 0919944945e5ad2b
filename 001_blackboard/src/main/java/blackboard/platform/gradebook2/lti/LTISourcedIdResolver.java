package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.persist.Id;

/**
 * Resolves the lis_result_sourcedid of an LTI 1.1 outcomes request to the grade it names and to the
 * OAuth key and secret that the request must be signed with.
 */
public interface LTISourcedIdResolver
{
  /**
   * @throws NotValidSourcedIdException when the sourcedId names no gradable item and membership, or
   *           no credentials belong to them
   */
  ResolvedSourcedId resolve( String sourcedId ) throws NotValidSourcedIdException;

  /**
   * What a sourcedId resolved to.
   */
  public static final class ResolvedSourcedId
  {
    /**
     * Immutable: every field is final and is set only by the constructor.
     */
    private final Id _gradableItemId;
    private final Id _courseMembershipId;
    private final String _key;
    private final String _secret;

    /**
     * Values are stored exactly as given, and none of them is checked for null.
     */
    public ResolvedSourcedId( Id gradableItemId, Id courseMembershipId, String key, String secret )
    {
      _gradableItemId = gradableItemId;
      _courseMembershipId = courseMembershipId;
      _key = key;
      _secret = secret;
    }

    public Id getGradableItemId()
    {
      return _gradableItemId;
    }

    public Id getCourseMembershipId()
    {
      return _courseMembershipId;
    }

    /** @return the OAuth consumer key */
    public String getKey()
    {
      return _key;
    }

    /** @return the OAuth shared secret */
    public String getSecret()
    {
      return _secret;
    }
  }
}
