package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The early-warning ("EW") view of the notification dashboard: the early-warning rules that warned
 * the session user in a course, and the actions on them, which the early-warning module handles.
 */
final class NautilusEwsRuleDisplayHelper
{
  /** Source type of the early-warning module. */
  static final String EWS_SOURCE_TYPE = "EW";
  /** Event type of a warning rule. */
  static final String EWS_RULE_EVENT = "RULE";

  private NautilusEwsRuleDisplayHelper()
  {
  }

  /**
   * @param courseId the course; null when the view is not in a course
   * @return the rules that warned the session user in the course, each as {"ruleName", "warnedCount"};
   *         null without a course, since the rules are kept per course
   */
  static NautilusEwsRuleDisplayInfo getNautilusEwsRuleInfo(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      return null;
    }
    Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();
    List<EwsRuleDisplay> rules = InternalNotificationStoreManagerFactory.getInstance()
        .getNotificationRuleDisplayForEnrolledCourse(userId, courseId);
    List<Map<String, String>> ruleMaps = new ArrayList<Map<String, String>>();
    for (EwsRuleDisplay rule : rules)
    {
      Map<String, String> ruleMap = new HashMap<String, String>();
      ruleMap.put("ruleName", rule.getRuleName());
      ruleMap.put("warnedCount", String.valueOf(rule.getWarnedCount()));
      ruleMaps.add(ruleMap);
    }
    Set<Long> courseIds = Collections.singleton(Long.valueOf(((PkId) courseId).getKey()));
    String refreshDate = LocaleManagerFactory.getInstance().getLocale()
        .formatDateTime(Calendar.getInstance().getTime(), BbLocale.Date.LONG, BbLocale.Time.SHORT);
    return new NautilusEwsRuleDisplayInfo(ruleMaps, null, courseIds, userId.toExternalString(), refreshDate);
  }

  /**
   * @return the URL the early-warning module sends the user to for the action on the rule
   */
  static String handleNavigateAction(Id courseId, String targetItemId, String actionKey)
  {
    return getModule().handleNotificationAction(eventInfo(courseId, targetItemId), NotificationItemRecipient.Type.SENDER,
                                                actionKey);
  }

  /**
   * @param viewId the dashboard view the update comes from (passed on in the update as
   *          "actionKey:viewId")
   * @return what the early-warning module answers to the update
   */
  static Object handleUpdateAction(Id courseId, String targetItemId, String actionKey, String viewId)
  {
    String update = viewId == null ? actionKey : actionKey + ":" + viewId;
    return getModule().handleUpdateAction(eventInfo(courseId, targetItemId), NotificationItemRecipient.Type.SENDER, update);
  }

  private static NotificationEventInfo eventInfo(Id courseId, String targetItemId)
  {
    Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();
    return new NotificationEventInfo(courseId, targetItemId, EWS_SOURCE_TYPE, EWS_RULE_EVENT, userId);
  }

  private static DiscoverableModule getModule()
  {
    DiscoverableModule module = DiscoverableModuleFactory.Default.getModulesMap().get(EWS_SOURCE_TYPE);
    if (module == null)
    {
      throw new IllegalStateException("No early-warning module is registered");
    }
    return module;
  }
}
