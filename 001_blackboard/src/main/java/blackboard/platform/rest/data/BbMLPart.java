package blackboard.platform.rest.data;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * One part of a BbML text: a run of rich text or a file reference.
 */
public abstract class BbMLPart
{
  /**
   * @return the part as it is stored in the BbML text
   * @throws JsonProcessingException when a file part's description cannot be written as JSON
   */
  public abstract String toPersistenceString() throws JsonProcessingException;
}
