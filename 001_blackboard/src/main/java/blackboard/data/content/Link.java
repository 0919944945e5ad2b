package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.collab.data.CollabSession;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.content.impl.StaffInfoDbMap;
import blackboard.persist.discussionboard.impl.ForumDbMap;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.navigation.impl.CourseTocDbMap;
import blackboard.persist.navigation.impl.NavigationItemDbMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.blog.Blog;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.IsSet;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.function.Supplier;

@PublicAPI
public class Link extends BbObject implements Available
{
  private static final long serialVersionUID = 8552468202918582458L;

  public final static DataType DATA_TYPE = new DataType(Link.class);

  private ReferrerType _tmpReferrerType = null;

  /**
   * Runs a query on each call, with no caching: it looks up the row whose id is getReferredToId in
   * the map of the current referred-to type. The supplier can be replaced via
   * overrideReferredToObjectSupplier.
   */
  private Supplier<BbObject> _referredToObjectSupplier = () ->
  {
    SimpleSelectQuery selectQuery = new SimpleSelectQuery(getReferredToType().getDbObjectMap());
    selectQuery.addWhere("id", getReferredToId());
    try
    {
      selectQuery.run();
    }
    catch(PersistenceException pe)
    {
      // Wrapped because Supplier.get cannot throw checked exceptions.
      throw new PersistenceRuntimeException(pe);
    }
    return (BbObject)selectQuery.getResult();
  };


  /**
   * Construct a new Link
   */

  public Link()
  {
    // New links start unavailable and with every referrer id unset, so getReferrerType falls
    // through to its remembered or default type.
    _bbAttributes.setString("Title", null);
    _bbAttributes.setBoolean("IsAvailable", false);
    _bbAttributes.setId("CourseContentId", Id.UNSET_ID);
    _bbAttributes.setId("AnnouncementId", Id.UNSET_ID);
    _bbAttributes.setId("CourseTocId", Id.UNSET_ID);
    _bbAttributes.setId("LinkSourceId", Id.UNSET_ID);
    // The referred-to type starts as DEFAULT, so getReferredToType is not null until a caller sets
    // it to null.
    _bbAttributes.setBbEnum("LinkSourceTable", ReferredToType.DEFAULT);
  }

  /**
   * Get the unvalidated title of this link
   *
   * @return The title
   */

  @Length(max = 255, message = "link.title.length", bundle = "data_validation")
  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * Set the unvalidated title for this link
   *
   * @param strTitle The new title
   */

  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Whether this link is currently available to users
   *
   * @return Whether this link is available to users
   */

  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  /**
   * Sets whether this link is currently available to users
   *
   * @param bIsAvailable Whether this link is available to users
   */

  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * @return The unique identifier of the link referrer
   */
  @IsSet(message = "link.referrer.id.set", bundle = "data_validation")
  public Id getReferrerId()
  {
    ReferrerType eType = getReferrerType();
    if (eType == ReferrerType.ANNOUNCEMENT)
    {
      return _bbAttributes.getSafeId("AnnouncementId");
    }
    else if (eType == ReferrerType.CONTENT)
    {
      return _bbAttributes.getSafeId("CourseContentId");
    }
    else
    {
      return _bbAttributes.getSafeId("CourseTocId");
    }
  }

  /**
   * Sets the referrer of this link to a new uniquely identified element
   *
   * @param iReferrerId The id of the referrer
   */

  public void setReferrerId(Id iReferrerId)
  {
    ReferrerType eType = getReferrerType();

    if (eType == ReferrerType.ANNOUNCEMENT)
    {
      _bbAttributes.setId("AnnouncementId", iReferrerId);
    }
    else if (eType == ReferrerType.CONTENT)
    {
      _bbAttributes.setId("CourseContentId", iReferrerId);
    }
    else if (eType == ReferrerType.COURSE_TOC)
    {
      _bbAttributes.setId("CourseTocId", iReferrerId);
    }
    else
    {
      // Reached when getReferrerType yields a value outside the three known types; the id is not
      // stored.
      throw new RuntimeException("Referrer type mismatch.  Add handling code for the new type.");
    }
  }

  /**
   * Gets the type of object the linked referred back to
   *
   * @return The type of object the linked referred back to
   */

  public ReferrerType getReferrerType()
  {
    Id iTmp = null;

    // Order matters: the first set id wins, so if several were set, ANNOUNCEMENT beats CONTENT
    // beats COURSE_TOC.
    iTmp = _bbAttributes.getSafeId("AnnouncementId");
    if (iTmp.isSet())
    {
      return ReferrerType.ANNOUNCEMENT;
    }
    iTmp = _bbAttributes.getSafeId("CourseContentId");
    if (iTmp.isSet())
    {
      return ReferrerType.CONTENT;
    }
    iTmp = _bbAttributes.getSafeId("CourseTocId");
    if (iTmp.isSet())
    {
      return ReferrerType.COURSE_TOC;
    }

    // With no referrer id set, the type chosen via setReferrerType is held here until an id
    // arrives; unset falls back to DEFAULT (CONTENT).
    if (_tmpReferrerType == null)
    {
      _tmpReferrerType = ReferrerType.DEFAULT;
    }

    return _tmpReferrerType;
  }

  /**
   * Sets the type of object this link referreds back to
   *
   * @param eReferrerType The type of object this link referreds back to
   */

  public void setReferrerType(ReferrerType eReferrerType)
  {
    // The current id is read under the old type so it can be moved to the column for the new type.
    Id iReferrerId = getReferrerId();

    if (iReferrerId.isSet())
    {
      // All three referrer ids are cleared first so only one stays set; otherwise getReferrerType
      // could still report the old type.
      _bbAttributes.setId("AnnouncementId", Id.UNSET_ID);
      _bbAttributes.setId("CourseContentId", Id.UNSET_ID);
      _bbAttributes.setId("CourseTocId", Id.UNSET_ID);

      if (eReferrerType == ReferrerType.ANNOUNCEMENT)
      {
        _bbAttributes.setId("AnnouncementId", iReferrerId);
      }
      else if (eReferrerType == ReferrerType.CONTENT)
      {
        _bbAttributes.setId("CourseContentId", iReferrerId);
      }
      else
      {
        _bbAttributes.setId("CourseTocId", iReferrerId);
      }
    }
    else
    {
      // No id yet, so only the type is remembered; a later setReferrerId then writes to the
      // matching column.
      _tmpReferrerType = eReferrerType;
    }
  }

  /**
   * Returns the unique identifier of the object this link leads to
   *
   * @return The identifier of the object this link leads to
   */

  @IsSet(message = "link.referredto.id.set", bundle = "data_validation")
  public Id getReferredToId()
  {
    return _bbAttributes.getSafeId("LinkSourceId");
  }

  /**
   * Sets this link to point to a new uniquely identified element
   *
   * @param iReferredToId The referred to element id
   */

  public void setReferredToId(Id iReferredToId)
  {
    _bbAttributes.setId("LinkSourceId", iReferredToId);
  }

  /**
   * Gets the type of object the linked content leads to
   *
   * @return The type of objects the linked content leads to
   */

  public ReferredToType getReferredToType()
  {
    return (ReferredToType)_bbAttributes.getBbEnum("LinkSourceTable");
  }

  /**
   * Sets the type of object this link leads to
   *
   * @param eReferredToType The type of object this link leads to
   */

  public void setReferredToType(ReferredToType eReferredToType)
  {
    _bbAttributes.setBbEnum("LinkSourceTable", eReferredToType);
  }

  /**
   * Gets the object being referred to by the link.  If none is set null will be returned.
   *
   * @return the object being referred to by the link.  If none is set null will be returned.
   */
  public BbObject getReferredToObject()
  {
    // Each call goes to the supplier again; callers that need the object more than once should
    // keep the result.
    return _referredToObjectSupplier.get();
  }

  /**
   * Overrides the default supplier which queries the database to retrieve a BbObject.
   *
   * @param supplier The supplied to use to retrieve the BbObject
   */
  public void overrideReferredToObjectSupplier(Supplier<BbObject> supplier)
  {
    _referredToObjectSupplier = supplier;
  }

  /**
   * Gets the blackboard.persist.DataType object which corresponds to this type of object.
   *
   * @return The DataType object
   */

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public static final class ReferrerType extends BbEnum implements Serializable
  {
    private static final long serialVersionUID = -789087825161791023L;
    private DataType _dataType = null;
    private String _columnDef = null;

    public final static ReferrerType ANNOUNCEMENT = new ReferrerType(
        "ANNOUNCEMENT", Announcement.DATA_TYPE,
        "AnnouncementId");
    public final static ReferrerType CONTENT = new ReferrerType("CONTENT",
        Content.DATA_TYPE, "CourseContentId");
    public final static ReferrerType COURSE_TOC = new ReferrerType(
        "COURSE_TOC", CourseToc.DATA_TYPE, "CourseTocId");
    /**
     * Unset referrer ids resolve to CONTENT through this default.
     */
    public final static ReferrerType DEFAULT = (ReferrerType) defineDefault(ReferrerType.CONTENT);

    private ReferrerType(String enumFieldName, DataType dataType,
        String columnDef)
    {
      super(enumFieldName);
      _dataType = dataType;
      _columnDef = columnDef;
    }

    public DataType toDataType()
    {
      return _dataType;
    }

    public String getColumnDef()
    {
      return _columnDef;
    }

    public static ReferrerType[] getValues()
    {
      return (ReferrerType[]) BbEnum.getValues(ReferrerType.class);
    }

    public static ReferrerType fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (ReferrerType) BbEnum.fromExternalString(externalString,
          ReferrerType.class);
    }
  }

  public static final class ReferredToType extends BbEnum implements
      Serializable
  {
    private static final long serialVersionUID = 2225635087938499671L;
    private DataType _dataType = null;
    /**
     * Each constant supplies its map lazily, so map classes are touched only when getDbObjectMap
     * is called.
     */
    private Supplier<DbObjectMap> _mapSupplier = () -> null;

    public final static ReferredToType CONTENT = new ReferredToType("CONTENT",
        Content.DATA_TYPE, () -> ContentDbMap.MAP);
    public final static ReferredToType COURSE_ASSESSMENT = new ReferredToType("COURSE_ASSESSMENT",
        new DataType("blackboard.data.assessment.CourseAssessment"),
        () ->
        {
            try
            {
              // Loaded by name through the context class loader at call time, so this class has no
              // compile-time dependency on the assessment map. A load or reflection failure
              // surfaces as a RuntimeException.
              Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass("blackboard.persist.assessment.impl.CourseAssessmentDbMap");
              Field mapField = clazz.getField("MAP");
              // A null target reads MAP as a static field.
              return (DbObjectMap) mapField.get(null);
            }
            catch(ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
            {
              throw new RuntimeException(e);
            }
        });
    @Deprecated
    public final static ReferredToType COLLAB_SESSION = new ReferredToType("COLLAB_SESSION",
        CollabSession.DATA_TYPE, () -> AnnotationMappingFactory.getMap(CollabSession.class));
    public final static ReferredToType COURSE_TOC = new ReferredToType("COURSE_TOC",
        CourseToc.DATA_TYPE, () -> CourseTocDbMap.MAP);
    public final static ReferredToType FORUM = new ReferredToType("FORUM",
        Forum.DATA_TYPE, () -> ForumDbMap.MAP);
    public final static ReferredToType GROUP = new ReferredToType("GROUP",
        Group.DATA_TYPE, () -> AnnotationMappingFactory.getMap(Group.class));
    public final static ReferredToType BLOG_JOURNAL = new ReferredToType("BLOG_JOURNAL",
        Blog.DATA_TYPE, () -> AnnotationMappingFactory.getMap(Blog.class));
    public final static ReferredToType STAFF_INFO = new ReferredToType("STAFF_INFO",
        StaffInfo.DATA_TYPE, () -> StaffInfoDbMap.MAP);
    public final static ReferredToType TOOL = new ReferredToType("TOOL",
        NavigationItem.DATA_TYPE, () -> NavigationItemDbMap.MAP);
    public final static ReferredToType MODULE_PAGE = new ReferredToType("MODULE_PAGE",
        Tab.DATA_TYPE, () -> AnnotationMappingFactory.getMap(Tab.class));
    /**
     * Links built with the no-arg constructor point to CONTENT until setReferredToType is called.
     */
    public final static ReferredToType DEFAULT = (ReferredToType) defineDefault(ReferredToType.CONTENT);

    private ReferredToType(String enumFieldName, DataType dataType, Supplier<DbObjectMap> dbObjectMapSupplier)
    {
      super(enumFieldName);
      _dataType = dataType;
      _mapSupplier = dbObjectMapSupplier;
    }

    public DataType toDataType()
    {
      return _dataType;
    }

    public DbObjectMap getDbObjectMap()
    {
      return _mapSupplier.get();
    }

    public static ReferredToType[] getValues()
    {
      return (ReferredToType[]) BbEnum.getValues(ReferredToType.class);
    }

    public static ReferredToType fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (ReferredToType) BbEnum.fromExternalString(externalString,
          ReferredToType.class);
    }
  }

  /**
   * Performs a validation of the data contained in this link.
   *
   * @throws ValidationException
   *           If the objects do not pass validation
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // Checks the annotated getters: title length at most 255, and referrer and referred-to ids
    // set.
    ConstraintViolation cvs[] = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("error", cvs, BundleManagerFactory
        .getInstance().getBundle("data_validation"));

    // Violations land in the warnings list under the "error" key; any entry makes validation fail.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
