/*
 * Package-private bean of paging values: limit, offset and count are ints that start at 0, and the
 * next and previous page strings start null; setters store values unchecked.
 */
package blackboard.platform.localizationservice;

class Paging
{

  private int _limit;
  private int _offset;
  /**
   * Held as opaque strings; nothing in this class parses or builds them.
   */
  private String _nextPage;
  private String _previousPage;
  private int _count;

  public int getLimit()
  {
    return _limit;
  }

  public void setLimit(int limit)
  {
    _limit = limit;
  }

  public int getOffset()
  {
    return _offset;
  }

  public void setOffset(int offset)
  {
    _offset = offset;
  }

  public String getNextPage()
  {
    return _nextPage;
  }

  public void setNextPage(String nextPage)
  {
    _nextPage = nextPage;
  }

  public String getPreviousPage()
  {
    return _previousPage;
  }

  public void setPreviousPage(String previousPage)
  {
    _previousPage = previousPage;
  }

  public int getCount()
  {
    return _count;
  }

  public void setCount(int count)
  {
    _count = count;
  }

}
