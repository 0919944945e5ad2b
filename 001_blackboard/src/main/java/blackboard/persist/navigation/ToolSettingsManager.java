/*
 * Declares reads and writes of tool availability at three levels: system-wide (no node id), per
 * institutional hierarchy node (an Id nodeId) and per course (a course Id or a Course). Loads
 * return one ToolSettings, a list for one Type, or a Map that groups such lists by Type; saves
 * write the flags of one tool identifier. ToolSettingsManagerFactory hands out
 * ToolSettingsManagerImpl as the implementation.
 */
package blackboard.persist.navigation;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.CourseToolSettings.CourseToolType;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.data.navigation.ToolSettings.Type;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.impl.SimpleToolSettings;

import java.util.List;
import java.util.Map;

/**
 * Reads and saves the availability settings of tools, at system level, per institutional hierarchy node and per course.
 */
public interface ToolSettingsManager
{
  /**
   * System-level loads: the Map form groups every result by Type, and the Type form returns only
   * that group's list.
   */
  Map<Type, List<ToolSettings>> loadAllToolSettings(boolean excludeUnmodifiable) throws PersistenceException;

  List<ToolSettings> loadAllToolSettings(Type type, boolean excludeUnmodifiable) throws PersistenceException;

  ToolSettings loadSystemToolSettings(String identifier) throws PersistenceException, ToolSettingsException;

  ToolSettings loadToolSettings(Type type, String identifier) throws PersistenceException, ToolSettingsException;

  /**
   * Node-level counterparts of the two loads above, which take the node Id and an extra
   * doHeavyLoad flag.
   */
  Map<Type, List<ToolSettings>> loadAllToolSettings(Id nodeId, boolean excludeUnmodifiable, boolean doHeavyLoad) throws PersistenceException;

  List<ToolSettings> loadAllToolSettings(Id nodeId, Type type, boolean excludeUnmodifiable, boolean doHeavyLoad) throws PersistenceException;

  List<ToolSettings> loadAllPluginToolSettings(Id pluginId) throws PersistenceException;

  ToolSettings loadToolSettings(Id nodeId, Type type, String identifier) throws PersistenceException, ToolSettingsException;

  List<CourseToolSettings> loadAllCourseToolSettings(Id courseId, CourseToolType courseToolType, boolean availableOnly) throws PersistenceException;

  /**
   * Course lookups take either the course Id or a loaded Course, and name the tool by identifier
   * and CourseToolType.
   */
  CourseToolSettings loadCourseToolSettings(Id courseId, String identifier, CourseToolType courseToolType) throws PersistenceException, ToolSettingsException;

  CourseToolSettings loadCourseToolSettings(Course course, String identifier, CourseToolType courseToolType) throws PersistenceException, ToolSettingsException;

  CourseToolSettings loadCourseApplicationToolSettings(Course course, CourseNavigationApplication app) throws PersistenceException, ToolSettingsException;

  /**
   * The system save takes plain Boolean flags. The typed and node saves below take an Availability
   * value for the enabled state.
   */
  void saveSystemToolSettings(String identifier, Boolean enabled, Boolean guestAllowed, Boolean observerAllowed) throws PersistenceException;

  void saveToolSettings(Type type, String identifier, Availability enabled, Boolean guestAllowed, Boolean observerAllowed) throws PersistenceException, ToolSettingsException;

  void clearNodeLockOverridesInNodeHierarchy(Id nodeId) throws ToolSettingsException, PersistenceException;

  void saveToolSettings(Id nodeId, Type type, String identifier, Availability enabled, Boolean guestAllowed, Boolean observerAllowed) throws PersistenceException, ToolSettingsException;

  /**
   * The same as the six-argument node save, with the isNodeLockOverride flag given explicitly.
   */
  void saveToolSettings(Id nodeId, Type type, String identifier, Availability enabled, Boolean guestAllowed, Boolean observerAllowed, boolean isNodeLockOverride) throws PersistenceException, ToolSettingsException;

  void saveCourseApplicationSettings(Id courseId, String application, Boolean available, Boolean guestAllowed, Boolean observerAllowed, Boolean isVisible) throws PersistenceException, ToolSettingsException;

  void saveCourseContentHandlerSettings(Id courseId, String handle, boolean isAvailable) throws PersistenceException, ToolSettingsException;

  /**
   * Batch availability update for course tools from SimpleToolSettings records. The overload below
   * does the same update for a node and can also throw ToolSettingsException.
   */
  void updateCourseToolSettingsAvailability(List<SimpleToolSettings> settings) throws PersistenceException;

  void updateCourseToolSettingsAvailability(Id nodeId, List<SimpleToolSettings> settings) throws PersistenceException, ToolSettingsException;

  /**
   * Three separate flags let the availability, guest and observer overrides of one tool at one
   * node be cleared independently.
   */
  void clearToolSettingNodeLockOverride(Id nodeId, Type type, String identifier, boolean clearAvailabilityOverride, boolean clearGuestAllowedOverride, boolean clearObserverAllowedOverride) throws PersistenceException, ToolSettingsException;
}
