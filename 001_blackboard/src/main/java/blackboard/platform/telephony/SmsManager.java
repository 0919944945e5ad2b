package blackboard.platform.telephony;

import blackboard.persist.Id;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Sends text messages to users through the SMS provider (a gateway reached over HTTP).
 */
public interface SmsManager
{
  /**
   * One text and the users it goes to.
   */
  final class Message
  {
    /**
     * The set is kept as passed, not copied, so later changes to it show through.
     */
    private final String _text;
    private final Set<Id> _targetUsers;

    public Message(String text, Set<Id> targetUsers)
    {
      _text = text;
      _targetUsers = targetUsers;
    }

    public String getText()
    {
      return _text;
    }

    public Set<Id> getTargetUsers()
    {
      return _targetUsers;
    }
  }

  /**
   * Sends the texts to the mobile numbers of their users; users without a number are skipped.
   *
   * @param messages the texts
   * @param sendTime when the provider is to deliver them
   * @throws SmsInitializeSendException when no provider is set up
   * @throws SmsTransportLayerException when the provider cannot be reached or refuses the texts
   */
  void sendTextMessages(List<Message> messages, Date sendTime) throws SmsInitializeSendException,
      SmsTransportLayerException;

  /**
   * @return true when an SMS provider is set up
   */
  boolean isSmsProviderAvailable();

  /**
   * @return the longest text one message may have
   */
  int getTextMsgMaxLength();
}
