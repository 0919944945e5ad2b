package blackboard.platform.plugin;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One way a content handler is offered for creation in a content area: the create menu it appears
 * in and the text shown with it. Stored one row per handler and menu.
 */
@Table("content_handler_types")
public class ContentHandlerType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ContentHandlerType.class);

  /**
   * The create menu of a content area that offers the handler.
   */
  public enum ActionType
  {
    createContent, createAssessment, createTool, createOther
  }

  /**
   * The text shown with the handler in the menu.
   */
  public enum CreateText
  {
    /** Only the handler's name. */
    none,
    /** "Create" followed by the name. */
    create,
    /** "Link to" followed by the name. */
    link
  }

  /**
   * Neither constructor sets this column; it stays null until setContentHandlerId ties the row to
   * its handler.
   */
  @Column("content_handlers_pk1")
  @RefersTo(ContentHandler.class)
  private Id _contentHandlerId;

  @Column("action_type")
  private ActionType _actionType;

  @Column("create_text")
  private CreateText _createText;

  /**
   * Leaves all three fields null.
   */
  public ContentHandlerType()
  {
  }

  /**
   * The content handler id stays null here; the handler is attached separately.
   */
  public ContentHandlerType(ActionType actionType, CreateText createText)
  {
    _actionType = actionType;
    _createText = createText;
  }

  public Id getContentHandlerId()
  {
    return _contentHandlerId;
  }

  public void setContentHandlerId(Id contentHandlerId)
  {
    _contentHandlerId = contentHandlerId;
  }

  public ActionType getActionType()
  {
    return _actionType;
  }

  public void setActionType(ActionType actionType)
  {
    _actionType = actionType;
  }

  public CreateText getCreateText()
  {
    return _createText;
  }

  public void setCreateText(CreateText createText)
  {
    _createText = createText;
  }
}
