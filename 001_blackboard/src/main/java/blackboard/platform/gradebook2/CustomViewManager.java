/*
 * Declares the operations on grade center custom views: creating, reading, listing favorites,
 * removing, marking favorites and setting a course's default view. Every method declares
 * BbSecurityException, so callers must handle refused access.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Manages the custom views (saved student and column selections) of the grade center.
 */
public interface CustomViewManager
{
  void createCustomView(GradebookCustomView g) throws BbSecurityException;
  GradebookCustomView getCustomView(Id customViewId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
  /**
   * Takes a book version with the course; each GradebookCustomView records the book version of its
   * last change in getVersion.
   */
  List<GradebookCustomView> getCustomViews(Id courseId, long bookVersion) throws BbSecurityException;
  List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException;
  void removeCustomView(Id id) throws BbSecurityException;
  void setFavoriteCustomView(Id customViewId, boolean favorite) throws BbSecurityException;
  void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView) throws BbSecurityException;
  /**
   * Tells whether the view is in the given course, and may also throw PersistenceRuntimeException.
   */
  boolean validateCustomViewBelongsToCourse(Id customViewId, Id courseId) throws BbSecurityException, PersistenceRuntimeException;
}
