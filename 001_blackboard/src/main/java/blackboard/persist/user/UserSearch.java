package blackboard.persist.user;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Paged search over users. The set* methods add search parameters; the flags (enroll search,
 * entitlement check, enabled only, public only) narrow the result further. Parameters are turned
 * into SQL only when the query runs.
 */
public class UserSearch extends BaseSearch
{
  /** Entitlement a user needs in a shared domain to see other users. */
  public static final String USER_VIEW_ENTITLEMENT = "system.user.VIEW";

  /** Sort used when no other sort is given. */
  public static final String DEFAULT_SORT = "UserName";

  /** Table alias of users in the generated SQL. */
  public static final String TABLE_ALIAS = "u";

  /**
   * The keys a search can be made on. The name keys select a user column; the others mark a kind
   * of search.
   */
  public enum SearchKey
  {
    /**
     * Order matters: isNameKey treats every key up to StudentId as a column name. A new name key
     * must go before StudentId, and a new kind of search after it.
     */
    GivenName, FamilyName, UserName, Email, OtherName, MiddleName, Title, Suffix, StudentId,
    SystemRole, Enrollment, LoginDate, Activity, Entitlement;

    /** @return true for the keys that name a user column. */
    public boolean isNameKey()
    {
      // For example, Title (ordinal 6) is at most StudentId (8) and counts as a name key;
      // SystemRole (9) does not.
      return ordinal() <= StudentId.ordinal();
    }
  }

  /**
   * getParams returns this list itself, so a caller's changes to it show up the next time the SQL
   * is built.
   */
  protected final List<SearchParameter> _params = new ArrayList<SearchParameter>();

  /**
   * This map affects only the select list and the unmarshaller; the from, where and order-by parts
   * always use UserDbMap.MAP.
   */
  private DbObjectMap _map = UserDbMap.MAP;
  private boolean _enrollSearch;
  private boolean _checkSysRoleEntitlement;
  private boolean _onlyShowEnabled;
  private boolean _publicInfoOnly;
  private boolean _excludeUsersWithHiddenEmail;

  /**
   * Non-paged search sorted by user name.
   */
  public UserSearch()
  {
    _query = new UserSearchQuery();
    _query.setUsePaging(false);
    _query.setSort(DEFAULT_SORT);
    _query.setAscending(true);
  }

  /**
   * Paged search.
   *
   * @param currentPage the page to return
   * @param pageSize rows per page
   * @param sortCol the mapping name to sort on; empty sorts by user name
   * @param sortDir "ASCENDING" sorts ascending, any other non-empty value descending
   */
  public UserSearch(int currentPage, int pageSize, String sortCol, String sortDir)
  {
    _query = new UserSearchQuery();
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    _query.setUsePaging(true);
    // A null or empty direction means ascending. Otherwise only the exact text "ASCENDING" does;
    // "ascending" sorts descending.
    _query.setAscending(StringUtil.isEmpty(sortDir) || sortDir.equals("ASCENDING"));
    // The name is checked only when the order-by clause is built, and an unknown mapping name
    // falls back to user name there.
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : DEFAULT_SORT);
  }

  /** @return the number of users the search matches, ignoring paging */
  @Override
  public int getTotalCount()
  {
    // This only delegates to BaseSearch.
    return super.getTotalCount();
  }

  /** @return the query that runs this search. */
  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  /** Adds a search parameter. */
  public void addParameter(SearchParameter param)
  {
    _params.add(param);
  }

  /** @return the parameters added so far. */
  public List<SearchParameter> getParams()
  {
    return _params;
  }

  /** Searches on one of the name keys. */
  public void setNameParameter(SearchKey key, SearchOperator operator, String value)
  {
    addParameter(new SearchParameter(key, value, operator));
  }

  /** Restricts the search to users whose system role is one of the given role names. */
  public void setRoleParameter(List<String> roles)
  {
    // The roles are copied, so changing the caller's list afterwards does not change the search. A
    // null list throws NullPointerException here.
    addParameter(new SearchParameter(SearchKey.SystemRole, new ArrayList<String>(roles), SearchOperator.Equals));
  }

  /**
   * Compares the number of a user's enrollments with value.
   *
   * @param forCourseLevel true counts courses, false organizations, null both
   */
  public void setEnrollmentParameter(int value, SearchOperator operator, Boolean forCourseLevel)
  {
    // The count and the level flag travel together as {value, forCourseLevel}; buildWhereClause
    // reads index 0 and index 1.
    addParameter(new SearchParameter(SearchKey.Enrollment, new Object[] { value, forCourseLevel }, operator));
  }

  /** Compares the user's last login date with date. */
  public void setLoginDateParameter(SearchOperator operator, Calendar date)
  {
    // The date is read only when the SQL is built; a null date throws NullPointerException at that
    // point.
    addParameter(new SearchParameter(SearchKey.LoginDate, date, operator));
  }

  /**
   * Finds users who have not logged in for the given number of days (never logged in included).
   */
  public void setActivityParameter(String activityCount)
  {
    // A null or empty count adds nothing.
    if (StringUtil.notEmpty(activityCount))
    {
      // Surrounding blanks are trimmed, so " 30 " becomes 30; text that is not a number throws
      // NumberFormatException.
      addParameter(new SearchParameter(SearchKey.Activity, Integer.valueOf(activityCount.trim()), SearchOperator.LessThan));
    }
  }

  /** Requires the user-view entitlement in a domain shared with the current user. */
  public void setEntitlementParameter()
  {
    // The operator is null because the Entitlement branch never compares with it.
    addParameter(new SearchParameter(SearchKey.Entitlement, USER_VIEW_ENTITLEMENT, null));
  }

  /** Excludes the system accounts that cannot be enrolled (guest, integration). */
  public void setEnrollSearch(boolean enrollSearch)
  {
    _enrollSearch = enrollSearch;
  }

  /** Applies the entitlement parameter; when false it is ignored. */
  public void setCheckSysRoleEntitlement(boolean checkSysRoleEntitlement)
  {
    // This flag is read when the SQL is built, so it can be set before or after
    // setEntitlementParameter.
    _checkSysRoleEntitlement = checkSysRoleEntitlement;
  }

  /** Returns only available users. */
  public void setOnlyShowEnabled(boolean onlyShowEnabled)
  {
    _onlyShowEnabled = onlyShowEnabled;
  }

  /** Returns only users whose information is public. */
  public void setPublicInfoOnly(boolean publicInfoOnly)
  {
    _publicInfoOnly = publicInfoOnly;
  }

  /** Leaves out users who hide their e-mail address. */
  public void setExcludeUsersWithHiddenEmail(boolean exclude)
  {
    _excludeUsersWithHiddenEmail = exclude;
  }

  /** Loads the users through the given map (for instance a filtered one) instead of the full map. */
  public void overrideFieldsMap(DbObjectMap map)
  {
    // Only the selected columns and the unmarshalling change; filters and sorting still use the
    // full map.
    _map = map;
  }

  /**
   * The SQL behind the search.
   */
  protected class UserSearchQuery extends AbstractSearchQuery
  {
    @Override
    public String generateSelectColumns()
    {
      return "select " + _map.getSelectColumnListSql(TABLE_ALIAS);
    }

    @Override
    protected String generateFromClause()
    {
      // The table always comes from UserDbMap.MAP, whatever map is selected.
      return " from " + UserDbMap.MAP.getTableName() + " " + TABLE_ALIAS;
    }

    @Override
    protected String generateOrderByClause()
    {
      String sort = getSort();
      Mapping mapping = null == sort ? null : UserDbMap.MAP.getMapping(sort);
      if (null == mapping)
      {
        // A null or unknown sort name sorts by user name. For example, "Bogus" gives order by the
        // user name column, then u.pk1.
        mapping = UserDbMap.MAP.getMapping(DEFAULT_SORT);
      }
      // pk1 breaks ties, so users with equal sort values keep a fixed order from page to page.
      return " order by " + column(mapping) + (isAscending() ? " asc" : " desc") + ", " + TABLE_ALIAS + ".pk1";
    }

    @Override
    public String generateWhereClause()
    {
      // The fixed conditions and flags come first, then the parameters in list order; placeholders
      // are bound in that same order.
      StringBuilder sql = new StringBuilder(" where ").append(TABLE_ALIAS).append(".row_status = 0 ");
      if (_onlyShowEnabled)
      {
        sql.append(" and ").append(TABLE_ALIAS).append(".available_ind = 'Y' ");
      }
      if (_publicInfoOnly)
      {
        sql.append(" and ").append(TABLE_ALIAS).append(".public_ind = 'Y' ");
      }
      if (_excludeUsersWithHiddenEmail)
      {
        sql.append(" and ").append(TABLE_ALIAS).append(".show_email_ind = 'Y' ");
      }
      if (_enrollSearch)
      {
        // These account names are matched as fixed literals.
        sql.append(" and ").append(TABLE_ALIAS).append(".user_id not in ('guest', 'integration') ");
      }
      for (SearchParameter param : _params)
      {
        buildWhereClause(sql, param);
      }
      return sql.toString();
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, TABLE_ALIAS);
    }

    private void buildWhereClause(StringBuilder sql, SearchParameter param)
    {
      SearchOperator op = param.getOperator();
      switch (param.getKey())
      {
        case SystemRole:
          @SuppressWarnings("unchecked")
          List<String> roles = (List<String>) param.getValue();
          if (roles.isEmpty())
          {
            // An empty role list matches no user; it also avoids producing an invalid "in ()".
            sql.append(" and 1 = 0 ");
            return;
          }
          sql.append(" and ").append(TABLE_ALIAS).append(".system_role in (");
          for (int i = 0; i < roles.size(); i++)
          {
            // One placeholder per role: three roles give "in (?, ?, ?)".
            sql.append(i == 0 ? "?" : ", ?");
            addParameter(roles.get(i));
          }
          sql.append(") ");
          return;
        case Enrollment:
          Object[] values = (Object[]) param.getValue();
          // When the level flag is null, no service_level filter is added and every enrollment
          // counts.
          Boolean forCourse = (Boolean) values[1];
          sql.append(" and (select count(*) from course_users cu inner join course_main cm on cm.pk1 = cu.crsmain_pk1");
          sql.append(" where cu.users_pk1 = ").append(TABLE_ALIAS).append(".pk1 and cu.row_status = 0");
          if (null != forCourse)
          {
            // true keeps rows whose service_level is not 'C'; false keeps only 'C'.
            sql.append(forCourse.booleanValue() ? " and cm.service_level <> 'C'" : " and cm.service_level = 'C'");
          }
          // For example, GreaterThan with 2 gives "count > 2"; any operator other than LessThan or
          // GreaterThan compares with =.
          sql.append(") ").append(comparison(op)).append(" ? ");
          addParameter(values[0]);
          return;
        case LoginDate:
          sql.append(" and ").append(TABLE_ALIAS).append(".last_login_date ").append(comparison(op)).append(" ? ");
          // The Calendar is bound as a Timestamp of the same instant.
          addParameter(new Timestamp(((Calendar) param.getValue()).getTimeInMillis()));
          return;
        case Activity:
          Calendar since = Calendar.getInstance();
          // With 30 the cutoff is now minus 30 days; Calendar.add moves the year when needed. A
          // negative count puts the cutoff in the future.
          since.add(Calendar.DAY_OF_YEAR, -((Integer) param.getValue()).intValue());
          // Users who have never logged in, with a null last_login_date, also match.
          sql.append(" and (").append(TABLE_ALIAS).append(".last_login_date is null or ");
          sql.append(TABLE_ALIAS).append(".last_login_date < ?) ");
          addParameter(new Timestamp(since.getTimeInMillis()));
          return;
        case Entitlement:
          Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
          // When the flag is off, or no user is in the context, no condition is added and the
          // search is not narrowed.
          if (!_checkSysRoleEntitlement || null == userId || !userId.isSet())
          {
            return;
          }
          sql.append(" and ").append(TABLE_ALIAS).append(".pk1 in (select duv.user_pk1 from domain_user_vw duv,");
          sql.append(" user_domain_vw udv, system_roles_entitlement sre where udv.user_pk1 = ?");
          sql.append(" and udv.domain_pk1 = duv.domain_pk1 and udv.system_role = sre.system_role");
          sql.append(" and sre.entitlement_uid = ?) ");
          // The user id is bound first and the entitlement second, matching the order of the two
          // placeholders.
          addParameter(userId);
          addParameter(param.getValue());
          return;
        default:
          // The key's name is used as a mapping name, so each name key must match a UserDbMap
          // mapping name. If getMapping returns null, column() throws NullPointerException.
          String col = column(UserDbMap.MAP.getMapping(param.getKey().name()));
          if (op == SearchOperator.NotBlank)
          {
            // NotBlank binds no parameter.
            sql.append(" and ").append(col).append(" is not null and ").append(col).append(" <> ' ' ");
          }
          else if (op == SearchOperator.Equals)
          {
            sql.append(" and lower(").append(col).append(") = ? ");
            // Both sides are lowercased, so the match ignores case; a null or empty value is bound
            // as the empty string instead of null.
            addParameter(StringUtil.notEmpty((String) param.getValue()) ? ((String) param.getValue()).toLowerCase() : "");
          }
          else
          {
            String value = op.formatValue((String) param.getValue());
            sql.append(" and lower(").append(col).append(") like ? ");
            // An empty formatted value becomes "%", which matches every non-null value.
            addParameter(StringUtil.isEmpty(value) ? "%" : value.toLowerCase());
          }
      }
    }

    private String column(Mapping mapping)
    {
      // Only the first column of a mapping is used.
      return TABLE_ALIAS + "." + mapping.getColumns()[0];
    }

    private String comparison(SearchOperator op)
    {
      if (op == SearchOperator.LessThan)
      {
        return "<";
      }
      if (op == SearchOperator.GreaterThan)
      {
        return ">";
      }
      // Any operator other than LessThan or GreaterThan, null included, becomes =.
      return "=";
    }
  }

  /**
   * One search condition: a key, its value and the operator comparing them.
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

    /** Same as {@link #getKey()}. */
    public SearchKey getSearchKey()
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

    /** Same as {@link #getOperator()}. */
    public SearchOperator getSearchOperator()
    {
      return _op;
    }
  }
}
