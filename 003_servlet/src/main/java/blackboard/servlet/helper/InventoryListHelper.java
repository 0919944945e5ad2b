package blackboard.servlet.helper;

import blackboard.base.BaseComparator;
import blackboard.data.ReceiptOptions;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionItemRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionMenuRenderer;
import blackboard.servlet.util.PagingInfo;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.comparators.ReverseComparator;

/**
 * A base class to help make inventory lists. Classes request to be added to the inventory list at which point we
 * turn around and build our data structure which we can use to render a table or another inventory list. We create
 * a row when we are requested to add a column value or get called to set checkboxes or radios. Afterwards, we swap
 * out the current row for a new row. Once we have built our data structure we then provide data back that
 * represents our new inventory or data table.
 */
public class InventoryListHelper extends BaseListHelper
{

  /** The index in a list row which holds the first part of the accessible drag and drop messages */
  private static final int CURRENT_ROW_ACCESSIBLE_DND_VALUE1_INDEX = 0;
  /** The index in a list row which holds the second part of the accessible drag and drop messages */
  private static final int CURRENT_ROW_ACCESSIBLE_DND_VALUE2_INDEX = 1;
  /** The index in a list row which holds checkbox ID */
  private static final int CURRENT_ROW_CHECKBOX_ID = 2;
  /** The index in a list row which holds the className for a new a row */
  private static final int CURRENT_ROW_CLASS_NAME = 3;
  /** The index in a list which where real data is stored */
  private static final int CURRENT_ROW_BEGIN_UI_DATA_INDEX = 4;

  private static final String COMMON_BUNDLE = "common";
  private static final String COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT = "common.error.page.results.count.max";
  private static final String COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT_SHOW_ALL ="common.error.page.results.count.max.showall";
  
  /**
   * Column by which to sort.
   */
  private String _sortCol;

  /**
   * Direction of sort.
   */
  private String _sortDir;

  private final String _sessionKeyBase;

  // Information about currently selected source data.

  private boolean _isSortedSourceData = false;
  /**
   * Collection used to generate the html list / table
   */
  protected List<?> _sourceData;
  /**
   * List thats currently paged from the source data
   */
  private List<?> _currentSortedPagedSourceDataList;
  /**
   * iterator over the source data
   */
  private Iterator<?> _currentSortedPagedSourceDataListIt;


  /**
   * two dimensional data-structure thats recording the values that will be placed into a data - grid
   */
  private final List<List<String>> _listData;
  /**
   * Current record in the datastruture thats being generated
   */
  protected List<String> _currentRow;
  /**
   * index of the row currently being built
   */
  private int _index;
  /**
   * the collection of listElementMetaData objects, that represent the type of column that will be rendered in the HTML
   */
  private final Map<String, ListElementMetadata> _columnMetaData;
  /**
   * copies of the column metadata map, one per generated row
   */
  private final List<Map<String, ListElementMetadata>> _tableMetaData;

  /**
   * id Access methods allow us to cache the methods that user have request us to call to set id's
   * this only improves performance somewhat.
   * */
  protected List<Method> _idAccessMethods;

  /**
   * name Access methods allow us to cache the methods that user have request us to call to set names.
   * Similar to _idAccessMethods
   * */
  protected List<Method> _nameAccessMethods;

  /**
   * recordCount is the number of records in the source of the -cached- number of records thats been
   * computed by the database.  When this number -does- not- match the _currentSortedPagedSourceDataList then we know there is some
   * sort of filter going on that has decreased the number of entries in the _currentSortedPagedSourceDataList.
   */
  private int _recordCount = -1;
  
  protected String _listId;
  
  private HttpServletRequest _request = null;
  
  private PagedListHelper _pagedListHelper = null;
  
  /**
   * Constructs an InventoryListHelper from a collection of objects to be listed. Uses defaults for recordCount, showAll and className.
   * @param collection Collection of items to list
   * @param initialSortCol Default initial sort column
   * @param initialSortDir Default initial sort direction
   * @param objectVar default objectVar to use when none is specified
   * @param itemIdAccessor One or more accessor methods, separated by '.'. A string result is used as the internal ID.
   * The internal ID is the ID used in the checkbox control.
   * @param itemNameAccessor One or more accessor methods, separated by '.'. A string result is used as the name.
   * @param request The Request Object
   */
  public InventoryListHelper(Collection<?> collection, String listId, String initialSortCol, String initialSortDir,
                             String objectVar, String itemIdAccessor, String itemNameAccessor, HttpServletRequest request)

  {
    this(collection, listId, initialSortCol, initialSortDir, objectVar, itemIdAccessor, itemNameAccessor, request, -1,
         false, "");
  }
  
  /**
   * Constructs an InventoryListHelper from a collection of objects to be listed.
   * @param collection Collection of items to list
   * @param initialSortCol Default initial sort column
   * @param initialSortDir Default initial sort direction
   * @param objectVar default objectVar to use when none is specified
   * @param itemIdAccessor One or more accessor methods, separated by '.'. A string result is used as the internal ID.
   * The internal ID is the ID used in the checkbox control.
   * @param itemNameAccessor One or more accessor methods, separated by '.'. A string result is used as the name.
   * @param request 
   * @param  className Class name, used as part of the session key base.
   */
  public InventoryListHelper(Collection<?> collection, String listId, String initialSortCol, String initialSortDir,
                             String objectVar, String itemIdAccessor, String itemNameAccessor, HttpServletRequest request,
                             int recordCount, boolean showAll, String className)
  {
    this(collection, listId, initialSortCol, initialSortDir, objectVar, itemIdAccessor, itemNameAccessor, request, 
          recordCount, showAll, className, null);
  }
  
  public InventoryListHelper(Collection<?> collection, String listId, String initialSortCol, String initialSortDir,
                             String objectVar, String itemIdAccessor, String itemNameAccessor, HttpServletRequest request,
                             int recordCount, boolean showAll, String className, PagingInfo pagingInfo)
  {
    _request = request;
    if(collection != null)
    {
      // A LazyLoadingList is kept as is so its lazy loading is preserved; any other collection is
      // copied, so sorting and paging never reorder the caller's collection.
      _sourceData = collection instanceof LazyLoadingList ? (LazyLoadingList) collection : new ArrayList(collection);
    }
    else
    {
      _sourceData = new ArrayList();
    }
    _listId = listId;
    // Session keys for the sort column and direction are built from this base, so two lists on one
    // page need different objectVar, className or listId values to keep their sort state apart.
    _sessionKeyBase = objectVar + className + listId;
    _currentSortedPagedSourceDataList = new ArrayList();
    _currentSortedPagedSourceDataListIt = null;
    _listData = new ArrayList();
    _columnMetaData = new LinkedHashMap();
    _tableMetaData = new ArrayList();
    _index = 0;
    _recordCount = recordCount;
    
    _idAccessMethods = new ArrayList();
    _nameAccessMethods = new ArrayList();
    // Accessor methods are resolved against the class of the first element only; every element
    // must share that class (or a subclass) or the cached Method.invoke calls fail and fall back
    // to the default value.
    Class c = _sourceData.isEmpty() ? null : _sourceData.get(0).getClass();
    cacheAccessMethods(c, itemIdAccessor, _idAccessMethods);
    cacheAccessMethods(c, itemNameAccessor, _nameAccessMethods);
    
    // The paging helper sees the size of the list as given; with a recordCount above -1 it can
    // page against a database total larger than the loaded list.
    _pagedListHelper = new PagedListHelper(pagingInfo, _sourceData.size(), recordCount, _sessionKeyBase, showAll,
                                            false, _request);
    
    // With a PagingInfo the data is taken as already sorted and paged by its source, so no
    // comparator is applied later and request or session sort values are ignored.
    if (pagingInfo != null)
    {
      _isSortedSourceData = true;

      _sortCol = pagingInfo.getSortCol();
      if (StringUtil.isEmpty(_sortCol))
      {
        _sortCol = initialSortCol;
      }

      _sortDir = pagingInfo.getSortDir();
      if (StringUtil.isEmpty(_sortDir))
      {
        _sortDir = initialSortDir;
      }
    }
    else 
    {
      // Without a PagingInfo the sort column and direction come from the request, then the
      // session, then the initial values, and are written back to the session.
      initializeSortCol(request, initialSortCol);
      initializeSortDir(request, initialSortDir);
    }
  }

  private void cacheAccessMethods(Class<?> c, String accessMethodNames, List<Method> methodList)
  {
    if(c == null || StringUtil.isEmpty(accessMethodNames))
    {
      return;
    }

    // Accessors are chained: for "getUser.getName" the second method is looked up on the return
    // type of the first and invoked on its result.
    StringTokenizer accessors = new StringTokenizer(accessMethodNames, ".");
    Method op;
    try
    {
      while (accessors.hasMoreTokens())
      {
        String accessor = accessors.nextToken();
        op = c.getMethod(accessor);
        methodList.add(op);
        c = op.getReturnType();
      }
    }
    catch (Exception e)
    {
      // A failed lookup keeps any methods already cached, so a later invoke may stop part way
      // along the chain and yield a non-String that maps to the default value.
      LogServiceFactory.getInstance().getDefaultLog().logError("Failed to look up methods specified in  " + accessMethodNames, e);
    }
  }

  /**
   * Returns current index of list item.
   * @return theIndex of the row we're we're currently visiting.
   */
  public int getCurrentIndex()
  {
    return _index;
  }

  /**
   * Returns true if there are more records to display.
   * @return boolean specifying if there are more rows to iterate over
   */
  public boolean hasMoreRows()
  {
    // Before the first getNextRow the iterator is null, so this is true for any non-empty source
    // even if no page will be produced; an empty source always reports no rows.
    return (_currentSortedPagedSourceDataListIt == null || _currentSortedPagedSourceDataListIt.hasNext())
           && (_sourceData.size() > 0);
  }

  /**
   * returns the object at index postion index 0
   * @return the object at index postion index 0
   */
  public Object getFirstRow()
  {
    Object result = null;

    if(_sourceData.size() > 0)
    {
      result = _sourceData.get(0);
    }

    return result;
  }

  /**
   * Returns the next row, scrolling the internal structure.
   * @return The next row
   */
  public Object getNextRow()
  {
    Object result = null;

    // No row is produced until at least one column has been registered, because sorting needs the
    // column comparators to be known first.
    if (_columnMetaData.size() > 0)
    {
      if(_currentSortedPagedSourceDataListIt == null)
      {
        // Sorting and paging happen lazily on the first row request, after all column metadata has
        // been added, so the sort column can be matched to a comparator.
        sortAndPageCollection();
        _currentSortedPagedSourceDataListIt =  _currentSortedPagedSourceDataList.iterator();
      }

      if (_currentSortedPagedSourceDataListIt.hasNext())
      {
        result = _currentSortedPagedSourceDataListIt.next();
      }

      // The row being built is committed only when the next one starts; the last row is committed
      // by getListData.
      if (_currentRow != null)
      {
        _listData.add(_currentRow);
        ++_index;
      }

      //Each row keeps its own copy of the column metadata map, so later
      //changes to _columnMetaData do not affect rows already created.
      Map<String, ListElementMetadata> copy = new LinkedHashMap();
      for(Map.Entry<String, ListElementMetadata> entry: _columnMetaData.entrySet())
      {
        copy.put(entry.getKey(), entry.getValue());
      }
      _tableMetaData.add(copy);

      // After the last element this still creates a row for a null object; in this class it holds
      // only default values, so callers must stop when hasMoreRows is false.
      _currentRow = createNewRow(result);
    }

    return result;
  }

  public String getSessionKeyBase()
  {
    return _sessionKeyBase;
  }

  protected List<String> createNewRow(Object obj)
  {
    List<String> newRow = new ArrayList();
    // The first four slots are reserved: id value (defaulting to the row index), name value,
    // checkbox id and row class; column data starts at CURRENT_ROW_BEGIN_UI_DATA_INDEX.
    newRow.add(CURRENT_ROW_ACCESSIBLE_DND_VALUE1_INDEX, invokeCachedMethods(obj, _idAccessMethods, String.valueOf(_index)));
    newRow.add(CURRENT_ROW_ACCESSIBLE_DND_VALUE2_INDEX, invokeCachedMethods(obj, _nameAccessMethods, ""));
    newRow.add(CURRENT_ROW_CHECKBOX_ID, "");
    newRow.add(CURRENT_ROW_CLASS_NAME, "");
    return newRow;
  }

  protected String invokeCachedMethods(Object initialTarget, List<Method> cachedMethods, String defaultValue)
  {
    if(defaultValue == null)
    {
      defaultValue = "";
    }
    // A null object, an empty accessor chain, or a chain that does not end in a String all yield
    // the default value.
    if (initialTarget == null || cachedMethods.isEmpty())
    {
      return defaultValue;
    }

    Object target = initialTarget;
    for(Method method : cachedMethods)
    {
      try
      {
        // A failed call leaves target unchanged, so the next method in the chain is invoked on the
        // previous result.
        target = method.invoke(target);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().getDefaultLog().logError("Failed to invoke cached methods", e);
      }
    }
    return target instanceof String ? (String) target : defaultValue;
  }

  /**
   *Sorts the source data and pages it into the current list.
   */
   private void sortAndPageCollection()
   {
    if (_isSortedSourceData)
    {
      // Data is already sorted
      if (_sourceData.size() > _pagedListHelper.getResultsPerPage())
      {
        _currentSortedPagedSourceDataList = _sourceData.subList(0, _pagedListHelper.getResultsPerPage());
      }
      else
      {
        _currentSortedPagedSourceDataList = _sourceData;
      }

      return;
    }

    if (StringUtil.notEmpty(_sortCol))
    {
      // Try to find column to sort by
      for (ListElementMetadata meta : _columnMetaData.values())
      {
        String columnName = meta.getName();
        Comparator comparator = meta.getComparator();

        if (comparator != null && _sortCol.equals(columnName))
        {
          // Any direction other than exactly "ASCENDING" sorts descending.
          if (_sortDir.equals("ASCENDING"))
          {
            Collections.sort(_sourceData, BaseComparator.convertToBaseComparator(comparator));
          }
          else
          {
            Collections.sort(_sourceData, new ReverseComparator(comparator));
          }
          // Only the first matching column with a comparator is used; columns without a comparator
          // are skipped even when their name matches.
          break;
        }
      }
    }


    // A record count equal to the page size means the source holds exactly one page, so it is used
    // whole without slicing.
    if(_recordCount > -1 && _recordCount == _pagedListHelper.getResultsPerPage())
    {
      //if _recordCount got set and it equals _pagedListHelper.getResultsPerPage() then that means
      //we only have one page so dont bother making the page
      _currentSortedPagedSourceDataList = _sourceData;
      return;
    }

    int size = _sourceData.size();
    // The end index is clamped to the list size; for start 20, 25 per page and 32 items the slice
    // is 20 to 32.
    int endIndex = _pagedListHelper.getStartIndex() + _pagedListHelper.getResultsPerPage();
    if (size < endIndex)
    {
      endIndex = size;
    }

    _currentSortedPagedSourceDataList = _sourceData.subList(_pagedListHelper.getStartIndex(), endIndex);
   }

  /**
   * Adds column meta information to column meta data map.
   * @param metaData Column meta information.
   */
  @Override
  public void addColumnMetadata(ListElementMetadata metaData)
  {
    // Columns are keyed by name in insertion order, so re-adding a name replaces its metadata but
    // keeps its original position.
    _columnMetaData.put(metaData.getName(), metaData);
  }

  /**
   *
   * Adds a string value to the current row.
   * @param cellData value to add
   */
  @Override
  public void addColumnDataToCurrentRow(String cellData)
  {
    if (_currentRow != null)
    {
      // Cells are appended after the four reserved slots in column order, which
      // currentRowShowsCheckboxOrRadio relies on to find the checkbox cell.
      _currentRow.add(cellData);
    }
  }


  /**
   * This method will return the list column header meta data, if all rows have been processed, otherwise will
   * simply return null.
   * @return List of column header meta data.
   */
  public List<ListElementMetadata> getColumnHeaderMetadata()
  {
    List<ListElementMetadata> result = null;
    // Metadata is only returned once iteration is finished, when every column is known; before
    // that the result is null.
    if (!hasMoreRows())
    {
      result = new ArrayList(_columnMetaData.size());
        result.addAll(_columnMetaData.values());
    }
    return result;
  }

  /**
   * This method will return the row meta data, if all rows have been processed, otherwise will
   * simply return null.
   * @return The list of row meta data.
   */
  public List<List<ListElementMetadata>> getColumnMetadata()
  {
    List<List<ListElementMetadata>> result = null;
    if (!hasMoreRows())
    {
      result = new ArrayList(_tableMetaData.size());
      for (Map<String, ListElementMetadata> rowMap : _tableMetaData)
      {
        List<ListElementMetadata> rowResult = new ArrayList(_columnMetaData.size());
        // Each row's snapshot reflects the columns registered at the time that row was started, so
        // early rows can list fewer columns than later ones.
        rowResult.addAll(rowMap.values());
        result.add(rowResult);
      }
    }
    return result;
  }

  /**
   * This method will return the list data, if all rows have been processed, otherwise will
   * simply return null.
   * @return The list data.
   */
  public List<List<String>> getListData()
  {
    List<List<String>> result = null;
    if (!hasMoreRows())
    {
      // Commits the last row that getNextRow would otherwise never add; clearing it keeps a second
      // call from adding it twice.
      if (_currentRow != null)
      {
        _listData.add(_currentRow);
        _currentRow = null;
      }
      result = _listData;
    }
    return result;
  }

  /**
   * Whether current row has checkbox or radio column
   *
   * @return Whether current row has checkbox or radio column
   */
  public boolean currentRowShowsCheckboxOrRadio()
  {
    if (_currentRow != null)
    {
      int index = 0;
      // Only the first checkbox or radio column is checked; its cell sits at the reserved slot
      // count plus the column's position, e.g. position 2 maps to cell 6.
      for (ListElementMetadata metaData : _columnMetaData.values())
      {
        if ((metaData.getType() == ListElementMetadata.Type.CHECKBOX) ||
            (metaData.getType() == ListElementMetadata.Type.RADIO))
        {
          int desired_column = CURRENT_ROW_BEGIN_UI_DATA_INDEX + index;

          if(desired_column >= _currentRow.size())
          {
            return false;
          }

          String checkboxRadioDataValue = _currentRow.get(desired_column);
          
          if (StringUtil.isEqual("", checkboxRadioDataValue))
          {
            return false;
          }
          return true;
        }
        index++;
      }
    }
    return false;
  }
  
  /**
   * Indicates whether calling page is currently in Show All mode.
   * @return True if we are currently in Show All mode
   */
  public boolean getShowAll()
  {
    return _pagedListHelper.getShowAll();
  }
  
  public boolean updateResultsPerPage(int pagingMax, int showAllMax)
  {
    // Re-paging only when the page size changed avoids re-sorting for no effect.
    boolean changed = _pagedListHelper.updateResultsPerPage(pagingMax, showAllMax);
    if(changed)
    {
      sortAndPageCollection();
    }
    return changed;
  }
  
  private String initializeSortCol(HttpServletRequest request, String initialSortCol)
  {
    String sortCol = UrlUtil.getRequestParameter(request, "sortCol");
    String sessionKey = _sessionKeyBase + "sortCol";
    if (StringUtil.notEmpty(sortCol))
    {
      _sortCol = sortCol;
    }
    else
    {
      _sortCol =
          UserDataServiceFactory.getInstance().getString(sessionKey, UserDataService.Scope.TEMPORARY,
              initialSortCol);
    }
    UserDataServiceFactory.getInstance().setStringIgnoreError(sessionKey, _sortCol,
        UserDataService.Scope.TEMPORARY);

    return _sortCol;
  }
  
  private String initializeSortDir(HttpServletRequest request, String initialSortDir)
  {
    String sortDir = UrlUtil.getRequestParameter(request, "sortDir");
    String sessionKey = _sessionKeyBase + "sortDir";
    if (StringUtil.notEmpty(sortDir))
    {
      _sortDir = sortDir;
    }
    else
    {
      _sortDir =
          UserDataServiceFactory.getInstance().getString(sessionKey, UserDataService.Scope.TEMPORARY,
              initialSortDir);
    }

    UserDataServiceFactory.getInstance().setStringIgnoreError(sessionKey, _sortDir,
        UserDataService.Scope.TEMPORARY);


    return _sortDir;
  }
  
  /**
   * This method inserts paging parameters into a URL string.  If a sortCol is already set, it's added as well.
   * @param url the base URL that's going to have the paging parameters
   * @param request The Request Object
   * @param includePageParameters specify whether to include paging parameters in the returned URL
   * @return The updated URL
   */
  public String getListUrl(String url, HttpServletRequest request, boolean includePageParameters)
  {
    HashMap<String, String> replaceParams = new HashMap<String, String>();
    replaceParams.put("sortDir", _sortDir);

    if (StringUtil.notEmpty(_sortCol))
    {
      replaceParams.put("sortCol", _sortCol);
    }
    return _pagedListHelper.getListUrl(url, request, replaceParams, includePageParameters);
  }
  
  public static String updateParameterInUrl(String url, String key, String value, boolean encode)
  {
    return UrlUtil.updateParameterInUrl(url, key, value, encode);
  }
  
  public static String removeParametersFromUrl(String url, String[] keys)
  {
    return UrlUtil.removeParametersFromUrl(url, keys);
  }
  
	/**
	 * Return a filtered list of ListActionBarRenderer. Filter criteria is based on ListActionItem.minSelect
	 * value.
	 * 
   * @param renderers object to be filtered
   * @return the results of a filtered ListActionBarRenderer object
   */
  public ListActionBarRenderer filterListActionBarRenderer(ListActionBarRenderer renderers)  {
    if(null == renderers){
      return null;
    }
    List<BaseRenderer> actionBarRenderers = renderers.getListItemOrMenuRenderers();
    if(null == actionBarRenderers || (actionBarRenderers.isEmpty())){
      return renderers;
    }
    
    List<BaseRenderer> filteredList = new ArrayList<BaseRenderer>();
    
    for(BaseRenderer renderer: actionBarRenderers){
      if(renderer instanceof ListActionItemRenderer){
        ListActionItemRenderer itemRenderer = (ListActionItemRenderer)renderer;
        // Actions needing no selection stay, so the bar remains usable when the list has no
        // selectable items.
        if(itemRenderer.getItem().getMinSelected() == 0){
          filteredList.add(renderer);
        }
      } else if(renderer instanceof ListActionMenuRenderer){
        //keep the menu if any of its ListActionItems has a minSelect of 0
        ListActionMenuRenderer menuRenderer = (ListActionMenuRenderer)renderer;
        List<ListActionItem> actionItems = menuRenderer.getItems();
        for(ListActionItem item: actionItems){
          if(item.getMinSelected() == 0){
            // The contains check keeps a menu from being added once per qualifying item.
            if(!filteredList.contains(renderer)){
              filteredList.add(renderer);
            }
            
          }
        }
      }
    }
    return new ListActionBarRenderer(filteredList);
  }

  public int getCollectionSize()
  {
    return _pagedListHelper.getCollectionSize();
  }

  public int getResultsPerPage()
  {
    return _pagedListHelper.getResultsPerPage();
  }
  
  public int getDesiredResultsPerPage()
  {
    return _pagedListHelper.getDesiredResultsPerPage();
  }
  
  public String getSortCol()
  {
    return _sortCol;
  }
  
  public String getSortDir()
  {
    return _sortDir;
  }
  
  public int getStartIndex()
  {
    return _pagedListHelper.getStartIndex();
  }
  
  public int getPageIndex()
  {
    return _pagedListHelper.getPageIndex();
  }

  /**
   * Set count of records. It is used in case a filter is applied to source data.
   * @param recordCount used number of records in the current filters
   */
  public void setRecordCount(int recordCount)
  {
    _recordCount = recordCount;
  }

  /**
   *Sets id stored in a row that is used to populate checkbox id
   *@param id value to be put in the row that is used to populate checkbox id.
   */
  @Override
  public void setCheckboxId(String id)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_CHECKBOX_ID, id);
    }
  }
  
  /**
   * Handle errors when user provided a page value which
   * is larger than the max page size allowed.
   * 
   * @param request HTML request
   * @param pagingInfo PagingInfo object tracking paging information
   * @param isShowAll indicates current show All mode
   * @deprecated
   */
  @Deprecated
  public static void handleMaxPageResultsLimitExceed(HttpServletRequest request,
                                                        PagingInfo pagingInfo,
                                                        boolean isShowAll)
  {
    ReceiptOptions ro = InlineReceiptUtil.getReceiptFromRequest(request);
    if (ro == null)
    {
      ro = new ReceiptOptions();
      // A fresh receipt is attached to the request so the error message added below is shown with
      // it.
      InlineReceiptUtil.addReceiptToRequest(ro);
    }
    handleMaxPageResultsLimitExceed(ro, pagingInfo, isShowAll);
  }
  
  /**
   * Handle errors when user provided a page value which
   * is larger than the max page size allowed.
   * 
   * @param ro receipt to add the error message to
   * @param pagingInfo PagingInfo object tracking paging information
   * @param isShowAll indicates current show All mode
   * @deprecated
   */
  @Deprecated
  public static void handleMaxPageResultsLimitExceed(ReceiptOptions ro,
                                                        PagingInfo pagingInfo,
                                                        boolean isShowAll)
  {
    if (!isShowAll)
    {
      // Outside Show All, the page size is reset to the default; in Show All mode, Show All is
      // turned off instead.
      ro.addErrorMessage(BundleManagerFactory.getInstance().getBundle(COMMON_BUNDLE).getString
            (COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT, new Object[] { PagingInfo.getPageResultsMaxSize() }));
      pagingInfo.setDefaultResultsPerPage();
    }
    else
    {
      ro.addErrorMessage(BundleManagerFactory.getInstance().getBundle(COMMON_BUNDLE).getString
          (COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT_SHOW_ALL, new Object[] { PagingInfo.getPageResultsMaxSize() }));
      pagingInfo.setShowAll(false);
    }
  }
  
  /**
   *Sets the class name stored in a row that is used to populate class attribute
   *@param className value to be put in the row that is used to populate dynamic list tr's class attribute.
   */
  @Override
  public void setTrClass(String className)
  {
    if (_currentRow != null)
    {
      // A null class name is stored as an empty string so the row never holds null in this slot.
      _currentRow.set(CURRENT_ROW_CLASS_NAME, className == null ? "" : className);
    }
  }
  
  public PagedListHelper getPagedListHelper()
  {
    return _pagedListHelper;
  }
}
