package blackboard.platform.blti;

import blackboard.base.FormattedText;

import java.util.Map;

/**
 * Extension (point "blackboard.platform.bltiParamFilter") that adjusts Basic LTI launches: it may
 * rewrite the URL, key and secret, change the parameters, or reject the launch by throwing
 * {@link BasicLTILaunchRejected}. Methods return null where they have nothing to change.
 */
public interface LTIFilter
{
  /**
   * Changes the launch parameters in place.
   */
  void filterParameters(String url, Map<String, String> bltiParameters, Map<String, String> customParameters);

  /**
   * @return the URL to launch instead, or null to keep it
   */
  String rewriteUrl(String url);

  /**
   * @return the key to use for the URL, or null to keep the configured one
   */
  String replaceKey(String url);

  /**
   * @return the secret to use for the URL, or null to keep the configured one
   */
  String replaceSecret(String url);

  /**
   * @return whether a splash screen is shown before launching the URL
   */
  boolean isUseSplashScreen(String url, boolean useSplashScreen);

  /**
   * @return the splash screen message to show, or null to keep the given one
   */
  FormattedText getSplashScreenMessage(String url, FormattedText splashScreenMessage);

  /**
   * @return true to hide the domain from administrators, false to show it, null for no opinion
   */
  Boolean isHiddenFromAdmin(String domain);

  /**
   * Told when a user returns from a launch.
   */
  void onReturnFromLaunch(String courseId, String contentId, String destUrl, long launchTime, String linkId,
                          String launchId);
}
