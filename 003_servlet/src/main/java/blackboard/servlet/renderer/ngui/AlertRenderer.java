package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders the alerts of a course (such as availability notices) above the page content.
 * Template: page/alert.vm (parameters named like the constructor's).
 */
public class AlertRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/alert.vm";

  private final List<String> _alerts;

  public AlertRenderer(List<String> alerts)
  {
    _alerts = alerts;
  }

  public List<String> getAlerts()
  {
    return _alerts;
  }

  @Override
  public void render(Writer w)
  {
    // Loaded on every render, so each render starts with no parameters from earlier ones.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    // The list goes to the template as given, not copied; changes made to it after construction
    // show in the output.
    template.setParameter("alerts", _alerts);
    template.evaluate(w);
  }
}
