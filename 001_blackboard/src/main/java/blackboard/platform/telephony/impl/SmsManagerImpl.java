/*
 * Sends text messages through an HTTP gateway whose URL is read from configuration, and a provider
 * counts as available exactly when that setting is non-empty. sendTextMessages checks the URL
 * first, then reads the Connect synchronization data if Connect is available. It formats a single
 * send time, then resolves a number for each target user of each message and posts one
 * form-encoded request per number. A user whose lookup fails or yields no number is skipped. A
 * transport failure or a non-2xx reply propagates out of the loops, so posts already made stay
 * sent and the rest are not attempted.
 */
package blackboard.platform.telephony.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsManager;
import blackboard.platform.telephony.SmsTransportLayerException;
import blackboard.util.ConnectUtils;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Sends text messages through the SMS provider's HTTP gateway named by the setting
 * {@value #GATEWAY_URL}: one POST per number with the form fields to, text and sendAt (ISO 8601,
 * UTC). A user's number is the field that the Connect synchronization settings name, the mobile
 * phone when Connect is not set up.
 */
public class SmsManagerImpl implements SmsManager
{
  /** Setting: URL of the SMS gateway; no value means no provider. */
  public static final String GATEWAY_URL = "bbconfig.sms.gateway.url";
  /** Setting: longest text of one message (160 when unset). */
  public static final String MAX_LENGTH = "bbconfig.sms.max.length";

  /**
   * Used both when the setting is empty and when it does not parse as an integer.
   */
  private static final int DEFAULT_MAX_LENGTH = 160;

  /**
   * One client per manager instance, reused by every post; only the connect phase is bounded here,
   * and the whole request gets its own 30-second limit in post.
   */
  private final HttpClient _client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  @Override
  public boolean isSmsProviderAvailable()
  {
    return StringUtil.notEmpty(getGatewayUrl());
  }

  @Override
  public int getTextMsgMaxLength()
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(MAX_LENGTH);
    try
    {
      // Trimming lets " 140 " give 140, while "abc" falls to the catch and gives 160; a parsable
      // zero or negative number is returned as given.
      return StringUtil.isEmpty(value) ? DEFAULT_MAX_LENGTH : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return DEFAULT_MAX_LENGTH;
    }
  }

  @Override
  public void sendTextMessages(List<Message> messages, Date sendTime) throws SmsInitializeSendException,
      SmsTransportLayerException
  {
    String url = getGatewayUrl();
    // Checked before any Connect lookup, so with no gateway configured nothing else is read.
    if (StringUtil.isEmpty(url))
    {
      throw new SmsInitializeSendException("No SMS provider: the setting " + GATEWAY_URL + " is empty");
    }
    // Without a Connect synchronization the numbers are the users' mobile phones.
    ConnectSynchronizationData syncData = null;
    try
    {
      if (ConnectSynchronizationManagerFactory.isAvailable())
      {
        syncData = ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
      }
    }
    catch (PersistenceException e)
    {
      throw new SmsInitializeSendException("Unable to read the Connect settings", e);
    }
    // A new formatter per call, because SimpleDateFormat is not thread-safe; with the zone set to
    // UTC and a literal Z, a send time of 14:30 at UTC+2 becomes T12:30:00Z.
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    // A null send time means now, and the one string is reused so every post of this call carries
    // the same sendAt.
    String sendAt = iso.format(sendTime == null ? new Date() : sendTime);
    for (Message message : messages)
    {
      for (Id userId : message.getTargetUsers())
      {
        String number;
        try
        {
          number = ConnectUtils.getSmsNumber(userId, syncData);
        }
        catch (PersistenceException e)
        {
          // A user that cannot be loaded is logged and skipped, so one bad id does not stop the
          // other recipients.
          LogServiceFactory.getInstance().logWarning("No SMS to user " + userId.toExternalString() + ": not found", e);
          continue;
        }
        // A null number skips the user without a log entry.
        if (number == null)
        {
          continue;
        }
        // Each value is encoded separately, so an & or = inside the text cannot split the form and
        // the colons of sendAt become %3A.
        post(url, "to=" + encode(number) + "&text=" + encode(message.getText()) + "&sendAt=" + encode(sendAt));
      }
    }
  }

  private void post(String url, String form) throws SmsTransportLayerException
  {
    // The body is encoded as UTF-8 to match the charset named in the header.
    HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build();
    try
    {
      // The reply body is discarded; only the status code decides success.
      HttpResponse<Void> response = _client.send(request, HttpResponse.BodyHandlers.discarding());
      // Integer division groups codes by class: 204 gives 2 and passes, 302 gives 3 and is
      // refused, since a default HttpClient does not follow redirects.
      if (response.statusCode() / 100 != 2)
      {
        throw new SmsTransportLayerException("The SMS gateway refused the message: HTTP " + response.statusCode());
      }
    }
    catch (IOException e)
    {
      throw new SmsTransportLayerException("The SMS gateway " + url + " cannot be reached: " + e.getMessage(), e);
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag that catching InterruptedException cleared, so callers further
      // up can still see it.
      Thread.currentThread().interrupt();
      throw new SmsTransportLayerException("Interrupted while sending to the SMS gateway", e);
    }
  }

  /**
   * Read on every call rather than kept in a field.
   */
  private static String getGatewayUrl()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(GATEWAY_URL);
  }

  private static String encode(String value)
  {
    // Form encoding turns spaces into + and non-ASCII characters into UTF-8 percent escapes, as
    // application/x-www-form-urlencoded expects.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
