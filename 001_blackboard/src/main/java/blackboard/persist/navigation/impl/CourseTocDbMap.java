/*
 * Builds the static mapping between CourseToc and course_toc. The plain columns come first, then
 * the target_type enum mapping, which gets all its bindings before it is added to MAP. Static
 * initializers run in textual order, so MAP exists when the block runs, and the final
 * TARGET_TYPE_MAPPING is assigned exactly once there.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link CourseToc} (one entry of a course menu) to the course_toc table. target_type says
 * what the entry opens: a content area, a tool, a module page or a URL.
 */
public class CourseTocDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseToc.class, "course_toc");

  /** Binds CourseToc.Target to the values of target_type. */
  public static final BbEnumMapping TARGET_TYPE_MAPPING;

  static
  {
    MAP.addMapping(new IdMapping("id", CourseToc.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Url", "url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEntryPoint", "entry_point_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("LaunchInNewWindow", "launch_in_new_ind", Use.INPUT, Use.INPUT, false));

    // The mapping is built separately so its bindings and default are set before MAP receives it.
    TARGET_TYPE_MAPPING = new BbEnumMapping("TargetType", "target_type", Use.INPUT, Use.INPUT, false);
    // Only one constant is stored under a different name: Target.CONTENT becomes CONTENT_LINK. The
    // other six are stored under their own names; for example, target_type URL reads back as
    // Target.URL.
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.CONTENT, "CONTENT_LINK");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.CONTENT_ITEM, "CONTENT_ITEM");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.APPLICATION, "APPLICATION");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.MODULE, "MODULE");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.URL, "URL");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.DIVIDER, "DIVIDER");
    TARGET_TYPE_MAPPING.bind(CourseToc.Target.SUBHEADER, "SUBHEADER");
    // CONTENT is the mapping's default. A new Target constant needs its own bind call here, or it
    // has no stored value of its own.
    TARGET_TYPE_MAPPING.setDefault(CourseToc.Target.CONTENT);
    // Added last, so the mapping is complete when it joins MAP.
    MAP.addMapping(TARGET_TYPE_MAPPING);
  }
}
