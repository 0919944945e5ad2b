/*
 * Forwards performance code operations, with no permission checks, to one PerformanceCodeDAO
 * created per instance. The single-code lookup reuses the bulk lookup and turns an empty result
 * into KeyNotFoundException. The bulk lookup drops null entries from what the DAO returns. Delete
 * removes calculated grades for the code before the code itself, and create refuses a code that
 * already carries a valid key.
 */
package blackboard.platform.gradebook2.performancecode;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Implementation of PerformanceCodeManager
 */
public class PerformanceCodeManagerImpl implements PerformanceCodeManager
{
  /**
   * Creates a PerformanceCodeManagerImpl
   */
  protected PerformanceCodeManagerImpl()
  {
    _dao = new PerformanceCodeDAO();
  }
  
  public PerformanceCode getPerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException {
    // Called through the object, so a subclass that overrides getPerformanceCodes also changes
    // this method; only the first code is returned.
    List<PerformanceCode> performanceCodes = getPerformanceCodes(id);
    if (! performanceCodes.isEmpty())
      return performanceCodes.get(0);
    throw new KeyNotFoundException( String.format("Performance code \"%s\" is not found", id));
  }

  @SuppressWarnings("unchecked")
  public List<PerformanceCode> getPerformanceCodes(Id... ids) throws BbSecurityException {
    List<PerformanceCode> codes = _dao.loadByIds(Arrays.asList(ids));
    
    // Avoid null returned
    CollectionUtils.filter(
        codes, 
        new Predicate() {
          @Override
          public boolean evaluate(Object object) {
            return null != object;
          }
        });
    return codes;
  }

  public List<PerformanceCode> getPerformanceCodesByCourseId(Id id) throws BbSecurityException {
    return _dao.getCodesByCourseId(id);
  }

  public void deletePerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException {
    GradeDetailDAO.get().deleteCalculatedGradesByPerfCodeId(id);
    _dao.deleteById(id);
  }

  public PerformanceCode updatePerformanceCode(PerformanceCode pCode) throws BbSecurityException {
    _dao.update(pCode);
    return pCode;
  }

  public PerformanceCode createPerformanceCode(PerformanceCode pCode) throws BbSecurityException {
    // A valid primary key means the code was already persisted, so create throws instead of
    // persisting it a second time; updatePerformanceCode is the path for stored codes.
    if (Id.isValidPkId(pCode.getId()))
      throw new PersistenceRuntimeException(String.format("Performance code \"%s\" already exists", pCode.getId()));
    _dao.persist(pCode);
    return pCode;
  }

  /**
   * Protected so the checked subclass can call the course-scoped deleteCode directly.
   */
  protected PerformanceCodeDAO _dao;
}
