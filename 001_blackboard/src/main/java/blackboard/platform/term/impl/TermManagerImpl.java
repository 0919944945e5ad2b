/*
 * Implements the term service over TermDAO for terms and CourseTermDAO for the links that tie a
 * course to a term. Term loads treat a nonzero row status as absent, and several methods rethrow
 * checked or unexpected failures as PersistenceRuntimeException. Both removal paths flush
 * CourseTermCache after deleting. Course assignment goes through updateCourseForTerm, which adds
 * or moves a course's link, or removes it when no valid term is given.
 */
package blackboard.platform.term.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintRuntimeException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.term.TermSearch;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.term.CourseTerm;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TermManagerImpl implements TermManager {
    @Override
    public Id addCourseToTerm(Id courseId, Id termId) {
        CourseTerm courseTerm = null;
        try {
            // loadByCourse throws KeyNotFoundException when the course has no link, which sends
            // control to the catch that creates one.
            courseTerm = CourseTermDAO.get().loadByCourse(courseId);
            // Already in the requested term: return the existing link id and skip the write.
            if (courseTerm.getTermId().equals(termId)) {
                return courseTerm.getId();
            }
            // Reuses the existing link row and only points it at the new term.
            courseTerm.setTermId(termId);
        } catch (KeyNotFoundException e) {
            courseTerm = new CourseTerm(termId, courseId);
        }
        // Saves either the moved link or the new one, then returns its id.
        CourseTermDAO.get().persist(courseTerm);
        return courseTerm.getId();
    }

    @Override
    public List<Course> loadCoursesInTerm(Id termId) {
        try {
            return CourseDbLoader.Default.getInstance().loadByTermId(termId);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public Term loadTerm(Id termId) throws KeyNotFoundException {
        try {
            Term term = TermDAO.get().loadById(termId);
            // A row status other than 0 counts as not found, so callers get the same
            // KeyNotFoundException as for a missing id.
            if (term.getRowStatus() != 0) {
                throw new KeyNotFoundException("Term " + termId.toExternalString() + "(" + term.getName() + ") has a rowstatus of " + term.getRowStatus());
            }
            return term;
        } catch (KeyNotFoundException knfe) {
            throw knfe;
        } catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public List<Term> loadTerms(boolean onlyAvailable) {
        try {
            return TermDAO.get().loadTerms(onlyAvailable);
        } catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public List<Term> loadByTermSearch(TermSearch termSearch) {
        return TermDAO.get().loadByTermSearch(termSearch);
    }    

    @Override
    public void removeCourseFromTerm(Id courseId) {
        CourseTermDAO.get().deleteByCourse(courseId);
        // The whole cache is flushed, not just this course's entry.
        CourseTermCache.getInstance().flushAll();
    }

    @Override
    public void saveTerm(Term term) {
        try {
            // Only dirty terms get a new modified date and a write; a clean term is a no-op.
            if (term.getIsDirty()) {
                term.setModifiedDate(Calendar.getInstance());
                TermDAO.get().persist(term);
            }
        } catch (PersistenceRuntimeException e) {
            // A clash on the term_ak1 constraint becomes PersistenceConstraintRuntimeException
            // naming that constraint, so callers can tell it from other failures; any other
            // runtime persistence error is rethrown unchanged. This catch must precede the generic
            // one, which wraps everything else.
            if (ExceptionUtil.isSqlConstraintViolation(e, "term_ak1")) {
                throw new PersistenceConstraintRuntimeException("term_ak1", e); 
            } else {
                throw e;
            }
        } catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void removeTerm(Id termId) {
        try {
            TermDAO.get().deleteById(termId);
            // Links may still refer to the deleted term, so the link cache is cleared in full.
            CourseTermCache.getInstance().flushAll();
        } catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }

    }

    @Override
    public Term loadTermByCourseId(Id courseId) {
        // Stays null when the course has no link or its term is missing; both KeyNotFoundException
        // paths are dropped silently.
        Term term = null;
        try {
            CourseTerm courseTerm = CourseTermDAO.get().loadByCourse(courseId);
            term = TermDAO.get().loadById(courseTerm.getTermId());
        } catch (IllegalArgumentException e) {
            // Matches on message text: only the duplicate-result error from a single-row load
            // triggers the repair below; any other IllegalArgumentException is rethrown.
            if (e.getMessage().contains("More than one result was found for a single result query")) {
                LogServiceFactory
                        .getInstance()
                        .logError(
                                String.format(
                                        "More than one term found by course %s (Picking the first one and deleting the others)",
                                        courseId.toExternalString()), e);
                List<Id> ids = new ArrayList<Id>();
                ids.add(courseId);
                // Reloads the links for this one course through the list query, which accepts
                // several rows.
                List<CourseTerm> courseTerms = CourseTermDAO.get().loadByCourseIds(ids);
                if (!courseTerms.isEmpty()) {
                    // The first link returned is kept and its term becomes the result; each other
                    // link is logged and deleted. Example: links L1 to T1 and L2 to T2, returned
                    // in that order, give T1 and delete L2.
                    CourseTerm courseTerm = courseTerms.get(0);
                    try {
                        // If the kept link's term cannot be found, the exception skips the
                        // deletion loop, so the duplicates stay and null is returned.
                        term = TermDAO.get().loadById(courseTerm.getTermId());
                        for (CourseTerm cTerm : courseTerms) {
                            if (!cTerm.getId().equals(courseTerm.getId())) {
                                LogServiceFactory.getInstance().logError(
                                        String.format(
                                                "Deleting courseTerm id %s (Term id %s, Course %s). Keeping courseTerm id %s for Term %s",
                                                cTerm.getId().toExternalString(),
                                                cTerm.getTermId().toExternalString(),
                                                cTerm.getCourseId().toExternalString(),
                                                courseTerm.getId().toExternalString(),
                                                courseTerm.getTermId().toExternalString()));
                                CourseTermDAO.get().deleteById(cTerm.getId());
                            }
                        }
                    } catch (KeyNotFoundException e1) {
                        // swallow stack trace.
                    }
                }
            } else {
                throw e;
            }
        } catch (KeyNotFoundException e) {
            // swallow stack trace
        }
        return term;
    }

    @Override
    public List<CourseTerm> getCourseTermsForUser(Id userId) {
        try {
            return CourseTermDAO.get().loadByUserId(userId);
        } catch (PersistenceException e) {
            // Log error and return an empty list
            LogServiceFactory.getInstance().logError("failure loading terms", e);
            // Callers cannot tell this empty list from a user who has no course terms.
            return new ArrayList<CourseTerm>();
        }
    }

    @Override
    public List<Term> loadTermsByName(String name) {
        try {
            return TermDAO.get().loadByName(name);
        } catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public Term loadBySourcedidId(String sourcedidId) {
        try {
            return TermDAO.get().loadBySourcedidId(sourcedidId);
        } catch (KeyNotFoundException e) {
            // Unlike loadTerm, a missing sourcedid yields null rather than an exception.
            return null;
        }
    }

    @Override
    public Map<Id, Term> loadTerms(List<Id> courseIds) {
        // Courses with no link never become keys in the returned map.
        List<CourseTerm> courseTerms = CourseTermDAO.get().loadByCourseIds(courseIds);

        // Load the terms
        Set<Id> termIdsSet = new HashSet<Id>();
        for (CourseTerm courseTerm : courseTerms) {
            // Invalid term ids are skipped before the batch load, and the set drops repeats so
            // each term is requested once.
            if (PkId.isValid(courseTerm.getTermId())) {
                termIdsSet.add(courseTerm.getTermId());
            }
        }

        // Make sure we have enabled terms
        List<Term> loadedTerms = TermDAO.get().loadByIds(new ArrayList<Id>(termIdsSet));
        HashMap<Id, Term> termMap = new HashMap<Id, Term>();
        for (Term term : loadedTerms) {
            // Only terms with row status 0 are kept, the same rule loadTerm applies.
            if (term.getRowStatus() == 0) {
                termMap.put(term.getId(), term);
            }
        }

        // Now map the courseIds to terms
        HashMap<Id, Term> courseTermMap = new HashMap<Id, Term>();
        for (CourseTerm courseTerm : courseTerms) {
            // A course whose term was dropped above or not loaded is still a key but maps to null.
            // Example: A linked to T1 (status 0), B to T2 (status 1), C unlinked gives {A: T1, B:
            // null}. If a course has several links, the last in list order wins.
            courseTermMap.put(courseTerm.getCourseId(), termMap.get(courseTerm.getTermId()));
        }

        return courseTermMap;
    }

    @Override
    public boolean isTermVisibleForUser(Id userId, Id termId) {
        try {
            // True when the count of matching course-term rows is at least one; a load failure is
            // logged with both ids and rethrown as a runtime exception.
            return CourseTermDAO.get().loadCountByTermAndUser(userId, termId) > 0;
        } catch (PersistenceException e) {
            LogServiceFactory
                    .getInstance()
                    .logError(
                            "failure loading course term count for userId: " + userId.toExternalString()
                                    + ", termId: " + termId.toExternalString(), e);
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void updateCourseForTerm(Id courseId, Id termId) {
        // A valid term id adds or moves the course's link; an invalid or unset one removes the
        // link.
        if (Id.isValid(termId)) {
            addCourseToTerm(courseId, termId);
        } else {
            removeCourseFromTerm(courseId);
        }
    }
}
