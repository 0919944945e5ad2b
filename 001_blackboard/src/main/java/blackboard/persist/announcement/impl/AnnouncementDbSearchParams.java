package blackboard.persist.announcement.impl;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * This container class is used for passing search parameters to
 * AnnouncementDbLoader.searchAnnouncements.
 */
public class AnnouncementDbSearchParams 
{
  private Id _courseId;
  private String _title;
  private Calendar _created;
  private String _createdCompare;
  private Calendar _modified;
  private String _modifiedCompare;
  /**
   * Defaults to true, so a search that never sets it returns only available announcements.
   */
  private boolean _availableOnly = true;
  private String _sort;
  /**
   * The sort direction defaults to descending.
   */
  private boolean _sortDirAscending = false;
  
  public Id getCourseId()                 { return _courseId; }
  public void setCourseId(Id id)          { _courseId = id; }
  
  public String getTitle()                { return _title;  }
  public void setTitle(String title)      { _title = title; }
  
  public Calendar getCreated()            { return _created; }
  public void setCreated(Calendar date)   { _created = date; }
  
  public String getCreatedCompare()       { return _createdCompare; }
  public void setCreatedCompare(String str) { _createdCompare = str; }
  
  public Calendar getModified()              { return _modified; }
  public void setModified(Calendar date)     { _modified = date; }
  
  public String getModifiedCompare()         { return _modifiedCompare; }
  public void setModifiedCompare(String str) { _modifiedCompare = str; }

  /**
   * Asks if the user wants to search for available-only results. True by default.
   */
  public boolean getAvailableOnly()    { return _availableOnly; }
  /**
   * The Boolean is unboxed into the field, so passing null throws a NullPointerException.
   */
  public void setAvailableOnly(Boolean availableOnly) { _availableOnly = availableOnly; }

  /**
   * Returns the type of value to sort by.
   * @return String
   */
  public String getSort()               { return _sort; }
  public void setSort(String sort)      { _sort = sort; }
    
  /**
   * Returns whether or not to sort ascending. Defaults to false.
   * @return boolean asc (true)/desc (false)
   */
  public boolean getSortAscending()   { return _sortDirAscending; }
  public void setSortAscending(boolean sortDir)  { _sortDirAscending = sortDir; }
}
