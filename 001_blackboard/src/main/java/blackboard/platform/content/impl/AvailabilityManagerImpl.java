/*
 * Stores and removes availability rules for course content, where each rule has a content id and a
 * list of criteria (date range, grade range, ACL, prerequisite completion), all read and written
 * through the rule and criteria DB loaders and persisters. In Ultra courses, writes are mirrored
 * onto the content returned by getReferIdByContent. Deletions remove the matching rows there,
 * while creates and updates wipe that content's rules and copy the source's rules over through
 * syncAvailabilityRules. Adding a date range criterion in an Ultra course also clears the
 * content's own start and end dates, and the refer content's too. The assessment methods keep
 * per-user or per-group date overrides as PRIMARY rules, each built from one DateRangeCriteria
 * plus one ACLCriteria by the private createACLDateRule.
 */
package blackboard.platform.content.impl;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityCriteria.RuleType;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.AvailabilityRule.Type;
import blackboard.data.content.avlrule.AvailabilityRuleUtil;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.content.avlrule.GradeRangeCriteria;
import blackboard.data.content.avlrule.PreContentCompletedCriteria;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseUtil;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister;
import blackboard.persist.content.avlrule.ACLUserPredicateDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbPersister;
import blackboard.platform.content.AvailabilityManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * The BeanImpl for {@link AvailabilityManager}
 */
public class AvailabilityManagerImpl implements AvailabilityManager {

  /**
   * Delegates to the private overload, which persists on con the rule, its date criterion, an ACL
   * criterion and one predicate per user id and per group id.
   */
  @Override
  public AvailabilityRule createACLDateRule(Id contentId, String ruleTitle, List<Id> userIds, List<Id> groupIds,
      boolean negateACL, Calendar startDate, Calendar endDate, Connection con) throws PersistenceException,
      ValidationException {
    // Use SYSTEM as default type.
    return createACLDateRule(contentId, ruleTitle, userIds, groupIds, negateACL, startDate, endDate,
        AvailabilityRule.Type.SYSTEM, con);
  }

  /**
   * Loads the content's rules of this type with the heavy flag set, so their criteria are attached
   * for hasDateRangeCriteria. It keeps each rule holding at least one DateRangeCriteria, so a rule
   * mixing date and grade criteria is returned whole.
   */
  @Override
  public List<AvailabilityRule> loadDateRules(Id contentId, Type type) throws KeyNotFoundException,
      PersistenceException {
    ArrayList<AvailabilityRule> rules = new ArrayList<>();
    for (AvailabilityRule rule : AvailabilityRuleDbLoader.Default.getInstance().loadByContentIdAndType(contentId, type,
        true)) {
      if (hasDateRangeCriteria(rule)) {
        rules.add(rule);
      }
    }
    return rules;
  }

  /**
   * Deletes every rule that loadDateRules returns, so a rule goes entirely even when only one of
   * its criteria is a date range; the load runs without con and only the deletes use it.
   */
  @Override
  public void deleteDateRules(Id contentId, Type type, Connection con) throws PersistenceException {
    AvailabilityRuleDbPersister availabilityRuleDbPersister = AvailabilityRuleDbPersister.Default.getInstance();
    for (AvailabilityRule rule : loadDateRules(contentId, type)) {
      availabilityRuleDbPersister.deleteById(rule.getId(), con);
    }
  }

  /**
   * Applies the same filter as loadDateRules but returns at the first matching rule instead of
   * collecting them.
   */
  @Override
  public boolean hasDateRule(Id contentId, Type type) throws KeyNotFoundException, PersistenceException {
    for (AvailabilityRule rule : AvailabilityRuleDbLoader.Default.getInstance().loadByContentIdAndType(contentId, type,
        true)) {
      if (hasDateRangeCriteria(rule)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A rule with no criteria yields false.
   */
  private boolean hasDateRangeCriteria(AvailabilityRule rule) {
    for (AvailabilityCriteria criteria : rule.getAvailabilityCriteria()) {
      if (criteria instanceof DateRangeCriteria) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies rules onto contentId: each new rule takes only title, type and the target content id,
   * and criteria are reloaded from the database by the source rule id rather than read from the
   * source object, so source rules must already be stored. A null or empty list writes nothing.
   */
  @Override
  public void createRules(Id contentId, List<AvailabilityRule> rules) throws PersistenceException, ValidationException {
    if (CollectionUtils.isEmpty(rules)) {
      return;
    }
    for (AvailabilityRule sourceRule : rules) {
      AvailabilityRule targetRule = new AvailabilityRule();
      targetRule.setContentId(contentId);
      targetRule.setTitle(sourceRule.getTitle());
      targetRule.setType(sourceRule.getType());
      // Persisting first assigns targetRule its id, which copyCriteria needs to attach each copied
      // criterion.
      AvailabilityRuleDbPersister.Default.getInstance().persist(targetRule);
      List<AvailabilityCriteria> sourceCriterions = AvailabilityCriteriaDbLoader.Default.getInstance()
          .loadByRuleId(sourceRule.getId());
      AvailabilityRuleUtil ruleUtil = new AvailabilityRuleUtil();
      for (AvailabilityCriteria criteriaSource : sourceCriterions) {
        ruleUtil.copyCriteria(criteriaSource, targetRule.getId());
      }
    }
  }

  /**
   * True only for exactly one rule whose stored criteria number one to three, all of supported
   * types, with no type repeated. Example: DATE_RANGE plus GRADE_RANGE gives true, and two
   * DATE_RANGE criteria give false. GRADE_RANGE and GRADE_RANGE_PERCENT count as different types
   * here, so one of each passes.
   */
  @Override
  public boolean isUltraSupportedRules(List<AvailabilityRule> rules) throws KeyNotFoundException, PersistenceException {
    if (CollectionUtils.isEmpty(rules) || rules.size() != 1) {
      return false;
    }

    AvailabilityRule rule = rules.get(0);
    List<AvailabilityCriteria> criterionList = AvailabilityCriteriaDbLoader.Default.getInstance()
        .loadByRuleId(rule.getId());
    // Four types are supported, so the cap of three also rejects a rule that uses all four once
    // each.
    if (CollectionUtils.isEmpty(criterionList) || criterionList.size() > 3
        || unSupportedRuleTypes(criterionList)) {
      return false;
    }
    // Only one criterion of each type is allowed.
    Map<RuleType, List<AvailabilityCriteria>> criterionMap = criterionList.stream()
        .collect(Collectors.groupingBy(AvailabilityCriteria::getRuleType));
    // Any group larger than one means a type appears twice, which makes the rule unsupported.
    boolean violation = criterionMap.entrySet().stream().anyMatch(entry -> entry.getValue().size() > 1);
    if (violation) {
      return false;
    }
    return true;
  }

  /**
   * True if any criterion's type is outside the four listed, so for example an ACL criterion makes
   * the rule unsupported.
   */
  private boolean unSupportedRuleTypes(List<AvailabilityCriteria> criterionList) {
    return criterionList.stream().map(AvailabilityCriteria::getRuleType)
        .anyMatch(ruleType -> !RuleType.GRADE_RANGE_PERCENT.equals(ruleType)
            && !RuleType.GRADE_RANGE.equals(ruleType) && !RuleType.DATE_RANGE.equals(ruleType)
            && !RuleType.PRE_CONTENT_COMPLETED.equals(ruleType));
  }

  /**
   * With a null type, every rule of the content is removed through the private overload. Otherwise
   * only rules of that type are loaded (light) and deleted one by one. The content is loaded in
   * both paths because its course id decides whether the refer content is touched.
   */
  @Override
  public void deleteRules(Id contentId, Type type, Connection con) throws PersistenceException {
    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    Content content = contentLoader.loadById(contentId);
    if (type == null) {
      deleteRules(content, con);
    } else {
      AvailabilityRuleDbPersister persister = AvailabilityRuleDbPersister.Default.getInstance();
      List<AvailabilityRule> rules = AvailabilityRuleDbLoader.Default.getInstance().loadByContentIdAndType(contentId,
          type, false);
      for (AvailabilityRule rule : rules) {
        persister.deleteById(rule.getId(), con);
      }
      // Only same-type rules on the refer content are deleted here, not a full resync of that
      // content's rules.
      if (CourseUtil.isUltraCourse(content.getCourseId())) {
        // sync sequential rule changes
        Id referId = getReferId(content);
        if (referId != null) {
          List<AvailabilityRule> referRules = AvailabilityRuleDbLoader.Default.getInstance()
              .loadByContentIdAndType(referId, type, false);
          for (AvailabilityRule rule : referRules) {
            persister.deleteById(rule.getId(), con);
          }
        }
      }
    }
  }

  /**
   * Deletes all rules of the content in one call and, in Ultra courses, all rules of its refer
   * content as well.
   */
  private void deleteRules(Content content, Connection con) throws PersistenceException {
    AvailabilityRuleDbPersister persister = AvailabilityRuleDbPersister.Default.getInstance();
    persister.deleteByContentId(content.getId(), con);
    if (CourseUtil.isUltraCourse(content.getCourseId())) {
      // sync sequential rule changes
      Id referId = getReferId(content);
      if (referId != null) {
        persister.deleteByContentId(referId, con);
      }
    }
  }

  /**
   * loadRuleData, scoped by course, content, rule and criterion, confirms the criterion belongs to
   * them; an empty result throws KeyNotFoundException before anything is deleted. In Ultra
   * courses, the matching criterion on the refer content is then also deleted, matched by rule
   * type.
   */
  @Override
  public void deleteCriteria(Course course, Id contentId, Id ruleId, Id criteriaId) throws PersistenceException {
    List<AvailabilityRule> rules = loadRuleData(course.getId(), contentId, ruleId, criteriaId);
    if (CollectionUtils.isEmpty(rules)) {
      throw new KeyNotFoundException("Criteria not found");
    }
    deleteCriteria(criteriaId);
    if (CourseUtil.isUltraCourse(course)) {
      // For Ultra courses, only one criteria of a specified type is expected for the rule.
      CourseContentManager contentManager = CourseContentManagerFactory.getInstance();
      Content content = contentManager.getContent(contentId);
      Id interactContentId = contentManager.getReferIdByContent(content);
      if (interactContentId != null) {
        // sync rule criteria change in interactive content
        AvailabilityCriteria.RuleType criteriaType = rules.get(0).getAvailabilityCriteria().get(0).getRuleType();
        List<AvailabilityRule> linkedRules = loadRuleData(course.getId(), interactContentId, null, null);
        // Takes the refer content's first rule and its first criterion of the same type;
        // orElse(null) inside map turns a missing match into an empty Optional, so nothing more is
        // deleted then.
        Optional<Id> linkedCriteriaId = linkedRules.stream().findFirst()
            .map(AvailabilityRule::getAvailabilityCriteria)
            .map(list -> list.stream().filter(criteria -> criteriaType.equals(criteria.getRuleType())).findFirst()
                .orElse(null))
            .map(BbObject::getId);
        if (linkedCriteriaId.isPresent()) {
          deleteCriteria(linkedCriteriaId.get());
        }
      }
    }
  }

  /**
   * Removes one criterion row with no Ultra mirroring; cleanPreContentCriteria deletes through
   * this form.
   */
  @Override
  public void deleteCriteria(Id criteriaId) throws PersistenceException {
    AvailabilityCriteriaDbPersister persister = AvailabilityCriteriaDbPersister.Default.getInstance();
    persister.deleteById(criteriaId);
  }

  @Override
  public AvailabilityRule loadRuleById(Id ruleId, boolean heavy, Connection con) throws PersistenceException {
    AvailabilityRuleDbLoader loader = AvailabilityRuleDbLoader.Default.getInstance();
    return loader.loadById(ruleId, heavy, con);
  }

  /**
   * The rule is persisted on con first so it has an id, and then each criterion is given that id
   * and persisted. In Ultra courses, a rule with a date range clears the content's own dates. If
   * refer content exists, its dates are cleared too when the source's were, and all of the
   * content's rules are copied to it.
   */
  @Override
  public void createOrUpdateRule(Id contentId, AvailabilityRule rule, Connection con) throws PersistenceException,
      ValidationException {
    AvailabilityRuleDbPersister rulePersister = AvailabilityRuleDbPersister.Default.getInstance();
    AvailabilityCriteriaDbPersister critPersister = AvailabilityCriteriaDbPersister.Default.getInstance();

    rule.setContentId(contentId);
    rulePersister.persist(rule, con);

    if (rule.getAvailabilityCriteria() != null) {
      for (AvailabilityCriteria crit : rule.getAvailabilityCriteria()) {
        crit.setRuleId(rule.getId());
        critPersister.persist(crit, con);
      }
    }

    // sync with interactive page
    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    Content content = contentLoader.loadById(contentId);
    if (CourseUtil.isUltraCourse(content.getCourseId())) {
      boolean contentDateCleared = false;
      if (rule.hasDateRangeCriteria()) {
        contentDateCleared = clearContentDateRange(content);
      }

      Id referId = getReferId(content);
      if (referId != null) {
        // The refer content's dates are cleared only when the source content actually had a date
        // to clear.
        if (contentDateCleared) {
          Content referContent = contentLoader.loadById(referId);
          clearContentDateRange(referContent);
        }
        syncAvailabilityRules(contentId, referId, con);
      }
    }
  }

  @Override
  public List<AvailabilityRule> loadRulesByContentId(Id contentId, boolean heavy, Connection con)
      throws PersistenceException {
    AvailabilityRuleDbLoader loader = AvailabilityRuleDbLoader.Default.getInstance();
    return loader.loadByContentId(contentId, heavy, con);
  }

  /**
   * No type filter is applied: the result is whichever rule the loader lists first, loaded without
   * a connection, or empty when the content has none.
   */
  @Override
  public Optional<AvailabilityRule> loadThePrimaryUltraContentRule(Id contentId, boolean heavy)
      throws PersistenceException {
    // Returns the first rule of the content.
    return AvailabilityRuleDbLoader.Default.getInstance().loadByContentId(contentId, heavy, null).stream().findFirst();
  }

  /**
   * Counts criteria of the listed types on one rule; createOrUpdateCriteria uses it to refuse
   * duplicates.
   */
  @Override
  public int loadCriteriaCountByRuleIdAndTypes(Id ruleId, List<RuleType> types, Connection con)
      throws PersistenceException {
    AvailabilityCriteriaDbLoader loader = AvailabilityCriteriaDbLoader.Default.getInstance();
    return loader.loadCountByRuleIdAndTypes(ruleId, types, con);
  }

  /**
   * A grade criterion's grade item must be found in the content's course, or
   * IllegalArgumentException is thrown before any write. An existing criterion may only be updated
   * with the same class. A new criterion may not add a second date range to a rule, nor, in Ultra
   * courses, a second grade criterion. After persisting, Ultra courses get the same date clearing
   * and refer sync as createOrUpdateRule.
   */
  @Override
  public void createOrUpdateCriteria(AvailabilityCriteria criteria, Id contentId, Connection con)
      throws PersistenceException, ValidationException, KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException {
    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    Content content = contentLoader.loadById(contentId);
    Id courseId = content.getCourseId();

    // For GradeRangeCriteria, check if grade item is in the same course.
    if (criteria instanceof GradeRangeCriteria) {
      GradeRangeCriteria gc = (GradeRangeCriteria) criteria;
      Id gradeId = gc.getOutcomeDefinitionId();
      GradebookManager gm = GradebookManagerFactory.getInstance();
      // The lookup skips the gradebook security check; a null item means the grade id is not in
      // this course.
      GradableItem item = gm.getGradebookItemWithoutSecurityCheck(courseId, gradeId);
      if (item == null) {
        throw new IllegalArgumentException("Grade item is not in the same course with criteria");
      }
    }

    Course course;
    Context context = ContextManagerFactory.getInstance().getContext();
    // The Course object here comes from the current request context, and the Ultra checks below
    // read it.
    if (courseId.equals(content.getCourseId())) {
      course = context.getCourse();
    } else {
      // not reached while courseId is taken from the content.
      course = CourseManagerFactory.getInstance().getCourse(courseId);
    }

    Id critId = criteria.getId();
    // A valid primary key id marks an update; any other id is treated as a new criterion.
    if (Id.isValidPkId(critId)) {
      AvailabilityCriteriaDbLoader loader = AvailabilityCriteriaDbLoader.Default.getInstance();
      AvailabilityCriteria origin = loader.loadById(critId);
      // Example: updating a stored DateRangeCriteria with a GradeRangeCriteria object carrying the
      // same id throws here.
      if (origin == null || !origin.getClass().equals(criteria.getClass())) {
        throw new IllegalArgumentException("The type of a existed criteria couldn't be changed.");
      }
    } else {
      // only one date range criterion per rule, and one grade range criterion in Ultra courses.
      if (AvailabilityCriteria.RuleType.DATE_RANGE.equals(criteria.getRuleType())) {
        // Example: a rule that already has one DATE_RANGE criterion gives a count of 1, so the new
        // one is rejected.
        List<AvailabilityCriteria.RuleType> ruleTypes = Arrays.asList(AvailabilityCriteria.RuleType.DATE_RANGE);
        int count = loadCriteriaCountByRuleIdAndTypes(criteria.getRuleId(), ruleTypes, null);
        if (count > 0) {
          throw new ValidationException("The rule already has date range criteria, "
              + "additional date range criterion is invalid.");
        }
      } else if (CourseUtil.isUltraCourse(course) && criteria instanceof GradeRangeCriteria) {
        // Both grade types are counted together, so a rule with GRADE_RANGE also blocks adding
        // GRADE_RANGE_PERCENT.
        List<AvailabilityCriteria.RuleType> ruleTypes = Arrays.asList(AvailabilityCriteria.RuleType.GRADE_RANGE, AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT);
        int count = loadCriteriaCountByRuleIdAndTypes(criteria.getRuleId(), ruleTypes, null);
        if (count > 0) {
          throw new ValidationException("The rule already has grade range criteria, "
              + "additional grade range criterion is invalid.");
        }
      }
    }

    AvailabilityCriteriaDbPersister critPersister = AvailabilityCriteriaDbPersister.Default.getInstance();
    // Persisting on con inserts or updates depending on whether the criterion already has an id.
    critPersister.persist(criteria, con);

    // sync with interactive page
    if (CourseUtil.isUltraCourse(course)) {
      boolean contentDateCleared = false;
      // Unlike createOrUpdateRule, the date clearing here depends on the type of this single
      // criterion.
      if (AvailabilityCriteria.RuleType.DATE_RANGE.equals(criteria.getRuleType())) {
        contentDateCleared = clearContentDateRange(content);
      }

      Id referId = getReferId(content);
      if (referId != null) {
        if (contentDateCleared) {
          Content referContent = contentLoader.loadById(referId);
          clearContentDateRange(referContent);
        }
        syncAvailabilityRules(contentId, referId, con);
      }
    }
  }

  /**
   * Returns false without writing when both dates are already null. Otherwise it nulls both dates
   * and persists the content, and true tells callers to clear the refer content as well.
   */
  private boolean clearContentDateRange(Content content) throws PersistenceException, ValidationException {
    if (content.getStartDate() == null && content.getEndDate() == null) {
      return false;
    }
    content.setStartDate(null);
    content.setEndDate(null);
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    contentPersister.persist(content);
    return true;
  }

  /**
   * Replaces the target's rules with copies of the source's. All of the target's rules are deleted
   * first, then the source rules are loaded heavy on con and reinserted under the target content
   * id with their criteria. The source objects are changed in memory while being copied.
   */
  private void syncAvailabilityRules(Id sourceContentId, Id targetContentId, Connection con)
      throws PersistenceException, KeyNotFoundException, ValidationException {
    AvailabilityRuleDbPersister rulePersister = AvailabilityRuleDbPersister.Default.getInstance();
    AvailabilityCriteriaDbPersister critPersister = AvailabilityCriteriaDbPersister.Default.getInstance();

    // delete all
    rulePersister.deleteByContentId(targetContentId, con);
    // Recreate
    List<AvailabilityRule> rules = loadRulesByContentId(sourceContentId, true, con);
    for (AvailabilityRule rule : rules) {
      // A null id makes persist insert a new row; with the old id the source rule itself would be
      // rewritten to point at the target.
      rule.setId(null);
      rule.setContentId(targetContentId);
      rulePersister.persist(rule, con);
      if (rule.getAvailabilityCriteria() != null) {
        for (AvailabilityCriteria criteria : rule.getAvailabilityCriteria()) {
          // Each criterion likewise needs a null id to be inserted, and it is linked to the new
          // rule id assigned by the persist above.
          criteria.setId(null);
          criteria.setRuleId(rule.getId());
          // A copied prerequisite-completion criterion has its content id set to the source
          // content id before being stored.
          if (RuleType.PRE_CONTENT_COMPLETED.equals(criteria.getRuleType())) {
            ((PreContentCompletedCriteria) criteria).setContentId(sourceContentId);
          }
          critPersister.persist(criteria, con);
        }
      }
    }
  }

  /**
   * Callers treat a null result as meaning the content has no linked content to sync.
   */
  private Id getReferId(Content content) throws PersistenceException {
    return CourseContentManagerFactory.getInstance().getReferIdByContent(content);
  }

  @Override
  public AvailabilityCriteria loadCriteriaById(Id criteriaId) throws PersistenceException {
    AvailabilityCriteriaDbLoader loader = AvailabilityCriteriaDbLoader.Default.getInstance();
    return loader.loadById(criteriaId);
  }

  @Override
  public List<AvailabilityRule> loadRuleData(final Id courseId, Id contentId, Id ruleId, Id criteriaId)
      throws PersistenceException {
    AvailabilityCriteriaDbLoader loader = AvailabilityCriteriaDbLoader.Default.getInstance();
    return loader.loadRuleData(courseId, contentId, ruleId, criteriaId);
  }

  /**
   * Calls go through the AvailabilityManager factory rather than this instance. With no rules, it
   * returns without calling afterCleaning. When the rule set passes isUltraSupportedRules (exactly
   * one rule), every PRE_CONTENT_COMPLETED criterion of that rule is deleted by id, and the rule
   * is then given to afterCleaning.
   */
  @Override
  public void cleanPreContentCriteria(Content content, BiConsumer<AvailabilityRule, Content> afterCleaning)
      throws PersistenceException, ValidationException, BbSecurityException {
    List<AvailabilityRule> rules = AvailabilityManager.Factory.getInstance().loadRulesByContentId(content.getId(), true,
        null);
    if (rules == null || rules.size() == 0) {
      return;
    }
    boolean ultraSupported = AvailabilityManager.Factory.getInstance().isUltraSupportedRules(rules);
    // only current avl rule is in iab supported status, we clean
    if (ultraSupported && rules.size() > 0) {
      // Only database rows are deleted below, so this rule object still lists the removed criteria
      // when afterCleaning receives it.
      AvailabilityRule rule = rules.get(0);
      // remove existent pre contents completed criteria
      Iterator<AvailabilityCriteria> criteriaItor = rule.getAvailabilityCriteria().stream()
          .filter(availabilityCriteria -> AvailabilityCriteria.RuleType.PRE_CONTENT_COMPLETED
              .equals(availabilityCriteria.getRuleType()))
          .iterator();
      while (criteriaItor.hasNext()) {
        AvailabilityCriteria ac = criteriaItor.next();
        AvailabilityManager.Factory.getInstance().deleteCriteria(ac.getId());
      }
      // hand the cleaned rule to the caller.
      afterCleaning.accept(rule, content);
    }
  }

  /**
   * Finds the existing DATE_RANGE override for the content by user id, or by group id when the
   * user id is null; with both null it throws. With no override, it creates a PRIMARY ACL date
   * rule. Otherwise it applies the flagged dates and, if both dates end up null, deletes the whole
   * rule.
   */
  @Override
  public void updateAssessmentAvailability(Id contentId, Id userId, Id groupId, DateRangeCriteria criteria,
      String title, boolean updateStart, boolean updateEnd) throws PersistenceException, ValidationException {
    DateRangeCriteria oldCriteria = null;
    AvailabilityCriteriaDbLoader avlCritLoader = AvailabilityCriteriaDbLoader.Default.getInstance();
    if (userId != null) {
      oldCriteria = (DateRangeCriteria) avlCritLoader.loadByContentIdAndTypeAndUserId(contentId, RuleType.DATE_RANGE,
          userId);
    } else if (groupId != null) {
      oldCriteria = (DateRangeCriteria) avlCritLoader.loadByContentIdAndTypeAndGroupId(contentId, RuleType.DATE_RANGE,
          groupId);
    } else {
      throw new IllegalArgumentException("Both of userId and groupId are null.");
    }

    // Without an existing override, nothing is done when neither flag is set or both new dates are
    // null.
    if (oldCriteria == null && ((!updateStart && !updateEnd)
        || (criteria.getStartDate() == null && criteria.getEndDate() == null))) {
      return;
    }

    if (oldCriteria == null) {
      // Each list holds at most one id; if both ids are given, the lookup above used only the
      // user, but the new rule gets a user and a group predicate.
      createACLDateRule(contentId, title, userId != null ? Arrays.asList(userId) : new ArrayList<>(),
          groupId != null ? Arrays.asList(groupId) : new ArrayList<>(), false, criteria.getStartDate(),
          criteria.getEndDate(), AvailabilityRule.Type.PRIMARY, null);
    } else {
      // Example: old start S and end E, with updateStart set and a null new start, gives start
      // null and end E, so the criterion is persisted; a null end as well would delete the rule.
      if (updateStart) {
        oldCriteria.setStartDate(criteria.getStartDate());
      }
      if (updateEnd) {
        oldCriteria.setEndDate(criteria.getEndDate());
      }
      if (oldCriteria.getStartDate() != null || oldCriteria.getEndDate() != null) {
        AvailabilityCriteriaDbPersister.Default.getInstance().persist(oldCriteria);
      } else {
        // The delete goes through the rule id, so the rule's ACL criterion and predicates go with
        // the date criterion.
        AvailabilityRuleDbPersister.Default.getInstance().deleteById(oldCriteria.getRuleId());
      }
    }
  }

  /**
   * With a null id, all PRIMARY rules of the content are deleted, and the method returns whether
   * any existed. Otherwise the id's data type chooses the user or group lookup of the DATE_RANGE
   * override, any other type throws, and a found override has its whole rule deleted and returns
   * true.
   */
  @Override
  public boolean deleteAssessmentAvailability(Id contentId, Id userOrGroupId) throws PersistenceException {
    if (userOrGroupId == null) {
      List<AvailabilityRule> rules = AvailabilityRuleDbLoader.Default.getInstance().loadByContentIdAndType(contentId,
          Type.PRIMARY, false, null);
      if (CollectionUtils.notEmpty(rules)) {
        AvailabilityRuleDbPersister availabilityRuleDbPersister = AvailabilityRuleDbPersister.Default.getInstance();
        for (AvailabilityRule rule : rules) {
          availabilityRuleDbPersister.deleteById(rule.getId(), null);
        }
        return true;
      }
      return false;
    } else {
      AvailabilityCriteriaDbLoader avlCritLoader = AvailabilityCriteriaDbLoader.Default.getInstance();
      AvailabilityCriteria crit = null;
      if (User.DATA_TYPE.equals(userOrGroupId.getDataType())) {
        crit = avlCritLoader.loadByContentIdAndTypeAndUserId(contentId, RuleType.DATE_RANGE, userOrGroupId);
      } else if (Group.DATA_TYPE.equals(userOrGroupId.getDataType())) {
        crit = avlCritLoader.loadByContentIdAndTypeAndGroupId(contentId, RuleType.DATE_RANGE, userOrGroupId);
      } else {
        throw new IllegalArgumentException("Invalid target type" + userOrGroupId.getDataType());
      }

      if (crit != null) {
        AvailabilityRuleDbPersister.Default.getInstance().deleteById(crit.getRuleId(), null);
        return true;
      }
      return false;
    }
  }

  /**
   * Each persist assigns the id the next step needs: the rule id goes to both criteria, and the
   * ACL criterion's id goes to every predicate. A null type becomes SYSTEM. userIds and groupIds
   * must be non-null for the loops, while empty lists leave the ACL criterion without predicates.
   */
  private AvailabilityRule createACLDateRule(Id contentId, String ruleTitle, List<Id> userIds, List<Id> groupIds,
      boolean negateACL, Calendar startDate, Calendar endDate, AvailabilityRule.Type type, Connection con)
      throws PersistenceException, ValidationException {
    AvailabilityRuleDbPersister availabilityRuleDbPersister = AvailabilityRuleDbPersister.Default.getInstance();
    AvailabilityCriteriaDbPersister availabilityCriteriaDbPersister = AvailabilityCriteriaDbPersister.Default
        .getInstance();
    ACLUserPredicateDbPersister aclUserPredicateDbPersister = ACLUserPredicateDbPersister.Default.getInstance();
    ACLGroupPredicateDbPersister aclGroupPredicateDbPersister = ACLGroupPredicateDbPersister.Default.getInstance();

    AvailabilityRule avlRule = new AvailabilityRule();
    avlRule.setTitle(ruleTitle);
    avlRule.setContentId(contentId);
    avlRule.setType(type != null? type : AvailabilityRule.Type.SYSTEM);
    availabilityRuleDbPersister.persist(avlRule, con);

    // Date criteria
    DateRangeCriteria dateCriteria = new DateRangeCriteria();
    dateCriteria.setRuleId(avlRule.getId());
    dateCriteria.setStartDate(startDate);
    dateCriteria.setEndDate(endDate);
    availabilityCriteriaDbPersister.persist(dateCriteria, con);

    // ACL criteria
    ACLCriteria aclCriteria = new ACLCriteria();
    aclCriteria.setRuleId(avlRule.getId());
    // negateACL is stored on the ACL criterion, which the listed users and groups are attached to.
    aclCriteria.setNegated(negateACL);
    availabilityCriteriaDbPersister.persist(aclCriteria, con);

    for (Id userId : userIds) {
      ACLUserPredicate aclUser = new ACLUserPredicate();
      aclUser.setUserId(userId);
      aclUser.setCriteriaId(aclCriteria.getId());
      aclUserPredicateDbPersister.persist(aclUser, con);
    }

    for (Id groupId : groupIds) {
      ACLGroupPredicate aclGroupPredicate = new ACLGroupPredicate();
      aclGroupPredicate.setGroupId(groupId);
      aclGroupPredicate.setCriteriaId(aclCriteria.getId());
      aclGroupPredicateDbPersister.persist(aclGroupPredicate, con);
    }
    return avlRule;
  }
}
