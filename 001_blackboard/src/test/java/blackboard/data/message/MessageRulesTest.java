/*
 * Checks two static rules of course messaging on a started platform: how a folder's directory name
 * maps to a folder type, and the JSON text of the system message that announces added
 * participants. The users in the message test carry only an id, so the JSON is checked by id
 * strings alone.
 */
package blackboard.data.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.test.PlatformTestSupport;

import java.util.Arrays;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the course messages rest on: folder names, and the text of the system message that
 * announces added participants.
 */
class MessageRulesTest
{
  /**
   * Starts the platform once for the class, before either test runs.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void folderTypeFollowsTheDirectoryName()
  {
    assertEquals(MessageBox.FolderType.Inbox, MessageBox.FolderType.getByDirectoryName("inbox"));
    assertEquals(MessageBox.FolderType.Sent, MessageBox.FolderType.getByDirectoryName("sent"));
    // A name that is not a known directory falls to Custom, and so does null on the next line.
    assertEquals(MessageBox.FolderType.Custom, MessageBox.FolderType.getByDirectoryName("4f2a"));
    assertEquals(MessageBox.FolderType.Custom, MessageBox.FolderType.getByDirectoryName(null));
  }

  @Test
  void addParticipantsMessageListsParticipantsUnlessBroadcast()
  {
    User sender = user(1);
    JSONObject added = JSONObject.fromObject(
        Conversation.getAddParticipantsSystemMessageText(Arrays.asList(user(7), user(8)), sender, false).getText());
    // user(1) appears in the JSON as the id string _1_1, and users 7 and 8 follow the same
    // pattern.
    assertEquals("_1_1", added.getString("sender"));
    assertEquals(Arrays.asList("_7_1", "_8_1"), added.getJSONArray("participants"));
    assertFalse(added.getBoolean("isBroadcast"));

    JSONObject broadcast = JSONObject.fromObject(
        Conversation.getAddParticipantsSystemMessageText(Arrays.asList(user(7)), sender, true).getText());
    // With the broadcast flag set, the participants key is left out entirely, not sent as an empty
    // list.
    assertFalse(broadcast.containsKey("participants"));
    assertTrue(broadcast.getBoolean("isBroadcast"));
  }

  /**
   * Builds a bare User whose only field set is an id of the User data type with the given pk1.
   */
  private static User user(long pk1)
  {
    User user = new User();
    user.setId(Id.toId(User.DATA_TYPE, pk1));
    return user;
  }
}
