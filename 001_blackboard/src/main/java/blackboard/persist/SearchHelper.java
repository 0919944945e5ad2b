package blackboard.persist;

import blackboard.data.course.Course;
import blackboard.persist.course.CourseCatalogSearch;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.user.UserSearch;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A set of convenience methods for creating searches.
 *
 */
public class SearchHelper
{
  /**
   * Creates a UserSearch configured for doing a name search. All parameters are mandatory.
   *
   * @param searchKey  The field within {@link UserSearch.SearchKey} to search on.
   * @param searchOperator The operator to use on the search.
   * @param searchValue  The value to use with the search.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param currentSortKey The key to sort on.
   * @param currentSortDirection  The direction to sort in.
   * @return The UserSearch.
   */
  public static UserSearch getNameSearch(UserSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue, int pageNumber,
                                         int pageSize, String currentSortKey, String currentSortDirection)
  {
    UserSearch us = new UserSearch(pageNumber, pageSize, currentSortKey, currentSortDirection);
    us.setNameParameter(searchKey, searchOperator, searchValue);
    // Every user search built here ends with the entitlement parameter; the same holds in each
    // user search factory below.
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch configured for doing a name search. All parameters are mandatory.
   *
   * @param searchKey  The field within {@link UserSearch.SearchKey} to search on.
   * @param searchOperator The operator to use on the search.
   * @param searchValue  The value to use with the search.
   * @return The UserSearch.
   */
  public static UserSearch getNameSearch(UserSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue)
  {
    UserSearch us = new UserSearch();
    us.setNameParameter(searchKey, searchOperator, searchValue);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a role search.
   *
   * @param roles The roles to search for.
   * @return The UserSearch.
   */
  public static UserSearch getRoleSearch(List<String> roles)
  {
    UserSearch us = new UserSearch();
    us.setRoleParameter(roles);
    us.setEntitlementParameter();
    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a role search.
   *
   * @param roles The set of roles to Search for.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param sortKey The key to sort on.
   * @param sortDirection The direction to sort in.
   * @return The UserSearch.
   */
  public static UserSearch getRoleSearch(List<String> roles, int pageNumber, int pageSize, String sortKey, String sortDirection)
  {
    UserSearch us = new UserSearch(pageNumber, pageSize, sortKey, sortDirection);
    us.setRoleParameter(roles);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a enrollment search. All parameters are required.
   *
   * @param value The number of enrollments to check for.
   * @param operator The operator to use with the enrollment check.
   * @param forCourseLevel True if course enrollments should be examined. False to examine organizations.
   * @return The UserSearch.
   */
  public static UserSearch getEnrollmentSearch(int value, SearchOperator operator, Boolean forCourseLevel)
  {
    UserSearch us = new UserSearch();
    us.setEnrollmentParameter(value, operator, forCourseLevel);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a enrollment search. All parameters are required.
   *
   * @param value The number of enrollments to check for.
   * @param operator The operator to use with the enrollment check.
   * @param forCourseLevel True if course enrollments should be examined. False to examine organizations.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param sortKey The key to sort on.
   * @param sortDirection The direction to sort in.
   * @return The UserSearch.
   */
  public static UserSearch getEnrollmentSearch(int value, SearchOperator operator, Boolean forCourseLevel, int pageNumber, int pageSize, String sortKey, String sortDirection)
  {
    UserSearch us = new UserSearch(pageNumber, pageSize, sortKey, sortDirection);
    us.setEnrollmentParameter(value, operator, forCourseLevel);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a login date search. All parameters are required.
   *
   * @param operator The operator to use on this search.
   * @param date The date to check the login on.
   * @return The UserSearch.
   */
  public static UserSearch getLoginDateSearch(SearchOperator operator, Calendar date)
  {
    UserSearch us = new UserSearch();
    us.setLoginDateParameter(operator, date);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a login date search. All parameters are required.
   *
   * @param operator The operator to use on this search.
   * @param date The date to check the login on.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param sortKey The key to sort on.
   * @param sortDirection The direction to sort in.
   * @return The UserSearch.
   */
  public static UserSearch getLoginDateSearch(SearchOperator operator, Calendar date, int pageNumber, int pageSize, String sortKey, String sortDirection)
  {
    UserSearch us = new UserSearch(pageNumber, pageSize, sortKey, sortDirection);
    us.setLoginDateParameter(operator, date);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a name and activity search. All parameters are required.
   *
   * @param searchKey  The field within {@link UserSearch.SearchKey} to search on.
   * @param operator The operator to use with the name search.
   * @param value The value to use with the name search.
   * @param activityCount The activity value for the search.
   * @return The UserSearch.
   */
  public static UserSearch getLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String value,
                                               String activityCount)
  {
    UserSearch us = new UserSearch();
    us.setNameParameter(searchKey, operator, value);
    // Name and activity parameters are combined in one search, before the entitlement parameter.
    us.setActivityParameter(activityCount);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a UserSearch instance configured for doing a name and activity search. All parameters are required.
   *
   * @param searchKey  The field within {@link UserSearch.SearchKey} to search on.
   * @param operator The operator to use with the name search.
   * @param value The value to use with the name search.
   * @param activityCount The activity value for the search.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param sortKey The key to sort on.
   * @param sortDirection The direction to sort in.
   * @return The UserSearch.
   */
  public static UserSearch getLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String value,
                                               String activityCount, int pageNumber, int pageSize, String sortKey, String sortDirection)
  {
    UserSearch us = new UserSearch(pageNumber, pageSize, sortKey, sortDirection);
    us.setNameParameter(searchKey, operator, value);
    us.setActivityParameter(activityCount);
    us.setEntitlementParameter();

    return us;
  }

  /**
   * Creates a {@link CourseSearch} instance configured for doing a course info search. All parameters are required.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the search.
   * @param searchValue The value to search with.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @return The course search.
   * @throws IllegalArgumentException If the searchKey or searchOperator are invalid.
   */
  public static CourseSearch getInfoSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue, Course.ServiceLevel serviceLevel)
  {
    // Only info keys combined with text operators are accepted; any other pairing throws instead
    // of building a search.
    if (searchKey.infoKey() && searchOperator.textOperator())
    {
      CourseSearch cs = new CourseSearch();
      cs.setServiceLevel(serviceLevel);
      cs.addSearchParameter(new CourseSearch.SearchParameter(searchKey, searchValue, searchOperator));
      cs.addEntitlementParameter();
      return cs;
    }

    throw new IllegalArgumentException("Illegal operator or key.");
  }

  /**
   * Creates a CourseSearch configured for doing an instructor search.
   *
   * @param searchOperator  The operator to use on the search.
   * @param searchValue  The value to use with the search.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @return The CourseSearch.
   */
  public static CourseSearch getInstructorSearch(SearchOperator searchOperator, String searchValue, Course.ServiceLevel serviceLevel)
  {
    CourseSearch cs = new CourseSearch();
    cs.setServiceLevel(serviceLevel);
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Instructor, searchValue, searchOperator));
    cs.addEntitlementParameter();
    return cs;
  }

  /**
   * Creates a CourseSearch configured for doing a date created search.
   *
   * @param searchOperator  The operator to use on the search.
   * @param date  The date to use with the search.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @return The CourseSearch.
   */
  public static CourseSearch getDateCreatedSearch(SearchOperator searchOperator, Date date, Course.ServiceLevel serviceLevel)
  {
    // A non-date operator is rejected before anything is built, so no partial search escapes.
    if (!searchOperator.dateOperator())
    {
      throw new IllegalArgumentException();
    }
    CourseSearch cs = new CourseSearch();
    cs.setServiceLevel(serviceLevel);
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, date, searchOperator));
    cs.addEntitlementParameter();
    return cs;
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCourses dialog. All parameters are required.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
                                                  SearchOperator dateOperator, Date date, Course.ServiceLevel serviceLevel)
  {
    // Delegates with filterRowStatus set to false.
    return getViewCoursesSearch(searchKey, searchOperator, searchValue, dateOperator, date, serviceLevel, false);
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCourses dialog. All parameters are required.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @param filterRowStatus  boolean indicating whether the row status filter will be added
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
                                                  SearchOperator dateOperator, Date date, Course.ServiceLevel serviceLevel, boolean filterRowStatus)
  {
    // Delegates with checkDomainEntitlement set to true.
    return getViewCoursesSearch(searchKey, searchOperator, searchValue, dateOperator, date, serviceLevel, filterRowStatus, true);
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCourses dialog. All parameters are required.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @param filterRowStatus boolean indicating whether the row status filter will be added
   * @param showAvailableOnly boolean indicating whether only available courses will be returned
   * @param checkDomainEntitlement  boolean indicating whether domain-level entitlement will be checked.
   * @param isShowAll boolean indicating whether show all will be selected. If so the search is not paged.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param sortKey The key to sort on.
   * @param sortDirection The direction to sort in.
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
                                                  SearchOperator dateOperator, Date date, Course.ServiceLevel serviceLevel, boolean filterRowStatus,
                                                  boolean showAvailableOnly, boolean checkDomainEntitlement, boolean isShowAll,
                                                  int pageNumber, int pageSize, String sortKey, String sortDirection)
  {
    if (!dateOperator.dateOperator())
    {
      throw new IllegalArgumentException();
    }
    // Show-all uses the sort-only constructor, which leaves the search unpaged; pageNumber and
    // pageSize are then ignored.
    CourseSearch cs = isShowAll ? new CourseSearch(sortKey, sortDirection)
                                                            : new CourseSearch(pageNumber, pageSize, sortKey, sortDirection);
    cs.setServiceLevel(serviceLevel);
    // NotBlank skips the key parameter entirely, leaving only the date and optional filters, so
    // searchValue is not used in that case.
    if (searchOperator != SearchOperator.NotBlank)
    {
      cs.addSearchParameter(new CourseSearch.SearchParameter(searchKey, searchValue, searchOperator));
    }

    // The date-created parameter is always added, so a null date still produces a DateCreated
    // parameter.
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, date, dateOperator));
    if (checkDomainEntitlement)
    {
      cs.addEntitlementParameter();
    }
    if (filterRowStatus)
    {
      cs.addRowStatusParameter();
    }
    if (showAvailableOnly)
    {
      cs.addIsAvailableParameter();
    }

    return cs;
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCourses dialog. All parameters are required.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @param filterRowStatus boolean indicating whether the row status filter will be added
   * @param checkDomainEntitlement  boolean indicating whether domain-level entitlement will be checked.
   * @param isShowAll boolean indicating whether show all will be selected. If so the search is not paged.
   * @param pageNumber  The page number.
   * @param pageSize  The size of the page.
   * @param sortKey The key to sort on.
   * @param sortDirection The direction to sort in.
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
                                                  SearchOperator dateOperator, Date date, Course.ServiceLevel serviceLevel, boolean filterRowStatus,
                                                  boolean checkDomainEntitlement, boolean isShowAll, int pageNumber, int pageSize, String sortKey, String sortDirection)
  {
    // Delegates with showAvailableOnly forced to false.
    return getViewCoursesSearch(searchKey, searchOperator, searchValue, dateOperator, date, serviceLevel, filterRowStatus, false,
                                checkDomainEntitlement, isShowAll, pageNumber, pageSize, sortKey, sortDirection);
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCourses dialog. All parameters are required.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @param filterRowStatus boolean indicating whether the row status filter will be added
   * @param checkDomainEntitlement  boolean indicating whether domain-level entitlement will be checked.
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, Object searchValue,
                                                  SearchOperator dateOperator, Date date, Course.ServiceLevel serviceLevel, boolean filterRowStatus,
                                                  boolean checkDomainEntitlement)
  {
    // Unpaged variant taking an Object search value; unlike the paged overload it has no
    // availability filter.
    if (!dateOperator.dateOperator())
    {
      throw new IllegalArgumentException();
    }
    CourseSearch cs = new CourseSearch();
    cs.setServiceLevel(serviceLevel);
    if (searchOperator != SearchOperator.NotBlank)
    {
      cs.addSearchParameter(new CourseSearch.SearchParameter(searchKey, searchValue, searchOperator));
    }

    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, date, dateOperator));
    if (checkDomainEntitlement)
    {
      // Builds the shared "all courses" search behind getAllSearch and getAllSearchByOffset;
      // paging is applied by the callers afterwards.
      cs.addEntitlementParameter();
    }
    if (filterRowStatus)
    {
      cs.addRowStatusParameter();
    }

    return cs;
  }

  private static CourseSearch getAllCourseSearch(Course.ServiceLevel serviceLevel, boolean displayAllCourses)
  {
    CourseSearch cs = new CourseSearch();
    cs.setServiceLevel(serviceLevel);
    // When not displaying all courses, the row status filter always applies, whatever the caller's
    // entitlements.
    if (!displayAllCourses)
    {
      cs.addRowStatusParameter();
    }
    else if (serviceLevel == null)
    {
      if (!CourseEntitlement.COURSE_VIEW.isEntitled())
      {
        cs.addCourseRowStatusParameter();
      }

      if (!CourseEntitlement.ORG_VIEW.isEntitled())
      {
        cs.addOrgRowStatusParameter();
      }
    }

    // Only courses created before the end of the current day in the current locale.
    Calendar dateCreated = SearchHelper.getDefaultDateCreated();
    // Uses LessThan against 23:59:59 of today, so a course created in the final second of the day
    // is left out; changing to another operator shifts that edge.
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated,
                                              dateCreated.getTime(),
                                              SearchOperator.LessThan));
    return cs;
  }

  /**
   * Creates a {@link CourseSearch} object for getting all courses for the
   * ViewCourses dialog. The return courses are subject to service-level and
   * row-status entitlements.
   *
   * @param serviceLevel
   *          The service-level value to search with
   * @param displayAllCourses
   *          A flag to indicate whether to display only available courses or
   *          all courses
   * @param currentPage
   *          The page number to select. If null this parameter isn't set and
   *          assumes default
   * @param pageSize
   *          The number of course objects return by the search. If null this
   *          parameter isn't set and assumes default
   * @return A CourseManager manager search object
   */
  public static CourseSearch getAllSearch(Course.ServiceLevel serviceLevel, boolean displayAllCourses, Integer currentPage,
      Integer pageSize)
  {
    CourseSearch cs = getAllCourseSearch(serviceLevel, displayAllCourses);

    if (currentPage != null)
    {
      cs.setCurrentPage(currentPage);
    }

    if (pageSize != null)
    {
      cs.setPageSize(pageSize);
    }

    return cs;
  }

  /**
   * Creates a {@link CourseSearch} object for getting all courses for the
   * ViewCourses dialog. The return courses are subject to service-level and
   * row-status entitlements.
   *
   * @param serviceLevel
   *          The service-level value to search with
   * @param displayAllCourses
   *          A flag to indicate whether to display only available courses or
   *          all courses
   * @param currentOffset
   *          The offset number to start from. If null this
   *          parameter isn't set and assumes default
   * @param pageSize
   *          The number of course objects return by the search. If null this
   *          parameter isn't set and assumes default
   * @return A CourseManager manager search object
   */
  public static CourseSearch getAllSearchByOffset(Course.ServiceLevel serviceLevel, boolean displayAllCourses, Integer currentOffset,
      Integer pageSize)
  {
    CourseSearch cs = getAllCourseSearch(serviceLevel, displayAllCourses);

    if (currentOffset != null)
    {
      cs.setCurrentOffset(currentOffset);
    }

    if (pageSize != null)
    {
      cs.setPageSize(pageSize);
    }
    return cs;
  }

  /**
   * Gets the current date in the current locale, with the time set to 23:59:59.
   *
   * @return The date, set to the last second of the current day.
   */
  public static Calendar getDefaultDateCreated()
  {
    // The calendar starts at the current instant; only hour, minute and second are overwritten, so
    // milliseconds keep their current value. For 14:07:12.345 the result is 23:59:59.345 on the
    // same day.
    Calendar dateCreated = GregorianCalendar.getInstance(LocaleManagerFactory.getInstance().getLocale().getLocaleObject());
    dateCreated.set(Calendar.HOUR_OF_DAY, 23);
    dateCreated.set(Calendar.MINUTE, 59);
    dateCreated.set(Calendar.SECOND, 59);
    return dateCreated;
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCatalog search.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param parent  Optional parent category.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @param roleId  Optional role value.
   * @param shouldShowUltraCourses whether ultra courses are allowed
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
                                                  SearchOperator dateOperator, Date date, Id parent, Course.ServiceLevel serviceLevel, String roleId,
                                                  boolean shouldShowUltraCourses)
  {
    // Delegates with unavailable courses excluded.
    return getViewCatalogSearch(searchKey, searchOperator, searchValue, dateOperator, date, parent, serviceLevel, roleId, false,
                                shouldShowUltraCourses);
  }

  /**
   * Creates a {@link CourseSearch} instance configured for getting the course ids for the ViewCatalog search.
   *
   * @param searchKey The key to search on.
   * @param searchOperator  The operator to use with the key search.
   * @param searchValue The value to search with.
   * @param dateOperator  The operator to use with the dateCreated search.
   * @param date  The date to perform the search with.
   * @param parent  Optional parent category.
   * @param serviceLevel  Specifies the serviceLevel that should be used with the search.
   * @param roleId  Optional role value.
   * @param shouldShowUnavailableCourses If this is true, unavailable courses will be included in the search.
   * @param shouldShowUltraCourses whether ultra courses are allowed
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator, String searchValue,
                                                  SearchOperator dateOperator, Date date, Id parent, Course.ServiceLevel serviceLevel, String roleId,
                                                  boolean shouldShowUnavailableCourses, boolean shouldShowUltraCourses)
  {
    // The key and operator check runs before the date operator check, so a bad key reports
    // "Illegal operator or key." even when the date operator is also invalid.
    if (searchKey.infoKey() && searchOperator.textOperator())
    {
      if (!dateOperator.dateOperator())
      {
        throw new IllegalArgumentException("Illegal date operator provided.");
      }

      CourseSearch cs = null;
      // A role id switches to the catalog search type carrying that role; without one a plain
      // course search is used.
      if (roleId == null)
      {
        cs = new CourseSearch();
      }
      else
      {
        cs = new CourseCatalogSearch(roleId);
      }
      cs.setServiceLevel(serviceLevel);

      if (searchOperator != SearchOperator.NotBlank)
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(searchKey, searchValue, searchOperator));
      }

      // retrieve only the courses that are available and within their duration
      // If shouldShowUnavailableCourses is true, these searches will be skipped
      if (!shouldShowUnavailableCourses)
      {
        // The availability and duration filters go together: both are added or both are skipped.
        cs.addSearchParameter(
            new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, Boolean.TRUE, null));
        // The duration filter is tied to the user in the current context, so this search needs a
        // context with a user.
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange,
            ContextManagerFactory.getInstance().getContext().getUserId(), null));
      }
      // Row status 0 is always required, even when unavailable courses are shown.
      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0,
                                                             null));
      // Unlike the view-courses searches, a null date adds no date filter here, though
      // dateOperator is still validated.
      if (date != null)
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, date, dateOperator));
      }
      // An unset parent Id is treated the same as null, so no category filter is added.
      if (parent != null && parent.isSet())
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CategoryId, parent, null));
      }
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      // The user's instructor-role filter is always added from the current context.
      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.UserInstRole, userId, null));

      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.ShouldAllowUltra, shouldShowUltraCourses,
                                                             null));
      return cs;
    }
    throw new IllegalArgumentException("Illegal operator or key.");
  }

  /**
   * Creates a {@link CourseSearch} with pagination parameters instance configured for getting the course ids for the
   * ViewCatalog search.
   * 
   * @param searchKey
   *          The key to search on.
   * @param searchOperator
   *          The operator to use with the key search.
   * @param searchValue
   *          The value to search with.
   * @param dateOperator
   *          The operator to use with the dateCreated search.
   * @param date
   *          The date to perform the search with.
   * @param parent
   *          Optional parent category.
   * @param serviceLevel
   *          Specifies the serviceLevel that should be used with the search.
   * @param roleId
   *          Optional role value.
   * @param currentPage
   *          The page number.
   * @param pageSize
   *          The size of the page.
   * @param sortKey
   *          The key to sort on.
   * @param sortDirection
   *          The direction to sort in.
   * @param shouldShowUnavailableCourses
   *          If this is true, unavailable courses will be included in the search.
   * @param shouldShowUltraCourses
   *          whether ultra courses are allowed
   * @return The CourseSearch.
   */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey searchKey, SearchOperator searchOperator,
      String searchValue, SearchOperator dateOperator, Date date, Id parent, Course.ServiceLevel serviceLevel, String roleId, int currentPage,
      int pageSize, String sortKey, String sortDirection, boolean shouldShowUnavailableCourses, boolean shouldShowUltraCourses)
  {
    if (searchKey.infoKey() && searchOperator.textOperator())
    {
      if (!dateOperator.dateOperator())
      {
        throw new IllegalArgumentException("Illegal date operator provided.");
      }

      CourseSearch cs = null;

      if (roleId == null)
      {
        cs = new CourseSearch(currentPage, pageSize, sortKey, sortDirection);
      }
      else
      {
        cs = new CourseCatalogSearch(currentPage, pageSize, sortKey, sortDirection, roleId);
      }
      // retrieve only the courses that are available and within their duration
      // If shouldShowUnavailableCourses is true, these searches will be skipped
      if (!shouldShowUnavailableCourses)
      {
        cs.addSearchParameter(
            new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, Boolean.TRUE, null));
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange,
            ContextManagerFactory.getInstance().getContext().getUserId(), null));
      }
      // Here service level is set after the availability filters; ordering differs from the
      // unpaged overload but the same parameters result.
      cs.setServiceLevel(serviceLevel);

      if (searchOperator != SearchOperator.NotBlank)
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(searchKey, searchValue, searchOperator));
      }

      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0,
          null));
      if (date != null)
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, date, dateOperator));
      }
      if (parent != null && parent.isSet())
      {
        cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CategoryId, parent, null));
      }
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.UserInstRole, userId, null));
      cs.addSearchParameter(
          new CourseSearch.SearchParameter(CourseSearch.SearchKey.ShouldAllowUltra, shouldShowUltraCourses, null));
      
      return cs;
    }
    throw new IllegalArgumentException("Illegal operator or key.");
  }


  /**
   * Returns a {@link CourseSearch} instance that is configured as follows:
   * <ul>
   * <li>Only return courses that are available</li>
   * <li>Only return courses that are within the specified duration period</li>
   * <li>Only return courses with the specified course category</li>
   * </ul>
   *
   * @param categoryId Category ID to search for
   * @param serviceLevel The service level value to wide the search
   * @param shouldShowUltraCourses whether ultra courses are allowed
   * @return The course search object that has the required search properties
   */
  public static CourseSearch getViewCatalogSearch(Id categoryId, Course.ServiceLevel serviceLevel, boolean shouldShowUltraCourses)
  {
    CourseSearch cs = new CourseSearch();

    addViewCatalogSearchParameters(categoryId, serviceLevel, cs, shouldShowUltraCourses);

    return cs;
  }

  /**
   * Returns a {@link CourseSearch} instance that is configured as follows:
   * <ul>
   * <li>Only return courses that are available</li>
   * <li>Only return courses that are within the specified duration period</li>
   * <li>Only return courses with the specified course category</li>
   * </ul>
   *
   * @param categoryId Category ID to search on
   * @param serviceLevel The service level value to wide the search
   * @param currentPage Optional parameter that specifies the page number to return
   * @param pageSize Optional parameter that specifies the number of records for each page
   * @param sortKey Specifies the column to sort the results on
   * @param sortDirection Specifies the direction to sort the results in
   * @param shouldShowUltraCourses whether ultra courses are allowed
   * @return The course search object that has the required search properties
   */
  public static CourseSearch getViewCatalogSearch(Id categoryId, Course.ServiceLevel serviceLevel, int currentPage, int pageSize,
                                           String sortKey, String sortDirection, boolean shouldShowUltraCourses)
  {
    CourseSearch cs = new CourseSearch(currentPage, pageSize, sortKey, sortDirection);

    addViewCatalogSearchParameters(categoryId, serviceLevel, cs, shouldShowUltraCourses);

    return cs;
  }

  /**
   * Shared by both category catalog overloads so paged and unpaged searches apply identical
   * filters.
   */
  private static void addViewCatalogSearchParameters(Id categoryId, Course.ServiceLevel serviceLevel, CourseSearch cs, boolean shouldShowUltraCourses)
  {
    cs.setServiceLevel(serviceLevel);
    // retrieve only the courses that are available and within their duration
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, Boolean.TRUE, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange,
                                                           ContextManagerFactory.getInstance().getContext().getUserId(), null));
    // Filters on the membership-enabled category key, not on the plain CategoryId used by the
    // keyed catalog search.
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.MembershipEnabledCategoryId, categoryId, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.ShouldAllowUltra,
                                                           shouldShowUltraCourses, null));
  }

  /**
   * Returns a {@link CourseSearch} instance that is setup to return all the available courses associated with the
   * specified term ID.
   *
   * @param termId  The term ID to filter the course on
   * @param serviceLevel  The service level to filter the course search on
   * @param showUltraCourses  searching for ultra courses or not
   * @return  The course search with all the courses associated with the specified term ID
   */
  public static CourseSearch getViewTermSearch(Id termId, Course.ServiceLevel serviceLevel, boolean showUltraCourses)
  {
    CourseSearch cs = new CourseSearch();

    addViewTermSearchParameters(termId, serviceLevel, cs, showUltraCourses);

    return cs;
  }

  /**
   * Returns a {@link CourseSearch} instance that is setup to return all the available courses associated with the
   * specified term ID.
   *
   * @param termId  The term ID to filter the course on
   * @param serviceLevel  The service level to filter the course search on
   * @param currentPage Optional parameter that specifies the page number to return
   * @param pageSize  Optional parameter that specifies the number of records for each page
   * @param sortKey Specifies the column to sort the results on
   * @param sortDirection Specifies the direction to sort the results in
   * @param showUltraCourses  searching for ultra courses or not
   * @return  The course search with all the courses associated with the specified term ID
   */
  public static CourseSearch getViewTermSearch(Id termId, Course.ServiceLevel serviceLevel, int currentPage, int pageSize,
                                               String sortKey, String sortDirection, boolean showUltraCourses)
  {
    // The paged term search uses the catalog search type with an empty role id, while the unpaged
    // one uses a plain CourseSearch.
    CourseSearch cs = new CourseCatalogSearch(currentPage, pageSize, sortKey, sortDirection, "");

    addViewTermSearchParameters(termId, serviceLevel, cs, showUltraCourses);

    return cs;
  }

  /**
   * Shared by both term overloads so paged and unpaged searches apply identical filters.
   */
  private static void addViewTermSearchParameters(Id termId, Course.ServiceLevel serviceLevel, CourseSearch cs, boolean showUltraCourses)
  {
    cs.setServiceLevel(serviceLevel);
    // retrieve only the courses that are available and within their duration
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.Availability, Boolean.TRUE, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.RowStatus, 0, null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DurationDateRange,
                                                           ContextManagerFactory.getInstance().getContext().getUserId(), null));
    cs.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.TermId, termId, null));
    cs.addSearchParameter(
        new CourseSearch.SearchParameter(CourseSearch.SearchKey.ShouldAllowUltra, showUltraCourses, null));
  }

  /**
   * Returns the prefix to use in the order by clause of a HQL/SQL query when filtering by both RowStatus and
   * Availability.
   *
   * @param tableAlias
   *          The alias used for the table to sort on
   * @param rowStatusColumnName
   *          The name of the row status column
   * @param isAvailableColumnName
   *          The name of the availability column
   * @param isAscending
   *          True if the sort order is ascending; false otherwise
   * @return Order by Clause that includes preceding keyword and sort attribute
   */
  public static String generateOrderByStatusClause(String tableAlias, String rowStatusColumnName, String isAvailableColumnName,
      boolean isAscending)
  {
    // make sure none of the arguments are empty
    if (!StringUtil.notEmpty(tableAlias) || !StringUtil.notEmpty(rowStatusColumnName) || !StringUtil.notEmpty(isAvailableColumnName))
    {
      // An empty or null argument yields an empty clause rather than a partial one, so callers can
      // append the result unconditionally.
      return "";
    }

    // Positional format indexes: %1$s alias, %2$s row status column, %3$s availability column,
    // %4$s and %5$s the sort words. Ascending gives " order by c.row_status desc, c.available  "
    // and descending gives " order by c.row_status , c.available desc ", so the two columns always
    // sort in opposite directions.
    return String.format(" order by %1$s.%2$s %4$s, %1$s.%3$s %5$s ", tableAlias, rowStatusColumnName,
        isAvailableColumnName, (isAscending ? "desc" : ""), (isAscending ? "" : "desc"));
  }
}
