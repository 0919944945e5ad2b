/*
 * Describes how rows of the course_contents table map to Content objects and builds three such
 * descriptions. BASE_MAP has the common columns and joins. MAP_NO_PP adds the main_data and
 * extended_data columns. MAP adds them too and registers unmarshalling post-processing. Each map
 * comes from its own buildBaseMap call and holds separate mapping objects, while all three share
 * one handler-to-class table that newObjectInstance reads to pick the Content subclass for each
 * row.
 */
package blackboard.persist.content.impl;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.content.BlankPage;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFileRef;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.CourseDocument;
import blackboard.data.content.CourseLink;
import blackboard.data.content.ExternalLink;
import blackboard.data.content.Lesson;
import blackboard.data.content.LessonPlan;
import blackboard.data.content.Link;
import blackboard.data.content.Media;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.ExtendedDataMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JoinColumnMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A DbBbObjectMap for Content whose object creation depends on each row's content handler instead
 * of a fixed class.
 */
public class ContentDbMap extends DbBbObjectMap
{ 
  /**
   * Full map with main data, extended data and post-processing; assigned in the second static
   * block, after MAP_NO_PP.
   */
  public static final DbObjectMap MAP;
  /**
   * Same columns as MAP, but no unmarshalling post-processing is registered and its main_data
   * ClobMapping lacks MAP's extra trailing true argument.
   */
  public static final DbObjectMap MAP_NO_PP;

  /**
   * Static initializers run in source order, so BASE_MAP, MAP_NO_PP and MAP each overwrite these
   * three fields in turn; after class initialization they refer to the mappings inside MAP, the
   * last one built.
   */
  static BbEnumMapping RENDER_TYPE_MAPPING = null;
  static BbEnumMapping VIEW_MODE_MAPPING = null;
  static BbEnumMapping FOLDER_TYPE_MAPPING = null;


  /**
   * Built first, during field initialization, so it never receives main_data, extended_data or
   * post-processing.
   */
  public final static DbObjectMap BASE_MAP = buildBaseMap();

  /**
   * Creates a fresh ContentDbMap over course_contents with every column shared by the three public
   * maps, plus three joins to related tables. Each call returns a new instance, so callers may add
   * mappings to it without touching the other maps; as a side effect it reassigns the static enum
   * mapping fields.
   */
  private static ContentDbMap buildBaseMap()
  {
    ContentDbMap map = new ContentDbMap(Content.class, "course_contents");
    // newObjectInstance looks this mapping and the Folder mapping up by name, so the names
    // ContentHandler and Folder must stay as they are.
    map.addMapping(new StringMapping("ContentHandler", "cnthndlr_handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The primary key pk1 is the only mapping here built with Mapping.Use.OUTPUT and a trailing
    // true.
    map.addMapping(new IdMapping("id", Content.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
      Mapping.Use.NONE, true));


        map.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE,
                                       Mapping.Use.NONE, false));
    map.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE,
                                       Mapping.Use.NONE, false));
    map.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT,
                             Mapping.Use.INPUT, false));

    map.addMapping(new IdMapping("ParentId", Content.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT,
                                 Mapping.Use.INPUT, false));

    map.addMapping(new IdMapping("CopyFromId", Content.DATA_TYPE, "copy_from_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    map.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsGroupContent", "is_group_content", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));

    map.addMapping(new BooleanMapping("IsDescribed", "describe_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("Folder", "folder_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsFromCartridge", "cartridge_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsLesson", "lesson_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsReviewable", "reviewable_ind", Mapping.Use.INPUT,
      Mapping.Use.INPUT, false));

    
    // Each bind pairs an enum constant with its one-letter database code, for example TEXT_ONLY is
    // stored as T; setDefault registers ContentView.DEFAULT on the mapping.
    VIEW_MODE_MAPPING = new BbEnumMapping("ViewMode", "view_mode", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    VIEW_MODE_MAPPING.bind(Content.ContentView.ICON_ONLY, "I");
    VIEW_MODE_MAPPING.bind(Content.ContentView.TEXT_ONLY, "T");
    VIEW_MODE_MAPPING.bind(Content.ContentView.TEXT_ICON_ONLY, "X");
    VIEW_MODE_MAPPING.setDefault(Content.ContentView.DEFAULT);
    map.addMapping(VIEW_MODE_MAPPING);

    map.addMapping(new BooleanMapping("IsSequential", "sequential_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsTracked", "tracking_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("LaunchInNewWindow", "new_window_ind", Mapping.Use.INPUT,
                                  Mapping.Use.INPUT, false));
    
    map.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    map.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IntegerMapping("DataVersion", "data_version", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    map.addMapping(new PositionMapping("Position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("TitleColor", "font_color", Mapping.Use.INPUT, Mapping.Use.INPUT, false));


    map.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("Url", "web_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("UrlHost", "web_url_host", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("OfflineName", "offline_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("OfflinePath", "offline_path", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("LinkRef", "link_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    map.addMapping(new BooleanMapping("IsSampleContent", "sample_content_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("PartiallyVisible", "partially_visible_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Kept in a local variable: unlike view mode, render type and folder type, the text format
    // mapping is not stored in a static field.
    BbEnumMapping mapping = new BbEnumMapping("TextFormat", "text_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    mapping.bind(FormattedText.Type.HTML, "H");
    mapping.bind(FormattedText.Type.SMART_TEXT, "S");
    mapping.bind(FormattedText.Type.PLAIN_TEXT, "P");
    mapping.setDefault(FormattedText.Type.DEFAULT);
    map.addMapping(mapping);
    

    // Render type codes are words instead of single letters, for example RenderType.FILE is stored
    // as FILE.
    RENDER_TYPE_MAPPING = new BbEnumMapping("RenderType", "content_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    RENDER_TYPE_MAPPING.bind(Content.RenderType.REGULAR, "REG");
    RENDER_TYPE_MAPPING.bind(Content.RenderType.LINK, "LINK");
    RENDER_TYPE_MAPPING.bind(Content.RenderType.URL, "URL");
    RENDER_TYPE_MAPPING.bind(Content.RenderType.FILE, "FILE");
    RENDER_TYPE_MAPPING.setDefault(Content.RenderType.DEFAULT);
    map.addMapping(RENDER_TYPE_MAPPING);

    // Unlike the other enum mappings, no default is set for folder type.
    FOLDER_TYPE_MAPPING = new BbEnumMapping("FolderType", "folder_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    FOLDER_TYPE_MAPPING.bind(Content.FolderType.BB_FOLDER, "F");
    FOLDER_TYPE_MAPPING.bind(Content.FolderType.BB_PAGE, "P");
    map.addMapping(FOLDER_TYPE_MAPPING);

    // Joins this row's pk1 to course_contents_pk1 in GradableItem's table, whose columns come from
    // GradableItem's annotation-based map.
    JoinColumnMapping jm = new JoinColumnMapping("AssociatedGradableItem",
      new String[] {"pk1"}, new String[] {"course_contents_pk1"}, AnnotationMappingFactory.getMap(GradableItem.class),
        GradableItem.class);

    // The predicate gets the persist event and the join arguments, where args[0] is this content's
    // pk1 as a Number. It returns true when the event's GradableItem points at that content, e.g.
    // args[0] = 42 matches a payload whose course content id equals Id.toId(Content.DATA_TYPE,
    // 42).
    map.addMapping(jm.shouldEvictByPersistEvent(new PersistEvent(GradableItem.DATA_TYPE), (ev, args) -> {
      GradableItem eventSrc = (GradableItem)ev.getPayload();
      return Objects.equals(eventSrc.getCourseContentId(), Id.toId(Content.DATA_TYPE, ((Number)args[0]).longValue()));
    }));

    // Same join as for gradable items, but the extra condition limits it to group assignments
    // whose assigned_ind is Y.
    jm = new JoinColumnMapping("AssociatedGroupAssignments",
      new String[] {"pk1"}, new String[] {"course_contents_pk1"}, new String[] {"assigned_ind = 'Y'"}, AnnotationMappingFactory.getMap(GroupAssignment.class),
        GroupAssignment.class);

    // Matches the event's GroupAssignment to this content by comparing its content id with the
    // Content Id built from args[0], as for gradable items.
    map.addMapping(jm.shouldEvictByPersistEvent(new PersistEvent(GroupAssignment.DATA_TYPE), (ev, args) -> {
      GroupAssignment ga = (GroupAssignment)ev.getPayload();
      return Objects.equals(ga.getContentId(), Id.toId(Content.DATA_TYPE, ((Number)args[0]).longValue()));
    }));

    // Links use LinkDbMap.MAP directly, and no eviction predicate is attached, unlike the two
    // joins above.
    jm = new JoinColumnMapping("AssociatedLinks",
      new String[] {"pk1"}, new String[] {"course_contents_pk1"}, LinkDbMap.MAP, Link.class);

    map.addMapping(jm);

    return map;
  }

  /**
   * Passes the persistent class and table name straight to DbBbObjectMap.
   */
  public ContentDbMap(Class<Content> persistentClass, String strTableName)
  {
    super(persistentClass, strTableName);
  }

  /**
   * Maps a handler string to a Content subclass, shared by every ContentDbMap instance; filled
   * once in the second static block.
   */
  private static Map<String, Class<? extends Content>> _handlerMap;
  /**
   * Class instantiated when a row's handler has no entry in _handlerMap; set to Content.class.
   */
  private static Class<Content> _defaultClass;

  /**
   * Chooses and instantiates the Content subclass for one result-set row before that row's columns
   * are unmarshalled into the object.
   */
  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException 
  {
    // Both columns are unmarshalled with a null target, only to read their values out of the row
    // under the given table alias.
    Mapping map = getMapping("ContentHandler");
    Mapping isFolderMap = getMapping("Folder");
    String contentHandler = (String) map.unmarshall(null, rst, strTableAlias);
    Boolean isFolder = (Boolean) isFolderMap.unmarshall(null, rst, strTableAlias);
    // A handler missing from the table yields null here, which falls back to _defaultClass below.
    Class<? extends Content> objectClass = _handlerMap.get(contentHandler);

    // an external link flagged as a folder is loaded as a folder
    if (isFolder && ContentHandlerInfo.ExternalLink.getHandle().equals(contentHandler))
    {
      objectClass = ContentFolder.class;
    }

    try
    {
      Content obj;
      if (objectClass != null)
      {
        // Class.newInstance needs an accessible no-argument constructor; any reflective failure is
        // caught below and rethrown as PersistenceException.
        obj = objectClass.newInstance();
      }
      else
      {
        obj = _defaultClass.newInstance();
      }
      
      // The "visibility" column may be missing from the result set;
      // the SQLException is ignored in that case.
      try
      {
        obj.setVisibility(Content.ContentVisibility.fromDb(rst.getString("visibility")));
      }
      catch (SQLException exc){}
        
      return obj;
    }
    catch(Exception err)
    {
      // Wraps anything thrown in the try, reflection errors included, keeping the original
      // exception as the cause.
      throw new PersistenceException(err.getMessage(), err);
    }
  }

  /**
   * Runs after BASE_MAP is initialized and before the block that builds MAP, following source
   * order.
   */
  static
  {
    MAP_NO_PP = buildBaseMap();

    // These two columns are added only to MAP_NO_PP and MAP, never to BASE_MAP.
    MAP_NO_PP.addMapping(new ClobMapping("MainData", "main_data", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP_NO_PP.addMapping(new ExtendedDataMapping("ExtendedData", "extended_data", Mapping.Use.INPUT, Mapping.Use.INPUT));
  }

  static
  {
    MAP = buildBaseMap();

    // Differs from MAP_NO_PP's main_data mapping only by the extra trailing true argument.
    MAP.addMapping(new ClobMapping("MainData", "main_data", Mapping.Use.INPUT, Mapping.Use.INPUT, false , true));
    MAP.addMapping(new ExtendedDataMapping("ExtendedData", "extended_data", Mapping.Use.INPUT,  Mapping.Use.INPUT));

    // Post-processing is registered on MAP alone, which is what separates it from MAP_NO_PP.
    MAP.addUnmarshallingPostProcessing(new ContentUnmarshallingPostProcessing());
    _defaultClass = Content.class;

    // The table is created here, so newObjectInstance on any of the three maps relies on this
    // block having run. Many handles share a class: tests, surveys, discussion boards and other
    // tool links all load as CourseLink. If two handles were equal, HashMap.put would keep the
    // later class.
    _handlerMap = new HashMap<String, Class<? extends Content> >();
    _handlerMap.put(ContentHandlerInfo.Item.getHandle(), CourseDocument.class);
    _handlerMap.put(ContentHandlerInfo.Folder.getHandle(), ContentFolder.class);
    _handlerMap.put(ContentHandlerInfo.CourseLink.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Survey.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Test.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.UltraAssignment.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.DiscussionBoard.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Groups.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Blog.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Journal.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.Tools.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.ExternalLink.getHandle(), ExternalLink.class);
    _handlerMap.put(ContentHandlerInfo.LearningUnit.getHandle(), Lesson.class);
    _handlerMap.put(ContentHandlerInfo.ContentFile.getHandle(), ContentFileRef.class);
    _handlerMap.put(ContentHandlerInfo.LessonPlan.getHandle(), LessonPlan.class);

    // handlers for multimedia
    _handlerMap.put(ContentHandlerInfo.Audio.getHandle(), Media.class);
    _handlerMap.put(ContentHandlerInfo.Image.getHandle(),  Media.class);
    _handlerMap.put(ContentHandlerInfo.Video.getHandle(), Media.class);
    _handlerMap.put(ContentHandlerInfo.BlankPage.getHandle(), BlankPage.class);

    // BASICLTI
    _handlerMap.put(ContentHandlerInfo.BasicLTI.getHandle(), BasicLTIContent.class);
    
    // Must run after _handlerMap is created above; it adds Chat and VirtualClassroom, both loaded
    // as CourseLink.
    addClassMappingsForDeprecatedCollabContentHandlers();
  }
  
  /**
   * Writes into the shared _handlerMap, so calling it before the static block assigns that map
   * would throw a NullPointerException.
   */
  private static void addClassMappingsForDeprecatedCollabContentHandlers()
  {
    _handlerMap.put(ContentHandlerInfo.Chat.getHandle(), CourseLink.class);
    _handlerMap.put(ContentHandlerInfo.VirtualClassroom.getHandle(), CourseLink.class);
  }
}
