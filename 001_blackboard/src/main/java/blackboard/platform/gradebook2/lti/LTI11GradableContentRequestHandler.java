package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthValidator;

/**
 * Handle the specifics of the LTI 1.1 Outcomes implementation for Gradable Content
 */
public class LTI11GradableContentRequestHandler extends POXOutcomesRequestHandler
{
  /**
   * Constructor passing in a sourced ID resolver
   * 
   * @param sourcedIdResolver
   *          - implementation of the LTISourcedIdResolver
   */
  public LTI11GradableContentRequestHandler(LTISourcedIdResolver sourcedIdResolver, HttpServletRequest req,
      HttpServletResponse res, OAuthValidator validator)
  {
    // The resolver is kept, but nothing is resolved here; the other methods rely on
    // validateSourcedId having run first.
    super(req,res,validator);
    _sourcedIdResolver = sourcedIdResolver;
  }

  /**
   * Establish that the sourcedId can be resolved to the key and secret values
   */
  @Override
  protected void validateSourcedId() throws NotValidSourcedIdException
  {
    // Every later call reads _resolvedSourcedId, so this must run before getKeySecret, clearGrade,
    // getScore or setScore.
    _resolvedSourcedId = _sourcedIdResolver.resolve(getSourcedId());
  }

  /**
   * Extract the key and secret from the resolved sourcedID info.
   * 
   * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#getKeySecret()
   */
  @Override
  protected String[] getKeySecret() throws NotValidSourcedIdException
  {
    // The key and secret come from the resolved sourcedId, so a request can only be checked
    // against the credentials of the item it names.
    return new String[] { _resolvedSourcedId.getKey(), _resolvedSourcedId.getSecret() };
  }

  /**
   * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#clearGrade()
   */
  @Override
  protected void clearGrade()
  {
    AttemptDetail attempt = getLastAttempt();
    if (null != attempt) {
      // Only a graded attempt is removed; an ungraded last attempt is left as it is, and with no
      // attempt nothing happens.
      if (attempt.getStatus().isGraded()) {
        try {
          GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().removeAttempt(attempt.getId());
        } catch (BbSecurityException ignore){
          // the attempt manager is obtained without security check
        }
      }
    }
  }

  /**
   * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#getScoreBigDecimal()
   */
  @Override
  @Deprecated
  protected Double getScore()
  {
    BigDecimal score = getScoreBigDecimal();
    return null == score ? null : score.doubleValue();
  }

  @Override
  protected BigDecimal getScoreBigDecimal()
  {
    AttemptDetail attempt = getLastAttempt();
    if (null != attempt) {
      if (attempt.getStatus().isGraded()) {
        BigDecimal pointsBD = getPointsPossibleBigDecimal();
        // Zero or missing points possible would make the ratio undefined, so in that case no score
        // is reported.
        if (pointsBD != null && pointsBD.compareTo(BigDecimal.ZERO) > 0) {
          // The stored points are turned back into a ratio with 15 decimal places, e.g. 7.5 of 10
          // points gives 0.750000000000000.
          return attempt.getScoreBigDecimal().divide(pointsBD, 15, GradeFormat.ROUNDING_MODE);
        }
      }
    }
    return null;
  }

  /**
   * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#setScore(double)
   */
  @Override
  @Deprecated
  protected void setScore(double newScore)
  {
    setScore(BigDecimal.valueOf(newScore));
  }

  @Override
  protected void setScore(BigDecimal newScoreBD)
  {
    BigDecimal pointsBD = getPointsPossibleBigDecimal();
    
    // With no positive points possible the new score is dropped without any error.
    if (pointsBD != null && pointsBD.compareTo(BigDecimal.ZERO) > 0) {
      // this is a ratio, between 0 and 1.  so multiply the configured points-possible value
      newScoreBD = newScoreBD.multiply(pointsBD).setScale(15, GradeFormat.ROUNDING_MODE);      
      
      // The last attempt that is not exempt is overwritten; a new attempt is made only when none
      // exists.
      AttemptDetail attempt = getLastAttempt();
      if (null == attempt) {
        attempt = new AttemptDetail();
        attempt.setAttemptDate(Calendar.getInstance());
      }
      attempt.setStatus(AttemptStatus.COMPLETED);
      attempt.setGrade(newScoreBD.toPlainString());
      attempt.setScore(newScoreBD);
      try {
        GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().updateAttemptGrade(attempt, _resolvedSourcedId.getCourseMembershipId(),
          _resolvedSourcedId.getGradableItemId(), null);
      } catch (BbSecurityException ignore){
        // the attempt manager is obtained without security check
      }
    }    
  }

  /**
   * @see blackboard.blti.outcomes.consumer.POXOutcomesRequestHandler#logException(java.lang.Exception)
   */
  @Override
  protected void logException(Exception e)
  {
    LogServiceFactory.getInstance().logError("Failure/Unsupported error sent to LTI Grade Callback request: ", e);
  }

  /**
   * Get the points possible (aka out of) for the gradable item
   * 
   * @return the points, or null if not determinable
   */
  private BigDecimal getPointsPossibleBigDecimal()
  {
    try {
      // A missing gradable item is turned into an unchecked exception. A null points value comes
      // back as null, and callers treat that as no score.
      return GradableItemDAO.get().loadById(_resolvedSourcedId.getGradableItemId()).getPointsBigDecimal();
    } catch (KeyNotFoundException e1) {
      throw new RuntimeException(e1);
    }
  }

  /**
   * Find the current max attempt for the gradable item, or null if no attempts were made yet
   * 
   * @return the attempt or null
   */
  private AttemptDetail getLastAttempt()
  {
    List<AttemptDetail> attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().getAttempts(
      _resolvedSourcedId.getGradableItemId(), _resolvedSourcedId.getCourseMembershipId());
    // Exempt attempts are removed before the last one is chosen, so they are never read, graded or
    // cleared here.
    attempts.removeIf(AttemptDetail::isExempt);
    if (!attempts.isEmpty()) {
      // The last entry in the list is taken as the latest attempt, so this depends on getAttempts
      // returning attempts in order.
      return attempts.get(attempts.size() - 1);
    } else {
      return null;
    }
  }

  LTISourcedIdResolver                 _sourcedIdResolver;
  LTISourcedIdResolver.ResolvedSourcedId _resolvedSourcedId;
}
