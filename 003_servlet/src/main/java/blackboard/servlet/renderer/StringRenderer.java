package blackboard.servlet.renderer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes markup that is already rendered (e.g. a tag's buffered body) as it is.
 */
public class StringRenderer extends BaseRenderer
{
  private final String _content;

  public StringRenderer(String content)
  {
    _content = content;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    // Null content writes nothing, so an unset body renders as empty.
    if (_content != null)
    {
      w.write(_content);
    }
  }
}
