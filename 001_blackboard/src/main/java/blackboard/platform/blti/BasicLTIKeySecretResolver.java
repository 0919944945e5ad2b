package blackboard.platform.blti;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Finds the OAuth key and secret that sign or verify an LTI message: from the link's own
 * credentials, its placement or its domain configuration.
 */
public interface BasicLTIKeySecretResolver
{
  /**
   * Unlike resolveByConsumerKey, the single-result lookups declare persistence and URI errors, so
   * callers must handle both.
   */
  ResolvedKeySecret resolveByCourseContentId(Id courseContentId, boolean requiresGrading, String consumerKeyToValidate)
      throws PersistenceException, URISyntaxException;

  /** @return one entry per provider credential with this consumer key; empty when none */
  List<ResolvedKeySecret> resolveByConsumerKey(String consumerKey);

  /**
   * Same contract as resolveByPlacementId, keyed by the placement's handle instead of its id.
   */
  ResolvedKeySecret resolveByPlacementHandle(String placementHandle, String consumerKeyToValidate)
      throws PersistenceException, URISyntaxException;

  ResolvedKeySecret resolveByPlacementId(Id placementId, String consumerKeyToValidate)
      throws PersistenceException, URISyntaxException;
}
