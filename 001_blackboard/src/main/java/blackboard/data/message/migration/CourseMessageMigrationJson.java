/*
 * Holds the value stored in a course's migration registry entry and converts it to and from JSON
 * with Jackson. That value is a node id, a start time in epoch milliseconds and an in-progress
 * flag. toJson builds an instance from a Calendar and writes compact JSON. fromJson reads it back
 * through the no-argument constructor and the setters.
 */
package blackboard.data.message.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Calendar;

/**
 * Serialize the registry value for course message migration
 *
 */
@SuppressWarnings("unused")
public class CourseMessageMigrationJson
{
  private String _nodeId;
  private long _startTime;
  private boolean _isMigrationInProgress;

  CourseMessageMigrationJson()
  {
    //used by Jackson when reading the json
  }

  CourseMessageMigrationJson(String nodeId, long startTime, boolean isMigrationInProgress)
  {
    this._nodeId = nodeId;
    this._startTime = startTime;
    this._isMigrationInProgress = isMigrationInProgress;
  }

  public String getNodeId()
  {
    return _nodeId;
  }

  public long getStartTime()
  {
    return _startTime;
  }

  public boolean isMigrationInProgress()
  {
    return _isMigrationInProgress;
  }

  public void setNodeId(String nodeId)
  {
    this._nodeId = nodeId;
  }

  public void setStartTime(long startTime)
  {
    this._startTime = startTime;
  }

  public void setMigrationInProgress(boolean isMigrationInProgress)
  {
    this._isMigrationInProgress = isMigrationInProgress;
  }
  
  public static String toJson(String nodeId, Calendar startTime, boolean isMigrationInProgress) throws JsonProcessingException
  {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationFeature.INDENT_OUTPUT, false);
    // Jackson takes the names from the getters, giving migrationInProgress, nodeId and startTime,
    // and writes them in that order. Equal inputs therefore always give the same string.
    mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    // Only the millisecond value of the Calendar is kept, and startTime must not be null. Example:
    // node "n1" with time 1000 gives {"migrationInProgress":true,"nodeId":"n1","startTime":1000}.
    return mapper.writeValueAsString(new CourseMessageMigrationJson(nodeId, startTime.getTimeInMillis(), isMigrationInProgress));
  }

  public static CourseMessageMigrationJson fromJson(String json) throws IOException {
    
    // A default mapper rejects unknown properties and non-object input with an IOException, so a
    // plain "true" would not parse here.
    ObjectMapper mapper = new ObjectMapper();
    CourseMessageMigrationJson courseMessageMigrationRegistryValue = mapper.readValue(json, CourseMessageMigrationJson.class);
    
    return courseMessageMigrationRegistryValue;
  }

}
