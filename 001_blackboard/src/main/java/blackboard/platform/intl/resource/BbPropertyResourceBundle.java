package blackboard.platform.intl.resource;

import blackboard.platform.intl.BbResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A resource bundle filled from properties streams, such as the bundle a proxy tool serves.
 */
public class BbPropertyResourceBundle extends BbResourceBundle
{
  public BbPropertyResourceBundle()
  {
    super(null, null, null, null);
  }

  /**
   * Adds the strings of a properties stream (UTF-8); later streams replace keys of earlier ones.
   *
   * @param in the stream; it is not closed
   * @throws IOException when the stream cannot be read
   */
  public void addBundle(InputStream in) throws IOException
  {
    Properties props = new Properties();
    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    // A key seen again here replaces the earlier stream's value.
    for (String key : props.stringPropertyNames())
    {
      putString(key, props.getProperty(key));
    }
  }
}
