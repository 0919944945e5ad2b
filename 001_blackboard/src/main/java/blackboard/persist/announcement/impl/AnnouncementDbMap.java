/*
 * Maps Announcement fields to columns of the announcements table as a single DbObjectMap, built
 * once in a static initializer. Each mapping pairs a property name with one or more columns and
 * two Mapping.Use values. The persister hands MAP to its save and delete queries, so a field that
 * is not added here is neither written nor read by those paths.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

public class AnnouncementDbMap
{
  /**
   * Every caller shares this one map. Java runs the static block below when the class is
   * initialized, so MAP is fully filled before any code can read it.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Announcement.class, "announcements");
  
  static
  {
    // id
    MAP.addMapping(new IdMapping("id", Announcement.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // CreatorUserId
    MAP.addMapping(new IdMapping("CreatorUserId", User.DATA_TYPE, "users_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //CourseId
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //Title
    MAP.addMapping(new StringMapping("Title", "subject",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    
    //RestrictionStartDate
    MAP.addMapping(new CalendarMapping("RestrictionStartDate", "start_date",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    //RestrictionEndDate
    MAP.addMapping(new CalendarMapping("RestrictionEndDate", "end_date",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //IsPermanent
    MAP.addMapping(new BooleanMapping("IsPermanent", "permanent_ind",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //Body
    MAP.addMapping(new FormattedTextClobMapping("Body", "announcement", "text_format_type",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //OrderNum
    MAP.addMapping(new PositionMapping("OrderNum", "order_num",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //TitleColor
    MAP.addMapping(new StringMapping("TitleColor", "subject_color",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //Type
    BbEnumMapping mapping = new BbEnumMapping("Type", 
    		"announcement_type",
    		Mapping.Use.INPUT,
    		Mapping.Use.INPUT, 
    		false);
    
    // Type is stored as a one-letter code. Here "S" means SYSTEM, while in the priority column
    // below "S" means STANDARD. The two codes do not clash because they live in separate columns.
    mapping.bind(Announcement.Type.COURSE, "C");
    mapping.bind(Announcement.Type.SYSTEM, "S");
    
    // DEFAULT gets no letter of its own; it is only registered through setDefault.
    mapping.setDefault(Announcement.Type.DEFAULT);
    
    MAP.addMapping(mapping);
    
    //Priority Mapping
    BbEnumMapping mappingPriority = new BbEnumMapping("Priority", "announcement_priority", 
    		Mapping.Use.INPUT, 
    		Mapping.Use.INPUT, 
    		false);
    
    mappingPriority.bind(Announcement.Priority.STANDARD, "S");
    mappingPriority.bind(Announcement.Priority.IMPORTANT, "I");
    mappingPriority.bind(Announcement.Priority.URGENT, "U");
    // This follows the same pattern as Type. Three priority values are each bound to a letter, and
    // DEFAULT is set through setDefault rather than bound to a code.
    mappingPriority.setDefault(Announcement.Priority.DEFAULT);
    
    MAP.addMapping(mappingPriority);
    
    //Audience
    MAP.addMapping(new StringMapping("Audience", "audience", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    
    //ShowOnLogin
    MAP.addMapping(new BooleanMapping("ShowOnLogin", "show_on_login", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    //ShowOnCourses
    MAP.addMapping(new BooleanMapping("ShowOnCourses", "show_on_courses", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    /*
     * Notifications
     */
    MAP.addMapping(new BooleanMapping("PushNotify", "push_notify", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The notification dates use the same INPUT, INPUT uses as the content fields above, so they
    // are mapped the same way.
    MAP.addMapping(new CalendarMapping("LastSmsSentDate", "last_sms_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastTextToVoiceMsgSentDate", "last_t2v_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    /*
     * Bb Object Date fields.
     */
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // Unlike every other mapping in this map, the created and modified dates use Mapping.Use.NONE
    // for both uses.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));

    MAP.addMapping(new BooleanMapping("IsDraft", "is_draft", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
