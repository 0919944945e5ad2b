package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders what a tool list shows after a tool's title in edit mode: the "hidden" marker of a tool
 * hidden from students and the control that shows or hides it. Set the tool (its application handle
 * as extras) and its state before each render.
 * Template: caretlist/editToolTitleModifier.vm (application, hidden, toggleUrl).
 */
public class EditToolTitleModifierRenderer extends BaseRenderer
{
  static final String TEMPLATE = "caretlist/editToolTitleModifier.vm";

  private final String _toggleUrl;
  /**
   * Extras and hidden can be changed, so one instance can render the row of each tool in a list.
   * They keep the last values set, so a render without new values repeats the previous tool.
   */
  private String _extras;
  private boolean _hidden;

  /**
   * @param toggleUrl URL that shows/hides a tool; the template appends the application handle
   */
  public EditToolTitleModifierRenderer(String toggleUrl)
  {
    _toggleUrl = toggleUrl;
  }

  /**
   * @param extras the application handle of the tool the next render is for
   */
  public void setExtras(String extras)
  {
    _extras = extras;
  }

  public void setIsHidden(boolean hidden)
  {
    _hidden = hidden;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    // The template calls the application handle "application", not "extras".
    template.setParameter("application", _extras);
    template.setParameter("hidden", _hidden);
    template.setParameter("toggleUrl", _toggleUrl);
    template.evaluate(w);
  }
}
