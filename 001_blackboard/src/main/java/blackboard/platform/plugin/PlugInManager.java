package blackboard.platform.plugin;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.io.File;
import java.util.List;

/**
 * Gives access to the installed plug-ins, their directories and the content handlers, from a cache
 * that {@link #reInit()} reloads.
 */
public interface PlugInManager
{
  /**
   * @param vendorId vendor id of the plug-in
   * @param handle handle of the plug-in
   * @return the installed plug-in, or null when none has that vendor id and handle
   */
  PlugIn getPlugIn(String vendorId, String handle);

  /**
   * @param uriStem a URI or context path of a plug-in web application, e.g.
   *          "/webapps/[vendor]-[handle]-[bbuid]/path"
   * @return the plug-in the path belongs to, or null
   */
  PlugIn getPlugIn(String uriStem);

  /**
   * @param plugInId id of the plug-in
   * @return the installed plug-in with that id, or null
   */
  PlugIn getPlugIn(Id plugInId);

  /**
   * @param plugInId id of the plug-in
   * @return true when the plug-in is installed and ships its own resource bundles (its manifest
   *         names a default locale)
   */
  boolean isPlugInLocalized(Id plugInId);

  /**
   * @return all installed plug-ins
   */
  List<PlugIn> getPlugIns();

  /**
   * @param plugIn an installed plug-in
   * @return the plug-in's content directory, created if missing
   * @throws IllegalStateException when the directory is not available and cannot be created
   */
  File getPlugInDir(PlugIn plugIn);

  /**
   * @param handle a content handler handle
   * @return the content handler, or null when none has that handle
   */
  ContentHandler getContentHandler(String handle);

  /**
   * @return the version of the running platform
   */
  Version getPlatformVersion();

  /**
   * Drops the cached plug-ins and content handlers; they are loaded again on next use.
   */
  void reInit() throws PersistenceException;

  /**
   * @param vendorId vendor id of the plug-in
   * @param handle handle of the plug-in
   * @param fromCache true to answer from the cached plug-ins, false to reload them first
   * @return the installed plug-in, or null when none has that vendor id and handle
   */
  PlugIn getPlugIn(String vendorId, String handle, boolean fromCache);

  /**
   * @param plugInId the building block's id
   * @param locale an installed locale
   * @return the file of the building block's bundle in the locale (it may not exist), or null for
   *         an unknown building block
   */
  File getBundleFile(Id plugInId, blackboard.platform.intl.BbLocale locale);
}
