package blackboard.servlet.util;

import blackboard.platform.log.LogServiceFactory;

import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Lets a plug-in (e.g. the goals tool) add markup or menu entries to a core tag. The tag hands the
 * adaptor its data in an attribute map (the adaptor may change the objects in it) and the page
 * context, then asks it to render. Adaptors are loaded by class name; when the plug-in providing a
 * class is not installed, the tag gets an adaptor that adds nothing.
 */
public interface IExternalTagAdaptor
{
  void setAttributeMap(Map<String, Object> attributeMap);

  void setPageContext(PageContext pageContext);

  /**
   * Writes the adaptor's markup to the page context's writer and/or changes the objects of the
   * attribute map.
   */
  void render() throws Exception;

  /** Loads adaptors by class name. */
  final class Factory
  {
    private Factory()
    {
    }

    /**
     * @param className the adaptor's class; it needs a public constructor without parameters
     * @return a new adaptor, or one that adds nothing when the class is not available
     */
    public static IExternalTagAdaptor getInstance(String className)
    {
      try
      {
        // The context class loader comes first so plug-in classes it can see are found; the
        // interface's own loader is used when none is set.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class<?> c = Class.forName(className, true, cl != null ? cl : IExternalTagAdaptor.class.getClassLoader());
        // Every call makes a new instance, so adaptor state is never shared between tags.
        return (IExternalTagAdaptor) c.getDeclaredConstructor().newInstance();
      }
      catch (ClassNotFoundException e)
      {
        // A missing class means the plug-in is not installed, which is normal, so nothing is
        // logged.
        return new Absent();
      }
      catch (ReflectiveOperationException | ClassCastException e)
      {
        // Other failures, such as no public constructor, a class of the wrong type or a throwing
        // constructor, are logged but still give an adaptor that adds nothing, so the page
        // renders.
        LogServiceFactory.getInstance().logError("Could not make tag adaptor " + className, e);
        return new Absent();
      }
    }
  }

  /** Stands for an adaptor whose plug-in is not installed: it adds nothing. */
  final class Absent implements IExternalTagAdaptor
  {
    @Override
    public void setAttributeMap(Map<String, Object> attributeMap)
    {
      // the absent plug-in has no use for the data
    }

    @Override
    public void setPageContext(PageContext pageContext)
    {
      // the absent plug-in writes nothing
    }

    @Override
    public void render()
    {
      // the absent plug-in contributes no markup and no entries
    }
  }
}
