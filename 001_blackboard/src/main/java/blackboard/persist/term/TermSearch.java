package blackboard.persist.term;

import blackboard.db.DbUtil;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.term.Term;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged search over terms (table term). Parameters are ANDed; they are turned into the WHERE clause
 * when the query builds its SQL, so they must be added before the search runs.
 */
public class TermSearch extends BaseSearch
{
  /** Sort by term name (the default). */
  public static final String NAME_SORT = "name";

  /** Sort by start date. */
  public static final String START_DATE_SORT = "startDate";

  /** Sort by end date. */
  public static final String END_DATE_SORT = "endDate";

  /** The searchable attributes of a term. */
  public enum SearchKey
  {
    /**
     * Each key carries its column in table term; the where clause prefixes that column with alias
     * t.
     */
    Name("name"),
    Description("description"),
    IsAvailable("available_ind");

    private final String _column;

    SearchKey(String column)
    {
      _column = column;
    }

    String getColumn()
    {
      return _column;
    }
  }

  /**
   * The inner query reads this list each time it builds its where clause; parameters are ANDed in
   * the order they were added.
   */
  private final List<SearchParameter> _params = new ArrayList<SearchParameter>();

  /**
   * Non-paged search sorted by name.
   */
  public TermSearch()
  {
    _query = new TermSearchQuery();
    // A non-paged search returns every matching row.
    _query.setUsePaging(false);
    _query.setSort(NAME_SORT);
    _query.setAscending(true);
  }

  /**
   * Paged search.
   *
   * @param currentPage page to load
   * @param pageSize rows per page
   * @param sort one of the *_SORT constants; anything else sorts by name
   * @param ascending sort direction
   */
  public TermSearch(int currentPage, int pageSize, String sort, boolean ascending)
  {
    _query = new TermSearchQuery();
    _query.setUsePaging(true);
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    // The sort is stored as given; generateOrderByClause sorts by name for any other value, null
    // included.
    _query.setSort(sort);
    _query.setAscending(ascending);
  }

  /**
   * @param param a criterion that the terms must meet
   */
  public void addParameter(SearchParameter param)
  {
    _params.add(param);
  }

  /**
   * @return the query that a loader runs
   */
  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  /**
   * @return the number of terms that the search matches, ignoring paging (after it has run)
   */
  public int getRowCount()
  {
    return getTotalCount();
  }

  /**
   * The query over table term.
   */
  protected class TermSearchQuery extends AbstractSearchQuery
  {
    private static final String ALIAS = "t";

    private DbObjectMap getMap()
    {
      // The same map supplies both the select list and the unmarshaller, so columns and reads stay
      // aligned.
      return AnnotationMappingFactory.getMap(Term.class);
    }

    @Override
    public String generateSelectColumns()
    {
      return "select " + getMap().getSelectColumnListSql(ALIAS);
    }

    @Override
    protected String generateFromClause()
    {
      return " from term " + ALIAS;
    }

    @Override
    public String generateWhereClause()
    {
      // The row_status = 0 condition is always present, so every parameter can start with AND.
      StringBuilder sql = new StringBuilder(" where ").append(ALIAS).append(".row_status = 0 ");
      for (SearchParameter param : _params)
      {
        sql.append(" AND ");
        String column = ALIAS + "." + param.getKey().getColumn();
        Object value = param.getValue();
        // A parameter with a null operator throws NullPointerException here.
        switch (param.getOperator())
        {
          case Like:
          case StartsWith:
          case Contains:
            // String.valueOf turns a null value into the text "null" before matching.
            appendCaseInsensitiveLike(sql, column, String.valueOf(value), param.getOperator());
            break;
          default:
            // Placeholders and addParameter calls must stay in the same order, because values are
            // bound by position.
            sql.append(column).append(" = ? ");
            if (value instanceof Boolean)
            {
              // A Boolean, such as the IsAvailable value, goes through DbUtil.booleanToYN before
              // it is bound.
              addParameter(DbUtil.booleanToYN((Boolean) value));
            }
            else if (value instanceof String)
            {
              // Strings still pass through the operator's formatValue, even with an equality
              // comparison.
              addParameter(param.getOperator().formatValue((String) value));
            }
            else
            {
              addParameter(value);
            }
        }
      }
      return sql.toString();
    }

    @Override
    protected String generateOrderByClause()
    {
      String column;
      if (START_DATE_SORT.equals(getSort()))
      {
        column = "start_date";
      }
      else if (END_DATE_SORT.equals(getSort()))
      {
        column = "end_date";
      }
      else
      {
        column = "name";
      }
      // Ascending adds no keyword; descending appends " desc".
      return " order by " + ALIAS + "." + column + (isAscending() ? "" : " desc");
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // Reads use the same alias as generateSelectColumns.
      return getMap().getUnmarshaller(ALIAS);
    }
  }

  /**
   * One criterion of the search.
   */
  public static class SearchParameter
  {
    private final SearchKey _key;
    private final Object _value;
    private final SearchOperator _op;

    public SearchParameter(SearchKey key, Object value, SearchOperator op)
    {
      _key = key;
      _value = value;
      _op = op;
    }

    public SearchKey getKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }

    public SearchOperator getOperator()
    {
      return _op;
    }
  }
}
