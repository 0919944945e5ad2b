/*
 * Runs every LTI filter extension registered under "blackboard.platform.bltiParamFilter" over the
 * steps of a Basic LTI launch: parameter filtering, URL, key and secret rewriting, splash screen
 * choices, admin hiding and the return from a launch. Each public method looks the filters up
 * again, walks them in the order the registry returns, and combines their answers in its own way.
 * A BasicLTILaunchRejected from any filter is rethrown at once and stops the remaining filters.
 * Any other Throwable is passed to ExceptionUtil.checkForThreadDeath, logged, and the loop moves
 * on to the next filter. With no filters registered, the value methods return their input
 * unchanged, or false for isHiddenFromAdmin.
 */
package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.blti.BasicLTILaunchRejected;
import blackboard.platform.blti.LTIFilter;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.Map;

public class BasicLTIParameterFilterHelper  {

    /**
     * Shared instance obtained through SingletonFactory; the class has no instance fields.
     */
    public static final IFactory<BasicLTIParameterFilterHelper> Factory = SingletonFactory.getFactory(BasicLTIParameterFilterHelper.class);

    /**
     * The filters are fetched on every call rather than cached, so each public method sees the
     * filters registered at the moment it runs.
     */
    private Collection<LTIFilter> getFilterImplementations() {
        return ExtensionRegistryFactory.getInstance()
                .getExtensions("blackboard.platform.bltiParamFilter", true);
    }

    public void filterParameters(String url, Map<String,String> bltiParameters, Map<String,String> customParameters) {
        Collection<LTIFilter> filters = getFilterImplementations();
        // All filters receive the same two map instances, so any change one filter makes to them
        // is what the next filter sees.
        for(LTIFilter filter : filters) {
            try {
                filter.filterParameters(url, bltiParameters, customParameters);
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            } catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
    }

    public String rewriteUrl(String url) {
        Collection<LTIFilter> filters = getFilterImplementations();
        for(LTIFilter filter : filters) {
            try {
                String newUrl = filter.rewriteUrl(url);
                // A null result means the filter declines, and a filter that throws is skipped
                // too, so a later filter may still rewrite. The first non-null URL ends the
                // search: with filters returning null, then "u2", then "u3", the result is "u2".
                if(newUrl == null) continue;
                return newUrl;  //only one filter will get to rewrite the url
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            } catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
        return url;
    }
    public boolean isUseSplashScreen(String url, boolean useSplashScreen) {
        Collection<LTIFilter> filters = getFilterImplementations();
        for(LTIFilter filter : filters) {
            try {
                // Each filter gets the value the previous filter returned, so the last filter has
                // the final say. A filter that throws leaves the value as it was.
                useSplashScreen = filter.isUseSplashScreen(url, useSplashScreen);
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            }catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
        return useSplashScreen;
    }

    public FormattedText getSplashScreenMessage(String url, FormattedText splashScreenMessage) {
        Collection<LTIFilter> filters = getFilterImplementations();
        for(LTIFilter filter : filters) {
            try {
                FormattedText newSplashScreenMessage = filter.getSplashScreenMessage(url, splashScreenMessage);
                // This uses the same first-non-null rule as rewriteUrl; the message passed in is
                // returned only when every filter declines or fails.
                if(newSplashScreenMessage == null) continue;
                return newSplashScreenMessage; //only one filter will get to rewrite the message
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            } catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
        return splashScreenMessage;
    }

    public boolean isHiddenFromAdmin(String domain) {
        Collection<LTIFilter> filters = getFilterImplementations();
        for(LTIFilter filter : filters) {
            try {
                Boolean isHidden = filter.isHiddenFromAdmin(domain);
                // A null answer abstains and a false answer does not end the loop; a single true
                // from any filter hides the domain, and otherwise the result is false.
                if (isHidden == null)     continue;
                if (isHidden)
                    return true;
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            } catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
        return false;
    }

    public String rewriteKey(String url, String key) {
        Collection<LTIFilter> filters = getFilterImplementations();
        for(LTIFilter filter : filters) {
            try {
                // Filters see only the URL, not the current key, so the key passed in survives
                // only if no filter supplies a non-null replacement.
                String newKey = filter.replaceKey(url);
                if(newKey == null) continue;
                return newKey;  //only one filter will get to rewrite the key
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            } catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
        return key;
    }

    public String rewriteSecret(String url, String secret) {
        Collection<LTIFilter> filters = getFilterImplementations();
        for(LTIFilter filter : filters) {
            try {
                // As in rewriteKey, the secret passed in is returned only when no filter supplies
                // one.
                String newSecret = filter.replaceSecret(url);
                if(newSecret == null) continue;
                return newSecret;  //only one filter will get to rewrite the secret
            } catch(BasicLTILaunchRejected ex) {
                throw ex;
            } catch (Throwable th) {
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
            }
        }
        return secret;
    }

    @Deprecated
    public void onReturnFromLaunch(String courseId, String contentId, String destUrl)
    {
      // Filters receive launchTime 0 and null linkId and launchId whenever this overload is used.
      this.onReturnFromLaunch(courseId, contentId, destUrl, 0L, null, null);
    }

    public void onReturnFromLaunch(String courseId, String contentId, String destUrl, long launchTime, String linkId, final String launchId)
    {
      Collection<LTIFilter> filters = getFilterImplementations();
      // Every filter is notified, and only a launch rejection stops the loop early.
      for(LTIFilter filter : filters) {
        try {
          filter.onReturnFromLaunch(courseId, contentId, destUrl, launchTime, linkId, launchId);
        } catch(BasicLTILaunchRejected ex) {
          throw ex;
        } catch (Throwable th) {
          ExceptionUtil.checkForThreadDeath(th);
          LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
        }
      }
    }
}
