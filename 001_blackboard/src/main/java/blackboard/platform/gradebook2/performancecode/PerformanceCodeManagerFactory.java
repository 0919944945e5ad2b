/*
 * Supplies performance code managers in two forms: one shared instance with no access checks, and
 * a new instance per call that wraps each operation in gradebook permission checks and a course
 * match against the current request context. Each checked method runs its permission check before
 * touching data. Reads then load through the superclass and reject the whole result if any code
 * belongs to a course other than the context course. Writes need full gradebook access, and create
 * and update also check the supplied code's course before delegating.
 */
package blackboard.platform.gradebook2.performancecode;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

public class PerformanceCodeManagerFactory
{
  public static PerformanceCodeManager getInstance()
  {
    return _manager;
  }

  public static PerformanceCodeManager getInstanceWithSecurityCheck()
  { 
    return new PerformanceCodeManagerImpl() {
      // Throws on the first code whose course id differs from the context course, so a mixed
      // result is rejected as a whole; with no codes the loop does nothing and the check passes. A
      // code with a null course id fails, because equals is called on the context id.
      private void doSecurityCheck( PerformanceCode... perfCodes ) throws BbSecurityException {
        Course currentCourse = ContextManagerFactory.getInstance().getContext().getCourse();
        for (PerformanceCode perfCode : perfCodes) {
          if (!currentCourse.getId().equals(perfCode.getCourseId())) {
            throw new BbSecurityException("Course Id in performance code does not match to the context");
          }
        }
      }
      
      @Override
      public PerformanceCode getPerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException {
        // Viewing a performance code requires permission to view gradebook metadata
        GradebookSecurityUtil.checkCanViewGradebookMetadata(true);
        
        // The superclass lookup calls getPerformanceCodes on this object, so the overridden bulk
        // read runs here too, and the permission and course checks happen twice for a single code.
        PerformanceCode pCode = super.getPerformanceCode(id);
        doSecurityCheck(pCode);
        return pCode;
      }

      @Override
      public List<PerformanceCode> getPerformanceCodes(Id... ids) throws BbSecurityException {
        GradebookSecurityUtil.checkCanViewGradebookMetadata(true);
        List<PerformanceCode> perfCodes = super.getPerformanceCodes(ids);
        // An empty list becomes an empty array, so a lookup that finds nothing passes the course
        // check.
        doSecurityCheck(perfCodes.toArray(new PerformanceCode[0]));
        return perfCodes;
      }

      @Override
      public List<PerformanceCode> getPerformanceCodesByCourseId(Id id) throws BbSecurityException {
        GradebookSecurityUtil.checkCanViewGradebookMetadata(true);
        // The course id passed in need not be the context course; asking for another course's
        // codes throws as soon as any code is returned.
        List<PerformanceCode> perfCodes = super.getPerformanceCodesByCourseId(id);
        doSecurityCheck(perfCodes.toArray(new PerformanceCode[0]));
        return perfCodes;
      }

      @Override
      public void deletePerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException {
        // Delete performance code requires full gradebook access
        GradebookSecurityUtil.checkFullGradebookAccess(true);
        
        // Delete does not call the superclass. It takes the course from the context, so both
        // deletions are limited to the context course, and calculated grades for the code are
        // removed before the code, the same order the unchecked delete uses.
        Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
        GradeDetailDAO.get().deleteCalculatedGradesByCourseIdAndPerfCodeId(courseId, id);
        _dao.deleteCode(courseId, id);
      }

      @Override
      public PerformanceCode updatePerformanceCode(PerformanceCode perfCode) throws BbSecurityException {
        GradebookSecurityUtil.checkFullGradebookAccess(true);
        // The check reads the course id on the object passed in, not on the stored record.
        doSecurityCheck(perfCode);
        return super.updatePerformanceCode(perfCode);
      }

      @Override
      public PerformanceCode createPerformanceCode(PerformanceCode perfCode) throws BbSecurityException {
        GradebookSecurityUtil.checkFullGradebookAccess(true);
        doSecurityCheck(perfCode);
        return super.createPerformanceCode(perfCode);
      }
      
    };
  }
  
  /**
   * Created when the class loads and returned by every getInstance call.
   */
  private static final PerformanceCodeManager _manager = new PerformanceCodeManagerImpl();
}
