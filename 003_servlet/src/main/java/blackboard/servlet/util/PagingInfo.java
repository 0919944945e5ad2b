package blackboard.servlet.util;

import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Paging of a list whose source pages (and sorts) the data itself, e.g. a database query: the first
 * row shown, the page size, "show all", and the sort column and direction.
 */
public class PagingInfo
{
  /** Rows per page unless the user chose otherwise. */
  public static final int DEFAULT_RESULTS_PER_PAGE = 25;

  /** Setting of the largest page size (and "show all" size) a user may ask for. */
  public static final String MAX_SIZE_PROPERTY = "bbconfig.paging.max.results";

  private static final int DEFAULT_MAX_SIZE = 1000;

  private int _startIndex;
  /**
   * 25 unless the full constructor or a setter changes it.
   */
  private int _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;
  private boolean _showAll;
  private String _sortCol;
  private String _sortDir;

  public PagingInfo()
  {
  }

  public PagingInfo(int startIndex, int resultsPerPage, boolean showAll, String sortCol, String sortDir)
  {
    // Stored as given; unlike setStartIndex, a negative start is not raised to 0.
    _startIndex = startIndex;
    _resultsPerPage = resultsPerPage;
    _showAll = showAll;
    _sortCol = sortCol;
    _sortDir = sortDir;
  }

  /**
   * @return the largest page size a user may ask for (setting bbconfig.paging.max.results, default
   *         1000)
   */
  public static int getPageResultsMaxSize()
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(MAX_SIZE_PROPERTY);
    try
    {
      // Read on every call. Surrounding spaces are trimmed, so " 500 " gives 500; a missing or
      // non-numeric value gives 1000.
      return value == null ? DEFAULT_MAX_SIZE : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return DEFAULT_MAX_SIZE;
    }
  }

  public int getStartIndex()
  {
    return _startIndex;
  }

  public void setStartIndex(int startIndex)
  {
    // A negative start becomes 0, e.g. -25 gives 0.
    _startIndex = Math.max(0, startIndex);
  }

  public int getResultsPerPage()
  {
    return _resultsPerPage;
  }

  public void setResultsPerPage(int resultsPerPage)
  {
    // Stored as given, not limited to getPageResultsMaxSize.
    _resultsPerPage = resultsPerPage;
  }

  /**
   * Goes back to the default page size.
   */
  public void setDefaultResultsPerPage()
  {
    _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;
  }

  public boolean getShowAll()
  {
    return _showAll;
  }

  public void setShowAll(boolean showAll)
  {
    _showAll = showAll;
  }

  public String getSortCol()
  {
    return _sortCol;
  }

  public void setSortCol(String sortCol)
  {
    _sortCol = sortCol;
  }

  public String getSortDir()
  {
    return _sortDir;
  }

  public void setSortDir(String sortDir)
  {
    _sortDir = sortDir;
  }
}
