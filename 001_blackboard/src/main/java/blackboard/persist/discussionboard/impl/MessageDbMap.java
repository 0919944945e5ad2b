/*
 * Declares how Message objects map to the msg_main table: one DbObjectMap whose property-to-column
 * mappings are all added in a static initializer. Each mapping pairs a property name with a column
 * name, two Mapping.Use flags and a trailing boolean. The lifecycle mapping is also exposed as its
 * own field, with enum constants bound to stored strings. Loaders such as
 * MessageAttachmentDbLoaderImpl read the table name from MAP when writing join SQL.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class MessageDbMap
{
  /**
   * Final and filled by the static block, so by the time another class reads MAP every mapping
   * below has been added.
   */
  public static final DbObjectMap MAP =
    new DbBbObjectMap(blackboard.data.discussionboard.Message.class,"msg_main");
  /**
   * Final but assigned in the static block, which must run before it is bound and added to MAP.
   */
  public static final BbEnumMapping MSG_LIFECYCLE_MAPPING;
  
  static {
    // The only mapping here with Use.OUTPUT and a trailing true, and its property is the Message
    // id.
    MAP.addMapping(new IdMapping("id", blackboard.data.discussionboard.Message.DATA_TYPE,
                             "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // createdDate and modifiedDate are the only mappings here given Use.NONE for both flags,
    // unlike the INPUT pairs used elsewhere.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE,
                                       Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE,
                                       Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("PostDate", "posted_date", Mapping.Use.INPUT,
                                       Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EditDate", "last_edit_date", Mapping.Use.INPUT,
                                       Mapping.Use.INPUT, false));
    // UserId and LastUpdateUserId both use the User data type, so both columns produce user ids.
    MAP.addMapping(new IdMapping("UserId", blackboard.data.user.User.DATA_TYPE,
                             "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ForumId", blackboard.data.discussionboard.Forum.DATA_TYPE,
                             "forummain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // ParentId and ThreadId both point back at Message rows, linking a message to other messages
    // in the same table.
    MAP.addMapping(new IdMapping("ParentId", blackboard.data.discussionboard.Message.DATA_TYPE,
                             "msgmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ThreadId", blackboard.data.discussionboard.Message.DATA_TYPE,
                             "thread_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsFromCartridge","cartrg_flag", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("PostAsAnonymous","post_as_annon_ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsThreadLocked","thread_locked", Mapping.Use.INPUT,
                                          Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("HitCount","hit_count", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // PostedName and Subject pass an extra true to StringMapping that Linkrefid below does not.
    MAP.addMapping(new StringMapping("PostedName","posted_name", Mapping.Use.INPUT, Mapping.Use.INPUT,
                               false, true));
    MAP.addMapping(new StringMapping("Subject","subject", Mapping.Use.INPUT, Mapping.Use.INPUT,
                               false, true));
    MAP.addMapping(new IntegerMapping("BodyLength","body_length", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // Body takes two columns, msg_text and text_format_type, so both must be present in any row
    // this map unmarshalls.
    MAP.addMapping(new FormattedTextClobMapping("Body", "msg_text",
                                                "text_format_type", Mapping.Use.INPUT,
                                                Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Linkrefid","linkrefid", Mapping.Use.INPUT,
                                     Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("PostFirst","post_first_ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Deanonymize","deanonymize_ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("LastUpdateUserId", blackboard.data.user.User.DATA_TYPE,
                             "last_update_users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSpam","is_spam", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    
    
    // Built on its own so the bindings can be added before it joins MAP at the end of the block.
    MSG_LIFECYCLE_MAPPING = new BbEnumMapping("Lifecycle", "lifecycle",Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    
    // Each constant is bound to a string spelled like the constant's name. Renaming a constant
    // leaves the stored value alone, but changing a string changes what this mapping writes to and
    // reads from the lifecycle column.
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.DRAFT, "DRAFT");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.PUBLISHED, "PUBLISHED");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.UNAVAILABLE, "UNAVAILABLE");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.HIDDEN, "HIDDEN");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.MODQUEUE, "MODQUEUE");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.REJECTED, "REJECTED");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.REJECTED_EXPLANATION, "REJECTED_EXPLANATION");
    MSG_LIFECYCLE_MAPPING.bind(Message.MessageLifecycle.DELETED, "DELETED");
    
    // Added last, after all eight bindings, so the mapping is complete when MAP gets it.
    MAP.addMapping(MSG_LIFECYCLE_MAPPING);
  }
}
