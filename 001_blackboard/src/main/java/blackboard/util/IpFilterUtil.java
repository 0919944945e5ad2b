package blackboard.util;

import blackboard.platform.ipfilter.IpFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts IP filters to and from their text form and tests addresses against them.
 * <p>
 * The text form holds one filter per line: <code>ALLOW|DENY address[/mask]</code>, where the mask
 * is a dotted subnet mask or a prefix length (<code>DENY 10.0.0.0/255.0.0.0</code>,
 * <code>ALLOW 192.168.1.0/24</code>); without a mask the filter matches the one address. The
 * first filter whose network holds an address decides; an address that no filter matches passes
 * only when the list holds no ALLOW filter (a list of denials only).
 */
public class IpFilterUtil
{
  public static final String ALLOW = "ALLOW";
  public static final String DENY = "DENY";

  private IpFilterUtil()
  {
  }

  /**
   * @param filters the text form, one filter per line; blank lines are skipped
   * @return the filters in line order, or null when the text holds none
   * @throws IllegalArgumentException when a line is not a filter
   */
  public static List<IpFilter> parseFilterList(String filters)
  {
    if (StringUtil.isEmpty(filters))
    {
      return null;
    }
    List<IpFilter> list = new ArrayList<IpFilter>();
    // The optional "\r" before "\n" accepts both Unix and Windows line ends.
    for (String line : filters.split("\\r?\\n"))
    {
      String text = line.trim();
      if (text.length() == 0)
      {
        continue;
      }
      // Exactly two words are required: a trailing comment or a missing address is rejected.
      String[] parts = text.split("\\s+");
      if (parts.length != 2 || !(ALLOW.equalsIgnoreCase(parts[0]) || DENY.equalsIgnoreCase(parts[0])))
      {
        throw new IllegalArgumentException("Not an IP filter: " + text);
      }
      String address = parts[1];
      // The full mask makes a filter without a mask match one address; getTextFilterList leaves it
      // out again.
      String mask = "255.255.255.255";
      int slash = address.indexOf('/');
      if (slash >= 0)
      {
        mask = address.substring(slash + 1);
        address = address.substring(0, slash);
        if (mask.indexOf('.') < 0)
        {
          mask = prefixToMask(Integer.parseInt(mask));
        }
      }
      IpFilter filter = new IpFilter(address, mask);
      filter.setAllow(ALLOW.equalsIgnoreCase(parts[0]));
      filter.matches(address); // rejects addresses and masks that are not IPv4
      list.add(filter);
    }
    // Text of only blank lines gives null, not an empty list.
    return list.isEmpty() ? null : list;
  }

  /**
   * @param filters filters in priority order
   * @return their text form, one line each, or null when there are none
   */
  public static String getTextFilterList(List<IpFilter> filters)
  {
    if (filters == null || filters.isEmpty())
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (IpFilter filter : filters)
    {
      if (sb.length() > 0)
      {
        sb.append('\n');
      }
      // The keyword is written in upper case whatever case it was read in.
      sb.append(filter.getAllow() ? ALLOW : DENY).append(' ').append(filter.getIpAddress());
      if (!"255.255.255.255".equals(filter.getSubnetMask()))
      {
        sb.append('/').append(filter.getSubnetMask());
      }
    }
    return sb.toString();
  }

  /**
   * @param address the request's IPv4 address
   * @param filters filters in priority order
   * @return whether the address passes the filters
   */
  public static boolean checkFilters(String address, List<IpFilter> filters)
  {
    if (filters == null || filters.isEmpty())
    {
      return true;
    }
    boolean anyAllow = false;
    for (IpFilter filter : filters)
    {
      if (filter.matches(address))
      {
        // The first matching filter decides; later filters are not looked at.
        return filter.getAllow();
      }
      anyAllow |= filter.getAllow();
    }
    return !anyAllow;
  }

  private static String prefixToMask(int prefix)
  {
    if (prefix < 0 || prefix > 32)
    {
      throw new IllegalArgumentException("Not a prefix length: " + prefix);
    }
    // The long shift avoids an int shift by 32 being taken mod 32; prefix 24 gives 0xFFFFFF00.
    long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
    return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
  }
}
