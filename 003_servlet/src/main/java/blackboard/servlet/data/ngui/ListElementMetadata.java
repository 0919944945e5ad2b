package blackboard.servlet.data.ngui;

import java.util.Comparator;

/**
 * Describes one column of a list (inventory list or table): its name, header, kind, and the
 * comparator that sorts the list by it (null when the column is not sortable).
 */
public class ListElementMetadata
{
  /** The kinds of column. */
  public enum Type
  {
    /** A column of values. */
    TEXT,
    /** The selection checkbox of each row. */
    CHECKBOX,
    /** The selection radio button of each row. */
    RADIO,
    /** The column holding a row's actions. */
    ACTION
  }

  /**
   * The name is fixed at construction; only header, type, comparator and visibility can change
   * later.
   */
  private final String _name;
  private String _header;
  private Type _type = Type.TEXT;
  private Comparator<?> _comparator;
  private boolean _hidden;

  /**
   * Leaves header and comparator null and the type TEXT, so the column starts as an unsortable
   * value column.
   */
  public ListElementMetadata(String name)
  {
    _name = name;
  }

  public ListElementMetadata(String name, String header, Type type, Comparator<?> comparator)
  {
    _name = name;
    _header = header;
    // A null type becomes TEXT here and in setType, so getType never returns null.
    _type = type == null ? Type.TEXT : type;
    _comparator = comparator;
  }

  /**
   * @return the column's name, unique within the list; sort requests name it
   */
  public String getName()
  {
    return _name;
  }

  public String getHeader()
  {
    return _header;
  }

  public void setHeader(String header)
  {
    _header = header;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type == null ? Type.TEXT : type;
  }

  /**
   * @return the comparator sorting rows by this column, or null
   */
  @SuppressWarnings("rawtypes")
  public Comparator getComparator()
  {
    // Returned raw so callers can sort rows of any type; a comparator of the wrong row type fails
    // only while comparing, with a ClassCastException.
    return _comparator;
  }

  public void setComparator(Comparator<?> comparator)
  {
    _comparator = comparator;
  }

  public boolean isHidden()
  {
    return _hidden;
  }

  public void setHidden(boolean hidden)
  {
    _hidden = hidden;
  }
}
