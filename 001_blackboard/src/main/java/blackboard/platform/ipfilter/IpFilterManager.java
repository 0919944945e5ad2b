package blackboard.platform.ipfilter;

import blackboard.persist.Id;

import java.util.List;

/**
 * Manages the IP filters of courses, organizations and other objects identified by a column name and a reference id, and the blocks recorded when an address fails them.
 */
public interface IpFilterManager
{
  String getFilterString(String columnName, Id refId);

  List<IpFilter> getFilters(String columnName, Id refId);

  /**
   * The string form is the one that getFilterString returns.
   */
  void setFilters(String filters, String columnName, Id refId);

  void setFilters(List<IpFilter> filters, String columnName, Id refId);

  /**
   * isOrg chooses between the organization set and the course set of global filters.
   */
  List<IpFilter> getCourseOrgGlobalFilters(boolean isOrg);

  String getCourseOrgGlobalFilterString(boolean isOrg);

  void setCourseOrgGlobalFilters(boolean isOrg, String filters);

  void setCourseOrgGlobalFilters(boolean isOrg, List<IpFilter> filters);

  void deleteFilters(String columnName, Id refId);

  boolean passesFilters(String fromAddress, boolean isOrg, String columnName, Id refId, Id userId);

  /**
   * allowDuplicates decides whether repeated blocks each appear.
   */
  List<IpFilterBlock> getIpFilterBlocks(String columnName, Id refId, boolean allowDuplicates);

  void overRideFilterBlock(Id filterBlockId, boolean isOrg, String columnName, Id refId);

  void dismissFilterBlock(Id filterBlockId);
}
