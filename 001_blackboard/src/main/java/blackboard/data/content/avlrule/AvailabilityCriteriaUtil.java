package blackboard.data.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbLoader;
import blackboard.persist.content.avlrule.ACLUserPredicateDbLoader;
import blackboard.persist.content.avlrule.ACLUserPredicateDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.content.AvailabilityManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class AvailabilityCriteriaUtil
{
  BbResourceBundle _bundleAvlRule = null;
  BbResourceBundle _bundleTags = null;
  BbResourceBundle _bundleCommon = null;
  BbLocale _locale = null;

  AvailabilityCriteriaDbLoader _loaderCriteria = null;
  ACLUserPredicateDbLoader _loaderACLUser = null;
  ACLGroupPredicateDbLoader _loaderACLGroup = null;
  ACLPortalRolePredicateDbLoader _loaderACLPortalRole = null;
  OutcomeDefinitionDbLoader _loaderOutcomeDef = null;
  ContentDbLoader _loaderContent = null;


  AvailabilityCriteriaDbPersister _persistCriteria = null;
  ACLUserPredicateDbPersister _persistACLUser = null;
  ACLGroupPredicateDbPersister _persistACLGroup = null;


  ContentDbPersister _contentPersister = null;


  String strLNoCriteria = null;
  String strLDisplayAfter = null;
  String strLDisplayUntil = null;
  String strLAttempt = null;
  String strLLessThan = null;
  String strLGreaterThan = null;
  String strLEqualTo = null;
  String strLAnd = null;
  String strLBetween = null;
  String strLInvalidCriterion = null;

  /**
   * The labels are resolved once here from the current locale and are reused by getDescription.
   */
  private AvailabilityCriteriaUtil()
    throws PersistenceException, KeyNotFoundException
  {
    _locale = LocaleManagerFactory.getInstance().getLocale();
    _bundleAvlRule = BundleManagerFactory.getInstance().getBundle("avlrule");
    _bundleTags = BundleManagerFactory.getInstance().getBundle("tags");
    _bundleCommon = BundleManagerFactory.getInstance().getBundle("common");


    _loaderContent = ContentDbLoader.Default.getInstance();

    _loaderCriteria = AvailabilityCriteriaDbLoader.Default.getInstance();
    _loaderACLUser = ACLUserPredicateDbLoader.Default.getInstance();
    _loaderACLGroup = ACLGroupPredicateDbLoader.Default.getInstance();
    _loaderACLPortalRole = ACLPortalRolePredicateDbLoader.Default.getInstance();
    _loaderOutcomeDef = OutcomeDefinitionDbLoader.Default.getInstance();

    _contentPersister = ContentDbPersister.Default.getInstance();

    _persistCriteria = AvailabilityCriteriaDbPersister.Default.getInstance();
    _persistACLUser = ACLUserPredicateDbPersister.Default.getInstance();
    _persistACLGroup = ACLGroupPredicateDbPersister.Default.getInstance();

    strLNoCriteria = _bundleAvlRule.getString("criteria.nocriteraforrule");
    strLDisplayAfter = _bundleTags.getString("date.display_after");
    strLDisplayUntil = _bundleTags.getString("date.display_until");
    strLAttempt = _bundleAvlRule.getString("criteria.gradebookitem.attempt.label");

    strLLessThan = _bundleCommon.getString("compare.lessthanequalto");
    strLGreaterThan = _bundleCommon.getString("compare.greaterthanequalto");
    strLEqualTo = _bundleCommon.getString("compare.equalto");
    strLAnd = _bundleCommon.getString("compare.and");
    strLBetween = _bundleCommon.getString("compare.between");
    strLInvalidCriterion = LocalizationUtil.getBundleString("avlrule", "criteria.invalid.dependency");
    
  }

  /**
   * This always builds a new instance, so the locale and bundle strings reflect the current
   * request's locale at the moment of the call. Callers should not cache the instance across
   * locales.
   */
  public static AvailabilityCriteriaUtil getInstance()
    throws PersistenceException
  {
    AvailabilityCriteriaUtil acUtil = new AvailabilityCriteriaUtil();

    return acUtil;
  }

  /**
   * Return the label for the given criteria's type; used in the listing view
   *
   * @param criteria
   * @return
   */
  public String getLabel(AvailabilityCriteria criteria)
  {
    return getLabel(criteria.getRuleType());
  }

  /**
   * Return the label for the given criteria type; used in the listing view
   *
   * @param ruleType
   * @return
   */
  public String getLabel(AvailabilityCriteria.RuleType ruleType)
  {
    if (ruleType == AvailabilityCriteria.RuleType.ACL)
    {
      return LocalizationUtil.getBundleString("avlrule", "criteria.membership.label");
    }
    else if (ruleType == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
    {
      return LocalizationUtil.getBundleString("avlrule", "criteria.reviewstatus.label");
    }
    else if (ruleType == AvailabilityCriteria.RuleType.DATE_RANGE)
    {
      return LocalizationUtil.getBundleString("avlrule", "criteria.date.label");
    }
    else if ((ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED) ||
      (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE) ||
      (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
    {
      return LocalizationUtil.getBundleString("avlrule", "criteria.gradebookitem.label");
    }
    else
    {
      return LocalizationUtil.getBundleString("avlrule", "criteria.unknown.label");
    }
  }

  /**
   * This returns true when the criterion has the dependency its type needs. Types not listed below
   * are reported as valid.
   */
  public boolean getDependencyIsValid(AvailabilityCriteria criteria)
      throws PersistenceException
  {
    boolean bIsValid = true;
    if (criteria.getRuleType() == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
    {
        Id reviewedContentId = ((ContentReviewedCriteria)criteria).getReviewedContentId();
        if (!reviewedContentId.isSet())
        {
            bIsValid = false;
        }
    }
    else if (criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_COMPLETED ||
        criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE ||
        criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)
    {
        Id outcomeDefId = ((GradeCompletedCriteria)criteria).getOutcomeDefinitionId();
        if (!outcomeDefId.isSet())
        {
            bIsValid = false;
        }
    }
    else if (criteria.getRuleType() == AvailabilityCriteria.RuleType.DATE_RANGE)
    {
        // A date criterion needs at least one end of the range; having only a start or only an end
        // is valid.
        bIsValid = (null != ((DateRangeCriteria)criteria).getStartDate() || null != ((DateRangeCriteria)criteria).getEndDate());
    }
    else if (criteria.getRuleType() == AvailabilityCriteria.RuleType.ACL)
    {
        // An ACL criterion is valid only when at least one user, group or portal-role predicate
        // exists for it. The checks short-circuit, so a later loader runs only when the earlier
        // ones come back empty.
        bIsValid = !_loaderACLUser.loadByCriteriaId(criteria.getId()).isEmpty() ||
                !_loaderACLGroup.loadByCriteriaId(criteria.getId()).isEmpty() ||
                !_loaderACLPortalRole.loadByCriteriaId(criteria.getId()).isEmpty();
    }
    return bIsValid;
  }

  public String getDescription(AvailabilityCriteria criteria)
    throws KeyNotFoundException, PersistenceException, PersistenceRuntimeException, BbSecurityException
  {
    String strReturnValue;
    StringBuilder strbReturnValue = new StringBuilder();
    // An invalid criterion is shown only as the localized invalid message, so the type-specific
    // branches below never have to deal with unset ids or empty predicate lists.
    if (!getDependencyIsValid(criteria))
    {
        strbReturnValue.append("<span style='color:#222222'><em>" + strLInvalidCriterion + "</em></span>");
    }
    else
    {
      AvailabilityCriteria.RuleType ruleType = criteria.getRuleType();
      if (ruleType == AvailabilityCriteria.RuleType.ACL)
      {
        // The flag places a comma only between the parts that are present. For example, 2 users
        // and 1 role print as "2 users, 1 roles", using the bundle's wording.
        boolean bhasPrevious = false;
        List<ACLUserPredicate> lACLUser = _loaderACLUser.loadByCriteriaId(criteria.getId());
        if (!lACLUser.isEmpty())
        {
          strbReturnValue.append(lACLUser.size() + " " +
              LocalizationUtil.getBundleString("avlrule", "criteria.membership.users"));
          bhasPrevious = true;
        }
        List<ACLGroupPredicate> lACLGroup = _loaderACLGroup.loadByCriteriaId(criteria.getId());
        if (!lACLGroup.isEmpty())
        {
          if (bhasPrevious)
          {
            strbReturnValue.append(", ");
          }
          strbReturnValue.append(lACLGroup.size() + " "
              + LocalizationUtil.getBundleString("avlrule", "criteria.membership.groups"));
          bhasPrevious = true;
        }
        List<ACLPortalRolePredicate> lACLPortalRole = _loaderACLPortalRole.loadByCriteriaId(criteria.getId());
        if (!lACLPortalRole.isEmpty())
        {
          if (bhasPrevious)
          {
            strbReturnValue.append(", ");
          }
          strbReturnValue.append(lACLPortalRole.size() + " "
              + LocalizationUtil.getBundleString("avlrule", "criteria.membership.institutionroles"));
        }
      }
      else if (ruleType == AvailabilityCriteria.RuleType.DATE_RANGE)
      {
        // The criterion is reloaded by id here rather than cast, so the dates come from the stored
        // row and not from whatever object was passed in.
        DateRangeCriteria dateCriteria = (DateRangeCriteria) _loaderCriteria.loadById(criteria.getId());
        if (dateCriteria.getStartDate() != null)
        {
          strbReturnValue.append(strLDisplayAfter + " ");
          strbReturnValue.append(_locale.formatDateTime(dateCriteria.getStartDate().getTime(),
              BbLocale.Date.MEDIUM, BbLocale.Time.SHORT));
        }
        if (dateCriteria.getEndDate() != null)
        {
          // The separator is written only when a start date was written before it.
          if (dateCriteria.getStartDate() != null)
            strbReturnValue.append(", ");
          strbReturnValue.append(strLDisplayUntil + " ");
          strbReturnValue.append(_locale.formatDateTime(dateCriteria.getEndDate().getTime(),
              BbLocale.Date.MEDIUM, BbLocale.Time.SHORT));
        }
      }
      else if (ruleType == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
      {
        Id idContent = ((ContentReviewedCriteria) criteria).getReviewedContentId();

        // The validity check above has already ensured that the reviewed content id is set before
        // it is loaded.
        Content contentReview = _loaderContent.loadById(idContent);
        strbReturnValue.append(contentReview.getTitle());
      }
      else if (ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED ||
        (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE)|| (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
      {
        GradableItem gradableItem = GradebookManagerFactory.getInstance().getGradebookItem(((GradeCompletedCriteria) criteria).getOutcomeDefinitionId());

        strbReturnValue.append(gradableItem.getTitle());
        strbReturnValue.append(" (");

        if (ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED)
        {
          strbReturnValue.append(strLAttempt);
        }
        else
        {
          // this is a GradeRangeCriteria
          GradeRangeCriteria grc = (GradeRangeCriteria)criteria;
          // need to get a new max, min value and convert percents
          boolean isPercent = ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT;
          BigDecimal max = grc.getMaxScoreBigDecimal();
          BigDecimal min = grc.getMinScoreBigDecimal();
          String maxStr = "";
          String minStr = "";
          if (isPercent)
          {
            // The stored percent is divided by 100 before formatting because the formatter takes a
            // fraction; a stored 85 becomes 0.850000000000000 at scale 15, so the formatter
            // receives 0.85.
            if (max != null) maxStr = GradeFormat.formatPercentForDisplay(max.divide(GradeFormat.ONE_HUNDRED,15,GradeFormat.ROUNDING_MODE));
            if (min != null) minStr = GradeFormat.formatPercentForDisplay(min.divide(GradeFormat.ONE_HUNDRED,15,GradeFormat.ROUNDING_MODE));
            
          }
          else
          {
            if (max != null) maxStr = GradeFormat.formatScoreForDisplay(max);
            if (min != null) minStr = GradeFormat.formatScoreForDisplay(min);
          }
          // When both bounds are set, the range prints either as equal to one value or as between
          // min and max; min is always written first.
          if (max != null && min != null)
          {
            // compareTo is used instead of equals so that scale is ignored; with equals, 80 and
            // 80.0 would count as different and print as a range.
            if (max.compareTo(min)==0)
            {
              strbReturnValue.append(strLEqualTo + " " + maxStr);
            }
            else
            {
              strbReturnValue.append(strLBetween + " " + minStr + " " + strLAnd +  " " + maxStr);
            }
          }
          else
          {
            // At most one bound is set here, so at most one of the two phrases is written. When
            // neither is set, the parentheses stay empty.
            if (grc.getMaxScoreBigDecimal() != null)
            {
              strbReturnValue.append(strLLessThan + " " + maxStr);
            }
            if (grc.getMinScoreBigDecimal() != null)
            {
              strbReturnValue.append(strLGreaterThan + " " + minStr);
            }
          }
        }
        strbReturnValue.append(")");
      }
      else
      {
        // This is reached only for a valid criterion whose type matches none of the branches
        // above.
        strbReturnValue.append(strLNoCriteria);
      }
    }
    strReturnValue = strbReturnValue.toString();
    return strReturnValue;
  }

  /**
   * Get the URL to show given the criteria type
   *
   * @param criteria
   * @return
   */
  public String getModifyUrl(AvailabilityCriteria criteria)
  {
    AvailabilityCriteria.RuleType ruleType = criteria.getRuleType();

    String strUrl = null;

    if (ruleType == AvailabilityCriteria.RuleType.ACL)
    {
      strUrl = "manageCriteriaMembership?";
    }
    else if (ruleType == AvailabilityCriteria.RuleType.CONTENT_REVIEWED)
    {
      strUrl = "manageCriteriaReview?";
    }
    else if (ruleType == AvailabilityCriteria.RuleType.DATE_RANGE)
    {
      strUrl = "manageCriteriaDate?";
    }
    else if (ruleType == AvailabilityCriteria.RuleType.GRADE_COMPLETED || (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE) || (ruleType == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
    {
      strUrl = "manageCriteriaGradebook?";
    }
    else
    {
      // Unknown types fall back to the membership page.
      strUrl = "manageCriteriaMembership?";
    }

    // Every fragment ends in "?", so the query string begins with "&crit_id=", and the trailing
    // "&" lets callers append further parameters.
    return "/webapps/blackboard/execute/content/" + strUrl
        + "&crit_id=" + criteria.getId().toExternalString() + "&";
  }

  /**
   * Copy the DATE criteria from one rule to another
   *
   * @param criteriaSource
   * @param ruleIdTarget
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void copyDateCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget)
    throws PersistenceException, ValidationException
  {
    // The copy is a new object, so persisting it creates a row rather than moving the source's
    // row. The source must be a DateRangeCriteria.
    DateRangeCriteria criteriaTarget = new DateRangeCriteria();

    criteriaTarget.setRuleId(ruleIdTarget);
    criteriaTarget.setStartDate(((DateRangeCriteria)criteriaSource).getStartDate());
    criteriaTarget.setEndDate(((DateRangeCriteria)criteriaSource).getEndDate());

    _persistCriteria.persist(criteriaTarget);
  }

  /**
   * Copy the CONTENT REVIEWED criteria from one rule to another
   *
   * @param criteriaSource
   * @param ruleIdTarget
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void copyContentReviewedCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget)
    throws PersistenceException, ValidationException
  {
    ContentReviewedCriteria criteriaTarget = new ContentReviewedCriteria();

    criteriaTarget.setRuleId(ruleIdTarget);
    criteriaTarget.setReviewedContentId(((ContentReviewedCriteria)criteriaSource).getReviewedContentId());

    _persistCriteria.persist(criteriaTarget);
  }

  /**
   * Copy the GRADE COMPLETED criteria from one rule to another
   *
   * @param criteriaSource
   * @param ruleIdTarget
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void copyGradeCompletedCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget)
    throws PersistenceException, ValidationException
  {
    GradeCompletedCriteria criteriaTarget = new GradeCompletedCriteria();

    criteriaTarget.setRuleId(ruleIdTarget);
    criteriaTarget.setOutcomeDefinitionId(((GradeCompletedCriteria)criteriaSource).getOutcomeDefinitionId());

    _persistCriteria.persist(criteriaTarget);
  }

  /**
   * Copy the GRADE RANGE criteria from one rule to another
   */
  public void copyGradeRangeCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget)
    throws PersistenceException, ValidationException
  {
    // The source is expected to be a range criterion. The casts below throw ClassCastException for
    // any other type.
    GradeRangeCriteria criteriaTarget = new GradeRangeCriteria();

    // The percent flag has to be carried over explicitly, because a new GradeRangeCriteria would
    // otherwise keep its default non-percent type.
    if(criteriaSource.getRuleType().equals(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT)){
        criteriaTarget.setPercentRange(true);
    }
    
    criteriaTarget.setRuleId(ruleIdTarget);
    criteriaTarget.setOutcomeDefinitionId(((GradeCompletedCriteria)criteriaSource).getOutcomeDefinitionId());
    criteriaTarget.setMinScore(((GradeRangeCriteria)criteriaSource).getMinScoreBigDecimal());
    criteriaTarget.setMaxScore(((GradeRangeCriteria)criteriaSource).getMaxScoreBigDecimal());

    _persistCriteria.persist(criteriaTarget);
  }

  /**
   * Copy the ACL criteria from one rule to another
   *
   * @param criteriaSource
   * @param ruleIdTarget
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void copyACLCriteria(AvailabilityCriteria criteriaSource, Id ruleIdTarget)
    throws PersistenceException, ValidationException
  {
    // The criterion is persisted first so that it has an id, which every copied predicate then
    // references.
    ACLCriteria criteriaTarget = new ACLCriteria();

    criteriaTarget.setRuleId(ruleIdTarget);
    criteriaTarget.validate();

    _persistCriteria.persist(criteriaTarget);

    // Only user and group predicates are copied; portal-role predicates on the source are not
    // carried to the target.
    List<ACLUserPredicate> lACLUser = _loaderACLUser.loadByCriteriaId(criteriaSource.getId());
    if (!lACLUser.isEmpty())
    {
      Iterator<ACLUserPredicate> iterACLUser = lACLUser.iterator();
      while (iterACLUser.hasNext())
      {
        ACLUserPredicate aclUserSource = iterACLUser.next();
        ACLUserPredicate aclUserTarget = new ACLUserPredicate();

        aclUserTarget.setCriteriaId(criteriaTarget.getId());
        aclUserTarget.setUserId(aclUserSource.getUserId());
        aclUserTarget.validate();

        _persistACLUser.persist(aclUserTarget);
      }
    }

    List<ACLGroupPredicate> lACLGroup = _loaderACLGroup.loadByCriteriaId(criteriaSource.getId());
    if (!lACLGroup.isEmpty())
    {
      Iterator<ACLGroupPredicate> iterACLGroup = lACLGroup.iterator();
      while (iterACLGroup.hasNext())
      {
        ACLGroupPredicate aclGroupSource = iterACLGroup.next();
        ACLGroupPredicate aclGroupTarget = new ACLGroupPredicate();

        aclGroupTarget.setCriteriaId(criteriaTarget.getId());
        aclGroupTarget.setGroupId(aclGroupSource.getGroupId());
        aclGroupTarget.validate();

        _persistACLGroup.persist(aclGroupTarget);
      }
    }
  }

  /**
   * Create or modify DateRangeCriteria object
   *
   * @param idRule
   *          rule to associate the criteria to
   * @param idCriteria
   *          criteria to be modified; if null, a new one is created
   * @param calStartDate
   *          date criteria to start (inclusive)
   * @param calEndDate
   *          date criteria to end (inclusive)
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   *           if the object does not validate
   */
  public void setDateCriteria(Id idRule, Id idCriteria,
    Calendar calStartDate, Calendar calEndDate)
    throws PersistenceException, KeyNotFoundException, ValidationException
  {
    DateRangeCriteria dateCriteria = null;

    if (idCriteria != null)
    {
      // Gets the criteria to modify
      dateCriteria = (DateRangeCriteria) _loaderCriteria.loadById(idCriteria);

      // Do some validation. Make sure this belongs to this rule
      if (!dateCriteria.getRuleId().equals(idRule))
      {
        throw new ValidationException(LocalizationUtil.getBundleString("common",
            "common.accessdenied.text"));
      }
    }
    else
    {
      // Create the criteria
      dateCriteria = new DateRangeCriteria();
      dateCriteria.setRuleId(idRule);
    }
    dateCriteria.setStartDate(calStartDate);
    dateCriteria.setEndDate(calEndDate);

    // Validation runs after both dates are set, so it sees the final pair.
    dateCriteria.validate();
    _persistCriteria.persist(dateCriteria);
  }

  /**
   * Create or modify a gradebook item criteria
   *
   * @param idRule
   *          rule to associate the criteria to
   * @param idCriteria
   *          criteria to be modified; if null, a new one is created
   * @param idOutcomeDef
   *          outcome definition to perform the criteria on
   * @param bIsAttemptOnly
   *          if true, representing attempt only criteria, false otherwise
   * @param bIsSingleGrade
   *          if true, then single value; false otherwise will be a between.
   *
   * @param bIsBetweenPercent   
   *          a range of values represented as percentage grades     
   * @param bIsSinglePercent   
   *          if true, single value represented as a percentage
   * @param strSingleGradeCompare
   *          greater than, less than or equal to
   * @param strSingleGradeValue
   *          value to compare for when bIsAttemptOnly is false
   * @param strMaxValue
   *          max value
   * @param strMinValue
   *          min value
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   *           if the object does not validate
   */
  public void setGradeCriteria(Id idRule, Id idCriteria, Id idOutcomeDef,
    boolean bIsAttemptOnly, boolean bIsSingleGrade, boolean bIsBetweenPercent,
    boolean bIsSinglePercent, String strSingleGradeCompare,
    String strSingleGradeValue, String strMaxValue, String strMinValue)
    throws PersistenceException, KeyNotFoundException, ValidationException
  {
    if (bIsAttemptOnly)
    {
      GradeCompletedCriteria gcCriteria = null;

      if (idCriteria != null)
      {
        AvailabilityCriteria criteria = _loaderCriteria.loadById(idCriteria);
        // This ownership check keeps a caller from editing a criterion that belongs to another
        // rule by passing its id. The same check appears in every set method that takes an
        // existing criteria id.
        if (!criteria.getRuleId().equals(idRule))
        {
          throw new ValidationException(LocalizationUtil.getBundleString("common",
              "common.accessdenied.text"));
        }
        else
        {
          // check if criteria was not previously this type, then delete old
          // criteria and create new one
          if ((criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_RANGE) ||
            (criteria.getRuleType()==AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
          {
            _persistCriteria.deleteById(criteria.getId());
            gcCriteria = new GradeCompletedCriteria();
            gcCriteria.setRuleId(idRule);
          }
          else
          {
            // Any type other than the two range types is cast directly, so a DATE or ACL criterion
            // id reaching this line throws ClassCastException.
            gcCriteria = (GradeCompletedCriteria)criteria;
          }
        }
      }
      else
      {
        gcCriteria = new GradeCompletedCriteria();
        gcCriteria.setRuleId(idRule);
      }
      gcCriteria.setOutcomeDefinitionId(idOutcomeDef);
      _persistCriteria.persist(gcCriteria);
    }
    else
    {
      GradeRangeCriteria grCriteria = null;
      Id idOldCriteria = null;

      if (idCriteria != null)
      {
        AvailabilityCriteria criteria = _loaderCriteria.loadById(idCriteria);
        if (!criteria.getRuleId().equals(idRule))
        {
          throw new ValidationException(LocalizationUtil.getBundleString("common",
              "common.accessdenied.text"));
        }
        // A row of a different criteria class cannot be reused, so the old attempt-only row is
        // deleted and a new range object is built in its place. The old row is deleted just before
        // the new one is persisted further down, after the bounds have been parsed.
        if (criteria.getRuleType() == AvailabilityCriteria.RuleType.GRADE_COMPLETED)
        {
          idOldCriteria = criteria.getId();
          // The new object starts without a rule id; the setRuleId call below supplies it for both
          // paths.
          grCriteria = new GradeRangeCriteria();
        }
        else
        {
          grCriteria = (GradeRangeCriteria)criteria;
        }
        
        // The typed null local selects the BigDecimal overload of setMinScore and setMaxScore; a
        // bare null literal could be ambiguous if another overload exists.
        BigDecimal nullBD = null;
        // Both bounds are cleared before new ones are set. A single-value edit then leaves no
        // bound from an earlier range behind, so "less than" ends up with only a max.
        grCriteria.setMinScore(nullBD);
        grCriteria.setMaxScore(nullBD);
      }
      else
      {
        grCriteria = new GradeRangeCriteria();
      }
      // The percent flag is set when either percent mode was chosen; the grade range types treat
      // the stored bounds as percents, and getDescription divides them by 100 for display.
      grCriteria.setPercentRange(bIsBetweenPercent | bIsSinglePercent);
      
      grCriteria.setOutcomeDefinitionId(idOutcomeDef);
      grCriteria.setRuleId(idRule);

      if (bIsSingleGrade || bIsSinglePercent)
      {                
        // single value comparison: greater than, less than or equal to value
        BigDecimal bdBoundValue = new BigDecimal(strSingleGradeValue);
        
        // "equalto" sets both bounds to the same value, and getDescription later reads that as
        // equal to. The comparison names are matched without regard to case. An unrecognised name
        // sets no bound at all.
        if ("lessthan".equalsIgnoreCase(strSingleGradeCompare) || "equalto".equalsIgnoreCase(strSingleGradeCompare))
        {        
          grCriteria.setMaxScore(bdBoundValue);
        }
        if ("greaterthan".equalsIgnoreCase(strSingleGradeCompare) || "equalto".equalsIgnoreCase(strSingleGradeCompare))
        {
          grCriteria.setMinScore(bdBoundValue);          
        }
      }
      else
      {
        // Both range strings must parse. Min is not checked against max here, so any such check is
        // left to the persister.
        BigDecimal bdBoundMinValue = new BigDecimal(strMinValue);
        BigDecimal bdBoundMaxValue = new BigDecimal(strMaxValue);

        grCriteria.setMaxScore(bdBoundMaxValue);
        grCriteria.setMinScore(bdBoundMinValue);
      }
      
      if (idOldCriteria != null)
      {
        _persistCriteria.deleteById(idOldCriteria);
      }
      _persistCriteria.persist(grCriteria);
    }
  }

  /**
   * Create or modify ContentReviewedCriteria object
   *
   * @param idRule
   *          rule to associate the criteria to
   * @param idCriteria
   *          criteria to be modified; if null, a new one is created
   * @param idContent
   *          content to use for review
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   *           if the criteria does not belong to the given rule
   */
  public void setContentReviewedCriteria(Id idRule, Id idCriteria,
    Id idContent)
    throws PersistenceException, KeyNotFoundException, ValidationException
  {
    ContentReviewedCriteria reviewedCriteria = null;

    if (idCriteria != null)
    {
      // Gets the criteria to modify
      reviewedCriteria = (ContentReviewedCriteria) _loaderCriteria.loadById(idCriteria);

      // Do some validation. Make sure this belongs to this rule
      if (!reviewedCriteria.getRuleId().equals(idRule))
      {
        throw new ValidationException(LocalizationUtil.getBundleString("common",
            "common.accessdenied.text"));
      }
    }
    else
    {
      // Create the criteria
      reviewedCriteria = new ContentReviewedCriteria();
      reviewedCriteria.setRuleId(idRule);
    }
    // The criterion is persisted before the content is loaded, so a missing content id fails only
    // after the criterion row has been written.
    reviewedCriteria.setReviewedContentId(idContent);

    _persistCriteria.persist(reviewedCriteria);

    // Set the isReviewable bit on the content if it is not already done
    Content courseDoc = _loaderContent.loadById(idContent);
    // The content is written only when its reviewable flag actually changes, which avoids a
    // redundant persist.
    if (!courseDoc.getIsReviewable())
    {
      courseDoc.setIsReviewable(true);
      _contentPersister.persist(courseDoc);
    }
  }
  
  /**
   * This applies the difference against the stored predicates. Selected groups that are not yet
   * stored are added, and unselected groups that are stored are deleted. Groups in neither set are
   * left as they are, and a group present in both sets is added and then deleted again.
   */
  public void setACLGroupCriteria(Id idCriteria, Set<Group> setSelectedGroups, Set<Group> setUnselectedGroups)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    List<ACLGroupPredicate> listOldGroupPredicates = _loaderACLGroup
        .loadByCriteriaId(idCriteria);
    Iterator<ACLGroupPredicate> iterOldOldGroupPredicates = listOldGroupPredicates.iterator();   
    // The ids are taken from the stored state before any change, so adding a group in the first
    // loop does not affect the removal test in the second.
    ArrayList<Id> listOldGroupIds = new ArrayList<Id>();
    while (iterOldOldGroupPredicates.hasNext())
    {
      listOldGroupIds.add(iterOldOldGroupPredicates.next().getGroupId());
    }

    Iterator<Group> selGroupsItr = setSelectedGroups.iterator();

    while(selGroupsItr.hasNext()){
        Group courseGroup = selGroupsItr.next();
        
        //if the original predicate list does not have this selected group add it
        if(!listOldGroupIds.contains(courseGroup.getId())){
            ACLGroupPredicate newACLGroupPredicate = new ACLGroupPredicate();
            newACLGroupPredicate.setGroupId(courseGroup.getId());
            newACLGroupPredicate.setCriteriaId(idCriteria);
            _persistACLGroup.persist(newACLGroupPredicate);
        }          
    }
    
    Iterator<Group> unselGroupsItr = setUnselectedGroups.iterator();
    
    while(unselGroupsItr.hasNext()){
        Group courseGroup = unselGroupsItr.next();
        
        //Group isn't selected; if it's in the original predicate list, remove it
        if(listOldGroupIds.contains(courseGroup.getId())){
            ACLGroupPredicate aclGP= _loaderACLGroup
                .loadByCriteriaIdAndGroupId(idCriteria, courseGroup.getId());
            _persistACLGroup.deleteById(aclGP.getId());
        }
    }
  }
  
  public void setACLPortalRoleCriteria(Id idRule, Id idCriteria, Set setSelectedRoles, Set setUnSelectedRoles)
  {
  }
  
  /***
   * checks to see if there is a Date membership rule associated with the current content  
   * object. If there is a warning inline receipt is added to the request.
   * @throws Exception
   */
  public void checkAndAddConflictingDateRuleWarning() throws Exception
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // A warning is added only when SYSTEM-type date rules exist for the content in the current
    // context. The content id and course id in the context must both be set for the link to be
    // built.
    if(AvailabilityManager.Factory.getInstance().hasDateRule(ctx.getContentId(), AvailabilityRule.Type.SYSTEM))
    {
      String strContentId = ctx.getContentId().getExternalString();
      String strCourseId = ctx.getCourseId().getExternalString();
      
      // The link in the warning points to the assessment options page for this course and content,
      // and it is passed as the bundle message's argument.
      String arULR = "/webapps/assessment/do/content/assessment?action=MODIFY&method=modifyOptions&course_id=" + strCourseId + "&content_id=" + strContentId;
      String message = LocalizationUtil.getBundle("avlrule").getString("adaptiverelease.has.ar.date.membership.rules.warning", arULR);
      InlineReceiptUtil.addWarningReceiptToRequest(message);
    }
  }
}
