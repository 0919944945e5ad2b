package blackboard.platform.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The file managers that a file system configuration file registers. The file looks like:
 * <pre>
 * &lt;file-managers&gt;
 *   &lt;file-manager data-type="blackboard.data.course.Course"
 *                 class="blackboard.platform.filesystem.manager.CourseFileManager"/&gt;
 * &lt;/file-managers&gt;
 * </pre>
 * where data-type names the class whose DataType the manager is registered for.
 */
public class FileManagerDescriptor
{
  /**
   * One registration: a data type class name and a file manager class name.
   */
  public static class DescriptorItem
  {
    private final String _dataType;
    private final String _className;

    public DescriptorItem(String dataType, String className)
    {
      _dataType = dataType;
      _className = className;
    }

    /**
     * @return name of the class whose DataType the manager is registered for
     */
    public String getDataType()
    {
      return _dataType;
    }

    /**
     * @return name of the file manager class
     */
    public String getClassName()
    {
      return _className;
    }
  }

  private final List<DescriptorItem> _items;

  public FileManagerDescriptor(List<DescriptorItem> items)
  {
    // Copied, so later changes to the caller's list do not show; null items throws
    // NullPointerException.
    _items = Collections.unmodifiableList(new ArrayList<>(items));
  }

  public List<DescriptorItem> getDescriptorItemList()
  {
    return _items;
  }

  /**
   * @param configFile the configuration file
   * @return one descriptor per file-managers element
   * @throws Exception if the file cannot be read or parsed
   */
  public static List<FileManagerDescriptor> parseConfigFile(File configFile) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Turns on the JAXP secure-processing limits, e.g. on entity expansion, while the file is
    // parsed.
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(configFile);
    List<FileManagerDescriptor> result = new ArrayList<>();
    // Every file-managers element at any depth gives one descriptor, in document order; a file
    // without any gives an empty list.
    NodeList groups = doc.getElementsByTagName("file-managers");
    for (int g = 0; g < groups.getLength(); g++)
    {
      Element group = (Element) groups.item(g);
      NodeList managers = group.getElementsByTagName("file-manager");
      List<DescriptorItem> items = new ArrayList<>();
      for (int i = 0; i < managers.getLength(); i++)
      {
        Element m = (Element) managers.item(i);
        // getAttribute gives an empty string, not null, for a missing attribute, so an item may
        // carry empty names.
        items.add(new DescriptorItem(m.getAttribute("data-type"), m.getAttribute("class")));
      }
      result.add(new FileManagerDescriptor(items));
    }
    return result;
  }
}
