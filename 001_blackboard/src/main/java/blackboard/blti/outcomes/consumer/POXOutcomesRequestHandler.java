/*
 * Serves a plain-old-XML outcomes request. handle reads the body, parses it into a POXRequest and
 * records its sourcedId. It then checks the request and dispatches on the operation to read,
 * replace or delete a score, and writes back an XML reply built from a template. Subclasses supply
 * the sourcedId check, the consumer key and secret, and score storage through the abstract hooks,
 * so this class owns only the flow. The checks run in order: sourcedId, then key/secret shape,
 * then the OAuth signature. Failures after parsing become failure or not-supported replies instead
 * of exceptions.
 */
package blackboard.blti.outcomes.consumer;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.templates.OutcomeTemplate;
import blackboard.blti.outcomes.templates.OutcomesTemplates;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthValidator;
import net.oauth.server.OAuthServlet;

import org.apache.commons.io.IOUtils;

public abstract class POXOutcomesRequestHandler
{

  public POXOutcomesRequestHandler(HttpServletRequest request, HttpServletResponse response,
                                    OAuthValidator validator)
  {
    // These asserts only run when assertions are enabled; otherwise a null argument fails later,
    // when handle uses it.
    assert(null != request);
    assert(null != response);
    assert(null != validator);

    _request = request;
    _response = response;
    _validator = validator;
  }

  public final void handle() throws IOException, NoPOXDataException
  {
    String poxDocumentStr = IOUtils.toString(_request.getInputStream(), _request.getCharacterEncoding());
    // A body made only of whitespace counts as missing. The exception is thrown before anything is
    // written, so the caller must produce the reply itself.
    if(null == poxDocumentStr || poxDocumentStr.trim().isEmpty()) throw new NoPOXDataException();

    POXRequest poxRequest = new POXRequest(poxDocumentStr);

    String poxResponse;

    // The sourcedId is read outside the try block, so an exception here propagates from handle.
    // Once set, getSourcedId and the subclass hooks can use it during validation.
    _sourcedId = poxRequest.getSourcedID();

    try
    {
      // Validation runs before dispatch, so a request with a bad sourcedId or signature never
      // reaches setScore, clearGrade or the score read.
      checkValidRequest();

      POXRequest.Operation operation = poxRequest.getOperation();
      switch(operation)
      {
      case ReadResult:
        poxResponse = handleReadResult(poxRequest);
        break;

      case ReplaceResult:
        poxResponse = handleReplaceResult(poxRequest);
        break;

      case DeleteResult:
        poxResponse = handleDeleteResult(poxRequest);
        break;

      default:
        // The Unknown constant lands here; enum toString gives the constant name, so the
        // description reads "Unknown is not supported".
        poxResponse = handleNotSupported(poxRequest, operation + " is not supported");
        break;
      }
    }
    catch(NotValidSourcedIdException e)
    {
      // A rejected sourcedId reports the id itself rather than the exception message, e.g.
      // "Incorrect sourcedId:[abc]".
      logException(e);
      poxResponse = handleFailure(poxRequest, "Incorrect sourcedId:[" + _sourcedId + "]");
    }
    catch(UnsupportedOperationException e)
    {
      logException(e);
      poxResponse = handleNotSupported(poxRequest, e.getMessage());
    }
    catch(Exception e)
    {
      // This catches what the narrower clauses don't, such as OAuthException from the key or
      // signature checks, the range error from handleReplaceResult, a bad score format and the
      // wrapped URISyntaxException, and reports each message as a failure.
      logException(e);
      poxResponse = handleFailure(poxRequest, e.getMessage());
    }

    // The servlet API only applies a charset set before getWriter is first called, so this order
    // is required for a UTF-8 body.
    _response.setCharacterEncoding("UTF-8");
    _response.getWriter().append(poxResponse);
  }

  public final String getSourcedId()
  {
    return _sourcedId;
  }

  private void checkValidRequest() throws OAuthException, IOException, NotValidSourcedIdException
  {
    validateSourcedId();
    String[] keySecret = getKeySecret();
    // The hook must return exactly two entries, key then secret; null or any other length is
    // treated as an OAuth failure.
    if(null == keySecret || keySecret.length != 2)
      throw new OAuthException("Incorrect Key/Secret for Sourced ID [" + _sourcedId + "]");

    OAuthMessage msg = OAuthServlet.getMessage(_request, null);
    OAuthConsumer consumer = new OAuthConsumer("about:blank", keySecret[0], keySecret[1], null);
    try
    {
      _validator.validateMessage(msg, new OAuthAccessor(consumer));
    }
    catch(URISyntaxException e)
    {
      // Rethrown unchecked, so the general Exception clause in handle turns it into a failure
      // reply.
      throw new RuntimeException(e);
    }
  }

  /**
   * Each message must have the messageIdentifier and the messageRefIdentifierElement set
   * @param poxResponse
   * @param poxRequest
   */
  private void setMessageIdentifiers(OutcomeTemplate poxResponse, POXRequest poxRequest)
  {
    // A new identifier is built for each reply as "pox_msg_" plus the current time in
    // milliseconds. messageRefIdentifier echoes the request's own identifier.
    poxResponse.set("messageIdentifier", "pox_msg_" + System.currentTimeMillis());
    poxResponse.set("messageRefIdentifier", poxRequest.getMessageIdentifier());
  }

  private String handleReplaceResult(POXRequest poxRequest)
  {
    BigDecimal scoreBD = poxRequest.getScoreBigDecimal();
    // Both bounds are inclusive, and compareTo ignores scale, so "1.00" passes while "1.01", a
    // negative value or a missing score is rejected.
    if(null == scoreBD
        || scoreBD.compareTo(BigDecimal.ZERO) < 0
        || scoreBD.compareTo(BigDecimal.valueOf(1)) > 0)
      throw new IllegalArgumentException("Score should be between 0 and 1");

    // The score is rounded to 15 decimal places and trailing zeros are dropped: 0.5000 becomes
    // 0.5, and 0.1234567890123456789 becomes 0.123456789012346.
    scoreBD = scoreBD.setScale(15, RoundingMode.HALF_UP).stripTrailingZeros();

    setScore(scoreBD);

    return handleSuccess(poxRequest);
  }

  private String handleDeleteResult(POXRequest poxRequest)
  {
    clearGrade();
    return handleSuccess(poxRequest);
  }

  private String handleSuccess(POXRequest poxRequest)
  {
    OutcomeTemplate poxResponse = OutcomesTemplates.get().getSuccessResponseTemplate();
    poxResponse.set("sourcedId", poxRequest.getSourcedID());
    setMessageIdentifiers(poxResponse, poxRequest);
    poxResponse.set("operation", poxRequest.getOperation().toPoxName());

    return poxResponse.toString();
  }

  private String handleNotSupported(POXRequest poxRequest, String errorDescription)
  {
    OutcomeTemplate poxResponse = OutcomesTemplates.get().getNotSupportedResponseTemplate();
    setMessageIdentifiers(poxResponse, poxRequest);
    poxResponse.set("operation", poxRequest.getOperation().toPoxName());
    poxResponse.set("description", errorDescription == null ? "" : errorDescription);

    return poxResponse.toString();
  }

  private String handleReadResult(POXRequest poxRequest)
  {
    BigDecimal scoreBD = getScoreBigDecimal();
    OutcomeTemplate poxResponse = OutcomesTemplates.get().getReadResultResponseTemplate();
    poxResponse.set("sourcedId", poxRequest.getSourcedID());
    setMessageIdentifiers(poxResponse, poxRequest);
    // When the hook returns null, the reply carries an empty score rather than failing.
    poxResponse.set("score", null == scoreBD ? "" : scoreBD.toPlainString());

    return poxResponse.toString();
  }

  /**
   * Unlike the success and read replies, the failure reply does not set a sourcedId.
   */
  private String handleFailure(POXRequest poxRequest, String message)
  {
    OutcomeTemplate poxResponse = OutcomesTemplates.get().getFailureResponseTemplate();
    setMessageIdentifiers(poxResponse, poxRequest);
    poxResponse.set("description", message);
    poxResponse.set("operation", poxRequest.getOperation().toPoxName());
    return poxResponse.toString();
  }

  /**
   * Called first in checkValidRequest. NotValidSourcedIdException yields an "Incorrect sourcedId"
   * failure, and UnsupportedOperationException from any hook yields a not-supported reply carrying
   * its message.
   */
  protected abstract void validateSourcedId() throws NotValidSourcedIdException, UnsupportedOperationException;

  @Deprecated
  protected abstract Double getScore() throws UnsupportedOperationException;

  /**
   * Used by the readResult path; null means no score is stored.
   */
  protected abstract BigDecimal getScoreBigDecimal() throws UnsupportedOperationException;

  @Deprecated
  protected abstract void setScore(double score) throws UnsupportedOperationException;

  /**
   * Receives a value already checked to lie in the range 0 to 1 and rounded to at most 15 decimal
   * places.
   */
  protected abstract void setScore(BigDecimal score) throws UnsupportedOperationException;

  protected abstract void clearGrade() throws UnsupportedOperationException;

  /**
   * @return an array holding the consumer's key at index 0 and the consumer's
   *         secret at index 1
   *
   * @throws NotValidSourcedIdException
   * @throws UnsupportedOperationException
   */
  protected abstract String[] getKeySecret() throws NotValidSourcedIdException, UnsupportedOperationException;

  /**
   * Hook for subclasses to log exceptions; does nothing by default.
   */
  protected void logException(Exception e) { }


  protected HttpServletRequest _request;
  protected HttpServletResponse _response;
  private String _sourcedId;
  private OAuthValidator _validator;
}
