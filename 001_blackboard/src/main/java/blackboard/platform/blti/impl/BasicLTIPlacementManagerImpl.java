/*
 * Manages Basic LTI placements. It loads them through the placement, message and resource-handler
 * DAOs, deletes them along with their per-placement icon directory, and saves each placement type
 * together with the platform records that expose it. Application and Administrator saves create or
 * refresh a NavigationApplication and a NavigationItem. ContentHandler and ContentItemMessage
 * saves create or refresh a ContentHandler, and System saves write only the placement row. Each
 * save persists the placement first, then syncs the availability of any content handler with the
 * same handle, then writes the linked records, whose launch URLs come from the private URL
 * builders. Those URLs carry @X@ tokens that getPreviewLink resolves against a course and content,
 * and loadByCourse filters placements by the course's enabled tool settings.
 */
package blackboard.platform.blti.impl;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.LTIMessage;
import blackboard.data.blti.LTIResourceHandler;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.blti.BasicLTIPlacementDAO;
import blackboard.persist.blti.LTIMessageDAO;
import blackboard.persist.blti.LTIPlacementSearch;
import blackboard.persist.blti.LTIResourceHandlerDAO;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.util.FileUtil;
import blackboard.util.HostUtil;
import blackboard.util.resolver.ContentResolver;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CRUD And Search Methods For BasicLTIPlacement
 */
public class BasicLTIPlacementManagerImpl implements BasicLTIPlacementManager
{

    /**
     * Family given to navigation items created for Application placements, which files them with
     * the course tools.
     */
    private static final String NAV_ITEM_FAMILY = "course_tools_area";

    /**
     * Entitlement an Application placement's navigation item needs when it is not instructor-only;
     * instructor-only items use course.MODIFY instead.
     */
    private static final String NAV_ITEM_ENTITLEMENT = "course.tools.VIEW";

    /**
     * Icon file name given to new navigation applications and content handlers, and restored by
     * updateIcon when a custom icon is removed.
     */
    private static final String DEFAULT_ICON = "link_on.gif";

    /**
     * This family, and the entitlement and subgroup below, are assigned only when an Administrator
     * placement's navigation item is first created; updates never reassign them.
     */
    private static final String NAV_ITEM_FAMILY_ADMIN = "admin_main";

    private static final String SYSTEM_ENTITLEMENT = "system.admin.VIEW";

    private static final String ITEM_SUBGROUP = "system_tools";

    /**
     * Chooses between the DAO's heavy and plain load. deleteById uses the plain load and treats a
     * KeyNotFoundException from it as an already deleted placement.
     */
    @Override
    public BasicLTIPlacement loadById(Id placementId, boolean heavy) throws KeyNotFoundException
    {
        if (heavy)
        {
            return BasicLTIPlacementDAO.Factory.getInstance().loadHeavyById(placementId);
        }
        return BasicLTIPlacementDAO.Factory.getInstance().loadById(placementId);
    }

    @Override
    public List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId)
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadByDomainConfigId(domainConfigId);
    }

    /**
     * Resolves a content handler handle in two lookups: the content handler row gives the
     * placement id, which is then loaded without the heavy option.
     */
    @Override
    public BasicLTIPlacement loadByContentHandle(String contentHandle) throws PersistenceException
    {
        ContentHandler handler = ContentHandlerDbLoader.Default.getInstance().loadByHandle(contentHandle);
        Id placementId = handler.getBasicLTIPlacementId();

        return loadById(placementId, false);
    }

    @Override
    public BasicLTIPlacement loadByHandle(String handle) throws KeyNotFoundException
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadByHandle(handle);
    }

    @Override
    public List<BasicLTIPlacement> loadByName(String name)
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadByName(name);
    }

    @Override
    public List<BasicLTIPlacement> loadByType(BasicLTIPlacement.Type type)
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadByType(type);
    }

    /**
     * Collects placements reachable from a tool proxy along two paths: messages owned directly by
     * the proxy, then messages owned by each of the proxy's resource handlers. Results are
     * appended in that order and are not deduplicated. A proxy with no messages and no handlers
     * yields an empty list.
     */
    @Override
    public List<BasicLTIPlacement> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
    {
        List<BasicLTIPlacement> placements = new ArrayList<BasicLTIPlacement>();
        List<LTIMessage> messages = LTIMessageDAO.Factory.getInstance().loadByToolProxyId(toolProxyId);
        for (LTIMessage message : messages)
        {
            placements.addAll(BasicLTIPlacementDAO.Factory.getInstance().loadByLTIMessageId(message.getId()));
        }
        List<LTIResourceHandler> resources = LTIResourceHandlerDAO.Factory.getInstance().loadByToolProxyId(toolProxyId);
        for (LTIResourceHandler resource : resources)
        {
            // The messages variable is reused here because the proxy-level list was fully consumed
            // by the first loop.
            messages = LTIMessageDAO.Factory.getInstance().loadByResourceHandlerId(resource.getId());
            for (LTIMessage message : messages)
            {
                placements.addAll(BasicLTIPlacementDAO.Factory.getInstance().loadByLTIMessageId(message.getId()));
            }
        }
        return placements;
    }

    @Override
    public List<BasicLTIPlacement> loadByAuthorId(Id authorId)
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadByAuthorId(authorId);
    }

    @Override
    public List<BasicLTIPlacement> loadAll()
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadAll();
    }

    @Override
    public List<BasicLTIPlacement> loadBySearchCriteria(LTIPlacementSearch search)
    {
        return BasicLTIPlacementDAO.Factory.getInstance().loadBySearchCriteria(search);
    }

    /**
     * Icon files are removed before the row is deleted, using the loaded placement's id. A missing
     * placement is logged at debug level and the call returns without error.
     */
    @Override
    public void deleteById(Id placementId)
    {
        try
        {
            BasicLTIPlacement placement = loadById(placementId, false);
            removeFiles(placement);
            BasicLTIPlacementDAO.Factory.getInstance().deleteById(placementId);
        } catch (KeyNotFoundException e)
        {
            LogServiceFactory.getInstance().logDebug("Placement was already deleted.", e);
        }
    }

    /**
     * Removes each placement's icon directory one at a time, then deletes all rows for the domain
     * configuration in one DAO call. removeFiles logs errors instead of throwing them, so a failed
     * file delete does not block the row delete.
     */
    @Override
    public void deleteByDomainConfigId(Id domainConfigId)
    {
        List<BasicLTIPlacement> placements = loadByDomainConfigId(domainConfigId);
        for (BasicLTIPlacement p : placements)
        {
            removeFiles(p);
        }

        BasicLTIPlacementDAO.Factory.getInstance().deleteByDomainConfigId(domainConfigId);
    }

    /**
     * Save Application Placement
     * 
     * @param placement
     *            BasicLTIPlacement Object
     */
    @Override
    public void saveToolPlacement(BasicLTIPlacement placement)
    {
        // Any other type is rejected with IllegalArgumentException before anything is persisted.
        if (placement.getType() != BasicLTIPlacement.Type.Application)
        {
            throw new IllegalArgumentException("Placement is not a tool placement");
        }

        try
        {
            // Captured before persist so that it reflects the placement as passed in. It decides
            // below whether the NavigationApplication and NavigationItem are built new or loaded
            // by handle.
            boolean isInsert = PersistUtil.willRequireInsert(placement.getId());

            // not allowed for Application tools
            placement.setAllowGrading(false);

            // persist
            BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

            // If the disabled flag of a BLTI placement was toggled in such a way that
            // requires the content handler disabled flag to be toggled, ensure that update occurs.
            updateContentHandlerAvailability(placement);

            // On insert the application is built from scratch with the default icon and mask. On
            // update only label, description and name are refreshed, so an icon set by updateIcon
            // and the stored mask are kept.
            NavigationApplication app;
            if (isInsert)
            {
                // create NavigationApplication
                app = new NavigationApplication();
                // Links the application back to the placement. The application handle set next is
                // the key that later saves and updateIcon use to reload it.
                app.setBasicLTIPlacementId(placement.getId());
                app.setApplication(placement.getApplicationHandle());
                app.setIsCourseTool(true);
                app.setIsOrgTool(true);

                // sets enabled and showing in a course
                app.setIsEnabledMask(new Mask(6));
                app.setLargeIcon(BasicLTIPlacementManagerImpl.DEFAULT_ICON);
            } else
            {
                app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(
                        placement.getApplicationHandle());
            }
            app.setLabel(placement.getName());
            app.setDescription(placement.getDescription());
            app.setName(placement.getName());
            // The application is persisted before the navigation item, which refers to it through
            // its application handle.
            NavigationApplicationDbPersister.Default.getInstance().persist(app);

            NavigationItem navItem;
            if (isInsert)
            {
                // create NavigationItem
                navItem = new NavigationItem();
                navItem.setApplication(app.getApplication());
                // The internal handle comes from the placement so that later saves can reload this
                // item with loadByInternalHandle.
                navItem.setInternalHandle(placement.getNavItemHandle());
                navItem.setFamily(BasicLTIPlacementManagerImpl.NAV_ITEM_FAMILY);
                navItem.setNavigationType(NavigationItem.NavigationType.COURSE);
                navItem.setComponentType(NavigationItem.ComponentType.COURSE_ENTRY);

                // sets enabled and showing in nav
                navItem.setIsEnabledMask(new Mask(3));
            } else
            {
                navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(placement.getNavItemHandle());
            }

            // Entitlement, subgroup, href and launch flag are reassigned on every save, so
            // toggling instructorOnly or the new-window flag takes effect on update as well as
            // insert.
            if (placement.isInstructorOnly())
            {
                navItem.setEntitlementUid("course.MODIFY");
                navItem.setSubGroup("course_tools");
            } else
            {
                navItem.setEntitlementUid(BasicLTIPlacementManagerImpl.NAV_ITEM_ENTITLEMENT);
                navItem.setSubGroup("");
            }
            navItem.setHref(constructApplicationViewUrl(placement.getId(), placement.isInstructorOnly()));
            navItem.setLaunchInd(placement.isLaunchNewWindow());

            navItem.setLabel(placement.getName());
            navItem.setDescription(placement.getDescription());
            NavigationItemDbPersister.Default.getInstance().persist(navItem);

            // For an Application placement this does nothing, because refreshCachedInfo acts only
            // on the ContentHandler type.
            refreshCachedInfo(placement);
        } catch (ValidationException | PersistenceException e)
        {
            // Checked validation and persistence failures are rethrown unchecked. Records
            // persisted earlier in the method are not undone here.
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Save/Update Content Handler Placement
     * 
     * @param placement
     *            BasicLTIPlacement Object
     * @param menu
     *            ActionType Object (determines menu name)
     */
    @Override
    public void saveContentHandlerPlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu)
    {
        // The menu argument is used only to build the handler's single ContentHandlerType; the
        // type check rejects every other placement type.
        if (placement.getType() != BasicLTIPlacement.Type.ContentHandler)
        {
            throw new IllegalArgumentException("Placement is not a content handler placement.");
        }

        try
        {
            boolean isInsert = PersistUtil.willRequireInsert(placement.getId());

            BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

            // If the disabled flag of a BLTI placement was toggled in such a way that
            // requires the content handler disabled flag to be toggled, ensure that update occurs.
            updateContentHandlerAvailability(placement);

            // On insert the handler is created after the availability sync above and is set
            // available here regardless of the placement's flag. A later save's sync aligns the
            // two.
            ContentHandler ch;
            if (isInsert)
            {
                // create content handler object
                ch = new ContentHandler();
                ch.setBasicLTIPlacementId(placement.getId());
                // Stored under the placement's content handler handle, which is how updates,
                // updateIcon and updateContentHandlerAvailability find this handler again.
                ch.setHandle(placement.getContentHandlerHandle());
                ch.setAvailable(true);
                ch.canCopy(true);
                ch.setAlignable(true);

                // Create and modify go through contentHandlerPlacement with cmd=create or
                // cmd=edit, while view and cpView share one launchPlacement URL. All of them keep
                // @X@ content and course tokens for a Resolver to fill, as getPreviewLink does.
                ch.setHttpActionCreate(constructContentHandlerCreateUrl(placement.getId()));
                ch.setHttpActionModify(constructContentHandlerModifyUrl(placement.getId()));

                String viewUrl = constructContentHandlerViewUrl(placement.getId());
                ch.setHttpActionView(viewUrl);
                ch.setHttpActionCpView(viewUrl);

                ch.setIconList(BasicLTIPlacementManagerImpl.DEFAULT_ICON);
                ch.setIconToolbar(BasicLTIPlacementManagerImpl.DEFAULT_ICON);
            } else
            {
                // An existing handler keeps its URLs, icons and flags; only its name and types are
                // rewritten below.
                ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
            }

            ch.setName(placement.getName());
            // The types list is replaced on every save by one entry for the given menu, so saving
            // with a different menu replaces the earlier entry instead of adding another.
            ch.setTypes(Collections.singletonList(new ContentHandlerType(menu, ContentHandlerType.CreateText.none)));
            ContentHandlerDbPersister.Default.getInstance().persist(ch);

            // Refreshes the loader named PlugInDbLoader, because this placement has the
            // ContentHandler type.
            refreshCachedInfo(placement);
        } catch (ValidationException | PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Save Content Item Placement
     * 
     * @param placement
     *            BasicLTIPlacement Object
     */
    @Override
    public void saveContentItemPlacement(BasicLTIPlacement placement)
    {
        if (placement.getType() != BasicLTIPlacement.Type.ContentItemMessage)
        {
            throw new IllegalArgumentException("Placement is not a Content-Item placement");
        }

        try
        {
            boolean isInsert = PersistUtil.willRequireInsert(placement.getId());

            // not allowed for Content-Item tools
            placement.setAllowGrading(false);

            // persist
            BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

            // If the disabled flag of a BLTI placement was toggled in such a way that
            // requires the content handler disabled flag to be toggled, ensure that update occurs.
            updateContentHandlerAvailability(placement);

            ContentHandler ch;
            if (isInsert)
            {
                // create content handler object
                ch = new ContentHandler();
                ch.setBasicLTIPlacementId(placement.getId());
                ch.setHandle(placement.getContentHandlerHandle());
                ch.setAvailable(true);
                // Content-Item handlers are neither copyable nor alignable. Only the create action
                // is set, pointing at the launch URL, and modify, view and cpView are null.
                ch.canCopy(false);
                ch.setAlignable(false);

                String viewUrl = constructContentHandlerViewUrl(placement.getId());
                ch.setHttpActionCreate(viewUrl);
                ch.setHttpActionModify(null);
                ch.setHttpActionView(null);
                ch.setHttpActionCpView(null);

                ch.setIconList(BasicLTIPlacementManagerImpl.DEFAULT_ICON);
                ch.setIconToolbar(BasicLTIPlacementManagerImpl.DEFAULT_ICON);
            } else
            {
                ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
            }

            ch.setName(placement.getName());
            // The menu is fixed to createOther for every Content-Item placement, unlike
            // saveContentHandlerPlacement, which takes it from the caller.
            ch.setTypes(Collections.singletonList(new ContentHandlerType(ContentHandlerType.ActionType.createOther,
                    ContentHandlerType.CreateText.none)));
            ContentHandlerDbPersister.Default.getInstance().persist(ch);

            // refreshCachedInfo checks only for the ContentHandler type, so for a
            // ContentItemMessage placement this call does nothing even though a content handler
            // row was written.
            refreshCachedInfo(placement);
        } catch (ValidationException | PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void saveSystemPlacement(BasicLTIPlacement placement)
    {
        // System placements write only the placement row and sync handler availability. No
        // navigation or handler record is created, no loader is refreshed, and there is no try
        // block wrapping failures here.
        if (placement.getType() != BasicLTIPlacement.Type.System)
        {
            throw new IllegalArgumentException("Placement is not a System placement");
        }

        // not allowed for System tools
        placement.setAllowGrading(false);

        BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

        // If the disabled flag of a BLTI placement was toggled in such a way that
        // requires the content handler disabled flag to be toggled, ensure that update occurs.
        updateContentHandlerAvailability(placement);
    }

    @Override
    public void saveAdminPlacement(BasicLTIPlacement placement) throws PersistenceRuntimeException
    {
        if (placement.getType() != BasicLTIPlacement.Type.Administrator)
        {
            throw new IllegalArgumentException("Placement is not an Administrator placement");
        }

        try
        {
            // Same pre-persist capture as in saveToolPlacement; it decides whether the application
            // and item are built or loaded.
            boolean isInsert = PersistUtil.willRequireInsert(placement.getId());

            // not allowed for Admin tools
            placement.setAllowGrading(false);

            // persist
            BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

            // If the disabled flag of a BLTI placement was toggled in such a way that
            // requires the content handler disabled flag to be toggled, ensure that update occurs.
            updateContentHandlerAvailability(placement);

            NavigationApplication app;
            NavigationItem navItem;
            // On insert both records are built together with the admin family, SYSTEM navigation
            // type, system entitlement and subgroup. On update those stay as stored, and only
            // names, description, launch flag and href change.
            if (isInsert)
            {
                // create NavigationApplication
                app = new NavigationApplication();
                app.setBasicLTIPlacementId(placement.getId());
                app.setApplication(placement.getApplicationHandle());
                app.setLargeIcon(BasicLTIPlacementManagerImpl.DEFAULT_ICON);
                app.setIsEnabledMask(new Mask(1));
                app.setIsSystemTool(true);

                // create NavigationItem
                navItem = new NavigationItem();
                navItem.setApplication(app.getApplication());
                navItem.setInternalHandle(placement.getNavItemHandle());
                navItem.setFamily(BasicLTIPlacementManagerImpl.NAV_ITEM_FAMILY_ADMIN);
                navItem.setNavigationType(NavigationItem.NavigationType.SYSTEM);
                navItem.setComponentType(NavigationItem.ComponentType.ADMIN_ENTRY);
                navItem.setIsEnabledMask(new Mask(1));
                navItem.setEntitlementUid(BasicLTIPlacementManagerImpl.SYSTEM_ENTITLEMENT);
                navItem.setSubGroup(BasicLTIPlacementManagerImpl.ITEM_SUBGROUP);
            } else
            {
                app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(
                        placement.getApplicationHandle());
                navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(placement.getNavItemHandle());
            }
            app.setLabel(placement.getName());
            app.setDescription(placement.getDescription());
            app.setName(placement.getName());
            navItem.setLabel(placement.getName());
            navItem.setDescription(placement.getDescription());

            navItem.setLaunchInd(placement.isLaunchNewWindow());
            // Open in the current frame only if the tool URL allows framing and no new window is requested
            String target = (HostUtil.canBeOpenedInFrame(placement.getUrl(), false) && !placement.isLaunchNewWindow()) ? "_self"
                    : "_blank";
            // Example: a framable URL with launchNewWindow false gives _self, so the href is
            // launchSystemPlacement?blti_placement_id=ID&wrapped=true. If framing is refused or a
            // new window is requested, _blank gives the launchPlacement form instead.
            navItem.setHref(getSystemPlacementLink(placement.getId(), target));

            // Both records are persisted only after every field is set, application first, unlike
            // saveToolPlacement, which saves the application before building the item.
            NavigationApplicationDbPersister.Default.getInstance().persist(app);
            NavigationItemDbPersister.Default.getInstance().persist(navItem);

            refreshCachedInfo(placement);
        } catch (ValidationException | PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Save Basic LTI Placement
     * 
     * If this tool has been saved before, this is treated as an update.
     * 
     * @param placement
     *            BasicLTIPlacement Object
     * @param menu
     *            ActionType Object (determines menu name)
     */
    @Override
    public void savePlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu)
    {
        // Routes to the type-specific save, and only the ContentHandler branch receives menu. A
        // type outside the five cases falls to default, and nothing is persisted.
        switch (placement.getType())
        {
        case Application:
            saveToolPlacement(placement);
            break;
        case ContentHandler:
            saveContentHandlerPlacement(placement, menu);
            break;
        case ContentItemMessage:
            saveContentItemPlacement(placement);
            break;
        case System:
            saveSystemPlacement(placement);
            break;
        case Administrator:
            saveAdminPlacement(placement);
            break;
        default:
            break;
        }

    }

    /**
     * Ensures that the content handler placement is disabled when the placement is disabled
     * 
     * @param placement
     */
    private void updateContentHandlerAvailability(BasicLTIPlacement placement)
    {
        ContentHandler handler;
        try
        {
            // Looked up by the placement's content handler handle for every placement type. When
            // no handler exists, KeyNotFoundException is swallowed and nothing changes.
            handler = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
            // Writes only when the flags differ. For example, an unavailable placement with an
            // available handler causes one write setting the handler unavailable, while equal
            // flags cause no write.
            if (handler.isAvailable() != placement.isAvailable())
            {
                handler.setAvailable(placement.isAvailable());
                ContentHandlerDbPersister.Default.getInstance().persist(handler);
            }
        } catch (KeyNotFoundException e)
        {
            // No handler, no update
        } catch (ValidationException | PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Update blti icon
     * 
     * @param placement
     *            BasicLTIPlacement object
     * @param iconFile
     *            if null then icon is removed
     */
    @Override
    public void updateIcon(BasicLTIPlacement placement, File iconFile)
    {
        try
        {
            // The whole icon directory is deleted first, so any previous icon is gone before the
            // new one arrives. A null iconFile therefore leaves the placement with no custom icon.
            removeFiles(placement);

            if (iconFile != null)
            {
                // The new icon is moved, not copied, into the directory named by the placement's
                // external id and keeps its file name. A move failure becomes a RuntimeException
                // that the outer catch does not intercept, and the old icon has already been
                // deleted at that point.
                try {
                    // save new icon
                    File newIconFile = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(),
                            String.format("/public/blti_icons/%s", placement.getId().toExternalString())),
                            iconFile.getName());
                    FileUtil.moveFile(iconFile, newIconFile);
                } catch (IOException | FileSystemException e)
                {
                    throw new RuntimeException(e);
                }
            }

            // update BasicLTIPlacement object
            placement.setIcon((iconFile != null) ? iconFile.getName() : null);
            // The linked records get placement.getIconUrl() for a new icon and DEFAULT_ICON when
            // the icon is removed. The value is read after setIcon and before the placement is
            // persisted.
            String iconUrl = (iconFile != null) ? placement.getIconUrl() : BasicLTIPlacementManagerImpl.DEFAULT_ICON;
            BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

            // update placement associations
            switch (placement.getType())
            {
            case Application:
                try
                {
                    NavigationApplication na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(
                            placement.getApplicationHandle());
                    na.setLargeIcon(iconUrl);
                    NavigationApplicationDbPersister.Default.getInstance().persist(na);
                } catch (KeyNotFoundException e)
                {
                    // ignore
                }
                break;
            case ContentHandler:
                ContentHandler ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(
                        placement.getContentHandlerHandle());
                ch.setIconList(iconUrl);
                ch.setIconToolbar(iconUrl);
                ContentHandlerDbPersister.Default.getInstance().persist(ch);
                break;
            default:
                break;
            }

            refreshCachedInfo(placement);
        } catch (ValidationException | PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public String getPreviewLink(Id placementId, Course course, Content content)
    {
        String launchLink;
        // With a course, the launch URL's @X@ tokens are resolved by the base Resolver extended
        // with a CourseResolver, plus a ContentResolver when content is given. Without a course,
        // the system URL is returned unresolved and content is ignored.
        if (course != null)
        {
            Resolver resolver = Resolver.getBaseResolver();
            resolver.registerResolverComponent(new CourseResolver(course));

            String viewUrl;
            if (content != null)
            {
                // With content, the URL carries both content and course tokens, so the
                // ContentResolver must be registered before resolve is called.
                viewUrl = constructUltraCourseContentViewUrl(placementId);
                resolver.registerResolverComponent(new ContentResolver(course, content));
            } else
            {
                viewUrl = constructUltraCourseViewUrl(placementId);
            }

            launchLink = resolver.resolve(viewUrl);
        } else
        {
            launchLink = constructUltraSystemViewUrl(placementId);
        }
        return launchLink;
    }

    /**
     * Get System Placement Link
     * 
     * No substitution variable support.
     * 
     * @param target
     *            can be _self or _blank
     * @return link url
     */
    @Override
    public String getSystemPlacementLink(Id placementId, String target)
    {
        // target must be non-null because constructSystemViewUrl calls equals on it. Any value
        // other than _self, including _blank, yields the launchPlacement URL.
        return constructSystemViewUrl(placementId, target);
    }

    @Override
    public List<BasicLTIPlacement> loadByCourse(Course course) throws PersistenceException
    {
        // A null type means no type filter in the overload below.
        return loadByCourse(course, null);
    }

    @Override
    public List<BasicLTIPlacement> loadByCourse(Course course, BasicLTIPlacement.Type type) throws PersistenceException
    {
        Set<Id> availablePlacements = new HashSet<Id>();
        List<BasicLTIPlacement> unfilteredPlacements;
        // With a null type, all placements are checked against the union of content-handler and
        // application ids. Application is checked against application settings only, and every
        // other type, including System and Administrator, is checked against content-handler
        // settings.
        if (type == null)
        {
            unfilteredPlacements = loadAll();
            availablePlacements.addAll(getAvailableContentHandlerPlacements(course));
            availablePlacements.addAll(getAvailableApplicationPlacements(course));
        }
        else if (type.equals(BasicLTIPlacement.Type.Application))
        {
            unfilteredPlacements = loadByType(type);
            availablePlacements = getAvailableApplicationPlacements(course);
        }
        else
        {
            unfilteredPlacements = loadByType(type);
            availablePlacements = getAvailableContentHandlerPlacements(course);
        }
                
        List<BasicLTIPlacement> filteredPlacements = new ArrayList<BasicLTIPlacement>();
        for (BasicLTIPlacement placement : unfilteredPlacements)
        {
            // A placement is kept only if its id is enabled in the course's tool settings and its
            // own available flag is on. For example, a placement enabled in the course but turned
            // off through setAvailability is dropped.
            if (availablePlacements.contains(placement.getId()) && placement.isAvailable())
            {
                filteredPlacements.add(placement);
            }
        }
        return filteredPlacements;
    }

    /**
     * Bulk update of blti placements to enable/disable them
     * 
     * @param placementIds
     *            List of BasicLTIPlacement Ids
     * @param availability
     *            availability status to be set
     */
    @Override
    public void setAvailability(List<Id> placementIds, boolean availability)
    {
        // Updates placement rows in bulk only. Unlike the save methods, it does not call
        // updateContentHandlerAvailability, so linked content handlers keep their own flag.
        BasicLTIPlacementDAO.Factory.getInstance().bulkUpdateAvailability(placementIds, availability);
    }

    private void refreshCachedInfo(BasicLTIPlacement placement) throws PersistenceException
    {
        // Only ContentHandler placements trigger the refresh, and the loader is named by a string;
        // other types return without action.
        if (placement.getType() == BasicLTIPlacement.Type.ContentHandler)
        {
            PersistenceServiceFactory.getInstance().getDbPersistenceManager().refreshLoader("PlugInDbLoader");
        }
    }

    /**
     * Remove files associated with this placement
     * 
     * @param placement
     *            BasicLTIPlacement object
     */
    private void removeFiles(BasicLTIPlacement placement)
    {
        // remove existing BLTI icon associated with this BLTI placement
        try
        {
            // Icons live in one directory per placement under public/blti_icons in the VI data
            // directory, named by the placement's external id; updateIcon writes into the same
            // path.
            File iconDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(),
                    String.format("/public/blti_icons/%s", placement.getId().toExternalString()));
            if (FileUtil.exists(iconDir))
            {
                FileUtil.delete(iconDir);
            }
        } catch (FileSystemException e)
        {
            // Delete failures are logged with the placement name and swallowed, so deleteById and
            // deleteByDomainConfigId still go on to delete the rows.
            String m = String.format("An error occurred while deleting the custom icon for Basic LTI Placement '%s'",
                    placement.getName());
            LogServiceFactory.getInstance().logError(m, e);
        }

    }

    private String constructContentHandlerViewUrl(Id placementId)
    {
        return String.format("/webapps/blackboard/execute/blti/launchPlacement" + "?blti_placement_id=%s"
                + "&content_id=@X@content.pk_string@X@" + "&course_id=@X@course.pk_string@X@", placementId
                .toExternalString());
    }

    private String constructApplicationViewUrl(Id placementId, boolean instructorOnly)
    {
        String url = String.format("/webapps/blackboard/execute/blti/launchPlacement"
                + "?blti_placement_id=%s" + "&course_id=@X@course.pk_string@X@", placementId.toExternalString());
        if (instructorOnly)
        {
            url += "&wrapped=true";
        }
        return url;
    }
    
    /**
     * Same as the content-handler view URL plus &wrapped=true; getPreviewLink uses it when both
     * course and content are given.
     */
    private String constructUltraCourseContentViewUrl(Id placementId)
    {
        return String.format("/webapps/blackboard/execute/blti/launchPlacement" + "?blti_placement_id=%s"
                + "&content_id=@X@content.pk_string@X@" + "&course_id=@X@course.pk_string@X@" + "&wrapped=true",
                placementId.toExternalString());
    }

    private String constructUltraCourseViewUrl(Id placementId)
    {
        return String.format("/webapps/blackboard/execute/blti/launchPlacement" + "?blti_placement_id=%s"
                + "&course_id=@X@course.pk_string@X@" + "&wrapped=true", placementId.toExternalString());
    }

    /**
     * Carries no course or content tokens, which is why getPreviewLink returns it without
     * resolving.
     */
    private String constructUltraSystemViewUrl(Id placementId)
    {
        return String.format("/webapps/blackboard/execute/blti/launchPlacement" + "?blti_placement_id=%s"
                + "&wrapped=true", placementId.toExternalString());
    }

    private String constructSystemViewUrl(Id placementId, String target)
    {
        // Only an exact _self selects the launchSystemPlacement action. Every other target falls
        // through to launchPlacement, and both forms add wrapped=true.
        if (target.equals("_self"))
        {
            return String.format("/webapps/blackboard/execute/blti/launchSystemPlacement" + "?blti_placement_id=%s"
                    + "&wrapped=true", placementId.toExternalString());
        }
        return String.format("/webapps/blackboard/execute/blti/launchPlacement" + "?blti_placement_id=%s"
                + "&wrapped=true", placementId.toExternalString());
    }

    /**
     * The modify and create URLs differ only in the cmd parameter, edit versus create.
     */
    private String constructContentHandlerModifyUrl(Id placementId)
    {
        return String.format("/webapps/blackboard/execute/blti/contentHandlerPlacement"
                + "?cmd=edit&blti_placement_id=%s" + "&content_id=@X@content.pk_string@X@"
                + "&course_id=@X@course.pk_string@X@", placementId.toExternalString());
    }

    private String constructContentHandlerCreateUrl(Id placementId)
    {
        return String.format("/webapps/blackboard/execute/blti/contentHandlerPlacement"
                + "?cmd=create&blti_placement_id=%s" + "&content_id=@X@content.pk_string@X@"
                + "&course_id=@X@course.pk_string@X@", placementId.toExternalString());
    }
    
    private Set<Id> getAvailableContentHandlerPlacements(Course course) throws PersistenceException
    {
        // Ultra courses read content-handler settings from the course's primary node, and other
        // courses read course-level content-handler tool settings. The primary node id is computed
        // in both cases but used only in the Ultra branch.
        Id primaryNode = ToolSettingsUtil.getPrimaryNodeId(course, true);
        List<? extends ToolSettings> settings;
        if (course.getUltraStatus().isUltra())
        {
            settings = ToolSettingsManagerFactory.getInstance().loadAllToolSettings(primaryNode,
                    ToolSettings.Type.ContentHandler, true, false);
        }
        else
        {
            settings = ToolSettingsManagerFactory.getInstance().loadAllCourseToolSettings(course.getId(),
                    CourseToolSettings.CourseToolType.ContentHandler, true);
        }        
        return getAvailablePlacements(settings);
    }
    
    private Set<Id> getAvailableApplicationPlacements(Course course) throws PersistenceException
    {
        // Application settings are always read at course level, with no Ultra branch.
        List<? extends ToolSettings> settings = ToolSettingsManagerFactory
                .getInstance()
                .loadAllCourseToolSettings(course.getId(), CourseToolSettings.CourseToolType.Application, true);
        
        return getAvailablePlacements(settings);
    }
    
    private Set<Id> getAvailablePlacements(List<? extends ToolSettings> settings)
    {
        Set<Id> availablePlacements = new HashSet<Id>();
        for (ToolSettings setting : settings)
        {
            Id placementId = getPlacementId(setting);
            // Settings whose placement id is unset are skipped, as are those whose tool-enabled
            // availability is off. Repeated ids collapse in the set.
            if (placementId.getIsSet() && setting.getToolEnabledSetting().getAvailability().isOn())
            {
                availablePlacements.add(placementId);
            }
        }
        return availablePlacements;
    }
    
    private Id getPlacementId(ToolSettings setting)
    {
        Id placementId;
        // The placement id comes from the content handler when present, otherwise from the
        // application. One of the two must be non-null, or the getApplication() call fails.
        if (setting.getContentHandler() != null)
        {
            placementId = setting.getContentHandler().getBasicLTIPlacementId();
        }
        else
        {
            placementId = setting.getApplication().getBasicLTIPlacementId();
        }
        return placementId;
    }
}
