/*
 * A persistable sample record, mapped by annotations to the ft_sample_object table, carrying a
 * name, description, size, creation date and test-run key. Each setter passes the old and new
 * value to setDirtyIfChanged before assigning, while the constructors assign fields directly
 * without that call. The no-argument constructor leaves every field at its default, including a
 * null created date, so callers must set fields before relying on them.
 */
package blackboard.platform.fulltextsearch.sample;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Sample persistent object for full text search.
 */
@Table("ft_sample_object")
public class FTSampleObject extends AbstractIdentifiable {

  public static final DataType DATA_TYPE = new DataType(FTSampleObject.class);
  
  public static final String UNIT_TEST_KEY = "U";
  
  public static final String DOC_TYPE = "SampleObject";
  public static final String DOC_TYPE2 = "SampleObjectInLine";
  
  @Column("name")
  private String _name;
  
  @Column("description")
  private String _description;
  
  @Column("object_size")
  private int _size;
  
  @Column("created_date")
  private Calendar _createdDate;
  
  @Column(value="test_run_key", def="testRunKey")
  private String _testRunKey;
  
  public FTSampleObject(final String name, final String description, final int size, Calendar date, final String testRunKey) {
    _name = name;
    _description = description;
    _size = size;
    _createdDate = date;
    _testRunKey = testRunKey;
  }

  /**
   * Leaves _size at 0 and every reference field, including the created date, null until a setter
   * runs.
   */
  public FTSampleObject() {
    
  }
  
  /**
   * Stamps the creation date with the current time through a new GregorianCalendar in the default
   * time zone and locale.
   */
  public FTSampleObject(final String name, final String description, final int size, final String testRunKey) {
    _name = name;
    _description = description;
    _size = size;
    _createdDate = new GregorianCalendar();
    _testRunKey = testRunKey;
  }
  
  public String getName() {
    return _name;
  }
  
  public void setName(String name) {
    setDirtyIfChanged(_name, name);
    _name = name;
  }
  
  public String getDescription() {
    return _description;
  }
  
  public void setDescription(String description) {
    setDirtyIfChanged(_description, description);
    _description = description;
  }
  
  public int getSize() {
    return _size;
  }
  
  public void setSize(int size) {
    setDirtyIfChanged(_size, size);
    _size = size;
  }
  
  public String getTestRunKey() {
    return _testRunKey;
  }
  
  public void setTestRunKey(String runKey) {
    setDirtyIfChanged(_testRunKey, runKey);
    _testRunKey = runKey;
  }
  
  public Calendar getCreatedDate() {
    return _createdDate;
  }
  
  public void setCreatedDate(Calendar date) {
    setDirtyIfChanged(_createdDate, date);
    _createdDate = date;
  }
  
}
