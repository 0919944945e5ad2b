package blackboard.persist.course;

import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Base of the membership searches: a join query over course_users (alias "cm") to which the
 * subclasses add joins to the user ("u") and membership uid ("cmu") tables and their criteria.
 * Each row comes back as its membership; the post-unmarshall operations first copy what the joined
 * objects of the row carry onto it.
 */
public abstract class MembershipSearchDbQuery extends SimpleJoinQuery
{
  /**
   * Here "cm" names course_users, while CourseDbLoaderImpl uses the same alias for course_main.
   */
  public static final String COURSE_MEMBERSHIP_ALIAS = "cm";
  public static final String USER_ALIAS = "u";
  public static final String COURSE_MEMBERSHIP_UID_ALIAS = "cmu";

  /**
   * Run on the objects of each row (the membership first, then each included join in the order the
   * joins were added) and the membership itself.
   */
  protected final List<BiConsumer<List<Object>, Object>> _postUnmarshallOperations = new ArrayList<>();

  /**
   * @param singleObject true to read only the membership of each row, even when joins are included
   */
  protected MembershipSearchDbQuery( boolean singleObject )
  {
    // The membership map is the main map, so the membership is the first object of every row.
    super( CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS );
    setSingleObject( singleObject );
  }

  protected Criteria getCourseMembershipCriteria()
  {
    return getCriteria();
  }

  protected CriterionBuilder getCourseMembershipBuilder()
  {
    return getCriteria().createBuilder( COURSE_MEMBERSHIP_ALIAS );
  }

  protected CriterionBuilder getUserBuilder()
  {
    return getCriteria().createBuilder( USER_ALIAS );
  }

  protected String getUserAlias()
  {
    return USER_ALIAS;
  }

  protected String getCourseMembershipUidAlias()
  {
    return COURSE_MEMBERSHIP_UID_ALIAS;
  }

  @Override
  protected Object transformRow( List<Object> objects )
  {
    // Position 0 is always the membership because the main map comes first.
    Object membership = objects.get( 0 );
    // Operations run in the order they were added and change the membership in place; only the
    // membership is returned, and the joined objects are dropped.
    for ( BiConsumer<List<Object>, Object> op : _postUnmarshallOperations )
    {
      op.accept( objects, membership );
    }
    return membership;
  }
}
