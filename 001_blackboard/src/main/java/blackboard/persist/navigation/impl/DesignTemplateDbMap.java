/*
 * Declares how DesignTemplate fields map to design_template columns, in one static block that runs
 * after MAP is assigned. pk1 is the only column registered with OUTPUT; dtmodified is NONE for
 * both uses; the rest are INPUT for both. Each enum-valued field uses a JavaEnumMapping over its
 * enum's values().
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link DesignTemplate} (the defaults new courses or organizations take) to
 * design_template. The columns are named as the course_main columns they give defaults for.
 */
public class DesignTemplateDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(DesignTemplate.class, "design_template");

  static
  {
    MAP.addMapping(new IdMapping("id", DesignTemplate.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // TemplateUid is the second key that the loader interface offers lookups by, next to the id.
    MAP.addMapping(new StringMapping("TemplateUid", "template_uid", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ButtonStyleId", ButtonStyle.DATA_TYPE, "buttonstyles_pk1", Use.INPUT, Use.INPUT,
                                 false));
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    // values() lists every constant of the enum, so a constant added to the enum is covered
    // without changing this map.
    MAP.addMapping(new JavaEnumMapping<DesignTemplate.EnrollmentType>("EnrollmentType", "enroll_option", Use.INPUT,
        Use.INPUT, DesignTemplate.EnrollmentType.values()));
    MAP.addMapping(new JavaEnumMapping<DesignTemplate.DurationType>("DurationType", "duration", Use.INPUT, Use.INPUT,
        DesignTemplate.DurationType.values()));
    MAP.addMapping(new JavaEnumMapping<DesignTemplate.PaceType>("PaceType", "pace", Use.INPUT, Use.INPUT,
        DesignTemplate.PaceType.values()));
    // The three date fields use CalendarMapping, like dtmodified above.
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentStartDate", "enroll_start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("EnrollmentAccessCode", "enroll_access_code", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BbFileMapping("BannerImageFile", "banner_url", null, Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new JavaEnumMapping<DesignTemplate.NavStyle>("NavStyle", "navigation_style", Use.INPUT, Use.INPUT,
        DesignTemplate.NavStyle.values()));
    // The colours are plain strings here and the map does not check them. The persister interface
    // documents a ValidationException when a navigation colour is not a colour.
    MAP.addMapping(new StringMapping("NavColorFg", "textcolor", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("NavColorBg", "background_color", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new JavaEnumMapping<DesignTemplate.ContentViewType>("DefaultViewContent", "default_content_view",
        Use.INPUT, Use.INPUT, DesignTemplate.ContentViewType.values()));
    MAP.addMapping(new JavaEnumMapping<DesignTemplate.CourseViewOptionType>("DefaultCourseViewOption",
        "course_view_option", Use.INPUT, Use.INPUT, DesignTemplate.CourseViewOptionType.values()));
    // The three limits are longs; NumDaysOfUse uses an integer mapping and Fee a float mapping.
    MAP.addMapping(new LongMapping("AbsoluteLimit", "abs_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("SoftLimit", "soft_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("UploadLimit", "upload_limit", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("NumDaysOfUse", "days_of_use", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FloatMapping("Fee", "fee", Use.INPUT, Use.INPUT, false));
    // Six boolean flags close the map, each a BooleanMapping on its own column.
    MAP.addMapping(new BooleanMapping("IsNavCollapsible", "collapsible_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLockedOut", "lockout_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("HasDescriptionPage", "desc_page_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
  }
}
