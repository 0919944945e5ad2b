package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.NullRefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One IP filter: an IPv4 address and subnet mask that a request's address is tested against.
 * Filters of one object (a course, a web service, ...) are tried in priority order; the first
 * filter whose network holds the address decides whether it is allowed or denied. Stored in
 * ip_filter, one row per filter, keyed by the owner's column name and reference id.
 */
@Table("ip_filter")
public class IpFilter extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(IpFilter.class);

  @Column("ip_address")
  private String _ipAddress;
  @Column("subnet_mask")
  private String _subnetMask = "255.255.255.255";
  @Column("priority_order")
  private int _priorityOrder;
  @Column("allow_ind")
  private boolean _allow = true;
  @Column("column_name")
  private String _columnName;
  /**
   * Null is stored as the owner-less reference.
   */
  @Column("ref_pk1")
  @NullRefersTo
  private Id _refId;

  public IpFilter()
  {
  }

  /**
   * A null mask or address makes matches throw a NullPointerException.
   */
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
   * @return true when a matching address is let through, false when it is turned away
   */
  public boolean getAllow()
  {
    return _allow;
  }

  public void setAllow(boolean allow)
  {
    _allow = allow;
  }

  /**
   * @return the name of the owner's column (such as design_template_pk1) that the filter belongs to
   */
  public String getColumnName()
  {
    return _columnName;
  }

  public void setColumnName(String columnName)
  {
    _columnName = columnName;
  }

  /**
   * @return the id of the owner that the filter belongs to
   */
  public Id getRefId()
  {
    return _refId;
  }

  public void setRefId(Id refId)
  {
    _refId = refId;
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
    // A part that is not a number throws NumberFormatException, which is also an
    // IllegalArgumentException.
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
