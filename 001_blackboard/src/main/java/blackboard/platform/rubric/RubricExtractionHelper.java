package blackboard.platform.rubric;

import blackboard.base.IFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.util.ExtensionIFactory;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

public interface RubricExtractionHelper
{
    /**
     * Must match the extension point name that the Factory below looks up.
     */
    String EXTENSION_POINT = "blackboard.platform.rubricExtractionHelper";

    /**
     * A utility factory for resolving rubric extraction helper implementation classes
     */
    IFactory<RubricExtractionHelper> Factory = ExtensionIFactory.getFactory(RubricExtractionHelper.class,
            "blackboard.platform.rubricExtractionHelper", false);
    
    /**
     * The three view methods share the same parameters and differ only in the rubric display mode
     * they render.
     */
    String viewStudentOnlyRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, BigDecimal pointsPossible);

    String viewEditModeRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, BigDecimal pointsPossible);

    String viewReadOnlyRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, BigDecimal pointsPossible);

  /**
  * Persists the rubric associations for a specific entity object.
  * @param coreRubricAssociationRequest The core rubric association request.
  * @param entityObjectId The entity object ID.
  * @return Whether the associations were inserted/deleted (true) or if there was no-change (false).
  */
  boolean persistRubricAssociations(CoreRubricAssociationRequest coreRubricAssociationRequest, Id entityObjectId);

  /**
   * Persists a rubric evaluation object for students (formative) or instructors (summative).
   * @param coreGradedRubricRequest The core graded rubric request.
   * @param scoreTotal The score total.
   * @param userId The user ID.
   * @return The rubric evaluation set ID.
   */
  Id persistRubricEvaluation(CoreGradedRubricRequest coreGradedRubricRequest, BigDecimal scoreTotal, Id userId);

    /**
     * Extracts information from the request needed to assess a rubric
     * @param request
     * @param htmlfieldPrefix
     * @return A CoreGradedRubricRequest containing the Id of the rubric association evaluated, and the assessed criteria
     */
    CoreGradedRubricRequest createGradedRubricRequestWithPrefix(HttpServletRequest request, String htmlfieldPrefix);
    
    /**
     * @param coursePk1
     * @param entityId
     * @return A CoreGradedRubricRequest containing the Id of the rubric evaluation set to load.
     */
    CoreGradedRubricRequest createGradedRubricRequestForGroupAttemptId(Id coursePk1, Id entityId);
    
    CoreRubricAssociationRequest createRubricAssociationRequest(HttpServletRequest request, String htmlfieldPrefix);
    
    /**
     * The constant names where the last persisted rubric JSON is found; its meaning is defined by
     * the implementation.
     */
    String getLastPersistedRubricJsonConstant();

    /**
     * Determines whether a base rubric association exists for the given entity id.
     * @param entityId
     * @return True if base rubric association exists, otherwise false.
     */
    boolean hasAssociatedRubric(Id entityId) throws PersistenceException;
    /**
     * Deletes the base rubric association for the given entity id, including its
     * source rubric association requests and child CoreRubricAssociation objects.
     * @param entityId
     */
    void deleteBaseAssociationEntityByEntityObjectId(Id entityId) throws PersistenceException;
    
    boolean canViewRubric();
    
    /**
     * Gets the rubric evaluation set of the given attempt as JSON.
     * @param coursePk1
     * @param attemptIdPk1
     */
    String getRubricEvaluationSetAsJson(Id coursePk1, Id attemptIdPk1);
    
    /**
     * Moves the rubric association from the old entity to the new one.
     * @param oldEntityId
     * @param newEntityId
     */
    Id reassociateEntityObject(Id oldEntityId, Id newEntityId) throws KeyNotFoundException, PersistenceException;
    
    /**
     * Deletes all core rubric association data associated with the provided ID.
     * @param entityId The entity id of the rubric association.
     */
    void deleteBaseRubricAssociationByEntityObjectId(Id entityId) throws PersistenceException;

    /** @deprecated Pass in a BigDecimal instead. */
    @Deprecated
    String viewEditModeRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, Double pointsPossible);

    /** @deprecated Pass in a BigDecimal instead. */
    @Deprecated
    String viewReadOnlyRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, Double pointsPossible);

    /** @deprecated Pass in a BigDecimal instead. */
    @Deprecated
    Id persistRubricEvaluation(CoreGradedRubricRequest coreGradedRubricRequest, Float scoreTotal, Id userId);
}
