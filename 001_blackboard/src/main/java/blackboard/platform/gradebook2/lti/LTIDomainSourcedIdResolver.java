/*
 * Resolves an outcomes sourcedId by splitting it into a gradable item id and a course membership
 * id. It then loads the item to find its LTI domain, and loads that domain to get the key and
 * secret that go into the result.
 */
package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;

/**
 * Resolves a sourcedId built by {@link GradableContentSourcedIdResolver} to its column and course
 * membership, with the key and secret of the column's LTI domain, which the tool signs with.
 */
public class LTIDomainSourcedIdResolver implements LTISourcedIdResolver
{
  @Override
  public ResolvedSourcedId resolve( String sourcedId ) throws NotValidSourcedIdException
  {
    try
    {
      Id itemId = GradableContentSourcedIdResolver.getGradableItemId( sourcedId );
      Id membershipId = GradableContentSourcedIdResolver.getCourseMembershipId( sourcedId );
      Id domainId = GradableItemDAO.get().loadById( itemId ).getLtiDomainId();
      // A column with no LTI domain has no credentials to check a signature against, so the
      // sourcedId is refused.
      if ( domainId == null )
      {
        throw new NotValidSourcedIdException( "The column of " + sourcedId + " has no LTI domain" );
      }
      BasicLTIDomainConfig domain = BasicLTIDomainConfigManagerFactory.getInstance().loadById( domainId );
      return new ResolvedSourcedId( itemId, membershipId, domain.getKey(), domain.getSecret() );
    }
    catch ( IllegalArgumentException | PersistenceRuntimeException | KeyNotFoundException e )
    {
      // Failures from parsing the sourcedId or from loading the item or domain reach the caller as
      // one NotValidSourcedIdException that keeps the cause.
      throw new NotValidSourcedIdException( e.getMessage(), e );
    }
  }
}
