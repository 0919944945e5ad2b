package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders a two-way switch in the breadcrumb bar (e.g. edit mode on/off): two labelled links, one of
 * them selected. A disabled switch shows its state without links; a hidden one renders nothing
 * visible.
 * Template: page/viewToggle.vm.
 */
public class ViewToggleRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/viewToggle.vm";

  private final String _firstLabel;
  private final String _firstHref;
  private final String _secondLabel;
  private final String _secondHref;
  private final boolean _firstSelected;
  private final String _title;
  /**
   * These two flags are the only state that changes after construction. They are read only in
   * render, so disable and setHidden must be called before render.
   */
  private boolean _disabled;
  private boolean _hidden;

  /**
   * @param title the switch's label
   * @param firstLabel label of the first position
   * @param firstHref link that selects the first position
   * @param secondLabel label of the second position
   * @param secondHref link that selects the second position
   * @param firstSelected true when the first position is the current one
   */
  public ViewToggleRenderer(String title, String firstLabel, String firstHref, String secondLabel, String secondHref,
                            boolean firstSelected)
  {
    _title = title;
    _firstLabel = firstLabel;
    _firstHref = firstHref;
    _secondLabel = secondLabel;
    _secondHref = secondHref;
    _firstSelected = firstSelected;
  }

  /**
   * Shows the state without letting the user switch.
   */
  public void disable()
  {
    // There is no way to enable the switch again; once disabled it stays disabled for this
    // renderer.
    _disabled = true;
  }

  public boolean isDisabled()
  {
    return _disabled;
  }

  public void setHidden(boolean hidden)
  {
    // Unlike disable, this can be set either way.
    _hidden = hidden;
  }

  public boolean isHidden()
  {
    return _hidden;
  }

  public boolean isFirstSelected()
  {
    return _firstSelected;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("title", _title);
    template.setParameter("firstLabel", _firstLabel);
    template.setParameter("firstHref", _firstHref);
    template.setParameter("secondLabel", _secondLabel);
    template.setParameter("secondHref", _secondHref);
    // Only the first position's state is passed. The second counts as selected whenever the first
    // is not.
    template.setParameter("firstSelected", _firstSelected);
    template.setParameter("disabled", _disabled);
    template.setParameter("hidden", _hidden);
    template.evaluate(w);
  }
}
