package blackboard.servlet.renderer.ngui;

import blackboard.data.ReceiptMessage;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders the receipts (success, error and warning messages of the previous action) at the top of a page.
 * Template: page/inlineReceipt.vm (parameters named like the constructor's).
 */
public class InlineReceiptRenderer extends BaseRenderer
{
  static final String TEMPLATE = "page/inlineReceipt.vm";

  private final List<ReceiptMessage> _messages;

  public InlineReceiptRenderer(List<ReceiptMessage> messages)
  {
    // The list is kept as given, not copied, and it may be null. Null reaches the template
    // unchanged, and caller changes made before render show in the output.
    _messages = messages;
  }

  public List<ReceiptMessage> getMessages()
  {
    return _messages;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("messages", _messages);
    template.evaluate(w);
  }
}
