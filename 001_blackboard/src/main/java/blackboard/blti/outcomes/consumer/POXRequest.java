/*
 * Wraps the raw text of a plain-old-XML outcomes request and pulls out the values the handler
 * needs: the sourcedId, the message identifier, the operation and the score. The operation is
 * found by a substring search of the raw text, not by parsing. The score comes from an XPath
 * lookup and is checked against the decimal format.
 */
package blackboard.blti.outcomes.consumer;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.POXDocument;

import java.math.BigDecimal;

public class POXRequest extends POXDocument
{
  public POXRequest(String pox) throws NoPOXDataException
  {
    super(pox);
  }

  public String getSourcedID() throws NoPOXDataException
  {
    return getTagValue("sourcedId", true);
  }

  public enum Operation
  {
    ReadResult("readResult"),
    ReplaceResult("replaceResult"),
    DeleteResult("deleteResult"),
    /**
     * getOperation never matches this tag; Unknown is only its fallback result.
     */
    Unknown("any");

    private Operation(String xmlTag)
    {
      _xmlTag = xmlTag;
    }

    public boolean matches(String source)
    {
      // This is a prefix match on the element name, so "<replaceResultRequest>" matches
      // ReplaceResult.
      return source.contains("<" + _xmlTag);
    }

    public String toPoxName()
    {
      return _xmlTag;
    }

    private final String _xmlTag;
  }

  public Operation getOperation()
  {

    // The checks run in order, so text containing both a readResult and a replaceResult tag is
    // classified as ReadResult.
    if(Operation.ReadResult.matches(_pox))
      return Operation.ReadResult;
    else if(Operation.ReplaceResult.matches(_pox))
      return Operation.ReplaceResult;
    else if(Operation.DeleteResult.matches(_pox))
      return Operation.DeleteResult;
    else
      return Operation.Unknown;
  }

  public String getMessageIdentifier() throws NoPOXDataException
  {
    return getTagValue("imsx_messageIdentifier", true);
  }


  @Deprecated
  public Double getScore() throws NumberFormatException
  {
    BigDecimal s = getScoreBigDecimal();
    return s == null ? null : Double.valueOf(s.doubleValue());
  }

  public BigDecimal getScoreBigDecimal() throws NumberFormatException
  {
    String score = getXPathValue("//lti:resultScore/lti:textString", false);

    if (null != score)
    {
      try
      {
        // The BigDecimal constructor accepts "0.85" and "1E-1" but rejects "0,85", which is
        // rethrown with a message naming the expected format.
        return new BigDecimal(score);
      }
      catch (NumberFormatException e)
      {
        throw new NumberFormatException("[" + score + "] is not a valid score value " +
                               "(expected: number using dot as decimal separator)");
      }
    }
    return null;
  }
}
