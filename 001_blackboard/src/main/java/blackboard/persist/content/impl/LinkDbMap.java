/*
 * Builds LinkDbMap.MAP once, when the class initializes. It maps the link row's id, modified date,
 * title and availability, one id column per referrer kind, and the id and kind of the object the
 * link points at. LinkDbLoaderImpl selects on these mapping names, such as CourseContentId,
 * AnnouncementId, CourseTocId, LinkSourceId and LinkSourceTable.
 */
package blackboard.persist.content.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link Link} to the link table. A link row belongs to one referrer (a content item, an
 * announcement or a course menu entry) and points at one object, named by link_source_pk1 and the
 * table kind in link_source_table.
 */
public class LinkDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Link.class, "link");

  /** Binds the referred-to kinds to the values of link_source_table. */
  public static final BbEnumMapping LINK_SOURCE_TABLE_MAPPING;

  static
  {
    MAP.addMapping(new IdMapping("id", Link.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    // There is one referrer column per referrer kind. The loader's course query joins each one to
    // its table and keeps the first course id it finds, and referrerMapping picks among these
    // names.
    MAP.addMapping(new IdMapping("CourseContentId", Content.DATA_TYPE, "course_contents_pk1", Use.INPUT, Use.INPUT,
                                 false));
    MAP.addMapping(new IdMapping("AnnouncementId", Announcement.DATA_TYPE, "announcements_pk1", Use.INPUT,
                                 Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseTocId", CourseToc.DATA_TYPE, "course_toc_pk1", Use.INPUT, Use.INPUT, false));
    // The referred-to id has no single type; link_source_table says which table it names.
    MAP.addMapping(new IdMapping("LinkSourceId", DataType.NULL_DATA_TYPE, "link_source_pk1", Use.INPUT, Use.INPUT,
                                 false));

    // LINK_SOURCE_TABLE_MAPPING is final, so it is assigned in this block and gets all its
    // bindings before it is added to MAP.
    LINK_SOURCE_TABLE_MAPPING = new BbEnumMapping("LinkSourceTable", "link_source_table", Use.INPUT, Use.INPUT,
                                                  false);
    // Each referred-to kind is stored as the text bound here, and loaders filter on the kind
    // through this mapping. loadExistingReferrerIds instead takes the table to query from the
    // kind's own object map, not from these texts.
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.CONTENT, "COURSE_CONTENTS");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.COURSE_ASSESSMENT, "COURSE_ASSESSMENT");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.COLLAB_SESSION, "COLLAB_SESSION");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.COURSE_TOC, "COURSE_TOC");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.FORUM, "FORUM_MAIN");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.GROUP, "GROUPS");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.BLOG_JOURNAL, "BLOGS");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.STAFF_INFO, "STAFFINFORMATION");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.TOOL, "NAVIGATION_ITEM");
    LINK_SOURCE_TABLE_MAPPING.bind(Link.ReferredToType.MODULE_PAGE, "TAB");
    LINK_SOURCE_TABLE_MAPPING.setDefault(Link.ReferredToType.DEFAULT);
    MAP.addMapping(LINK_SOURCE_TABLE_MAPPING);
  }
}
