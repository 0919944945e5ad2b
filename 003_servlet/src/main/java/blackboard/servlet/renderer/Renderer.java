package blackboard.servlet.renderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes a piece of a page's markup.
 */
public interface Renderer
{
  /**
   * Writes the markup to the writer.
   */
  void render(Writer w) throws IOException;

  /**
   * @return the markup this renderer writes, as a string (e.g. to pass it into another template)
   */
  default String render()
  {
    // Builds the whole markup in memory before returning it.
    StringWriter sw = new StringWriter();
    try
    {
      render(sw);
    }
    catch (IOException e)
    {
      // a StringWriter does not fail; a renderer that fails while writing to it is reported as such
      throw new UncheckedIOException(e);
    }
    return sw.toString();
  }
}
