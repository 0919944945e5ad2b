/*
 * Handles the student-information side of the gradebook: reading a course user's info, showing or
 * hiding students and columns, and reading or writing a course's student info column layouts. Each
 * public method reaches a GradebookSecurityUtil check, fed _securityCheck, before any DAO call.
 * The view check guards getCourseUserInfo, showAllStudentsExcluding and the layout reads, and the
 * full access check guards the other changes. getStudentInfoLayouts can build default layouts or
 * repair the child course column. When it persists inside a running transaction, it may write
 * through a separate connection from getGradebookStudentInfoLayoutDAO, which its finally block
 * releases.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GCStudentInfoManagerImpl {

  private CourseUserInformationDAO _memberDAO;

  private GradableItemDAO _gradableItemDAO;

  private GradebookStudentInfoLayoutDAO _gradebookStudentInfoLayoutDAO;

  /**
   * Passed unchanged to every GradebookSecurityUtil call; it is protected, so subclasses can read
   * it.
   */
  protected boolean _securityCheck;

  /**
   * Package-private, so instances come from within this package. The three DAOs are obtained once
   * here and reused by every call.
   */
  GCStudentInfoManagerImpl(boolean securityCheck) {
    super();
    _memberDAO = CourseUserInformationDAO.get();
    _gradableItemDAO = GradableItemDAO.get();
    _gradebookStudentInfoLayoutDAO = new GradebookStudentInfoLayoutDAO();
    _securityCheck = securityCheck;
  }

  public CourseUserInformation getCourseUserInfo(Id courseUserId) throws BbSecurityException {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    return _memberDAO.getStudent(courseUserId);
  }

  /**
   * Order matters: every student in the course is made visible first, then each id in
   * studentsToHide is hidden. An empty collection therefore leaves all students shown, and
   * reversing the steps would undo the hiding. studentsToHide must not be null.
   */
  public void showAllStudentsExcluding(Id courseId, Collection<Id> studentsToHide) throws BbSecurityException {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    _memberDAO.showAllStudents(courseId);
    for (Id studentId : studentsToHide) {
      _memberDAO.hideStudent(studentId);
    }
  }

  public int updateUserVisibility(long studentId, boolean visible) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try {

      // The numeric id becomes a course membership Id through its decimal string, e.g. 42 gives
      // "42". The method returns whatever the DAO's show or hide call returns.
      Id sId = Id.generateId(CourseMembership.DATA_TYPE, "" + studentId);
      if (visible) {
        return _memberDAO.showStudent(sId);
      } else {
        return _memberDAO.hideStudent(sId);
      }
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * The returned map echoes the request, with columnId boxed as a Long: colId 7 and visible false
   * give {columnId=7, vis=false}.
   */
  public Map<String, Object> setColumnStudentVisibility(long colId, boolean visible) throws BbSecurityException {
    Map<String, Object> columnVisibility = new HashMap<String, Object>();
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try {

      Id colID = Id.generateId(GradableItem.DATA_TYPE, "" + colId);
      _gradableItemDAO.setColumnStudentVisibility(colID, visible);

      columnVisibility.put("columnId", colId);
      columnVisibility.put("vis", visible);

      return columnVisibility;
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  // Same as the four-argument form, without starting a nested transaction for persisting.
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean loadFromSettingsIfNotExist, boolean persistIfNotExist)
    throws BbSecurityException {
    return getStudentInfoLayouts(courseId, loadFromSettingsIfNotExist, persistIfNotExist, false);
  }

  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean loadFromSettingsIfNotExist, boolean persistIfNotExist,
      boolean shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn) throws BbSecurityException {
    // Stored layouts are loaded and a null result is treated as empty. When
    // loadFromSettingsIfNotExist is false, they are returned as loaded and nothing is written.
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    CourseCourseManager courseCourseMgr = CourseCourseManagerFactory.getInstance();

    List<GradebookStudentInfoLayout> layouts = _gradebookStudentInfoLayoutDAO.getGradingSchemeForCourse(courseId);
    if (null == layouts) {
      layouts = new ArrayList<GradebookStudentInfoLayout>();
    }
    if (loadFromSettingsIfNotExist) {
      // If there is no layout for the course, build the default columns; otherwise fix up the child course column.
      GradebookStudentInfoLayoutDAOAndConnectionHolder holder = null;

      ConnectionManager connectionMgr = ConnectionManager.getDefaultInstance();

      try {

        if (layouts.isEmpty()) {

          // The defaults take positions -6 to -1 in this order, leaving 0 for the child course
          // column of a parent course. This keeps built-in columns below any positive position.
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.LastName", -6, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.firstName", -5, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.userName", -4, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.studentId", -3, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.lastAccessDate", -2, true));
          layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.availability", -1, true));

          if (courseCourseMgr.isParentCourse(courseId)) {
            layouts.add(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.childCourse", 0, true));
          }

          // Without persistIfNotExist, the defaults are returned but not stored, so the next call
          // builds them again with new Ids.
          if (persistIfNotExist) {
            // Force persist
            holder = getGradebookStudentInfoLayoutDAO(shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn);

            for (GradebookStudentInfoLayout layout : layouts) {
              holder._dao.persist(layout);
            }
          }
        } else {
          if (courseCourseMgr.isParentCourse(courseId)) {
            // largestPosition starts at 0, so when only the negative defaults are stored, a
            // missing child column is added at position 1.
            int largestPosition = 0;

            int childPosition = 0;

            GradebookStudentInfoLayout childLayout = null;

            for (GradebookStudentInfoLayout layout : layouts) {
              int pos = layout.getPosition();
              if (pos > largestPosition) {
                largestPosition = pos;
              }

              if (layout.getAttributeName().equals("instructor.spreadsheetAction.childCourse")) {
                childPosition = layout.getPosition();
                childLayout = layout;
              }
            }

            // This branch obtains a DAO and may write even when persistIfNotExist is false.
            holder = getGradebookStudentInfoLayoutDAO(shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn);

            if (childLayout == null) {
              // The new child column is persisted but not added to the returned list.
              holder._dao.persist(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.childCourse", largestPosition + 1, true));
            } else {
              for (GradebookStudentInfoLayout layout : layouts) {

                // The child column moves only when another layout shares its position. For
                // example, a custom column at 3 and the child at 3 give largestPosition 3, so the
                // child moves to 4 and is saved.
                if (layout.getPosition() == childPosition && layout != childLayout) {
                  childLayout.setPosition(largestPosition + 1);

                  holder._dao.persist(childLayout);
                }
              }

            }
          } else {
            // For a course that isn't a parent, child course columns are dropped from the returned
            // list only; no delete is issued.
            for (Iterator<GradebookStudentInfoLayout> i = layouts.iterator(); i.hasNext();) {
              GradebookStudentInfoLayout layout = i.next();
              if (layout.getAttributeName().equals("instructor.spreadsheetAction.childCourse")) {

                i.remove();
              }
            }

          }
        }
      } catch (ConnectionNotAvailableException e2) {
        // If a separate connection can't be had, the failure is logged and the layouts are
        // returned as built so far, possibly unsaved.
        LogServiceFactory.getInstance().logError("Failed to get new connection for nested txn", e2);
      } finally {
        // Only a connection taken outside the transaction is released. With the shared DAO,
        // _isNestedTxn is false and nothing is released.
        if (holder != null) {
          if (holder._isNestedTxn) {
            if (holder._con != null) {
              connectionMgr.releaseConnectionOutsideTransaction(holder._con);
            }
          }
        }
      }
    }

    return layouts;
  }

  private GradebookStudentInfoLayoutDAOAndConnectionHolder getGradebookStudentInfoLayoutDAO(
      boolean shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn) throws ConnectionNotAvailableException {
    GradebookStudentInfoLayoutDAOAndConnectionHolder holder = new GradebookStudentInfoLayoutDAOAndConnectionHolder();
    ConnectionManager connectionMgr = ConnectionManager.getDefaultInstance();
    // A separate connection, and a new DAO bound to it, are used only when a transaction is active
    // and the caller asked for this. Otherwise the shared DAO is handed back.
    if (connectionMgr.isInTransaction(null) && shouldStartNestedTransactionIfPersistNeededAndWeAreAlreadyInATxn) {
      holder._con = connectionMgr.getConnectionOutsideTransaction();
      holder._dao = (GradebookStudentInfoLayoutDAO) GradebookStudentInfoLayoutDAO.get().withConnection(holder._con);
      holder._isNestedTxn = true;
    } else {
      holder._dao = _gradebookStudentInfoLayoutDAO;
      holder._isNestedTxn = false;
    }
    return holder;
  }

  public void createStudentInfoLayout(GradebookStudentInfoLayout l) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookStudentInfoLayoutDAO.persist(l);
  }

  public void updateStudentInfoLayoutPosition(Id gradebookStudentInfoLayoutId, int position, boolean visible) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookStudentInfoLayoutDAO.updateStudentInfoLayoutPosition(gradebookStudentInfoLayoutId, position, visible);
  }

  private GradebookStudentInfoLayout makeStudentInfoLayout(Id courseId, String attributeName, int position, boolean visible) {
    GradebookStudentInfoLayout lo = new GradebookStudentInfoLayout();
    // Each call asks Id.newId for a fresh Id for the layout.
    lo.setId(Id.newId(GradebookStudentInfoLayout.DATA_TYPE));
    lo.setCourseId(courseId);
    lo.setAttributeName(attributeName);
    lo.setPosition(position);
    lo.setVisible(visible);
    return lo;

  }

  /**
   * Carries the DAO to write with, plus the connection and flag the caller needs to release it
   * afterward.
   */
  private static class GradebookStudentInfoLayoutDAOAndConnectionHolder {
    Connection _con;
    GradebookStudentInfoLayoutDAO _dao;
    boolean _isNestedTxn;
  }

}
