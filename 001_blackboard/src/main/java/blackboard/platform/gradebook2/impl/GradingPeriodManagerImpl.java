/*
 * Runs gradebook permission checks before passing grading period reads and writes to a
 * GradingPeriodDAO that it owns. Read methods call checkCanViewGradebook and write methods call
 * checkFullGradebookAccess, both given the _securityCheck flag fixed at construction.
 * createGradingPeriod needs its steps in order: position first, then persist, then correction or
 * item association.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingPeriodManager;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Grading Period Manager Impl
 */
public class GradingPeriodManagerImpl implements GradingPeriodManager {
    private final GradingPeriodDAO _gradingPeriodDAO = new GradingPeriodDAO();
    /**
     * Passed to every security check this manager makes; it is set once by the package-private
     * constructor.
     */
    protected final boolean _securityCheck;

    GradingPeriodManagerImpl(boolean securityCheck) {
        this._securityCheck = securityCheck;
    }

    public GradingPeriod getGradingPeriod(Id gradingPointId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException {
        GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
        return _gradingPeriodDAO.loadById(gradingPointId);
    }

    public List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException {
        GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
        return _gradingPeriodDAO.getGradingPeriodsByCourse(courseId);

    }

    public void removeGradingPeriod(Id id) throws BbSecurityException {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        // The DAO's deleteById first removes the custom view and formula alias rows that point at
        // this period, then deletes the period itself.
        _gradingPeriodDAO.deleteById(id);
    }

    public void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        _gradingPeriodDAO.updatePostion(gradingPeriodId,position);
    }

    public void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        _gradingPeriodDAO.associatePeriodToItems(gp);
    }

    public void createGradingPeriod(GradingPeriod g, boolean associate) throws BbSecurityException {

        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        // Stays true only for a period that already has an id, which gets its positions corrected
        // after saving.
        boolean doCorrection = true;

        // A period with a null or unset id is new and goes last. getMaxPosition returns -1 when
        // the course has no periods, so the first period gets 0; with positions 0 to 2 already
        // used, the new one gets 3.
        if(null == g.getId() || g.getId().equals(Id.UNSET_ID)){
            g.setPosition(_gradingPeriodDAO.getMaxPosition(g.getCourseId()) + 1);
            doCorrection = false;
        }

        _gradingPeriodDAO.persist(g);

        // Runs after persist, so the correction query receives the saved period's id.
        if(doCorrection) {
            _gradingPeriodDAO.correctPositions(g.getCourseId(), g.getId());
        }

        // Sets the grading term of every gradebook item in the course whose due date falls between
        // the period's start and end dates, both ends included.
        if(associate){
            _gradingPeriodDAO.associatePeriodToItems(g);
        }

    }

    public boolean validateGradingPeriodBelongsToCourse(Id periodId, Id courseId) throws BbSecurityException, PersistenceRuntimeException {
        boolean belongs = false;
        // getGradingPeriods makes the view check, using the manager's own flag.
        List<GradingPeriod> allPeriodForTheCourse = this.getGradingPeriods(courseId);
        // Linear scan of the course's periods; returns false when the course has none or when no
        // id matches periodId.
        for(GradingPeriod gp: allPeriodForTheCourse){
            if(gp.getId().equals(periodId)){
                belongs = true;
                break;
            }
        }

        return  belongs;
    }
}
