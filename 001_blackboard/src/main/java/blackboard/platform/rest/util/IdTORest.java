package blackboard.platform.rest.util;

import blackboard.persist.Id;

import java.io.Serializable;

/**
 * An id as the REST API passes it: its external string form ("_3_1"). Built from a persisted
 * {@link Id}, or from the external string that a client sent.
 */
public class IdTORest implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String _id;

  public IdTORest()
  {
  }

  /**
   * @param id a persisted id; a null or unset id gives an empty id
   */
  public IdTORest( Id id )
  {
    // An unset id becomes null rather than some placeholder text.
    _id = ( id == null || !id.isSet() ) ? null : id.toExternalString();
  }

  /**
   * @param id the id as a string
   * @param external true when the string is already the external form; otherwise it is the
   *          plain key and the external form "_key_1" is made from it
   */
  public IdTORest( String id, boolean external )
  {
    // Example: ("5", false) gives "_5_1". ("_5_1", true) and a null id are kept as they are.
    _id = ( id == null || external ) ? id : "_" + id + "_1";
  }

  public String getId()
  {
    return _id;
  }

  public void setId( String id )
  {
    _id = id;
  }

  @Override
  public String toString()
  {
    return _id;
  }
}
