/*
 * One-time, per-course upgrade step. For Ultra courses, it copies each fake attempt's grade,
 * score, first-graded date and instructor notes onto its grade record, saves that record and then
 * deletes the attempt. The course's upgrade version is recorded whether or not the course is
 * Ultra. The lock id is built from the course id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.util.singleton.OneTimeSingletonOperation;

import java.util.List;

public class RemoveFakeAttemptOperation implements OneTimeSingletonOperation
{
    
    private Id _courseId;
    private int _version;
    
    public RemoveFakeAttemptOperation(Id courseId, int version)
    {
        _courseId = courseId;
        _version = version;
    }
    
    public void execute()
        throws Exception
    {
        Course crs = CourseDbLoader.Default.getInstance().loadById(_courseId);
        boolean isUltra = crs.getUltraStatus().isUltra();
        
        // only for the Ultra course
        if (isUltra)
        {
            AttemptDAO attemptDao = AttemptDAO.get();

            GradeDetailDAO gradeDetailDao = GradeDetailDAO.get();
            List<AttemptDetail> fakeAttemptList = attemptDao.getFakeAttemptsByCourse(_courseId);
            for(AttemptDetail ad: fakeAttemptList){
                GradeDetail gd = gradeDetailDao.loadById(ad.getGradeId());
                
                // Completed attempts become manual grade and score; any other status becomes
                // pending manual grade and score.
                if(ad.getStatus().equals(AttemptStatus.COMPLETED)){
                    gd.setManualGrade(ad.getGrade());
                    gd.setManualScoreBigDecimal(ad.getScoreBigDecimal());
                }else{
                    gd.setPendingManualGrade(ad.getGrade());
                    gd.setPendingManualScore(ad.getScoreBigDecimal());
                }
                
                gd.setOverrideDate(ad.getFirstGradedDate());
                gd.setInstructorComments(ad.getInstructorNotes());
                
                // The grade record is saved before the attempt is deleted, so the copied values
                // are stored before their source is removed.
                gradeDetailDao.persist(gd);
                attemptDao.deleteById(ad.getId());
            }    
        }
        
        // Also reached for non-Ultra courses, so their version is recorded without any changes to
        // data.
        GradebookSettingsDAO.get().setUpgradeVersion(_courseId, _version);      
    }
    
    public String getLockId()
    {
        return "FAKE_ATTEMPT_REMOVAL" + _courseId.toExternalString();
    }   
}
