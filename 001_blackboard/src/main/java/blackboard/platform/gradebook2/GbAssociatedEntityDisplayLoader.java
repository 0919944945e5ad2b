/*
 * Connects a rubric's associated-entity loader to one gradebook item. The constructor looks the
 * item up by id without a security check and logs a failed lookup instead of throwing it.
 * pushPointsToEntity writes new points possible to that item and persists it, and
 * allowsViewingEvaluations is false for items with anonymous grading.
 */
package blackboard.platform.gradebook2;

import blackboard.data.rubric.BaseAssociatedEntityDisplayLoader;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;

import java.math.BigDecimal;

public class GbAssociatedEntityDisplayLoader extends BaseAssociatedEntityDisplayLoader
{

  private blackboard.platform.gradebook2.GradableItem _gradableItem;
  
  public GbAssociatedEntityDisplayLoader(final Id gradableItemId)
  {
    super();
    try 
    {
      _gradableItem = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getGradebookItem(gradableItemId);
    } 
    catch (Exception e) 
    {
      LogServiceFactory.getInstance().logError("Failed to init gradableItem.  Id was " + gradableItemId, e);
    }
  }

  @Override
  public void pushPointsToEntity(String newPoints) throws Exception    
  {
    // The text must parse as a BigDecimal: "10.5" works, while non-numeric text throws
    // NumberFormatException before anything is persisted.
    _gradableItem.setPointsBigDecimal(new BigDecimal(newPoints));
    GradebookManager gradebookManager = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    gradebookManager.persistGradebookItem(_gradableItem);    
  }

  @Override
  public boolean allowsViewingEvaluations()
  {
    return ! _gradableItem.isAnonymousGrading();
  }

}
