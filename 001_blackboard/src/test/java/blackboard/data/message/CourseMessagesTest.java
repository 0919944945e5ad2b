/*
 * Drives course messaging as an instructor and a student. Users, Ultra courses and enrolments are
 * written with direct SQL, and messages are then sent and read through MessageBox and
 * Conversation. The helpers start a conversation from instructor to student, add a student reply
 * under it, and list bodies in creation order. The two users and the suffix are shared. Each test
 * makes its own course from the suffix, so the tests do not depend on each other's order.
 */
package blackboard.data.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.message.migration.CourseMessageMigrationQueuedOperation;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.GdprExporter;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Course messages as the program joins them: a conversation with a reply in the relational store,
 * the GDPR export of the sent messages, and a flat-file course moved to the relational store by the
 * queued migration task.
 */
class CourseMessagesTest
{
  /**
   * One nanoTime value per run names every user and course, so reruns against the same database do
   * not collide with earlier rows.
   */
  private static String _suffix;
  private static User _instructor;
  private static User _student;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _suffix = Long.toString(System.nanoTime());
    // Created once for all tests; each test enrols them again in its own new course.
    _instructor = insertUser("instr" + _suffix);
    _student = insertUser("stud" + _suffix);
  }

  private static User insertUser(String userName) throws Exception
  {
    // Only these four columns are given, so the rest take the table's defaults. The user is then
    // loaded back so it carries its generated id.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO users (user_id, batch_uid, firstname, lastname) VALUES (?, ?, ?, 'Tester')"))
    {
      h.setString(1, userName).setString(2, userName).setString(3, userName).executeUpdate();
    }
    return UserDbLoader.Default.getInstance().loadByUserName(userName);
  }

  private static Course insertUltraCourse(String courseId) throws Exception
  {
    // service_level and ultra_status are written as literals; the course is loaded back so
    // enrolment can use its generated id.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name, service_level, ultra_status) VALUES (?, ?, ?, 'F', 'U')"))
    {
      h.setString(1, courseId).setString(2, courseId).setString(3, "Course " + courseId).executeUpdate();
    }
    Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
    // The instructor is enrolled with role "P" and the student with "S"; every conversation in
    // this class runs between these two.
    enrol(course, _instructor, "P");
    enrol(course, _student, "S");
    return course;
  }

  private static void enrol(Course course, User user, String role) throws Exception
  {
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, ?)"))
    {
      h.setId(1, course.getId()).setId(2, user.getId()).setString(3, role).executeUpdate();
    }
  }

  private static Conversation startConversation(Course course, String subject) throws Exception
  {
    // Each conversation starts in the instructor's box, addressed to the student alone.
    Message message = Message.createMessage(MessageBox.initMessageBox(_instructor, course), Message.MessageType.NORMAL);
    message.setSubject(subject);
    message.setBody(FormattedText.toFormattedText("<p>" + subject + "</p>"));
    message.setToListWithDelimiter(Collections.singletonList(_student), "/");
    return Conversation.createConversation(message, true, false, false);
  }

  private static void reply(Course course, String conversationId, String text) throws Exception
  {
    MessageBox box = MessageBox.initMessageBox(_student, course);
    // Looks the conversation up by id in the student's box. If the student cannot see it, get
    // returns null and addReply fails.
    Conversation conversation = box.getConversations().get(conversationId);
    Message reply = Message.createMessage(box, Message.MessageType.NORMAL);
    reply.setSubject("Re");
    reply.setBody(FormattedText.toFormattedText(text));
    reply.setToListWithDelimiter(Collections.singletonList(_instructor), "/");
    conversation.addReply(reply, null, false); // files the reply under the conversation
  }

  private static List<String> bodiesOf(Conversation conversation) throws Exception
  {
    // Sorts by creation date rather than relying on the map's order. For the first test this gives
    // ["<p>Welcome</p>", "Thanks"].
    return conversation.getMessages().values().stream().sorted((a, b) -> a.getDateCreated().compareTo(b.getDateCreated()))
        .map(m -> m.getPersistedMessage().getBody().getText()).collect(Collectors.toList());
  }

  @Test
  void relationalConversationWithReplyAndGdprExport(@TempDir File exportDir) throws Exception
  {
    Course course = insertUltraCourse("MSG-R-" + _suffix);
    Conversation started = startConversation(course, "Welcome");
    reply(course, started.getConversationId(), "Thanks");

    // Reads back through a new instructor box, so the check covers stored messages, not the object
    // returned when the conversation started.
    Map<String, Conversation> instructorConversations = MessageBox.initMessageBox(_instructor, course).getConversations();
    Conversation conversation = instructorConversations.get(started.getConversationId());
    assertEquals(Arrays.asList("<p>Welcome</p>", "Thanks"), bodiesOf(conversation));
    // Only the sum is checked: the student received the welcome and sent the reply, which makes 2.
    assertEquals(2, MessageBox.initMessageBox(_student, course).getInboxFolder().getMessageList().size()
                    + MessageBox.initMessageBox(_student, course).getSentFolder().getMessageList().size());

    // Picks the messages exporter out of all registered GDPR extensions; get() throws if none is
    // registered.
    GdprExporter exporter = ExtensionRegistryFactory.getInstance().<GdprExporter>getExtensions(GdprExporter.EXTENSION_POINT, false).stream()
        .filter(GdprMessagesExporter.class::isInstance).findFirst().get();
    exporter.execute(_instructor, exportDir);
    String export = new String(Files.readAllBytes(new File(exportDir, "messages_export.csv").toPath()), StandardCharsets.UTF_8);
    // The instructor's export must hold the subject and body as quoted CSV fields, while the
    // student's reply must not appear.
    assertTrue(export.contains("\"Welcome\",\"<p>Welcome</p>\""), export);
    assertFalse(export.contains("Thanks"), export);
  }

  @Test
  void flatFileCourseIsMigratedByTheQueuedTask() throws Exception
  {
    Course course = insertUltraCourse("MSG-F-" + _suffix);
    // The flag is set before any message exists, so both messages are written in flat-file mode.
    CourseRegistryUtil.setString(course.getId(), PersistenceFactoryBuilder.MODE_KEY, PersistenceFactoryBuilder.MODE_FLAT_FILE);
    Conversation started = startConversation(course, "Hello");
    reply(course, started.getConversationId(), "Hi back");
    // Confirms the conversation reads correctly in flat-file mode before the migration runs.
    assertEquals(Arrays.asList("<p>Hello</p>", "Hi back"),
                 bodiesOf(MessageBox.initMessageBox(_instructor, course).getConversations().get(started.getConversationId())));

    // The task is keyed by the course's course id string, not by its Id.
    QueueTask task = CourseMessageMigrationQueuedOperation.createConvertTask(Collections.singleton(course.getCourseId()));
    QueuedTaskManagerFactory.getInstance().addTask(task);
    QueueTask ran = task;
    // Polls every 100 ms, 600 times at most (about 60 s), reloading the task until it is
    // removable. If it never becomes removable, the status assertion reports the failure.
    for (int i = 0; i < 600 && !ran.isRemovable(); i++)
    {
      Thread.sleep(100);
      ran = QueueTaskDbLoader.Default.getInstance().loadById(task.getId());
    }
    assertEquals(QueueTask.Status.COMPLETE, ran.getStatus());

    assertTrue(new PersistenceFactoryBuilder().isRelationalMode(course.getId()));
    Map<String, Conversation> migrated = MessageBox.initMessageBox(_instructor, course).getConversations();
    // The single migrated conversation is taken from the map's values, not looked up by the old
    // id, and must keep both bodies in order.
    assertEquals(1, migrated.size());
    assertEquals(Arrays.asList("<p>Hello</p>", "Hi back"), bodiesOf(migrated.values().iterator().next()));
  }

  @Test
  void flatFileLatestMessageLeavesOutSystemMessages() throws Exception
  {
    Course course = insertUltraCourse("MSG-S-" + _suffix);
    CourseRegistryUtil.setString(course.getId(), PersistenceFactoryBuilder.MODE_KEY, PersistenceFactoryBuilder.MODE_FLAT_FILE);
    // A SYSTEM message, the only message in its conversation.
    Message message = Message.createMessage(MessageBox.initMessageBox(_instructor, course), Message.MessageType.SYSTEM);
    message.setSubject("Notice");
    message.setBody(FormattedText.toFormattedText("<p>Notice</p>"));
    message.setToListWithDelimiter(Collections.singletonList(_student), "/");
    String id = Conversation.createConversation(message, true, false, false).getConversationId();
    Conversation conversation = MessageBox.initMessageBox(_student, course).getConversations().get(id);
    assertEquals(Message.MessageType.SYSTEM, conversation.getLatestMessage(false).getType());
    // Passing true leaves system messages out, so with no other message nothing is returned.
    assertNull(conversation.getLatestMessage(true));
  }
}
