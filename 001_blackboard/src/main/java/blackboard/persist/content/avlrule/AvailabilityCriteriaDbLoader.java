/*
 * Declares the read side of availability criteria. It covers lookups by id or by owning rule,
 * counts by rule and rule types, by reviewed content, or by content and type, rule data by course,
 * content, rule and criteria ids, and lookups by content, type and user or group. Implementations
 * are reached through Default.getInstance, which asks the database persistence manager for the
 * loader registered under TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Loads the criteria of availability rules.
 */
public interface AvailabilityCriteriaDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "AvailabilityCriteriaDbLoader";

  AvailabilityCriteria loadById(Id id) throws KeyNotFoundException, PersistenceException;

  AvailabilityCriteria loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  AvailabilityCriteria loadById(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityCriteria> loadByRuleId(Id id) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityCriteria> loadByRuleId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the two shorter loadByRuleId overloads, this one declares only PersistenceException, so
   * callers need not catch KeyNotFoundException here.
   */
  List<AvailabilityCriteria> loadByRuleId(Id id, boolean bHeavy, Connection con) throws PersistenceException;

  /**
   * Takes a list of rule types, so one call counts the rule's criteria across several types at
   * once.
   */
  int loadCountByRuleIdAndTypes(Id ruleId, List<AvailabilityCriteria.RuleType> ruleTypes, Connection con) throws PersistenceException;

  int loadCountByReviewedContentId(Id id) throws KeyNotFoundException, PersistenceException;

  int loadCountByReviewedContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  int loadCountByContentIdAndType(Id id, AvailabilityCriteria.RuleType ruleType) throws KeyNotFoundException, PersistenceException;

  /**
   * Like the connection-taking loadByRuleId, this overload drops KeyNotFoundException from its
   * throws clause.
   */
  int loadCountByContentIdAndType(Id id, AvailabilityCriteria.RuleType ruleType, Connection con) throws PersistenceException;

  List<AvailabilityRule> loadRuleData(Id courseId, Id contentId, Id ruleId, Id criteriaId) throws PersistenceException;

  /**
   * Declares no checked exceptions, unlike the loads above. The result is keyed by Id, with user
   * and group ids passed as separate lists.
   */
  Map<Id, AvailabilityCriteria> loadByContentIdAndTypeAndUserIdsOrGroupIds(Id contentId, AvailabilityCriteria.RuleType type, List<Id> userIds, List<Id> groupIds);

  AvailabilityCriteria loadByContentIdAndTypeAndUserId(Id contentId, AvailabilityCriteria.RuleType type, Id userId);

  AvailabilityCriteria loadByContentIdAndTypeAndGroupId(Id contentId, AvailabilityCriteria.RuleType type, Id groupId);

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static AvailabilityCriteriaDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looks the loader up again on every call, with no caching here; the cast fails with
      // ClassCastException if something of another type is registered under TYPE.
      return (AvailabilityCriteriaDbLoader) pm.getLoader(AvailabilityCriteriaDbLoader.TYPE);
    }
  }
}
