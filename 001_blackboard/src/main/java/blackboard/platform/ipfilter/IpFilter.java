package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * One IP filter: an IPv4 address and subnet mask that a request's address is tested against.
 * Filters of one object (a course, a web service, ...) are tried in priority order.
 */
public class IpFilter extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(IpFilter.class);

  private String _ipAddress;
  private String _subnetMask = "255.255.255.255";
  private int _priorityOrder;

  public IpFilter()
  {
  }

  public IpFilter(String ipAddress, String subnetMask)
  {
    _ipAddress = ipAddress;
    _subnetMask = subnetMask;
  }

  public String getIpAddress()
  {
    return _ipAddress;
  }

  public void setIpAddress(String ipAddress)
  {
    _ipAddress = ipAddress;
  }

  public String getSubnetMask()
  {
    return _subnetMask;
  }

  public void setSubnetMask(String subnetMask)
  {
    _subnetMask = subnetMask;
  }

  /**
   * @return position of the filter among the filters of its object, from 0
   */
  public int getPriorityOrder()
  {
    return _priorityOrder;
  }

  public void setPriorityOrder(int priorityOrder)
  {
    _priorityOrder = priorityOrder;
  }

  /**
   * @param address an IPv4 address in dotted form
   * @return true when the address lies in the filter's network
   */
  public boolean matches(String address)
  {
    long mask = toLong(_subnetMask);
    return (toLong(address) & mask) == (toLong(_ipAddress) & mask);
  }

  private static long toLong(String dotted)
  {
    String[] parts = dotted.trim().split("\\.");
    if (parts.length != 4)
    {
      throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
    }
    long value = 0;
    for (String part : parts)
    {
      int octet = Integer.parseInt(part);
      if (octet < 0 || octet > 255)
      {
        throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
      }
      value = (value << 8) | octet;
    }
    return value;
  }

  /**
   * @return "address/mask"
   */
  @Override
  public String toString()
  {
    return _ipAddress + "/" + _subnetMask;
  }
}
