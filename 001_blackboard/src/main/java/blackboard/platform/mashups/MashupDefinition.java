package blackboard.platform.mashups;

import blackboard.data.course.Course;

/**
  * Mashup Definition
  *
  * Interface to be implemented by objects that want to register a mashup definition
  */
public interface MashupDefinition
{
  /**
   * The extension point under which this interface is defined
   */
  public static final String EXTENSION_POINT = "blackboard.platform.mashupDefinition";

    /*----------    Methods    ----------*/

  /**
   * Returns the access information to this mashup in the context of a specific course.  This will be used to
   * populate the information displayed to the user when accessing a mashup.(such as the course toc, etc)
   *
   * @return the access information to this mashup
   */
  public MashupAccessInfo getMashupAccessInfo(Course course);

  /**
   * Takes the full source URL rather than a course, so the configuration is resolved from that URL
   * alone.
   */
  public MashupConfig getMashupConfig(String fullSrcURL );

}
