/*
 * Builds a course's staff information with one folder and two contacts, all persisted through the
 * manager from StaffInfoManagerFactory. The folder must be persisted first, because each contact
 * takes the folder's id as its parent. The names helper reads the top folder's contacts back by
 * family name, and every check compares that ordered list.
 */
package blackboard.platform.coursecontent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.coursecontent.StaffInfoManager;
import blackboard.platform.coursecontent.StaffInfoManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A course's staff information: contacts in the course's top folder, reordered and removed.
 */
class StaffInfoManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static StaffInfo contact(Id courseId, Id folderId, String familyName)
  {
    StaffInfo info = new StaffInfo();
    info.setCourseId(courseId);
    info.setParentId(folderId);
    info.setTitle("Contact");
    info.setFamilyName(familyName);
    info.setEmail(familyName.toLowerCase() + "@example.org");
    // Both the folder and each contact are given position -1, and the checks then expect contacts
    // in the order they were persisted.
    info.setPosition(-1);
    return info;
  }

  private static List<String> names(StaffInfoManager manager, Id courseId) throws Exception
  {
    // Maps the top folder's contacts to their family names, keeping the order the manager returns.
    return manager.loadTopFolder(courseId, null).stream().map(StaffInfo::getFamilyName).collect(Collectors.toList());
  }

  @Test
  void contactsOfTheTopFolder() throws Exception
  {
    String batch = "STAFF-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    StaffInfoManager manager = StaffInfoManagerFactory.getInstance();
    StaffInfoFolder folder = new StaffInfoFolder();
    folder.setCourseId(courseId);
    folder.setTitle("Staff");
    folder.setPosition(-1);
    // The only folder of the course, so its id is expected back as the course's top folder id.
    manager.persist(folder, null);
    assertEquals(folder.getId(), manager.loadTopFolderId(courseId, null));

    StaffInfo first = contact(courseId, folder.getId(), "Ada");
    manager.persist(first, null);
    manager.persist(contact(courseId, folder.getId(), "Bo"), null);
    assertEquals(List.of("Ada", "Bo"), names(manager, courseId));

    // Moving Ada to position 1 puts her after Bo, so position 0 is the first slot: [Ada, Bo]
    // becomes [Bo, Ada].
    manager.reposition(first.getId(), 1, null);
    assertEquals(List.of("Bo", "Ada"), names(manager, courseId));

    // Removing Ada must leave only Bo.
    manager.remove(first.getId(), null);
    assertEquals(List.of("Bo"), names(manager, courseId));
  }
}
