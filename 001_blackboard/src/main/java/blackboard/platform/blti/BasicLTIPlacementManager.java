/*
 * Declares the operations on Basic LTI placements, and through the Factory constant hands out
 * instances of BasicLTIPlacementManagerImpl via SingletonFactory. Placements are loaded one at a
 * time by id, content handle or handle, or as lists by domain configuration, name, type, tool
 * proxy, author, course or search criteria. The interface also covers deleting placements, saving
 * them by kind, updating their icons, building preview and system links, and switching
 * availability.
 */
package blackboard.platform.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.blti.impl.BasicLTIPlacementManagerImpl;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.blti.LTIPlacementSearch;
import blackboard.platform.plugin.ContentHandlerType;

import java.io.File;
import java.util.List;

/**
 * Manages the placements of Basic LTI tools: the content handlers, course tools and other places
 * where a tool is offered.
 */
public interface BasicLTIPlacementManager
{
  /**
   * Gets the default instance.
   */
  IFactory<BasicLTIPlacementManager> Factory = SingletonFactory.getFactory(BasicLTIPlacementManagerImpl.class);

  /**
   * The caller picks with the heavy flag which form of the placement to load; a missing id
   * surfaces as KeyNotFoundException.
   */
  BasicLTIPlacement loadById(Id placementId, boolean heavy) throws KeyNotFoundException;

  List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId);

  /**
   * Unlike loadByHandle, this lookup declares the broader PersistenceException.
   */
  BasicLTIPlacement loadByContentHandle(String contentHandle) throws PersistenceException;

  BasicLTIPlacement loadByHandle(String handle) throws KeyNotFoundException;

  List<BasicLTIPlacement> loadByName(String name);

  List<BasicLTIPlacement> loadByType(BasicLTIPlacement.Type type);

  List<BasicLTIPlacement> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException;

  List<BasicLTIPlacement> loadByAuthorId(Id authorId);

  List<BasicLTIPlacement> loadAll();

  List<BasicLTIPlacement> loadBySearchCriteria(LTIPlacementSearch search);

  void deleteById(Id placementId);

  /**
   * Removes every placement of one domain configuration in one call, the bulk counterpart of
   * deleteById.
   */
  void deleteByDomainConfigId(Id domainConfigId);

  /**
   * Saving is split by placement kind: only saveContentHandlerPlacement and savePlacement take a
   * content handler menu (ActionType), and only saveAdminPlacement declares
   * PersistenceRuntimeException.
   */
  void saveToolPlacement(BasicLTIPlacement placement);

  void saveContentHandlerPlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu);

  void saveContentItemPlacement(BasicLTIPlacement placement);

  void saveSystemPlacement(BasicLTIPlacement placement);

  void saveAdminPlacement(BasicLTIPlacement placement) throws PersistenceRuntimeException;

  void savePlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu);

  void updateIcon(BasicLTIPlacement placement, File iconFile);

  /**
   * The preview link is built for a placement within a given course and content item.
   */
  String getPreviewLink(Id placementId, Course course, Content content);

  String getSystemPlacementLink(Id placementId, String target);

  List<BasicLTIPlacement> loadByCourse(Course course) throws PersistenceException;

  /**
   * This overload narrows the course's placements to one placement type.
   */
  List<BasicLTIPlacement> loadByCourse(Course course, BasicLTIPlacement.Type type) throws PersistenceException;

  /**
   * Applies the single availability flag to each id in the list.
   */
  void setAvailability(List<Id> placementIds, boolean availability);
}
