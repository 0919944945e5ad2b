/*
 * Answers grade-center questions about a gradable item or attempt by passing them to the
 * ScoreProviderTool extension registered under the item's score-provider handle. The constructor
 * reads every registered tool from the extension registry and indexes it by handle, and it fails
 * if two tools share a handle. Each public method looks up a tool through getTool and delegates to
 * it. When the item, the handle or the tool is missing, the method returns a fixed fallback
 * instead. The fallbacks differ per method: some are true, some false, null or empty. getInstance
 * builds a fresh helper on every call, so no index is shared between instances.
 */
package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.BaseInteractiveToolDiscoverableModule;
import blackboard.platform.rest.attempt.ToolAttemptDetailProvider;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreProviderHelper
{
  /**
   * Every tool the registry returned for the extension point; only the constructor reads it, to
   * build the handle index.
   */
  private final Collection<ScoreProviderTool> _tools;
  
  /**
   * Handle-to-tool index that getTool reads; it holds one entry per distinct handle, since
   * duplicates abort construction.
   */
  private final Map<String, ScoreProviderTool> _toolsByToolHandle;
  
  /**
   * Constructor
   */
  private ScoreProviderHelper() 
  { 
    _tools = ExtensionRegistryFactory.getInstance().<ScoreProviderTool>getExtensions(ScoreProviderTool.EXTENSION_POINT);
    _toolsByToolHandle = new HashMap<String, ScoreProviderTool> ();
    
    for(ScoreProviderTool tool : _tools)
    {
      String toolHandle = tool.getHandle();
      // A second tool with a handle already indexed throws. For example, two tools both returning
      // handle "abc" make construction fail, and so getInstance fails too.
      if(_toolsByToolHandle.get(toolHandle) == null)
      {
        _toolsByToolHandle.put(toolHandle, tool);
      }
      else
      {
        throw new RuntimeBbServiceException(
          "Multiple ScoreProviderTools are registered for the toolHandle " + toolHandle);
      }
    }
  }
  
 
/**
   *  
   * @return ScoreProviderHelper allows the client code to interact with the configred ScoreProviderTools
   */
  public static ScoreProviderHelper getInstance()
  {
    // Each call runs the constructor again, so getExtensions is queried and the index rebuilt
    // every time; a helper held by a caller keeps the tools it saw at construction.
    return new ScoreProviderHelper();
  }
  
  /**
   * 
   * @param scoreProviderHandle
   * @return true if the ScoreProviderTool supports Reset All.
   */
  public boolean supportsResetAll(String scoreProviderHandle)
  {
    // An unregistered handle means the feature is reported as unsupported.
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if(null == tool)
    {
      return false;
    }
    
    return tool.supportsResetAll();
  }
  
  /**
   * 
   * @param scoreProviderHandle
   * @return true if the ScoreProviderTool supports View All Activity
   */
  public boolean supportsViewAllActivity(String scoreProviderHandle)
  {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if(null == tool)
    {
      return false;
    }
    
    return tool.supportsViewAllActivity();
  }

  /**
   * A null item gives false, but a blank handle or an unregistered tool gives true, so points
   * changes are allowed unless a tool forbids them.
   */
  public boolean supportsGradeCenterPointsChange(GradableItem gradableItem)
  {
    if (gradableItem == null)
    {
      return false;
    }

    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.supportsGradeCenterPointsChange();
      }
    }
    // TODO figure out the correct default value
    return true;
  }

  /**
   * Unlike the points check above, deployment settings default to false when no tool is found.
   */
  public boolean supportsAssessmentDeploymentSettings(GradableItem gradableItem)
  {
    if (gradableItem == null)
    {
      return false;
    }

    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.supportsAssessmentDeploymentSettings();
      }
    }
    return false;
  }

  public boolean supportsAnonymousGrading(String scoreProviderHandle)
  {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool)
    {
      return false;
    }

    return tool.supportsAnonymousGrading();
  }

  public boolean supportsTrueAnonymousGrading(String scoreProviderHandle)
  {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool)
    {
      return false;
    }

    return tool.supportsTrueAnonymousGrading();
  }

  /**
   * Determines if a provider supports delegated grade items
   * @param scoreProviderHandle
   * @return
   */
  public boolean supportsDelegatedGrading(String scoreProviderHandle)
  {
    // The blank check makes an empty handle return false without a lookup, whereas the
    // anonymous-grading checks above look up any handle as given.
    if (StringUtil.isEmpty(scoreProviderHandle))
    {
      return false;
    }

    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool)
    {
      return false;
    }

    return tool.supportsDelegatedGrading();
  }

  /**
   * Returns null when no tool is registered, so callers must handle a missing URL.
   */
  public String getGradeQuestionsUrl(String scoreProviderHandle, String itemId, String courseId)
  {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if(null == tool)
    {
      return null;
    }
    
    return tool.getGradeQuestionsUrl(itemId, courseId);
  }
  
  /**
   * The Gradebook service should not be considering the toolId.  This method is being used to support
   * Assessment View Attempts.
   * @param scoreProviderHandle
   * @param itemId
   * @param courseId
   * @return
   */
  public String getViewAttemptsUrl(String scoreProviderHandle, String itemId, String courseId)
  {
    // Delegates only by handle; the gradable item itself is never consulted here.
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if(null == tool)
    {
      return null;
    }
    return tool.getViewAttemptsUrl(itemId, courseId);
  }
  
  /**
   * Returns the ScoreProviderTool specific activity types
   * @param scoreProviderHandle
   * @return
   */
  public Collection<NameValue> getActivityTypes(String scoreProviderHandle)
  {
    // An unknown handle yields a new, empty, mutable list; a known tool's own collection is
    // returned as is.
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if(null == tool)
    {
      return new ArrayList<NameValue> ();
    }
    
    return tool.getActivityTypes();
  }
  
  /**
   * Exact, case-sensitive lookup in the index; a handle no tool registered gives null, and every
   * other method relies on that null.
   */
  public ScoreProviderTool getTool(String handle)
  {
    return _toolsByToolHandle.get(handle);
  }
  
  @Deprecated
  public void handleNeedsGradingNotification(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership)
  {
    // Any null argument makes this a silent no-op.
    if (outcomeDefinition == null || attempt == null || courseMembership == null)
    {
      return;
    }

    String scoreProviderHandle = outcomeDefinition.getScoreProviderHandle();
    //  Get tool 
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (tool != null)
    {
      tool.handleNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
    else
    {
      // Unlike the query methods, an unknown handle is treated as an error here and raises an
      // unchecked exception instead of a fallback.
      throw new RuntimeException("ScoreProviderHelper.handleNeedsGradingNotification, can't get Score Provider tool for handle: "
          + scoreProviderHandle);
    }
  }

  /**
   * This method should be used to remove the notifications from goal importer and internal consumers.
   * 
   * @param attempt
   * @param deleteAllIfGroup
   */
  public void removeNotification(AttemptDetail attempt, boolean deleteAllIfGroup)
  {
    // No tool lookup happens; removal goes straight to the shared module helper, whatever the
    // attempt's provider.
    BaseInteractiveToolDiscoverableModule.deleteAttemptNotification(attempt, deleteAllIfGroup);
  }
  
  /**
   * 
   * @param gradableItem GradableItem
   * @param returnURL String
   * @return the tool specific item edit URL, or null if it cannot be determined
   */
  public String getItemEditUrl(GradableItem gradableItem, String returnURL) throws BbSecurityException
  {
    // A null item gives null; a null or unknown handle also gives null, because getTool finds
    // nothing.
    if ( gradableItem == null )
      return null;
    
    ScoreProviderTool tool = getTool(gradableItem.getScoreProviderHandle());
    String itemEditUrl = null;
    if (null != tool)
    {
      try
      {
        // A NullPointerException from the tool is caught and logged at debug level, leaving the
        // result null; a BbSecurityException still propagates to the caller.
        itemEditUrl = tool.getItemEditUrl(gradableItem, returnURL);
      }
      catch (NullPointerException npe)
      {
        LogServiceFactory.getInstance().logDebug("Failed to retrieve itemEditUrl from ScorProviderHelper ", npe);
      }
    }
    return itemEditUrl;
  }
  
  /**
   * 
   * @param gradableItem GradableItem
   * @return The TypeName for the GradableItem
   */
  public String getTypeName(GradableItem gradableItem)
  {
    if ( gradableItem == null )
      return null;
    
    ScoreProviderTool tool = getTool(gradableItem.getScoreProviderHandle());
    String typeName = null;
    if (null != tool)
    {
      try
      {
        // Same guard as the edit URL: a NullPointerException inside the tool becomes a null type
        // name.
        typeName = tool.getTypeName(gradableItem);
      }
      catch (NullPointerException npe)
      {
        LogServiceFactory.getInstance().logDebug("Failed to retrieve typeName from ScorProviderHelper ", npe);
      }
    }
    return typeName;
  }
  
  /**
   * 
   * @param gradableItem GradableItem
   * @return the unsupported gradable item actions for the GradableItem
   */
  public List<String> getUnsupportedActionNames(GradableItem gradableItem)
  {
    // Every fallback is the immutable Collections.emptyList, so callers must not add to the
    // result.
    if ( gradableItem == null )
      return Collections.emptyList();
    
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    // Only null is rejected; an empty handle is still looked up and normally finds no tool.
    if (null == scoreProviderHandle)
    {
      return Collections.emptyList();
    }
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool)
    {
      return Collections.emptyList();
    }
    return tool.getUnsupportedActionNames(gradableItem);
  }

  /**
   * Any missing piece (item, handle or tool) means viewing an attempt with a null id is not
   * supported.
   */
  public boolean supportsViewAttemptWithNullId(GradableItem gradableItem)
  {
    if (gradableItem == null)
    {
      return false;
    }
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (null == scoreProviderHandle)
    {
      return false;
    }
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool)
    {
      return false;
    }
    return tool.supportsViewAttemptWithNullId(gradableItem);
  }
  /**
   * 
   * @return true if view attempt page allows to view multiple assessment attempts at one page.
   */
  public boolean supportsViewMultipleAttemptsDirectly(String handle)
  {
    // Takes a handle directly, not an item; a null handle or an unregistered tool gives false.
    if (null == handle)
    {
      return false;
    }
    ScoreProviderTool tool = getTool(handle);
    if (null == tool)
    {
      return false;
    }
    return tool.supportsViewMultipleAttemptsDirectly();
  }
  
  /**
   * 
   * @param gradableItem GradableItem
   * @return true if Attempt's grade can be displayed
   */
  public boolean getCanShowGrade(ScoreProviderTool.GradableItemInfo gradableItem, Id attemptId, Id studentCourseMembershipId)
  {
    // Only a null item hides the grade. A null handle or an unregistered tool returns true, so the
    // grade shows unless a tool decides otherwise.
    if (gradableItem == null)
    {
      return false;
    }
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (scoreProviderHandle == null)
    {
      return true;
    }
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool)
    {
      return true;
    }
    return tool.getCanShowGrade(gradableItem, attemptId, studentCourseMembershipId);
  }

  /**
   * 
   * @param gradableItem GradableItem
   * @return GradebookColumnDisplaySettings of the item's ScoreProviderTool, or default settings
   */
  public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings(GradableItem gradableItem)
  {
    // A fresh default settings object is built on each fallback, so callers may change it without
    // affecting others.
    if (null == gradableItem)
    {
      return new GradebookColumnDisplaySettings();
    }

    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.getGradebookColumnDisplaySettings();
      }
    }
    return new GradebookColumnDisplaySettings();
  }
  
  /**
   * With no tool, grade-change notifications are allowed by default.
   */
  public boolean canCreateGradeChangeNotifications(GradableItem gradableItem)
  {
    if (null == gradableItem)
    {
      return false;
    }
    
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.canCreateGradeChangeNotifications();
      }
    }
    return true;
  }
  
  /**
   * 
   * @param gradableItem GradableItem
   * @return true unless ScoreProviderTool disables it.
   */
  public boolean canHandleAttemptsGenerically(GradableItem gradableItem)
  {
    // The fallback here is true, while the interface's default method returns false. So a
    // registered tool that does not override it turns generic handling off, but an item with no
    // tool keeps it on.
    if (null == gradableItem)
    {
      return false;
    }
    
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.canHandleAttemptsGenerically(gradableItem);
      }
    }
    return true;
  }
  

  /**
   * 
   * @param gradableItem GradableItem
   * @return true only if the ScoreProviderTool enables it.
   */
  public boolean canHandleGradeColumnNotificationsGenerically(GradableItem gradableItem)
  {
    // Both the fallback and the interface default are false, so generic column notifications need
    // a tool that explicitly opts in.
    if (null == gradableItem)
    {
      return false;
    }
    
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.canHandleGradeColumnNotificationsGenerically(gradableItem);
      }
    }
    return false;
  }
  
  /**
   * 
   * @param gradableItem
   * @return true if the current user can grade.
   */
  public boolean canCurrentUserGrade(GradableItem gradableItem)
  {
    // Grading is allowed only when a tool is found and does not report the current user as
    // blocked. A blank handle or an unknown tool denies grading.
    if( null == gradableItem )
    {
      return false;
    }
    
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        // The tool answers the inverse question, so its result is negated: blocked true becomes
        // can-grade false.
        return !tool.isCurrentUserBlockedFromGrading(gradableItem);
      }
    }
    return false;
  }
  
  /**
   * Clearing attempts defaults to true when no tool owns the item.
   */
  public boolean supportsClearAttempts(GradableItem gradableItem)
  {
    if (null == gradableItem)
    {
      return false;
    }

    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.supportsClearingAttempts(gradableItem);
      }
    }
    return true;
  }

  /**
   * Returns null both for a null item and for an item without a matching tool, so a null result
   * does not tell the two cases apart.
   */
  public ToolAttemptDetailProvider getToolAttemptDetailProvider(GradableItem gradableItem)
  {
    if (null == gradableItem)
    {
      return null;
    }

    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.getToolAttemptDetailProvider();
      }
    }
    return null;
  }


	/**
   * Gets the parent ids of the resource links for the attempt from the item's ScoreProviderTool.
   * @param gradableItem
   * @param attempt
   * @return set of parent ids, or null if there is no matching tool
   */
  public Set<Id> getParentIdsOfResourceLinksForAttempt(GradableItem gradableItem, AttemptDetail attempt)
  {
    // Stays null unless a tool is found; the attempt is passed through unchecked, so a null
    // attempt reaches the tool.
    Set<Id> parentIds = null;
    if (gradableItem != null) 
    {
      String scoreProviderHandle = gradableItem.getScoreProviderHandle();
      if (StringUtil.notEmpty(scoreProviderHandle))
      {
        ScoreProviderTool tool = getTool(scoreProviderHandle);
        if (tool != null)
        {
          parentIds = tool.getParentIdsOfResourceLinksForAttempt(attempt);
        }
      }
    }
    return parentIds;
  }

  /**
   * Is the column effectively available to the indicated user, if it were up to the user?  E.g.
   * NAT taking into account sequencing.
   * @param gradableItem
   * @param userId
   * @return See above.
   */
  public boolean isColumnEffectivelyAvailableForUser(GradableItem gradableItem, Id userId)
  {
	  // Both the item and the user id are required. Without a tool the column counts as
	  // unavailable, the opposite of the upcoming check below.
	  if (null == gradableItem || null == userId)
  	{
  	  return false;
  	}
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null)
      {
        return tool.isColumnEffectivelyAvailableForUser(gradableItem, userId);
      }
    }
    return false;
  }

  /**
   * With no item this is false. With an item whose tool is unknown it is true, which matches the
   * interface's default method.
   */
  public boolean isItemActuallyUpcomingAssumingGradeIs(GradableItem gradableItem)
  {
    if (gradableItem == null)
    {
      return false;
    }
    
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (null != tool)
      {
        return tool.isItemActuallyUpcomingAssumingGradeIs(gradableItem);
      }
    }
        
    // returns true for unclear handle (default behavior)
    return true;
    
  }

  /**
   * A null item, a blank handle or an unknown tool all return true, so a false result can come
   * only from a registered tool.
   */
  public boolean preDeleteGradableItem(GradableItem gradableItem)
  {
    if (gradableItem == null)
    {
      return true;
    }

    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle))
    {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (null != tool)
      {
        return tool.preDeleteGradableItem(gradableItem);
      }
    }

    // returns true if score provider is unknown
    return true;

  }

}
