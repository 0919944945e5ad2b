package blackboard.servlet.renderer.ngui;

import blackboard.data.course.Course;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the button that opens the course theme picker in edit mode. The picker saves through an
 * ajax call that carries the nonce.
 * Template: page/courseThemeSwitch.vm (courseId, nonce).
 */
public class CourseThemeSwitchRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/courseThemeSwitch.vm";

  private final String _courseId;
  private final String _nonce;

  /**
   * @param course the course whose theme is picked
   * @param nonce the session's ajax nonce
   */
  public CourseThemeSwitchRenderer(Course course, String nonce)
  {
    // The id is converted here, once. A null course, or a course without an id, therefore fails
    // when the renderer is built, not when it renders.
    _courseId = course.getId().toExternalString();
    _nonce = nonce;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("courseId", _courseId);
    // The nonce goes to the page unchanged. The picker's ajax save sends it back.
    template.setParameter("nonce", _nonce);
    template.evaluate(w);
  }
}
