package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MappingUtils
  {
  /**
   * Boolean flag: allow duplicate columns in the SELECT statement.
   * <br><br>
   * Example:<br>
   * SELECT e.name e__name, e.name e__income FROM employee e
   */
  public static final boolean ALLOW_DUPLICATE_COLUMNS = true;

  /**
   * Boolean flag: do not allow duplicate columns in the SELECT statement.
   * <br><br>
   * Example:<br>
   * SELECT e.name e__name FROM employee e
   */
  public static final boolean DO_NOT_ALLOW_DUPLICATE_COLUMNS = false;

  private MappingUtils()
    {

    }

  /**
   * Get an alias for the specified column used in a SELECT statement. The
   * following forms are acceptable: classAlias.columnName columnName
   *
   * @param propertyAlias classAlias for the object mapped to the column. For
   *                      primitive types this may be an empty string or null. 
   *
   * @param columnName    column name including any qualification if any (i.e.
   *                      employee.name).
   *
   * @return string that can be appended to the comma separated column list in
   * a SELECT statement.
   * <br><br>
   * Example:<br>
   * SELECT e.name e__name, e.salary e__salary FROM employee e
   */
  public static String buildColumnAlias(String propertyAlias, String columnName)
    {
    // With no property alias, the column name is returned unchanged and is not length-checked.
    if (Strings.isNullOrEmpty(propertyAlias))
      {
      return columnName;
      }
    StringBuilder alias = new StringBuilder(MAX_COLUMN_WIDTH);

    alias.append(propertyAlias);
    alias.append("__");

    // Over the 30-character limit, underscores are dropped from the column name first. For
    // example, "ab__" plus a 28-character column gives 32 characters, so the underscores are
    // stripped. If the result is still too long, DbUtil builds a label with prefix "c".
    if (columnName.length() + alias.length() > MAX_COLUMN_WIDTH)
      {
      alias.append(columnName.replaceAll("_", ""));

      if (alias.length() > MAX_COLUMN_WIDTH)
        {
        return DbUtil.getSafeDatabaseLabel(alias.toString(), "c");
        }
      }
    else
      {
      alias.append(columnName);
      }

    return alias.toString();
    }

  /**
   * Get a list of columns for a SELECT statement for the given mapping list
   * and class alias.
   *
   * @param mappingList  list of Mapping objects
   *
   * @param tableAlias   database table alias
   *
   * @param database
   *
   * @return comma separated list of columns for a SELECT statement
   */
  public static String getSelectColumnListSql(List<Mapping> mappingList,
                                              String tableAlias,
                                              BbDatabase database )
    {
    return getSelectColumnListSql(mappingList, tableAlias, database, true,
                                  ALLOW_DUPLICATE_COLUMNS);
    }

  /**
   * Get a list of columns for a SELECT statement for the given mapping list
   * and class alias.
   *
   * @param mappingList       list of Mapping objects
   * @param tableAlias        database table alias
   * @param database
   * @param aliased           if <tt>true</tt> then each column in the SELECT
   *                          statement is given an alias built from the table
   *                          alias and the column name.
   *
   * @param allowDuplicate    If true, then duplicate columns will be
   *                          allowed in the SELECT statement.
   *
   * @return comma separated list of columns for a SELECT statement
   * <br><br>
   * Example:<br>
   * SELECT e.name e__name, e.salary e__salary FROM employee e
   *
   * If aliased is false then the above statement becomes: SELECT
   * e.name, e.salary FROM employee e
   *
   * If allowDuplicate flag is true then the above statement becomes:
   * SELECT e.name e__name, e.name e__income FROM employee e
   */
  public static String getSelectColumnListSql(List<Mapping> mappingList,
                                              String tableAlias,
                                              BbDatabase database,
                                              boolean aliased,
                                              boolean allowDuplicate )
    {
    Preconditions.checkNotNull(mappingList, "mappingList may not be null");

    StringBuilder columnListSql = getColumnListStringBuilder(mappingList.size());
    
    Set<String> distinctColumns = new HashSet<String>();
    boolean commaAlreadyInserted = false;
    // A mapping that writes nothing leaves the comma before it unused. The flag then skips the
    // next separator so that comma is reused, and a leftover trailing comma is stripped after the
    // loop.
    for (int i = 0; i < mappingList.size(); i++)
      {
      if ((i > 0) && !commaAlreadyInserted)
        {
        columnListSql.append(", ");
        }
      Mapping mapping = mappingList.get(i);
      boolean sqlModified = generateSelectColumnListSql(mapping, tableAlias, database.getType(), 
          columnListSql, aliased, distinctColumns, allowDuplicate);
      commaAlreadyInserted = !sqlModified;
      }

    // Strip a trailing comma, if any
    String str = columnListSql.toString().trim();
    // The trim turns a dangling ", " into a final ',' so this check can catch it.
    if (str.length() > 0 && str.charAt(str.length() - 1) == ',')
      {
      str = str.substring(0, str.length() - 1);
      }
    return str;
    }
  
  
  /**
   * Creates select column for single Mapping.
   * @param mapping
   * @param tableAlias
   * @param database
   * @return
   */
  public static String getSelectColumnListSql(Mapping mapping, String tableAlias, BbDatabase database) { 
      return getSelectColumnListSql( mapping, tableAlias, database, true);

  }
  
  public static String getSelectColumnListSql(Mapping mapping, String tableAlias, BbDatabase database, boolean aliased) { 
      StringBuilder sql = getColumnListStringBuilder(1);
      // A fresh set is used, so no duplicate filtering is applied across calls.
      generateSelectColumnListSql(mapping, tableAlias, database.getType(), sql, aliased, new HashSet<>(), true );
      return sql.toString();
  }

  @VisibleForTesting
  static boolean generateSelectColumnListSql(Mapping mapping, 
      String tableAlias, 
      DbType dbType, 
      StringBuilder sql, 
      boolean aliased, 
      Set<String> distinctColumns, 
      boolean allowDuplicate) {
      Preconditions.checkNotNull(mapping, "mapping may not be null");
      Preconditions.checkNotNull(tableAlias, "tableAlias may not be null");
    Preconditions.checkNotNull(dbType, "database type may not be null");
      Preconditions.checkNotNull(sql, "sql may not be null");
      Preconditions.checkNotNull(distinctColumns, "distinctColumns may not be null");
      
      boolean sqlModified = false;
      String[] aColumns = mapping.getColumns();
      
      // Mappings with no database use contribute no columns.
      if (mapping.getDatabaseUse() == Mapping.Use.NONE)
      {
          return false;
      }

      if (mapping instanceof AggregateMapping)
        {
        // Only the first column and first alias of an aggregate are emitted.
        sql.append(aColumns[0]).append(' ').append(((AggregateMapping)mapping).getAliases()[0]);
        sqlModified = true;
        }
      else
        {
        for (int j = 0; j < aColumns.length; j++)
          {
          // A function mapping writes its SQL expression once per column, each time aliased by the
          // mapping name rather than the column name.
          if(mapping.getPrefix() == Mapping.Prefix.FUNCTION) 
            {
            if(j > 0) sql.append(", ");
              String funcSql = ((FunctionMapping)mapping).getSqlText(dbType);
            sql.append(funcSql).
              append(" ").
              append(buildColumnAlias(tableAlias, mapping.getName()));
            sqlModified = true;
            }
          else 
            {
            String selectColumn = getSelectColumnSql(tableAlias, aColumns[j], aliased);
            // A column is written if it is new. A repeat is written only when duplicates are
            // allowed and the mapping is not a JoinColumnMapping. Either way, the set records
            // every column seen.
            if (distinctColumns.add(selectColumn) || 
                (allowDuplicate && 
                 !(mapping instanceof JoinColumnMapping)))
              {
              // The separator is only added once this mapping has already written a column, so a
              // skipped leading column does not produce a second comma.
              if (sqlModified)
                {
                sql.append(", ");
                }
  
              sql.append(selectColumn);
              sqlModified = true;
              }
            }
          }
        }
      return sqlModified;
    
  }
  /**
   * Returns the select column sql for a column.
   * This can be in the form of {@code tableAlias.columnName} or {@code tableAlias.columnName tableAlias__columnName}
   * depending on the 3rd parameter.
   * @param tableAlias table alias
   * @param column column name
   * @param aliased If column should be aliased as {@code tableAlias__columnName}
   * @return select column sql
   */
  public static String getSelectColumnSql(String tableAlias, String column, boolean aliased) {
      // Passing null as the alias yields the unaliased "tableAlias.column" form.
      return getSelectColumnSql(tableAlias, column, aliased?buildColumnAlias(tableAlias, column):null);
  }
  
  private static String getSelectColumnSql(String tableAlias, String column, String columnAlias)
  {
  // With an empty table alias, the bare column is returned and any alias is dropped.
  if(Strings.isNullOrEmpty(tableAlias))
    { 
    return column;
    }
  // all lengths are always greater than 0 because tableAlias is checked
  // for null and column textual length is always greater than 0
  int tableLength = tableAlias.length()+1+column.length();
  // The extra 1 is the space before the alias.
  int columnLength = Strings.isNullOrEmpty(columnAlias) ? 0 : columnAlias.length()+1;
  int capacity = tableLength+columnLength;
  StringBuilder columnSql = new StringBuilder(capacity);
  columnSql.append(tableAlias);
  columnSql.append(".");
  columnSql.append(column);
  if(columnAlias != null)
    {
    columnSql.append(" ");
    columnSql.append(columnAlias);
    }
  assert columnSql.length() <= capacity : "StringBuilder capacity exceeded, correctly size StringBuilder";
  return columnSql.toString();
  }
  /**
   * Get a list of columns for a SELECT statement for the given mapping list
   * and class alias.
   *
   * @param mappingList list of Mapping objects
   *
   * @param tableAlias  database table alias
   *
   * @return comma separated list of columns for a SELECT statement
   */
  public static String getSelectColumnListSql(List<Mapping> mappingList,
                                              String tableAlias)
    {
    return getSelectColumnListSql(mappingList, tableAlias,
                             BbDatabase.getDefaultInstance());
    }

  @VisibleForTesting
  static StringBuilder getColumnListStringBuilder(int numColumns)
  {
  // Heuristic initial capacity of 32 characters per column
  int capacity = 32 * numColumns;
  assert capacity % 4 == 0 : "The capacity should be a multiple of 4";
  return new StringBuilder(capacity);
  }
  /**
   * Maximum column name width for an alias.
   */
  public static final int MAX_COLUMN_WIDTH = 30;
  }
