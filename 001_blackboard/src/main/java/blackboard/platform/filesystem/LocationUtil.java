package blackboard.platform.filesystem;

import java.io.File;

/**
 * Helpers for the locations of course files.
 */
public final class LocationUtil
{
  private LocationUtil()
  {
  }

  /**
   * Gives the path of a file inside its course's directory, as used for the matching folder in
   * the course's private document store: the part of the path after the directory named by the
   * course id, with '/' separators and a leading '/'.
   *
   * @param courseId the course's batch id (Course.getCourseId())
   * @param file a file or directory inside the course directory
   * @return the relative path, e.g. "/gradebook/_12_1"; "/" for the course directory itself
   * @throws IllegalArgumentException if the file is not inside a directory named by the course id
   */
  public static String getRelativeLink(String courseId, File file)
  {
    // Windows separators become '/' so the course-id marker matches on every platform.
    String path = file.getAbsolutePath().replace(File.separatorChar, '/');
    String marker = "/" + courseId;
    // lastIndexOf picks the innermost directory named by the course id, e.g.
    // ".../1/abc/content/abc/x" gives "/x".
    int pos = path.lastIndexOf(marker + "/");
    if (pos < 0)
    {
      // No trailing '/' after the id: the file is the course directory itself.
      if (path.endsWith(marker))
      {
        return "/";
      }
      throw new IllegalArgumentException(file + " is not inside the directory of course " + courseId);
    }
    // The result keeps the '/' after the id: ".../1/abc/gradebook/_12_1" gives "/gradebook/_12_1".
    return path.substring(pos + marker.length());
  }
}
