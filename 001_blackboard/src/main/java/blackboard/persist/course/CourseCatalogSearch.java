package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

/**
 * Course search of the course catalog as an institution role sees it: besides the criteria of
 * {@link CourseSearch}, a course passes only when it is in no catalog category, or in an available
 * category that is open to everyone or to the given institution role (role_id of
 * institution_roles). An empty role id applies no role restriction.
 */
public class CourseCatalogSearch extends CourseSearch
{
  private final String _roleId;

  /**
   * Non-paged catalog search.
   *
   * @param roleId role_id of the institution role the catalog is shown for, empty for none
   */
  public CourseCatalogSearch(String roleId)
  {
    super();
    _roleId = roleId;
    // Replaces the query built by the superclass with the catalog query that carries the role
    // restriction.
    _query = new CatalogSearchQuery();
    _query.setUsePaging(false);
    _query.setSort(IDENTIFIER_SORT);
  }

  /**
   * Paged catalog search.
   *
   * @param currentPage page to load
   * @param pageSize rows per page
   * @param sortCol column to sort by; empty sorts by course id
   * @param sortDir "ASCENDING" for ascending order, anything else non-empty for descending
   * @param roleId role_id of the institution role the catalog is shown for, empty for none
   */
  public CourseCatalogSearch(int currentPage, int pageSize, String sortCol, String sortDir, String roleId)
  {
    super(currentPage, pageSize, sortCol, sortDir);
    _roleId = roleId;
    _query = new CatalogSearchQuery();
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    _query.setUsePaging(true);
    if (StringUtil.notEmpty(sortDir))
    {
      // The comparison is case-sensitive: "ascending" sorts descending. An empty sortDir keeps the
      // query's own default.
      _query.setAscending(sortDir.equals("ASCENDING"));
    }
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : IDENTIFIER_SORT);
  }

  /**
   * @return role_id of the institution role the catalog is shown for
   */
  public String getRoleId()
  {
    return _roleId;
  }

  /**
   * The course search query with the catalog category restriction for the role.
   */
  protected class CatalogSearchQuery extends CourseSearchQuery
  {
    public CatalogSearchQuery()
    {
      // The user id is read from the current context, so the query must be built within one.
      super(ContextManagerFactory.getInstance().getContext().getUserId());
    }

    @Override
    public String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder(super.generateWhereClause());
      // With no role the clause is the plain course search.
      if (StringUtil.isEmpty(_roleId))
      {
        return sql.toString();
      }
      // Organizations (COMMUNITY) use the community category tables; every other service level
      // uses the gateway tables.
      boolean orgs = getServiceLevel() == Course.ServiceLevel.COMMUNITY;
      String links = orgs ? "community_course_categories" : "gateway_course_categories";
      String categories = orgs ? "community_categories" : "gateway_categories";
      String linkCategoryColumn = orgs ? "commcat_pk1" : "gatewaycat_pk1";
      String roles = orgs ? "community_categories_roles" : "gateway_categories_roles";
      String roleCategoryColumn = orgs ? "community_categories_pk1" : "gateway_categories_pk1";
      // A course passes if it is in no category, or in one with row_status 0 and available_ind 'Y'
      // that is unrestricted or lists the role.
      sql.append(" AND ( cm.pk1 NOT IN ( SELECT crsmain_pk1 FROM ").append(links).append(" )");
      sql.append(" OR cm.pk1 IN ( SELECT l.crsmain_pk1 FROM ").append(links).append(" l, ").append(categories)
          .append(" c WHERE l.").append(linkCategoryColumn).append(" = c.pk1 AND c.row_status = 0")
          .append(" AND c.available_ind = 'Y' AND ( c.restrict_ind = 'N' OR EXISTS ( SELECT 1 FROM ")
          .append(roles).append(" r, institution_roles ir WHERE r.").append(roleCategoryColumn)
          .append(" = c.pk1 AND r.institution_roles_pk1 = ir.pk1 AND ir.role_id = ? ) ) ) )");
      // One value for the single placeholder appended above. It follows the superclass's
      // parameters, as the placeholder follows its clause.
      addParameter(_roleId);
      return sql.toString();
    }
  }
}
