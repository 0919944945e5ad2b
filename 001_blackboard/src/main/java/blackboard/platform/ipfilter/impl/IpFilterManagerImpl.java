/*
 * Stores and evaluates IP filter lists keyed by a column name and a reference id, with course-wide
 * and organization-wide defaults stored against the default design template ids. Setting filters
 * replaces the whole list for a key and gives each filter a priority equal to its position.
 * passesFilters picks the key's own list if it has one, otherwise the global default, checks the
 * address in priority order and records a block for the user on failure. Recorded blocks can be
 * listed collapsed per user and address, dismissed, or overridden by prepending an ALLOW rule for
 * the blocked address.
 */
package blackboard.platform.ipfilter.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.ipfilter.IpFilterBlock;
import blackboard.platform.ipfilter.IpFilterManager;
import blackboard.util.IpFilterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation class for managing IP filters for course and
 * organization sites.
 */
public class IpFilterManagerImpl implements IpFilterManager
{
  /**
   * Column name under which the course and organization default filter lists are keyed, with the
   * design template id as the reference.
   */
  private static final String DESIGN_TEMPLATE_REF_COLUMN_NAME = "design_template_pk1";
  /**
   * Cached template ids shared by all instances and filled together by getDesignTemplateId.
   */
  private static Id crsDesTempRefId;
  private static Id orgDesTempRefId;

  public IpFilterManagerImpl()
  {
  }

  /**
   * {@inheritDoc}
   */
  public String getFilterString(String columnName, Id refId)
  {
    return IpFilterUtil.getTextFilterList(IpFilterDAO.get()
        .loadByColumnNameAndRefId(columnName, refId));
  }

  /**
   * {@inheritDoc}
   */
  public List<IpFilter> getFilters(String columnName, Id refId)
  {
    return IpFilterDAO.get().loadByColumnNameAndRefId(columnName, refId);
  }

  /**
   * {@inheritDoc}
   */
  public void setFilters(String filters, String columnName, Id refId)
  {
    setFilters(IpFilterUtil.parseFilterList(filters), columnName, refId);
  }

  /**
   * {@inheritDoc}
   */
  public void setFilters(List<IpFilter> filters, String columnName, Id refId)
  {
    // Existing filters are always removed first, so a null list simply clears the key.
    deleteFilters(columnName, refId);
    if (null == filters)
    {
      return;
    }
    IpFilterDAO dao = IpFilterDAO.get();

    int priorityOrder = 0;
    for (IpFilter filter : filters)
    {
      // Priorities follow list order, so filters A, B, C get 0, 1, 2, and passesFilters later
      // sorts on these values.
      filter.setPriorityOrder(priorityOrder++);
      dao.addFilter(filter, columnName, refId);
    }
  }

  /**
   * {@inheritDoc}
   */
  public List<IpFilter> getCourseOrgGlobalFilters(boolean isOrg)
  {
    return getFilters(DESIGN_TEMPLATE_REF_COLUMN_NAME, getDesignTemplateId(isOrg));
  }

  /**
   * {@inheritDoc}
   */
  public String getCourseOrgGlobalFilterString(boolean isOrg)
  {
    return IpFilterUtil.getTextFilterList(getCourseOrgGlobalFilters(isOrg));
  }

  /**
   * {@inheritDoc}
   */
  public void setCourseOrgGlobalFilters(boolean isOrg, String filters)
  {
    setCourseOrgGlobalFilters(isOrg, IpFilterUtil.parseFilterList(filters));
  }

  /**
   * {@inheritDoc}
   */
  public void setCourseOrgGlobalFilters(boolean isOrg, List<IpFilter> filters)
  {
    setFilters(filters, DESIGN_TEMPLATE_REF_COLUMN_NAME, getDesignTemplateId(isOrg));
  }

  /**
   * @param isOrg
   *            true if loading organization template id or false if loading
   *            course template id
   * @return Id of course or organization template id
   */
  private Id getDesignTemplateId(boolean isOrg)
  {
    // Both ids are loaded together when either is missing and then reused for every later call. A
    // load failure is rethrown unchecked.
    if (null == crsDesTempRefId || null == orgDesTempRefId)
    {
      try
      {
        DesignTemplateDbLoader loader = DesignTemplateDbLoader.Default.getInstance();
        crsDesTempRefId = loader
            .loadByTemplateUid(DesignTemplate.TemplateUid.COURSE_DEFAULT.getTemplateUid()).getId();
        orgDesTempRefId = loader.loadByTemplateUid(
            DesignTemplate.TemplateUid.ORGANIZATION_DEFAULT.getTemplateUid()).getId();
      }
      catch (Exception e)
      {
        throw new RuntimeBbServiceException(e);
      }
    }
    return isOrg ? orgDesTempRefId : crsDesTempRefId;
  }

  /**
   * {@inheritDoc}
   */
  public void deleteFilters(String columnName, Id refId)
  {
    IpFilterDAO dao = IpFilterDAO.get();
    List<IpFilter> filters = dao.loadByColumnNameAndRefId(columnName, refId);
    if (null == filters)
    {
      return;
    }
    for (IpFilter filter : filters)
    {
      dao.deleteById(filter.getId());
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean passesFilters(String fromAddress, boolean isOrg, String columnName, Id refId,
      Id userId)
  {
    List<IpFilter> globalIpFilters = getCourseOrgGlobalFilters(isOrg);

    // With no global default, every address passes, even if the key has filters of its own.
    if (null == globalIpFilters || globalIpFilters.size() == 0)
    {
      return true;
    }

    List<IpFilter> customIpFilters = getFilters(columnName, refId);

    // Use a Custom IpFilter if one exists for the columnName-refId pair else
    // use the Global Rulings

    List<IpFilter> ipFilters = (null != customIpFilters && customIpFilters.size() > 0) ? customIpFilters
        : globalIpFilters;
    // The chosen list is sorted in place so its rules are checked in ascending priority order.
    Collections.sort(ipFilters, (fb1, fb2) -> Integer.compare(fb1.getPriorityOrder(), fb2.getPriorityOrder()));

    boolean passes = IpFilterUtil.checkFilters(fromAddress, ipFilters);

    // A block is recorded only for a valid user id, but the address is rejected either way.
    if (!passes && Id.isValid(userId))
    {
      IpFilterBlockDAO.get().addFilterBlock(userId, fromAddress, columnName, refId);
    }
    return passes;
  }

  /**
   * {@inheritDoc}
   */
  public List<IpFilterBlock> getIpFilterBlocks(String columnName, Id refId, boolean allowDuplicates)
  {
    try
    {
      List<IpFilterBlock> list = IpFilterBlockDAO.get().loadByColumnNameAndRefId(columnName, refId);
      if (allowDuplicates)
      {
        return list;
      }
      // Blocks are grouped by formatted user name concatenated with IP address, and each group
      // yields its newest block carrying the group size. For example, three blocks for the same
      // user and address, created at times 1, 2 and 3, return one block, the one from time 3, with
      // a count of 3. Result order follows the HashMap and is not sorted.
      Map<String, List<IpFilterBlock>> map = new HashMap<String, List<IpFilterBlock>>();
      for (IpFilterBlock ipFilterBlock : list)
      {
        String key = ipFilterBlock.getFormattedUserName() + ipFilterBlock.getIpAddress();
        List<IpFilterBlock> tempList = map.get(key);
        if (null == tempList)
        {
          tempList = new ArrayList<IpFilterBlock>();
          map.put(key, tempList);
        }
        tempList.add(ipFilterBlock);
      }
      List<IpFilterBlock> retList = new ArrayList<IpFilterBlock>();
      for (Map.Entry<String, List<IpFilterBlock>> entry : map.entrySet())
      {
        List<IpFilterBlock> tempList = entry.getValue();
        Collections.sort(tempList, (fb1, fb2) -> fb1.getDateCreated().compareTo(fb2.getDateCreated()));
        IpFilterBlock lastIpFilterBlock = tempList.get(tempList.size() - 1);
        lastIpFilterBlock.setNumBlocksForUser(tempList.size());
        retList.add(lastIpFilterBlock);
      }
      return retList;
    }
    catch (Exception e)
    {
      throw new RuntimeBbServiceException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void overRideFilterBlock(Id filterBlockId, boolean isOrg, String columnName, Id refId)
  {
    try
    {
      String filterString = getFilterString(columnName, refId);
      // When the key has no list of its own, it starts from the global default list, which then
      // becomes its own list.
      if (null == filterString)
      {
        filterString = getCourseOrgGlobalFilterString(isOrg);
      }
      String blockedAddress = IpFilterBlockDAO.get().loadById(filterBlockId).getIpAddress();
      // Putting the ALLOW rule first gives it priority 0 after parsing, so it sorts ahead of every
      // existing rule.
      filterString = "ALLOW " + blockedAddress + "\n" + filterString;
      setFilters(filterString, columnName, refId);
      // Every recorded block for the same address under this key is dismissed, not just the one
      // passed in.
      for (IpFilterBlock ipFilterBlock : IpFilterBlockDAO.get().loadByColumnNameAndRefId(
          columnName, refId))
      {
        if (ipFilterBlock.getIpAddress().equals(blockedAddress))
        {
          dismissFilterBlock(ipFilterBlock.getId());
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeBbServiceException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void dismissFilterBlock(Id filterBlockId)
  {
    IpFilterBlockDAO.get().deleteById(filterBlockId);
  }
}
