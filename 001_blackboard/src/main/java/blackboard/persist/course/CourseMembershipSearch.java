package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembershipUID;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseMembershipUIDDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.impl.OrJunction;
import blackboard.platform.rest.util.ISODate;
import blackboard.platform.security.persist.impl.CourseRoleDbMap;

import java.util.List;

/**
 * Class to encapsulate any interesting/common course membership search parameters. Pass this query object to the
 * {@link SelectQueryFactory} API to construct an appropriate search query.
 *
 *
 */
public class CourseMembershipSearch extends MembershipSearchDbQuery
{
  /**
   * @param courseId primary course ID
   * @param includeUser should the result include user?
   * @param includeBatchUID should the result include Batch UID?
   */
  public CourseMembershipSearch(Id courseId, boolean includeUser, boolean includeBatchUID)
  {
    // Delegating first means the course filter is always in place before any join or
    // post-unmarshall step is added.
    this(courseId);
	  
	// The join order fixes the result indexes the lambdas read. With both joins, the user is at 1
	// and the UID at 2. With only the UID join, the UID is at 1. Reordering the joins breaks these
	// casts.
	if(includeBatchUID && includeUser){
      addJoinToUser();
      addJoinToCourseMembershipUID();
      
      _postUnmarshallOperations.add((result, raw) ->
      {
        CourseMembership cm = (CourseMembership) result.get(0);
        User user = (User) result.get(1);
        cm.setUser(user);
        
        // The UID join is a left outer join, so a membership without a UID row leaves this slot
        // null and its batch UID stays unset.
        if(result.get(2) != null){
     	  CourseMembershipUID cmuid = (CourseMembershipUID)result.get(2);
     	  cm.setBatchUID(cmuid.getBatchUID());
     	}
      });
    }else if(includeUser){
      addJoinToUser();

      _postUnmarshallOperations.add((result, raw) ->
      {
        CourseMembership cm = (CourseMembership) result.get(0);
        User user = (User) result.get(1);
        cm.setUser(user);
      });
    }else if(includeBatchUID){
      addJoinToCourseMembershipUID();

      _postUnmarshallOperations.add((result, raw) ->
      {
        CourseMembership cm = (CourseMembership) result.get(0);

        // Same null case as above, but with no user join the UID sits at index 1.
        if(result.get(1) != null){
          CourseMembershipUID cmuid = (CourseMembershipUID)result.get(1);
          cm.setBatchUID(cmuid.getBatchUID());
        }
      });
    }
  }
  
  /**
   * Construct a search query limited to the memberships of the given course.
   */
  public CourseMembershipSearch(Id courseId)
{
    super(false);
    getCourseMembershipCriteria().add(getCourseMembershipBuilder().equal("CourseId", courseId));
  }

  private void addJoinToUser()
  {
    // This is an inner join, so memberships whose UserId matches no user row are dropped from the
    // results.
    addJoin(SimpleJoinQuery.JoinType.Inner, UserDbMap.MAP, getUserAlias(),
        "id", "UserId", true);
  }

  private void addJoinToCourseMembershipUID()
  {
    CourseMembershipUIDDAO uiddao = CourseMembershipUIDDAO.get();
    // This is a left outer join, so memberships without a UID row are still returned.
    addJoin(SimpleJoinQuery.JoinType.LeftOuter, uiddao.getMap(), getCourseMembershipUidAlias(),
            "courseMembershipId", "id", true);
  }
  
  /**
   * Limit the search to a particular roleBucket.
   *
   * @param roleBucket role bucket
   */
  public void searchByRoleBucket(CourseMembership.RoleBucket roleBucket)
  {
    // The "cr" alias must match the alias passed to addJoin below. Only TEACHING and SUPPORTING
    // add that join, so only they may use courseRoleBuilder.
    final CriterionBuilder courseRoleBuilder = getCourseMembershipCriteria().createBuilder("cr");

    switch (roleBucket)
    {
      case TEACHING:
        addJoin(SimpleJoinQuery.JoinType.Inner, CourseRoleDbMap.MAP, "cr",
                "Identifier", "Role", false);

        getCourseMembershipCriteria().add(
            courseRoleBuilder.equal("IsActAsInstructor",
                                    Boolean.valueOf(true)));
        break;
      case TAKING:
        getCourseMembershipCriteria().add(
            getCourseMembershipBuilder().equal("Role",
                                  CourseMembership.Role.STUDENT.getIdentifier()));
        break;
      case VISITING:
        getCourseMembershipCriteria().add(
            getCourseMembershipBuilder().equal("Role",
                                  CourseMembership.Role.GUEST.getIdentifier()));
        break;
      case SUPPORTING:
        addJoin(SimpleJoinQuery.JoinType.Inner, CourseRoleDbMap.MAP, "cr",
                "Identifier", "Role", false);

        // SUPPORTING matches any role that is non-null, is neither student nor guest, and whose
        // course role does not act as instructor.
        getCourseMembershipCriteria().add(
            getCourseMembershipBuilder().and(
                getCourseMembershipBuilder().isNotNull("Role"),
                getCourseMembershipBuilder().notEqual("Role",
                                    CourseMembership.Role.STUDENT.getIdentifier()),
                getCourseMembershipBuilder().notEqual("Role",
                                    CourseMembership.Role.GUEST.getIdentifier()),
                courseRoleBuilder.equal("IsActAsInstructor",
                                        Boolean.valueOf(false))));
        break;
      // Any other bucket adds no criterion, so the search is then not limited by role.
      default: break;
    }
  }

  /**
   * Method to search course membership table for entries satisfying the passed field criterion
   *
   * @param fieldValue searched for value
   * @param op the operator to be used in the search
   * @param fieldName field
   */
  public void searchByField(String fieldValue, SearchOperator op, String fieldName)
  {
    Criterion criterion = getCriterion(fieldValue, op, fieldName);

    // getCriterion returns null for operators other than Equals, Contains, StartsWith and
    // NotBlank. In that case nothing is added and this field does not restrict the search.
    if (criterion != null)
    {
      getCourseMembershipCriteria().add(criterion);
    }
  }

  /**
   * A method to search the course membership table for all rows where
   * modifiedDate is higher than the passed modifiedDate
   *
   * @param modifiedDate modifiedDate as an ISO date
   */
  public void searchGreaterThanModifiedDate(ISODate modifiedDate)
  {
    // The comparison is strictly greater than, so rows modified exactly at the given date are
    // excluded.
    getCourseMembershipCriteria().add(getCourseMembershipBuilder().greaterThan("modifiedDate", modifiedDate.getCalendar()));
  }

  /**
   * A method to search the course membership table for all rows where
   * role is equal to the passed role
   *
   * @param role User's role
   */
  public void searchByRole(String role)
  {
    getCourseMembershipCriteria().add(getCourseMembershipBuilder().equal("Role", role));
  }

  /**
   * A method to search for all rows where
   * any of the given user columns contain the given value
   *
   * @param value Value that must be present in the columns
   * @param columns List of columns to search on
   */
  public void searchColumnsForValue(String value, List<String> columns)
  {
    OrJunction oj = new OrJunction();
    for (String column : columns)
    {
      // Contains always yields a criterion, so no null check is needed before adding it to the
      // junction.
      oj.add(getCriterion(value, SearchOperator.Contains, column));
    }

    getCourseMembershipCriteria().add(oj);
  }

  /**
   * Return a Criterion for the given value, operation and field
   *
   * @param value
   * @param op search operation to perform on the value
   * @param column field on which the search needs to be executed
   * @return Criterion for the above parameters
   */
  private Criterion getCriterion(String value, SearchOperator op, String column)
  {
    Criterion criterion = null;

    switch (op)
    {
      case Equals:
        // Column names are resolved through the user builder, so they name user fields, not
        // membership fields.
        criterion = getUserBuilder().equal(column, value);
        break;
      case Contains:
        // For example, the value "ann" becomes the pattern "%ann%", while StartsWith below gives
        // "ann%".
        criterion = getUserBuilder().like(column, "%" + value + "%", true);
        break;
      case StartsWith:
        criterion = getUserBuilder().like(column, value + "%", true);
        break;
      case NotBlank:
        criterion = getUserBuilder().isNotNull(column);
        break;
    }

    return criterion;
  }

}
