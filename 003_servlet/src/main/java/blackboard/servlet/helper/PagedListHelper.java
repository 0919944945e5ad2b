package blackboard.servlet.helper;

import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.servlet.util.PagingInfo;
import blackboard.util.UrlUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The paging of a list page: which page is shown and how many rows a page has. It reads the request
 * parameters startIndex, numResults and showAll; without them the page size the user chose for this
 * list before (kept in the user's data under the list's key) or the source's paging applies.
 */
public class PagedListHelper
{
  public static final String START_INDEX_PARAM = "startIndex";
  public static final String NUM_RESULTS_PARAM = "numResults";
  public static final String SHOW_ALL_PARAM = "showAll";

  private final int _collectionSize;
  private final int _recordCount;
  private final String _sessionKeyBase;
  private final boolean _persistPageSize;
  private int _desiredResultsPerPage;
  private int _resultsPerPage;
  private int _startIndex;
  private boolean _showAll;

  /**
   * @param pagingInfo the source's paging, or null when the whole list is loaded
   * @param collectionSize the number of loaded rows
   * @param recordCount the number of rows at the source when it pages itself, -1 otherwise
   * @param sessionKeyBase key of the list, under which the chosen page size is remembered
   * @param showAll true to show all rows unless the request says otherwise
   * @param persistPageSize true to remember the page size across sessions, false for this session
   * @param request the current request
   */
  public PagedListHelper(PagingInfo pagingInfo, int collectionSize, int recordCount, String sessionKeyBase,
                         boolean showAll, boolean persistPageSize, HttpServletRequest request)
  {
    // These fields must be set before anything below, because pageSizeKey(), scope() and
    // computePaging() read them.
    _collectionSize = collectionSize;
    _recordCount = recordCount;
    _sessionKeyBase = sessionKeyBase;
    _persistPageSize = persistPageSize;

    int defaultSize = pagingInfo != null ? pagingInfo.getResultsPerPage() : PagingInfo.DEFAULT_RESULTS_PER_PAGE;
    // Page size precedence: the numResults parameter, then the stored choice, then the source's or
    // default size. An unparsable value falls through to the next one.
    String stored = UserDataServiceFactory.getInstance().getString(pageSizeKey(), scope(), null);
    _desiredResultsPerPage = parse(request.getParameter(NUM_RESULTS_PARAM), parse(stored, defaultSize));
    // An out-of-range value goes to the default rather than to the nearest limit, e.g.
    // numResults=0.
    if (_desiredResultsPerPage < 1 || _desiredResultsPerPage > PagingInfo.getPageResultsMaxSize())
    {
      _desiredResultsPerPage = PagingInfo.DEFAULT_RESULTS_PER_PAGE;
    }
    // Stored only when the request names a size. The stored value is the checked one, so a
    // rejected size stores the default.
    if (request.getParameter(NUM_RESULTS_PARAM) != null)
    {
      UserDataServiceFactory.getInstance().setStringIgnoreError(pageSizeKey(), String.valueOf(_desiredResultsPerPage),
                                                                scope());
    }
    String showAllParam = request.getParameter(SHOW_ALL_PARAM);
    // Precedence: request parameter, then the source's paging, then the argument. Any parameter
    // value other than "true" (in any case) means false.
    _showAll = showAllParam != null ? Boolean.parseBoolean(showAllParam)
                                    : (pagingInfo != null ? pagingInfo.getShowAll() : showAll);
    int start = parse(request.getParameter(START_INDEX_PARAM), pagingInfo != null ? pagingInfo.getStartIndex() : 0);
    // A negative start becomes 0; computePaging() then aligns it to a page.
    _startIndex = Math.max(0, start);
    computePaging();
  }

  private String pageSizeKey()
  {
    // The same key serves both scopes; the scope decides whether the choice outlives the session.
    return "pagedList.numResults." + _sessionKeyBase;
  }

  private UserDataService.Scope scope()
  {
    return _persistPageSize ? UserDataService.Scope.PERMANENT : UserDataService.Scope.TEMPORARY;
  }

  private static int parse(String s, int defaultValue)
  {
    if (s == null)
    {
      return defaultValue;
    }
    try
    {
      return Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  private void computePaging()
  {
    int size = getCollectionSize();
    // In "show all" mode one page holds every row. It is at least 1 so an empty list never divides
    // by zero.
    _resultsPerPage = _showAll ? Math.max(size, 1) : _desiredResultsPerPage;
    if (_showAll || _startIndex >= size)
    {
      // A start past the end moves to the last page: 45 rows, 20 per page gives (44 / 20) * 20 =
      // 40.
      _startIndex = _showAll || size == 0 ? 0 : ((size - 1) / _resultsPerPage) * _resultsPerPage;
    }
    else
    {
      // Rounds down to a page boundary: start 25, 20 per page gives 20.
      _startIndex = (_startIndex / _resultsPerPage) * _resultsPerPage;
    }
  }

  /**
   * @return the number of rows of the whole list (the source's count when it pages itself)
   */
  public int getCollectionSize()
  {
    // A record count of -1 means the source does not page itself, so the loaded rows are the whole
    // list.
    return _recordCount > -1 ? _recordCount : _collectionSize;
  }

  /**
   * @return the rows of the page shown (all rows in "show all" mode)
   */
  public int getResultsPerPage()
  {
    return _resultsPerPage;
  }

  /**
   * @return the page size the user chose, also while all rows are shown
   */
  public int getDesiredResultsPerPage()
  {
    return _desiredResultsPerPage;
  }

  public int getStartIndex()
  {
    return _startIndex;
  }

  /**
   * @return the number of the page shown, from 0
   */
  public int getPageIndex()
  {
    return _resultsPerPage < 1 ? 0 : _startIndex / _resultsPerPage;
  }

  public boolean getShowAll()
  {
    return _showAll;
  }

  /**
   * Applies the page size limits of the page: a page size above pagingMax goes back to the default,
   * and "show all" is turned off when the list has more than showAllMax rows.
   *
   * @return true when the paging changed
   */
  public boolean updateResultsPerPage(int pagingMax, int showAllMax)
  {
    int oldSize = _resultsPerPage;
    int oldStart = _startIndex;
    boolean oldShowAll = _showAll;
    // A limit of 0 or less means no limit. A size above the limit becomes the default, or the
    // limit itself when that is smaller. The new size is not written back to the user's data.
    if (pagingMax > 0 && _desiredResultsPerPage > pagingMax)
    {
      _desiredResultsPerPage = Math.min(PagingInfo.DEFAULT_RESULTS_PER_PAGE, pagingMax);
    }
    // "Show all" stays on when showAllMax is 0 or less.
    if (_showAll && showAllMax > 0 && getCollectionSize() > showAllMax)
    {
      _showAll = false;
    }
    computePaging();
    // Compares the page size in use, not the desired one, so a desired size reduced while all rows
    // are shown returns false.
    return oldSize != _resultsPerPage || oldStart != _startIndex || oldShowAll != _showAll;
  }

  /**
   * @param url the list page's URL
   * @param request the current request
   * @param replaceParams parameters to set in the URL (e.g. sortCol, sortDir)
   * @param includePageParameters true to also set startIndex, numResults and showAll
   * @return the URL with the parameters set
   */
  public String getListUrl(String url, HttpServletRequest request, Map<String, String> replaceParams,
                           boolean includePageParameters)
  {
    String result = url;
    if (replaceParams != null)
    {
      for (Map.Entry<String, String> e : replaceParams.entrySet())
      {
        // A null value is skipped and leaves that parameter of the URL as it was.
        if (e.getValue() != null)
        {
          result = UrlUtil.updateParameterInUrl(result, e.getKey(), e.getValue(), true);
        }
      }
    }
    if (includePageParameters)
    {
      result = UrlUtil.updateParameterInUrl(result, START_INDEX_PARAM, String.valueOf(_startIndex), true);
      // Writes the desired size, not the current one, so links keep the user's page size while all
      // rows are shown.
      result = UrlUtil.updateParameterInUrl(result, NUM_RESULTS_PARAM, String.valueOf(_desiredResultsPerPage), true);
      result = UrlUtil.updateParameterInUrl(result, SHOW_ALL_PARAM, String.valueOf(_showAll), true);
    }
    return result;
  }
}
