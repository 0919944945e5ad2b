/*
 * Gates each custom view operation behind a gradebook access check, then hands the work to the
 * custom view DAO, or to the settings DAO for the default view. Changing calls (create, remove,
 * favorite flag, default view) require full gradebook access, while reading calls require only the
 * right to view the gradebook. The stored flag is passed to every check unchanged.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.CustomViewManager;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view manager. The security flag given to the constructor turns the gradebook access
 * checks on or off for every call.
 */
public class CustomViewManagerImpl implements CustomViewManager
{
  private final boolean _securityCheck;
  /**
   * One DAO instance is obtained per manager and shared by all of its calls.
   */
  private final GradebookCustomViewDAO _dao = GradebookCustomViewDAO.get();

  public CustomViewManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  @Override
  public void createCustomView(GradebookCustomView g) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Creation goes through persistWithAliases, while the favorite toggle below saves with plain
    // persist.
    _dao.persistWithAliases(g);
  }

  @Override
  public GradebookCustomView getCustomView(Id customViewId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    return _dao.loadById(customViewId);
  }

  @Override
  public List<GradebookCustomView> getCustomViews(Id courseId, long bookVersion) throws BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    return _dao.getCustomViews(courseId, bookVersion);
  }

  @Override
  public List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException
  {
    List<GradebookCustomView> favorites = new ArrayList<>();
    // There is no separate check here because getCustomViews performs the view check, with
    // bookVersion 0 passed to it; the favorites keep the order of that list.
    for (GradebookCustomView view : getCustomViews(courseId, 0))
    {
      if (view.isFavorite())
      {
        favorites.add(view);
      }
    }
    return favorites;
  }

  @Override
  public void removeCustomView(Id id) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _dao.deleteById(id);
  }

  @Override
  public void setFavoriteCustomView(Id customViewId, boolean favorite) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    try
    {
      // The view is read back so that only its favorite flag changes before it is stored again.
      GradebookCustomView view = _dao.loadById(customViewId);
      view.setFavorite(favorite);
      _dao.persist(view);
    }
    catch (KeyNotFoundException e)
    {
      // A missing view surfaces as an unchecked PersistenceRuntimeException, since this method
      // declares only BbSecurityException.
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradebookSettingsDAO.get().updateDefaultView(courseId, defaultGradingPeriod, defaultCustomView);
  }

  @Override
  public boolean validateCustomViewBelongsToCourse(Id customViewId, Id courseId)
      throws BbSecurityException, PersistenceRuntimeException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    // Membership is decided by looking the id up in the list of the course's view ids, so an id
    // from another course yields false.
    return _dao.getIdsForCourse(courseId).contains(customViewId);
  }
}
