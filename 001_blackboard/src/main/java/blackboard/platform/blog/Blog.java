/*
 * Persistent record for a blog or a journal, mapped to the blogs table through column annotations.
 * One class serves both kinds, and the journal flag tells them apart. Most members just hold
 * stored columns. A few methods fetch data each time they are called: availability checks group
 * enablement and group tool settings for group blogs, indexes and contributors come from
 * BlogCache, and points possible and grade visibility go to the BlogGradeManager returned by
 * BlogGradeManagerFactory. newGroupBlog builds a group blog from a Group with preset permissions.
 */
package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Available;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMemberNamesCache;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.collab.CollabObject;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.BundleUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

@Table("blogs")
public class Blog extends AbstractIdentifiable implements Available
{
  public static final DataType DATA_TYPE = new DataType(Blog.class);
  public static final String ADD_ENTRY_ACTIVITY_TYPE = "addEntry";
  public static final String ADD_COMMENT_ACTIVITY_TYPE = "addComment";

  /**
   * Turns the journal flag into the tool name that isAvailable passes to AvailableGroupToolDAO:
   * true gives "journal" and false gives "blogs".
   */
  public static enum Application
  {
    JOURNAL("journal"), BLOG("blogs");

    private String _name;

    Application(String name)
    {
      _name = name;
    }

    public String getName() {
      return _name;
    }

    public static Application getApplication(boolean isJournal) {
      return isJournal ? JOURNAL : BLOG;
    }

  }

  /**
   * The mapped values I, C and G follow the constants' declaration order and match each constant's
   * dbValue, so a new constant needs an entry in both places.
   */
  @EnumValueMapping(values = {"I", "C", "G"})
  public static enum BlogType
  {

    INDIVIDUAL("Individual", "I"),
    COURSE("Course", "C"),
    GROUP("Group", "G");

    private final String name;
    private final String dbValue;

    BlogType(String name, String dbValue)
    {
      this.name = name;
      this.dbValue = dbValue;
    }


    public String getName()
    {
      return name;
    }

    public String getDbValue()
    {
      return dbValue;
    }
  }

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  @UpdateUse(Use.None)
  private Id courseId;

  @Column("allow_anonymous_ind")
  private boolean allowAnonymous = false;

  @Column(value = "title", multiByte = true)
  private String title;

  @Column(value = {"description", "text_format_type"}, lob = true)
  private FormattedText description;

  @Column("journal_ind")
  private boolean isJournal;

  /**
   * Final and has no setter; getBlogIndexes passes it to BlogCache together with the blog id and
   * index type.
   */
  @Column("entry_modified_date")
  @UpdateUse(Use.None)
  private final Calendar entryModifiedDate = Calendar.getInstance();

  /**
   * Final and has no setter; getCommentModifiedDateMS returns it as epoch milliseconds.
   */
  @Column("comment_modified_date")
  @UpdateUse(Use.None)
  private final Calendar commentModifiedDate = Calendar.getInstance();

  /**
   * INDIVIDUAL is the default, so getTitle(Id) adds the member name and isAllowAnonymousEntry
   * returns false until the type is changed.
   */
  @Column("type")
  private BlogType type = BlogType.INDIVIDUAL;

  /**
   * Defaults to MONTH; newGroupBlog sets MONTH explicitly as well.
   */
  @Column("index_type")
  private BlogIndexType indexType = BlogIndexType.MONTH;

  @Column("allow_mod_entry")
  private boolean entryModificationAllowed;

  @Column("allow_mod_comments")
  private boolean commentModificationAllowed;

  @Column("viewable_by_all")
  private boolean viewableByAll;

  @Column("update_date")
  private Calendar updateDate = Calendar.getInstance();

  @Column("start_date")
  private Calendar startDate;

  @Column("end_date")
  private Calendar endDate;

  @Column("available_ind")
  private boolean isAvailable;

  @Column("allow_grading")
  private boolean gradingAllowed;

  @Column(value = "grade_handle", multiByte = true)
  private String gradeHandle;

  @Column("groups_pk1")
  @RefersTo(Group.class)
  @UpdateUse(Use.None)
  private Id groupId;

  /**
   * The group attempt that getGroupAttempt loads; unlike groupId this column has no UpdateUse
   * restriction.
   */
  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  public BlogType getType()
  {
    return type;
  }

  public void setType(BlogType type)
  {
    this.type = type;
  }

  public BlogIndexType getIndexType()
  {
    return indexType;
  }

  public void setIndexType(BlogIndexType indexType)
  {
    this.indexType = indexType;
  }

  public Id getCourseId()
  {
    return courseId;
  }

  public void setCourseId(Id courseId)
  {
    this.courseId = courseId;
  }

  /**
   * The 333 limit is a validation constraint on the getter only; setTitle stores a longer string
   * unchanged.
   */
  @Length(max = 333, message = "blog.journal.validation.title.length")
  public String getTitle()
  {
    return title;
  }

  /**
   * An individual blog with a non-null course user gets the blog.title.individual message from the
   * blogs bundle, filled with the stored title and that member's locale name from
   * CourseMemberNamesCache. Course and group blogs, or a null user, get the plain title.
   */
  public String getTitle(Id courseUserId)
  {
    if (courseUserId != null && type == BlogType.INDIVIDUAL)
    {
      return BundleUtil.getFormattedMessage("blogs", "blog.title.individual", getTitle(), CourseMemberNamesCache.get().getLocaleName(courseUserId));

    }
    else
    {
      return getTitle();
    }

  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public FormattedText getDescription()
  {
    return description;
  }

  public void setDescription(FormattedText desc)
  {
    this.description = desc;
  }

  @Override
  public boolean getIsAvailable()
  {
    return isAvailable;
  }

  @Override
  public void setIsAvailable(boolean isAvailable)
  {
    this.isAvailable = isAvailable;
  }

  /**
   * Overrides {@link #getIsAvailable()} to also take into account if the group
   * is disabled.
   *
   * @return true if the blog is available to the caller, false otherwise.
   */
  public boolean isAvailable()
  {
    // Id.isValid on groupId chooses the group path, where the stored isAvailable flag is ignored.
    // The group must be enabled and the blogs or journal tool must be available to it; a disabled
    // group short-circuits before the tool lookup.
    if (Id.isValid(groupId))
    {
      return GroupDAO.get().isGroupEnabled(groupId) && AvailableGroupToolDAO.get().isAvailableToGroup(groupId, Application.getApplication(isJournal)
        .getName());
    }

    return isAvailable;
  }

  public boolean getIsJournal()
  {
    return isJournal;
  }

  public void setIsJournal(boolean isJournal)
  {
    this.isJournal = isJournal;
  }

  public Calendar getEntryModifiedDate()
  {
    return entryModifiedDate;
  }

  public Calendar getCommentModifiedDate()
  {
    return commentModifiedDate;
  }

  public long getCommentModifiedDateMS()
  {
    return commentModifiedDate.getTimeInMillis();
  }

  /**
   * Not stored on the blog: it is asked from BlogCache on every call, with the id, index type and
   * entry modified date.
   */
  public BlogIndexes getBlogIndexes()
  {
    return BlogCache.get().getBlogIndexes(getId(), getIndexType(), getEntryModifiedDate());
  }

  public boolean isEntryModificationAllowed()
  {
    return entryModificationAllowed;
  }

  public void setEntryModificationAllowed(boolean entryModificationAllowed)
  {
    this.entryModificationAllowed = entryModificationAllowed;
  }

  public boolean isCommentModificationAllowed()
  {
    return commentModificationAllowed;
  }

  public void setCommentModificationAllowed(boolean commentModificationAllowed)
  {
    this.commentModificationAllowed = commentModificationAllowed;
  }

  public boolean isGradingAllowed()
  {
    return gradingAllowed;
  }

  public void setGradingAllowed(boolean gradingAllowed)
  {
    this.gradingAllowed = gradingAllowed;
  }

  @Length(max = 255, message = "blog.journal.validation.gradeHandle.length")
  public String getGradeHandle()
  {
    return gradeHandle;
  }

  public void setGradeHandle(String gradeHandle)
  {
    this.gradeHandle = gradeHandle;
  }

  public Calendar getUpdateDate()
  {
    return updateDate;
  }

  public void setUpdateDate(Calendar updateDate)
  {
    this.updateDate = updateDate;
  }

  /**
   * Goes through getBlogIndexes, so each call also goes to BlogCache.
   */
  public List<BlogContributor> getContributors()
  {
    return getBlogIndexes().getContributors(false);
  }

  public Calendar getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Calendar startDate)
  {
    this.startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    this.endDate = endDate;
  }

  public boolean isNowBetweenStartAndEndDate()
  {
    Calendar now = Calendar.getInstance();
    // A null start or end date leaves that side open, and both bounds are inclusive. Example:
    // start yesterday and end null gives true; start yesterday and end one hour ago gives false.
    return (null == startDate || startDate.compareTo(now) <= 0) && (null == endDate || endDate.compareTo(now) >= 0);
  }

  public boolean isViewableByAll()
  {
    return viewableByAll;
  }

  public void setViewableByAll(boolean viewableByAll)
  {
    this.viewableByAll = viewableByAll;
  }

  public Id getGroupId()
  {
    return groupId;
  }

  public void setGroupId(Id groupId)
  {
    this.groupId = groupId;
  }

  /**
   * Checks only that a group id is set (non-null).
   */
  public boolean isGroupBlog()
  {
    return groupId != null;
  }

  /**
   * Copies title, course id and group id from the group and gives an empty description. Sets type
   * GROUP and monthly indexing, and turns on anonymous posting, entry and comment editing, and
   * view by all. The caller picks blog or journal.
   */
  public static Blog newGroupBlog(Group group, boolean isJournal)
  {
    Blog blog = new Blog();
    blog.setDescription(new FormattedText());
    blog.setTitle(group.getTitle());
    // A group that allows self-enrolment and is sign-up only always gets an unavailable blog; any
    // other group passes on its own availability.
    if(group.isSelfEnrolledAllowed() && group.isSignUpOnly())
    {
      blog.setIsAvailable(false);
    }
    else
    {
      blog.setIsAvailable(group.getIsAvailable());
    }
    blog.setType(BlogType.GROUP);
    blog.setAllowAnonymous(true);
    blog.setIsJournal(isJournal);
    blog.setCommentModificationAllowed(true);
    blog.setEntryModificationAllowed(true);
    blog.setViewableByAll(true);
    blog.setCourseId(group.getCourseId());
    blog.setGroupId(group.getId());
    blog.setIndexType(BlogIndexType.MONTH);

    return blog;
  }

  public boolean isAllowAnonymous()
  {
    return allowAnonymous;
  }

  public void setAllowAnonymous(boolean allowAnonymous)
  {
    this.allowAnonymous = allowAnonymous;
  }

  public boolean isAllowAnonymousEntry()
  {
    // Anonymous entries need allowAnonymous plus one more condition: a blog may be of any type
    // except INDIVIDUAL, and a journal must be GROUP. Example: with allowAnonymous true, a course
    // blog gives true and a course journal gives false.
    return allowAnonymous && ((!isJournal && type != BlogType.INDIVIDUAL)
        || (isJournal && type == BlogType.GROUP));
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public GroupAttempt getGroupAttempt()
  {
    // A null attempt id returns null without calling GroupAttemptDAO; otherwise the attempt is
    // loaded again on every call.
    if (_groupAttemptId == null)
      return null;
    else
      return GroupAttemptDAO.get().loadById(_groupAttemptId);

  }

  public boolean currentUserCanGrade() {
    // The entitlement checked depends on the journal flag: the journal grade entitlement for
    // journals, the blog grade entitlement otherwise.
    return SecurityUtil.userHasEntitlement(isJournal ? "course.journal.grade.EXECUTE" : "course.blog.grade.EXECUTE");
  }

  @Deprecated
  public float getPointsPossible()
  {
    BigDecimal pp = getPointsPossibleBigDecimal();

    // A null BigDecimal from the grade manager becomes 0; any other value is narrowed to float,
    // which can lose precision.
    return pp == null ? 0 : pp.floatValue();
  }

  /**
   * Asks the grade manager from BlogGradeManagerFactory on every call; nothing is cached on the
   * blog.
   */
  public BigDecimal getPointsPossibleBigDecimal()
  {
    return BlogGradeManagerFactory.getInstance().getBlogPointsPossibleBigDecimal(this);

  }

  public boolean isGradeVisibleToStudent()
  {
    return BlogGradeManagerFactory.getInstance().isGradeVisibleToStudent(this);

  }

  public CollabObject getCollabObject()
  {
    // Built from the course id, group id and grade handle; the group id is null for blogs with no
    // group.
    return new CollabObject(getCourseId(), getGroupId(), getGradeHandle());
  }

}
