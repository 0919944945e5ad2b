package blackboard.platform.content;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.content.impl.AvailabilityManagerImpl;
import blackboard.platform.security.authentication.BbSecurityException;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Contract for creating, loading and deleting availability rules and their criteria for course
 * content, rules with date ranges and ACL rules alike.
 */
public interface AvailabilityManager
{
  IFactory<? extends AvailabilityManager> Factory = SingletonFactory.getTransactionWrappedFactory(
      AvailabilityManager.class,
      new AvailabilityManagerImpl());

  /**
   * Create an ACL / Date Rule (a rule with both ACLs and dates) for the provided course.
   *
   * @param courseId The id of the current course
   * @param title The title of the new criteria
   * @param groups Group pk ids to add to an ACL
   * @param users User pk ids to add to an ACL
   * @param isGroupACLInclusive Whether the above ACL criteria is inclusive.
   * @param start Start date
   * @param end End date
   * @param con the DB connection
   * @return the created rule
   */
  @Transaction
  AvailabilityRule createACLDateRule(Id courseId, String title,
                                     List<Id> groups, List<Id> users, boolean isGroupACLInclusive,
                                     Calendar start, Calendar end, Connection con)
                                     throws PersistenceException, ValidationException;

  /**
   * Loads the rules of the given type attached to the reference id; use hasDateRule when only
   * their existence matters.
   */
  List<AvailabilityRule> loadDateRules(Id referenceId, AvailabilityRule.Type matchRuleRef)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Runs on the caller's connection so the delete can share a transaction with other work on that
   * connection.
   */
  @Transaction
  void deleteDateRules(Id referenceId, AvailabilityRule.Type ruleType, Connection con)
        throws PersistenceException;

  /**
   * Checks if exists a calendar or Release rule for the provided content or virtual id.
   *
   * @param id a virtual Id or a content pk id.
   * @param ruleType the rule type, it has to be either calendar or release.
   * @return true if the provided content has a date rule for the given ruleType, false otherwise.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  boolean hasDateRule(Id id, AvailabilityRule.Type ruleType)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Adds the availability rules to the selected content id if it does not already exist.
   * Update the rule's content id, creates or updates criteria IDs.
   *
   * @param id the content id (not the virtual id)
   * @param rules a list of rules
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  void createRules(Id id, List<AvailabilityRule> rules)
      throws PersistenceException, ValidationException;

  /**
   * Verify whether the rule is compatible with Ultra or not.
   *
   * @param availabilityRules list of rules
   * @return true if the rule is supported in Ultra, false otherwise
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  boolean isUltraSupportedRules(List<AvailabilityRule> availabilityRules)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the caller's connection so the delete commits or rolls back together with the caller's
   * own statements.
   */
  @Transaction
  void deleteRules(Id referenceId, AvailabilityRule.Type ruleType, Connection conn)
        throws PersistenceException;

  /**
   * Deletes one criteria by its id; the overload taking a course, TOC and rule locates the
   * criteria by that context as well.
   */
  void deleteCriteria(Id cId) throws PersistenceException;

  /**
   * Deletes a record from CRITERIA table.
   *
   * @param course the {@link Course} the course to which this TOC is associated
   * @param tocId the {@link Id} of the table of contents of the course
   * @param ruleId the {@link Id} of the given rule
   * @param criteriaId the {@link Id} of the criteria to delete
   * @throws PersistenceException
   */
  @Transaction
  void deleteCriteria(Course course, Id tocId, Id ruleId, Id criteriaId)
      throws PersistenceException;

  /**
   * When withCriteria is false the rule is loaded without its criteria, so callers must not read
   * criteria from the result.
   */
  AvailabilityRule loadRuleById(Id ruleId, boolean withCriteria,
                                Connection con) throws PersistenceException;
  /**
   * Saves or updates an {@link AvailabilityRule} and its associated rules/criteria.
   *
   * @param contentId the {@link Id} of the {@link Content} for which the rule is being saved
   * @param rule the availability rule to save
   * @param conn the DB connection
   * @throws PersistenceException
   * @throws ValidationException 
   */
  @Transaction
  void createOrUpdateRule(Id contentId, AvailabilityRule rule, Connection conn)
      throws PersistenceException, ValidationException;

  /**
   * withCriteria has the same meaning as in loadRuleById; the caller's connection is used for the
   * read.
   */
  List<AvailabilityRule> loadRulesByContentId(Id contentId, boolean withCriteria,
                                              Connection con) throws PersistenceException;

  /**
   * Empty when the id has no primary Ultra rule, so callers must handle the absent case instead of
   * expecting null.
   */
  Optional<AvailabilityRule> loadThePrimaryUltraContentRule(Id id, boolean withCriteria) throws PersistenceException;

  /**
   * Returns a count of the rule's criteria whose type is in the given list.
   */
  int loadCriteriaCountByRuleIdAndTypes(Id ruleId, List<AvailabilityCriteria.RuleType> types,
                                        Connection connection) throws PersistenceException;

  /**
   * Saves or updates an {@link AvailabilityCriteria} belonging to the given rule.
   *
   * @param criteria the {@link AvailabilityCriteria} to save
   * @param ruleId the {@link Id} of the {@link AvailabilityRule} to which the criteria belongs
   * @param conn the {@link Connection}
   * @throws PersistenceException
   * @throws ValidationException
   * @throws KeyNotFoundException
   * @throws BbSecurityException
   */
  @Transaction
  void createOrUpdateCriteria(AvailabilityCriteria criteria, Id ruleId, Connection conn)
      throws PersistenceException, ValidationException, KeyNotFoundException, BbSecurityException;

  /**
   * Loads one criteria by id, outside any caller connection.
   */
  AvailabilityCriteria loadCriteriaById(Id criteriaId)
      throws PersistenceException;

  /**
   * Loads rules matching the given course, parent, content and rule ids.
   */
  List<AvailabilityRule> loadRuleData(Id courseId, Id parentId, Id contentId, Id ruleId)
    throws PersistenceException;

  /**
   * Update the availability date of the new assessment
   * @param assessmentId assessment id
   * @param courseId the course id
   * @param ruleId the rule id of the existing ACL assessment rule
   * @param dateCriteria the date criteria
   * @param subType subtype used for the date rule
   * @param entitled entitled
   * @param available available
   * @throws PersistenceException
   * @throws ValidationException
   */
  void updateAssessmentAvailability(Id assessmentId, Id courseId, Id ruleId, DateRangeCriteria dateCriteria,
                                    String subType, boolean entitled, boolean available)
      throws PersistenceException, ValidationException;

  /**
   * Goes through all pre content for the given content and remove criteria and criteria links if they
   * point to a content that is Ultra.
   *
   * @param content the content we are converting
   * @param triggerMessage callback that creates the messages
   * @throws PersistenceException
   * @throws ValidationException
   * @throws BbSecurityException
   */
  @Transaction()
  void cleanPreContentCriteria(Content content, BiConsumer<AvailabilityRule, Content> triggerMessage)
    throws PersistenceException, ValidationException, BbSecurityException;

  /**
   * Deletes an assessment availability rule, if it exists
   *
   * @param courseId course id
   * @param assessmentId assessment id whose rule you would like to delete
   * @throws PersistenceException
   */
  boolean deleteAssessmentAvailability(Id courseId, Id assessmentId)
      throws PersistenceException;
}
