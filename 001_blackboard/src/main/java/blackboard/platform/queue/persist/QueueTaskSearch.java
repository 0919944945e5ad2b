/*
 * Builds a paged query over queue tasks that is restricted to a fixed field list. Callers add
 * filter criteria through the parameter setters, optionally set a sort column, and then pass the
 * object to the loader's task search method. getQuery returns this same object, so the loader runs
 * the query that was built here. Text filters pass through SearchKey.normalize, which turns status
 * strings into enum values before they reach the criteria.
 */
package blackboard.platform.queue.persist;

import blackboard.persist.SearchOperator;
import blackboard.persist.impl.PagedSimpleJoinQuery;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.OrderBuilder;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.impl.QueueTaskDbMap;

import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A search query for {@code QueueTask} objects.
 */
public class QueueTaskSearch extends PagedSimpleJoinQuery
{
  /**
   * The constructor and every criteria and order builder use this alias, so they must all name the
   * same table alias.
   */
  private static final String ALIAS = "q";
  public static final String START_DATE = "startDate";
  public static final String STATUS_SORT = "taskStatus";
  public static final String TITLE_SORT = "taskTitle";
  public static final String TYPE_SORT = "type";
  public static final String END_DATE = "endDate";
  public static final String ID_SORT = "taskId";
  
  /**
   * Only these mappings are selected, so Results is never loaded by a search. This list is also
   * the only source of valid sort names.
   */
  private static final String[] _fields = new String[] {
    "id", "Arguments", "ConcurrencyGroup", "CourseId", "EndDate", "EntryNode",
    "InitiatorUserId", "ProcessNode", "Progress", "StartDate", "Status", "Title",
    "Type", "createdDate", "modifiedDate", "modifyingUserId",
  };
  
  /**
   * Keys are lowercased names, for example "startdate" maps to "StartDate". Collectors.toMap
   * throws if two entries differ only in case, which would fail class initialisation.
   */
  private static final Map<String, String> _fieldsIndex =
      Arrays.stream(_fields).
      collect(Collectors.toMap((k) -> { return k.toLowerCase(); }, Functions.identity()));
    

  
  /**
   * Constructs a new {@code QueueTaskSearch}.
   */
  public QueueTaskSearch()
  {
    super(new FilteredDbObjectMap(QueueTaskDbMap.MAP, _fields), ALIAS);
    setSingleObject(true);
  }
  
  /**
   * Only text keys are accepted, so StartDate throws. Each argument is normalized on its own, so
   * Status strings become enum values before the IN criterion is built.
   */
  public void setInParameter(SearchKey searchKey, String ... args)
  {
    if (searchKey.isTextKey())
    {
      // An IN list with no values is refused here rather than built.
      if (args.length >= 1)
      {
        getCriteria().add(getCriteria().in(searchKey.name(),
                Arrays.stream(args).map((a) -> searchKey.normalize(a)).toArray()));
      }
      else
      {
        throw new IllegalArgumentException("Illegal empty argument list.");
      }
    }
    else
    {
      throw new IllegalArgumentException("Illegal operator or key.");
    }
  }
  
  /**
   * Sets a parameter on the search key as a text parameter.
   * 
   * @param searchKey
   *          a search key which is a text key.
   * @param searchOp
   *          a text search operator
   * @param searchText
   *          a single text value.
   */
  public void setTextParameter(SearchKey searchKey, SearchOperator searchOp, String searchText)
  {
    if (searchKey.isTextKey() && searchOp.textOperator())
    {
      // The operator builds the criterion from the key's name, which must equal a mapping name,
      // and a one-element value array.
      getCriteria().add(searchOp.buildCriteria(getCriteria().createBuilder(ALIAS),
              searchKey.name(), new Object[]
      { searchKey.normalize(searchText) }));
    }
    else
    {
      throw new IllegalArgumentException("Illegal operator or key.");
    }
  }

  public void setStartDateParameter(SearchOperator op, Calendar value)
  {
    addDateParameter(op, value, SearchKey.StartDate);
  }
  
  /**
   * Any operator that is not a date operator is rejected with an IllegalArgumentException that has
   * no message.
   */
  private void addDateParameter(SearchOperator op, Calendar value, SearchKey key)
  {
    if (!op.dateOperator())
      throw new IllegalArgumentException();

    getCriteria().add(op.buildCriteria(getCriteria().createBuilder(ALIAS), key.name(),
        new Object[] {value}));
  }

  /**
   * Returns itself, so the loader runs this search with its field filter, criteria and ordering.
   */
  public PagedSimpleJoinQuery getQuery()
  {
    return this;
  }
  
  /**
   * Each constant's name() is used directly as the mapping name in criteria, so these names must
   * match entries in _fields.
   */
  public static enum SearchKey
  {
    /**
     * Not a text key, so the IN and text setters reject it and only the date setter can use it.
     */
    StartDate { @Override public boolean isTextKey() {return false;}},
    /**
     * Status values arrive as text and are converted to the enum that the Status mapping stores.
     */
    Status { @Override public Object normalize(String v) {return EnumValueMappingHelper.getEnum(QueueTask.Status.class, v);} },
    Title, Type
    ;

    public boolean isTextKey()
    {
      return true;
    }

    public Object normalize(String v)
    {
      return v;
    }
  }  
  
  /**
   * The column name is matched without regard to case against _fields; the STATUS_SORT,
   * TITLE_SORT and ID_SORT constants map to their fields, and any other name not in that list
   * maps to null.
   */
  public void setSortColumn(String sortCol, boolean ascending)
  {
    OrderBuilder builder = getOrderBy().createBuilder(ALIAS);
    if (STATUS_SORT.equalsIgnoreCase(sortCol)) sortCol = "Status";
    else if (TITLE_SORT.equalsIgnoreCase(sortCol)) sortCol = "Title";
    else if (ID_SORT.equalsIgnoreCase(sortCol)) sortCol = "id";
    // Example: "TASKTITLE" becomes "Title", then "title", then "Title"; "enddate" becomes
    // "EndDate". A null sortCol passes the constant checks and then throws NullPointerException
    // here.
    sortCol = _fieldsIndex.get(sortCol.toLowerCase());
    getOrderBy().add(ascending ? builder.ascending(sortCol) : builder.descending(sortCol));
  }

}
