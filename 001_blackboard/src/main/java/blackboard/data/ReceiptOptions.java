package blackboard.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of an inline receipt, in the order they were added.
 */
public class ReceiptOptions implements Serializable
{
  private static final long serialVersionUID = 7392016653287723420L;

  /**
   * Kept in the order added; duplicates are kept.
   */
  private final List<ReceiptMessage> _messages = new ArrayList<ReceiptMessage>();

  public ReceiptOptions()
  {
  }

  /**
   * Creates a receipt holding one success message.
   */
  public ReceiptOptions( String successMessage )
  {
    addSuccessMessage( successMessage );
  }

  public void addMessage( ReceiptMessage message )
  {
    _messages.add( message );
  }

  public void addMessages( List<ReceiptMessage> messages )
  {
    // Added in the list's order; a null list throws NullPointerException.
    _messages.addAll( messages );
  }

  public void addSuccessMessage( String message )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.Type.SUCCESS ) );
  }

  public void addWarningMessage( String message )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.Type.WARNING ) );
  }

  public void addErrorMessage( String message )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.Type.ERROR ) );
  }

  public void addErrorMessage( String message, Throwable exception )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.Type.ERROR, exception ) );
  }

  /**
   * Returns the messages; the list is the receipt's own, so changes to it change the receipt.
   */
  public List<ReceiptMessage> getMessages()
  {
    return _messages;
  }

  /**
   * Returns the number of messages that are not successes (errors and warnings).
   */
  public int getErrorCount()
  {
    // Counts everything that is not a success, so warnings and messages without a type count too.
    // Example: 2 successes, 1 warning and 1 error give 2.
    return _messages.size() - getSuccessCount();
  }

  public int getSuccessCount()
  {
    int count = 0;
    for ( ReceiptMessage message : _messages )
    {
      if ( message.isSuccess() )
      {
        count++;
      }
    }
    return count;
  }
}
