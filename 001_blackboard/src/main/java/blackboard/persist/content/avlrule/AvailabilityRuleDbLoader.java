/*
 * Declares the read side of availability rules: by id, by content item (single, array or with type
 * filters), by course, by membership for the primary rule, plus the ids of child content items
 * under a parent that carry rules and the ACL entries of criteria. Implementations come from
 * Default.getInstance, which asks the database persistence manager for the loader registered under
 * TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.BbObject;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the availability rules (adaptive release) of content items. A heavy load also loads each
 * rule's criteria.
 */
public interface AvailabilityRuleDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "AvailabilityRuleDbLoader";

  AvailabilityRule loadById(Id id) throws KeyNotFoundException, PersistenceException;

  AvailabilityRule loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  AvailabilityRule loadById(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByContentId(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByCourseId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByCourseId(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns only content ids, not rules, for the items under the given parent id.
   */
  List<Id> loadContentIdsWithRulesByParentId(Id id) throws KeyNotFoundException, PersistenceException;

  List<Id> loadContentIdsWithRulesByParentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Array form with no Connection parameter; it declares only PersistenceException, so a missing
   * id cannot surface as KeyNotFoundException.
   */
  List<AvailabilityRule> loadByContentId(Id[] ids, final boolean bHeavy) throws PersistenceException;

  /**
   * Returns BbObject rather than a single predicate type, so callers must test each element's
   * runtime class before using it.
   */
  List<BbObject> getAllACLCriteriaItems(Id... ids) throws PersistenceException;

  /**
   * includeSystemTypes decides whether rules of the system type are returned;
   * AvailabilityRuleDbMap stores that type as 'S' in rule_type.
   */
  List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The type filter reaches rule_type through AvailabilityRuleDbMap.RULE_TYPE_MAPPING: USER is
   * 'U', SYSTEM 'S', PRIMARY 'P'.
   */
  List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes a loaded CourseMembership instead of a user id and returns one rule, with isGroupContent
   * telling the lookup the content belongs to a group.
   */
  AvailabilityRule loadPrimaryRuleByMembership(Id contentId, boolean isGroupContent, boolean bHeavy, CourseMembership ms, Connection con) throws PersistenceException;

  /**
   * Keyed by course and user instead of content, so the result is a list rather than the single
   * rule of the membership variant.
   */
  List<AvailabilityRule> loadPrimaryRuleByCourseIdAndUserId(Id courseId, Id userId) throws PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static AvailabilityRuleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // A fresh lookup on every call; a registration under TYPE of another type fails the cast
      // with ClassCastException.
      return (AvailabilityRuleDbLoader) pm.getLoader(AvailabilityRuleDbLoader.TYPE);
    }
  }
}
