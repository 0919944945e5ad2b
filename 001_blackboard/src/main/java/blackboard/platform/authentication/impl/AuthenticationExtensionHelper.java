package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.PostLoginUrlInterceptor;
import blackboard.platform.authentication.UsernamePasswordAuthenticationProviderFilter;
import blackboard.platform.authentication.UsernamePasswordPostValidationCheck;
import blackboard.platform.authentication.UsernamePasswordPreValidationCheck;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Looks up the authentication related extensions from the extension registry
 */
public class AuthenticationExtensionHelper 
{
  /**
   * Retrieves all AuthenticationListener implementations
   * @return list of all AuthenticationListeners sorted by priority
   */
  public List<AuthenticationListener> getAllAuthenticationListeners()
  {
    // Each call queries the registry again, so listeners added or removed at runtime are reflected
    // on the next event.
    Collection<AuthenticationListener> authListeners = ExtensionRegistryFactory.getInstance().getExtensions(AuthenticationListener.EXTENSION_POINT);
    // Copied into a new list so it can be sorted without changing the registry's collection.
    List<AuthenticationListener> authListenerList = new ArrayList<AuthenticationListener>(authListeners);
    // highest priority first
    authListenerList.sort((a1, a2) -> Integer.compare(a2.getPriority(), a1.getPriority()));
    return authListenerList;
  }

  /**
   * Retrieves all Authentication Provider Filter implementations
   * @return list of all UsernamePasswordAuthenticationProviderFilter
   */
  public List<UsernamePasswordAuthenticationProviderFilter> getAllUsernamePasswordAuthenticationProviderFilters()
  {
    // Unlike listeners, filters and checks keep registry order because no priority sort is
    // applied.
    Collection<UsernamePasswordAuthenticationProviderFilter> filters = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.authUserPassFilter");
    return new ArrayList<UsernamePasswordAuthenticationProviderFilter>(filters);
  }
  

  /**
   * Get all Username Password Pre Validation Checks
   * @return list of UsernamePasswordPreValidationCheck
   */
  public List<UsernamePasswordPreValidationCheck> getAllUsernamePasswordPreValidationChecks()
  {
    Collection<UsernamePasswordPreValidationCheck> preValidationChecks = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.authUserPassPreValidation");
    return new ArrayList<UsernamePasswordPreValidationCheck>(preValidationChecks);
  }

  
  /**
   * Get all Username Password Post Validation Checks
   * @return list of UsernamePasswordPostValidationCheck
   */
  public List<UsernamePasswordPostValidationCheck> getAllUsernamePasswordPostValidationChecks()
  {
    Collection<UsernamePasswordPostValidationCheck> postValidationChecks = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.authUserPassPostValidation");
    return new ArrayList<UsernamePasswordPostValidationCheck>(postValidationChecks);
  }

  
  /**
   * Get all Post Login Url Interceptors
   * @return list of PostLoginUrlInterceptor
   */
  public List<PostLoginUrlInterceptor> getAllPostLoginUrlInterceptors()
  {
    Collection<PostLoginUrlInterceptor> postLoginUrlInterceptors = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.authPostLoginUrlInterceptor");
    return new ArrayList<PostLoginUrlInterceptor>(postLoginUrlInterceptors);
  }

  /**
   * Shared instance; the class holds no state, so one instance serves all callers.
   */
  public static final IFactory<AuthenticationExtensionHelper> Factory = SingletonFactory.getFactory(AuthenticationExtensionHelper.class);
}
