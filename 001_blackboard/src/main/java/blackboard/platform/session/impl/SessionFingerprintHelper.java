package blackboard.platform.session.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulate the behaviour related to the session fingerprinting infrastructure
 *
 */
public class SessionFingerprintHelper
{
  public static final String ENABLED_KEY = "session.fingerprint.enabled";
  public static final String CONTENT_KEY = "session.fingerprint.content";
  public static final String ACTION_KEY = "session.fingerprint.action";
  public static final String FILTER_KEY = "session.fingerprint.filter";

  // Used for intercepting Headers
  public static final String X_FORWARDED_FOR_HEAD = "x-forwarded-for-head";
  public static final String REMOTE_IP_ADDRESS = "request-remote-ip-address";

  // X-Forward-For is a comma-delimited addresses to handle the use of proxy servers/load balancers.
  // Example: X-Forwarded-For: client, proxy1, proxy2
  // The ip address of the client is the left-most
  // The ip address of the load balancer or proxy server is the last one in the list.
  // The load balancer or proxy server always add the previous client ip address to the forwarder-for list.
  // The remote ip address of the HTTP request is not part of the list, it is available via request.getRemoteAddr()

  /**
   * Prefix added to the fingerprint content before hashing
   */
  private static final String FP_SECRET = "fp";

  /**
   * Defines the header name that contains the User-Agent
   */
  private static final String USER_AGENT_HEADER = "User-Agent";

  /**
   * Regex to look for IP address, this regex covers the
   *   following:
   *   - IPV4 address
   *   - Optional prefix lengths (e.g. 8.0.0.0/8)
   */
  private static final Pattern IP_PATTERN = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/?(\\d{0,2})$");

  /**
   * Pattern to use when reading from an IP file. Gives additional preceding '+'
   * groups that indicate IPs will be filtered out of the chain.
   */
  private static final Pattern FILTER_IP_PATTERN = Pattern.compile("^(\\+*)(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/?(\\d{0,2})$");

  private static final Pattern IP_EXTRACT_PATTERN = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

  /**
   * Local Host IP Address
   */
  private static final long LOCALHOST_IP = 2130706433;

  /**
   * Content of the fingerprint
   */
  public enum Content {
    ip,
    userAgent,
    ipAndUserAgent
  }

  /**
   * Action taken when fingerprint is not what is expected
   */
  public enum Action {
    log,
    logAndInvalidate;
  }

  /**
   * Filled once by the file constructor; the default constructor leaves both empty, so no
   * filtering takes place.
   */
  private final List<FilterIpEntry> _optionalIgnoredIPs = new ArrayList<FilterIpEntry>();
  private final List<FilterIpEntry> _alwaysIgnoredIPs = new ArrayList<FilterIpEntry>();

  /**
   * This constructor is used to set up the filters that can be configured for filtering
   * out IP addresses.
   *
   * The constructor takes in 2 files:
   *   optionalIgnoredIpFile - Contains IP addresses that are filtered out when {@link #isIpFilteringEnabled()} is true.
   *   alwaysIgnoreIpFile - Are always filtered out
   *
   * @param optionalIgnoredIpFile Contains IPs that may or may not be filtered out
   * @param alwaysIgnoreIpFile Contains IPs that should always be filtered out
   */
  public SessionFingerprintHelper(final File optionalIgnoredIpFile, final File alwaysIgnoreIpFile)
  {
    parseIgnoreIpFile(optionalIgnoredIpFile, _optionalIgnoredIPs);
    parseIgnoreIpFile(alwaysIgnoreIpFile, _alwaysIgnoredIPs);
  }

  private void parseIgnoreIpFile(final File ignoredIpFile, final List<FilterIpEntry> targetRuleList)
  {
    try (InputStream ipFileStream = new FileInputStream(ignoredIpFile))
    {
      parseIgnoredIps(ipFileStream, targetRuleList);
    }
    catch (IOException e)
    {
      // A missing or unreadable file is only logged, leaving that rule list empty so construction
      // still succeeds.
      LogServiceFactory.getInstance().logError(
          "Could not load ignored IP file for session fingerprinting, the file is: " + ignoredIpFile.getAbsolutePath(), e);
    }
  }

  /**
   * Parses the ignored IP file. The expected
   * format is:
   *
   * <pre>
   * # Comment
   * # localhost
   * 127.0.0.1/10
   * </pre>
   *
   * The number after the '/' represents the prefix length. A larger number will result
   * in less IP ranges being ignored (/24 will ignore a class C network, /16 will get
   * an entire class B network).
   *
   * @param is input stream of the file
   * @param rules list of rules to add parsed entries to
   * @throws IOException
   */
  private void parseIgnoredIps(final InputStream is, final List<FilterIpEntry> rules) throws IOException
  {
    final BufferedReader r = new BufferedReader(new InputStreamReader(is));
    String line;
    while ((line = r.readLine()) != null)
    {
      // Lines that do not match, such as '#' comments, blank lines or IPv6 text, are skipped
      // silently.
      Matcher m = FILTER_IP_PATTERN.matcher(line);
      if (m.matches())
      {
        // Each '+' in front of the ip removes one more preceding entry from the chain.
        int ignoreCount = m.group(1).length();
        long p1 = Long.parseLong(m.group(2));
        long p2 = Long.parseLong(m.group(3));
        long p3 = Long.parseLong(m.group(4));
        long p4 = Long.parseLong(m.group(5));
        String prefixStr = m.group(6);
        int prefixShift = 0;
        if (StringUtil.notEmpty(prefixStr))
          prefixShift = 32 - Integer.parseInt(prefixStr);

        long ip = p4 + (p3 << 8) + (p2 << 16) + (p1 << 24);
        rules.add(new FilterIpEntry(ip, prefixShift, ignoreCount));
      }
    }
  }

  /**
   * The default constructor
   *
   */
  public SessionFingerprintHelper()
  {
  }

  /**
   * Returns true is the if the serialized session should be fingerprinted
   *
   * @param session Session to check against
   * @return true is the if the serialized session should be fingerprinted
   */
  public boolean shouldFingerprintSession(final BbSession session)
  {
    // Sessions with no valid user id are never fingerprinted.
    return isFingerprintingEnabled() && session != null && Id.isValid(session.getUserId());
  }

  /**
   * Validates the fingerprint for the  given session
   *
   * @param session Session to validate
   * @param newFingerprint The fingerprint that should be validated
   * @return true if thew fingerprint is valid
   */
  public boolean validFingerprint(final BbSession session, final String newFingerprint)
  {
    final String oldFingerprint = ((BbSessionImpl) session).getFingerprint();
    // Throws NullPointerException if newFingerprint is null; a session with no stored fingerprint
    // never validates.
    return newFingerprint.equals(oldFingerprint);
  }

  /**
   * Constructs the fingerprint for the given request using the {@link #getFingerprintContentSetting} setting,
   * the returned value is a hash of the information.
   *
   * @param request The request to examine to construct the fingerprint
   * @return The hashed fingerprint
   */
  public String constructFingerprint(final HttpServletRequest request)
  {
    final Content content = getFingerprintContentSetting();
    // The fixed prefix goes in front before hashing, so the hash is never of raw request data
    // alone.
    StringBuilder fingerprintBuilder = new StringBuilder(FP_SECRET);

    // For userAgent a missing header is appended as the text "null" by StringBuilder, giving a
    // stable but shared value.
    switch (content)
    {
      case ip:
        fingerprintBuilder.append(getFingerprintIp(request));
        break;
      case userAgent:
        fingerprintBuilder.append(request.getHeader(USER_AGENT_HEADER));
        break;
      case ipAndUserAgent:
        fingerprintBuilder.append(getFingerprintIp(request));
        fingerprintBuilder.append(request.getHeader(USER_AGENT_HEADER));
        break;
    }

    // Both sides of validFingerprint must be built with the same content setting; changing it
    // makes stored fingerprints stop matching.
    return SecurityUtil.getHashValue(fingerprintBuilder.toString());
  }

  private String getFingerprintIp(HttpServletRequest request)
  {
    String headerXForward = (String)request.getAttribute(X_FORWARDED_FOR_HEAD);
    String remoteAddr = (String) request.getAttribute(REMOTE_IP_ADDRESS);

    LinkedList<String> ipList = new LinkedList<String>();

    // Only dotted IPv4 text is pulled from the header; other tokens drop out.
    if (StringUtil.notEmpty(headerXForward))
      ipList = createIpList(headerXForward);

    if (StringUtil.isEmpty(remoteAddr))
    {
      LogServiceFactory.getInstance().logError(
          String.format("Error: The remote address is empty, it should not happen, the X-forwarded-for is %s", headerXForward));
    }
    else
    {
      // The direct peer address is appended last, after the X-Forwarded-For hops, keeping the
      // chain in client-to-peer order.
      ipList.add(remoteAddr);
    }

    // Always-ignored rules run first, so the optional rules see an already shortened chain.
    filterIp(ipList, _alwaysIgnoredIPs);
    if (isIpFilteringEnabled())
      filterIp(ipList, _optionalIgnoredIPs);

    // An empty chain joins to an empty string, so every such request yields the same fingerprint.
    return StringUtil.join(ipList, ",");
  }


  private LinkedList<String> createIpList(String ipStr)
  {
    LinkedList<String> ipList = new LinkedList<String>();
    final Matcher ipm = IP_EXTRACT_PATTERN.matcher(ipStr);

    while (ipm.find())
    {
      ipList.add(ipm.group());
    }
    return ipList;
  }

  /**
   * Given a list of ips and their filter rules, iterates over each entry in the list,
   * removing entires that meet the rule. The removal count is specified by the
   * ignoreCount attribute in the rule.
   *
   * @param ipList base list to process
   * @param rules list of ip filter rules
   */
  private void filterIp(LinkedList<String> ipList, List<FilterIpEntry> rules)
  {
    // Do the 'local' check: a trailing 127.0.0.1 is removed with ignoreCount more entries from the end.
    final Optional<FilterIpEntry> localHostRule = rules.stream().filter(entry -> LOCALHOST_IP == entry.getIp()).findFirst();

    if (localHostRule.isPresent() && CollectionUtils.notEmpty(ipList))
    {
      FilterIpEntry entry = localHostRule.get();
      //move the pointer past a trailing 127.0.0.1 address in the ip chain.
      if(ipList.getLast().equals("127.0.0.1"))
      {
        ipList.removeLast();
        //Once the pointer is in front of that entry, removes all ips within the ignoreCount.
        for(int i =0; i<entry.getIgnoreCount() && !ipList.isEmpty(); i++)
        {
          ipList.removeLast();
        }
      }
    }

   // Iterate over the chain, trying to filter out IP addresses
    ListIterator<String> iter = ipList.listIterator(ipList.size());
    while (iter.hasPrevious())
    {
      String ip = iter.previous();
      for (FilterIpEntry rule : rules)
      {
        // If a rule matches, its ignoreCount entries before it are removed too, each counted even
        // if another rule would have matched it.
        if (rule.getIp() != LOCALHOST_IP && isIpMatch(ip, rule))
        {
          iter.remove();
          for (int count = 0; count < rule.getIgnoreCount() && iter.hasPrevious(); count++)
          {
            iter.previous();
            iter.remove();
          }
          // Only the first matching rule applies to each entry.
          break;
        }
      }
    }
  }
  /**
   * Converts a 4 segment IPV4 address string into a single value
   * @param ipStr IP String to converts
   * @return The converted IP, 0 if we can't parse.
   */
  private long ipToLong(String ipStr)
  {
    Matcher m = IP_PATTERN.matcher(ipStr);
    if (m.matches())
    {
      long p1 = Long.parseLong(m.group(1));
      long p2 = Long.parseLong(m.group(2));
      long p3 = Long.parseLong(m.group(3));
      long p4 = Long.parseLong(m.group(4));

      // Same packing as in parseIgnoredIps, so parsed addresses and rules compare on one scale.
      return (p4 + (p3 << 8) + (p2 << 16) + (p1 << 24));
    }
    return 0;
  }

  /**
   * Checks to see if the given IP matches the rule
   * @param ipStr The IP String fragment to match
   * @param rule The rule to match against
   * @return true if the rule matches
   */
  private boolean isIpMatch(String ipStr, FilterIpEntry rule)
  {
    long ip = ipToLong(ipStr);
    // Anything ipToLong cannot parse yields 0 and never matches, so such entries stay in the
    // chain.
    return ip != 0 && (ip >> rule.getMask()) == (rule.getIp() >> rule.getMask());
  }

  /**
   * Returns true if the fingerprinting infrastructure is enabled
   *
   * @return true if enabled, false if not
   */
  public boolean isFingerprintingEnabled()
  {
    // Defaults to enabled when the key is unset.
    return SystemRegistryUtil.getBoolean(ENABLED_KEY, true);
  }

  /**
   * Sets the fingerprint infrastructure to enabled or disabled
   *
   * @param fingerprintingEnabled The value to set the setting to
   */
  public void setFingerprintingEnabled(final boolean fingerprintingEnabled)
  {
    SystemRegistryUtil.setBoolean(ENABLED_KEY, fingerprintingEnabled);
  }

  /**
   * Returns the content of the fingerprint information
   *
   * @return The content related to the fungerprinting information
   */
  public Content getFingerprintContentSetting()
  {
    // An unknown stored name makes valueOf throw IllegalArgumentException.
    return Content.valueOf(SystemRegistryUtil.getPersistentString(CONTENT_KEY, Content.userAgent.name()));
  }

  /**
   * Takes in the content settings for what information should we fingerprinting
   *
   * @param content Set what should be used when fingerprinting the session
   */
  public void setFingerprintContentSetting(final Content content)
  {
    SystemRegistryUtil.setString(CONTENT_KEY, content.name());
  }

  /**
   * Returns the action related to the fingerprinting infrastructure
   *
   * @return The action related to the fingerprinting infrastructure
   */
  public Action getFingerprintActionSetting()
  {
    return Action.valueOf(SystemRegistryUtil.getPersistentString(ACTION_KEY, Action.log.name()));
  }

  /**
   * Sets the fingerprinting infrastructure action
   *
   * @param action The action related to the fingerprinting infrastructure
   */
  public void setFingerprintActionSetting(final Action action)
  {
    SystemRegistryUtil.setString(ACTION_KEY, action.name());
  }


  /**
   * True if IP filtering is enabled for new sessions otherwise false
   * @return true if IP filtering is enabled
   */
  public boolean isIpFilteringEnabled()
  {
    // Defaults to off, so optional rules apply only after this is set.
    return SystemRegistryUtil.getBoolean(FILTER_KEY, false);
  }

  /**
   * Set whether IP filtering should be included between new sessions
   * @param ipFilteringEnabled Value to set the setting
   */
  public void setIpFilteringEnabled(final boolean ipFilteringEnabled)
  {
    SystemRegistryUtil.setBoolean(FILTER_KEY, ipFilteringEnabled);
  }

  /**
   * A parsed ignored-IP rule: the address, the shift derived from the prefix length,
   * and how many preceding entries to remove along with a match.
   */
  private class FilterIpEntry {
    private final long _ip;
    private final int _mask;
    private final int _ignoreCount;

    public FilterIpEntry(final long ip, final int mask, final int ignoreCount)
    {
      _ip = ip;
      _mask = mask;
      _ignoreCount = ignoreCount;
    }

    public long getIp()
    {
      return _ip;
    }

    public int getMask()
    {
      return _mask;
    }

    public int getIgnoreCount()
    {
      return _ignoreCount;
    }
  }
}
