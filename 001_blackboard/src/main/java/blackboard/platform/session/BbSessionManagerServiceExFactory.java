package blackboard.platform.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.RuntimeBbServiceException;

/**
 * Returns the registered session manager service with its extended interface.
 */
public class BbSessionManagerServiceExFactory
{
  private BbSessionManagerServiceExFactory()
  {
  }

  /**
   * @return the registered session manager service
   * @throws RuntimeBbServiceException when none is registered, or it does not implement
   *           {@link BbSessionManagerServiceEx}
   */
  public static BbSessionManagerServiceEx getInstance()
  {
    BbSessionManagerService service = BbServiceManager.safeLookupService(BbSessionManagerService.class);
    // The lookup is typed to the base interface. The extended one is reached by checking and
    // casting here, so a base-only implementation fails at this call rather than at some later
    // cast.
    if (!(service instanceof BbSessionManagerServiceEx))
    {
      throw new RuntimeBbServiceException("Session manager service " + service.getClass().getName() + " does not implement "
                                          + BbSessionManagerServiceEx.class.getName());
    }
    return (BbSessionManagerServiceEx) service;
  }
}
