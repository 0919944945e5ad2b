package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogGradeManager;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * Grade Center columns of blogs and journals. A graded blog names its column by its grade handle,
 * which is the column's link id; the column's score provider is the blog or journal tool and its
 * activity count columns follow the blog's entries and comments.
 */
public class BlogGradeManagerImpl implements BlogGradeManager
{
  /** Category of new blog columns (bundle key of the category title). */
  private static final String BLOG_CATEGORY = "Blog.name";

  /** Category of new journal columns (bundle key of the category title). */
  private static final String JOURNAL_CATEGORY = "Journal.name";

  /**
   * Saves the blog's grade handle and grading flag.
   */
  private final SimpleDAO<Blog> _blogDao = new SimpleDAO<>( Blog.class );

  @Override
  public Blog getBlogByGradeHandle( String gradeHandle, Id courseId )
  {
    // An empty or null handle finds no blog, so ungraded blogs are never matched to each other.
    if ( StringUtil.isEmpty( gradeHandle ) )
    {
      return null;
    }
    DAOSupport<Blog> support = new DAOSupport<>( Blog.class );
    SimpleSelectQuery query = new SimpleSelectQuery( support.getMap() );
    query.addWhere( "gradeHandle", gradeHandle );
    // Handles are matched within the course. The same handle in another course does not match.
    query.addWhere( "courseId", courseId );
    try
    {
      return support.load( query );
    }
    catch ( KeyNotFoundException e )
    {
      // A missing row is treated as no blog, not as an error.
      return null;
    }
  }

  @Override
  public Id getBlogIdByGradeHandle( String gradeHandle, Id courseId )
  {
    Blog blog = getBlogByGradeHandle( gradeHandle, courseId );
    return blog == null ? null : blog.getId();
  }

  /** The blog's column, or null when the blog is not graded. */
  private static GradableItem loadColumn( Blog blog )
  {
    // An ungraded blog has no handle and therefore no column.
    if ( StringUtil.isEmpty( blog.getGradeHandle() ) )
    {
      return null;
    }
    // The column's link ref id is the blog's grade handle.
    return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId( blog.getCourseId(), blog.getGradeHandle() );
  }

  @Override
  @Deprecated
  public float getBlogPointsPossible( Blog blog )
  {
    BigDecimal points = getBlogPointsPossibleBigDecimal( blog );
    // With no column this returns 0, the same as a column worth zero points. The float can also
    // lose precision, so that 0.1 is not exact.
    return points == null ? 0 : points.floatValue();
  }

  @Override
  public BigDecimal getBlogPointsPossibleBigDecimal( Blog blog )
  {
    GradableItem column = loadColumn( blog );
    return column == null ? null : column.getPointsBigDecimal();
  }

  @Override
  public boolean isGradeVisibleToStudent( Blog blog )
  {
    GradableItem column = loadColumn( blog );
    return column != null && column.isVisibleToStudents();
  }

  @Override
  public Id saveBlogGradeInformation( List<ActivityCountColumnDef> columnDefs, Blog blog, BigDecimal pointsPossible )
  {
    return saveBlogGradeInformation( columnDefs, blog, pointsPossible, null );
  }

  /**
   * Creates the blog's column, or updates its title, points and due date; a blog graded for the
   * first time gets a grade handle and is saved with grading allowed.
   */
  @Override
  public Id saveBlogGradeInformation( List<ActivityCountColumnDef> columnDefs, Blog blog, BigDecimal pointsPossible,
                                      Calendar gradeDate )
  {
    // The blog gets its handle and is persisted before any column work. The handle must exist
    // before loadColumn and createGradableItem use it.
    if ( StringUtil.isEmpty( blog.getGradeHandle() ) || !blog.isGradingAllowed() )
    {
      if ( StringUtil.isEmpty( blog.getGradeHandle() ) )
      {
        // An existing handle is kept, so a column already linked to it is still found.
        blog.setGradeHandle( UuidFactory.createFormattedUuid() );
      }
      blog.setGradingAllowed( true );
      _blogDao.persist( blog );
    }
    GradableItem column = loadColumn( blog );
    if ( column != null )
    {
      // Changes go on a copy, so the loaded column keeps the old values for
      // persistGradebookItemAndNotify.
      GradableItem changed = new GradableItem( column );
      changed.setTitle( blog.getTitle() );
      changed.setPointsBigDecimal( pointsPossible );
      // A null gradeDate never clears an existing due date; the due date changes only when a
      // different one is given.
      boolean dueDateChanged = gradeDate != null && !gradeDate.equals( column.getDueDate() );
      if ( dueDateChanged )
      {
        changed.setDueDate( gradeDate );
      }
      try
      {
        // Even without the security check the call declares BbSecurityException, so it is rethrown
        // unchecked.
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItemAndNotify( changed, column, null,
                                                                                                dueDateChanged );
      }
      catch ( BbSecurityException e )
      {
        throw new RuntimeBbServiceException( e );
      }
      column = changed;
    }
    else
    {
      // Journals use the journal handler's handle as score provider and blogs use
      // ScoreProvider.BLOG. The category is the bundle key, not a title.
      column = GradebookManagerFactory.getInstanceWithoutSecurityCheck()
          .createGradableItem( blog.getTitle(), blog.getCourseId(), pointsPossible, blog.getGradeHandle(),
                               blog.getIsJournal() ? ContentHandlerInfo.Journal.getHandle() : ScoreProvider.BLOG,
                               blog.getIsJournal() ? JOURNAL_CATEGORY : BLOG_CATEGORY, (Id) null, true,
                               blog.isGroupBlog(), (Id) null, gradeDate != null, gradeDate );
      if ( blog.isGroupBlog() )
      {
        // Group blogs make every member of the blog's group an attendee of the new column.
        GradebookManagerFactory.getInstance().addAllAsAttendee( column.getId(), blog.getGroupId() );
      }
    }
    // Null columnDefs leaves the activity count columns as they are.
    if ( columnDefs != null )
    {
      InteractiveActivityManagerFactory.getInstance().persistActivityCountColumnDefs( column.getId(), columnDefs );
    }
    return column.getId();
  }

  /**
   * Stops grading the blog of the column. With deleteData the column and its grades go; without
   * it the column stays in the Grade Center as a plain column that no tool updates.
   */
  @Override
  public void deleteGradeCenterColumn( Id columnId, boolean deleteData ) throws PersistenceException, BbSecurityException
  {
    GradableItem column = GradableItemDAO.get().loadById( columnId );
    // The column's link id is the grade handle. A column without one finds no blog, and only the
    // column is handled.
    Blog blog = getBlogByGradeHandle( column.getLinkId(), column.getCourseId() );
    if ( blog != null )
    {
      // The handle is cleared, so loadColumn finds nothing for this blog afterwards.
      blog.setGradingAllowed( false );
      blog.setGradeHandle( null );
      _blogDao.persist( blog );
    }
    if ( deleteData )
    {
      GradableItemDAO.get().deleteById( columnId );
    }
    else
    {
      // Without a link id and score provider, no blog finds this column and no tool writes scores
      // to it.
      column.setLinkId( null );
      column.setScoreProviderHandle( null );
      GradableItemDAO.get().persist( column );
    }
  }
}
