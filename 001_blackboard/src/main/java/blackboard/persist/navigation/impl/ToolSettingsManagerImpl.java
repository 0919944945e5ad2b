/*
 * Reads and writes the availability, guest-access and observer-access settings of navigation tools
 * and content handlers at three levels: system-wide records, nodes of the institutional hierarchy,
 * and individual courses. Each load starts from the system-level record. For a non-root node with
 * the hierarchy available, it merges in the node affiliate that applies there; for a course, it
 * then merges in the course's own record. A locked parent value wins unless the child carries a
 * node lock override. Node or course records found missing during a load are created on the spot.
 * Saves check locks above the target level, write the record at that level, then clear node lock
 * overrides beneath it.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.PortfolioToolsUtil;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.CourseToolSettings.CourseSettingsAttribute;
import blackboard.data.navigation.CourseToolSettings.CourseToolType;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplicationSetting;
import blackboard.data.navigation.NavigationApplicationSetting.SettingType;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.data.navigation.ToolSettings.NodeLockOverrideProfile;
import blackboard.data.navigation.ToolSettings.SettingsAttribute;
import blackboard.data.navigation.ToolSettings.Type;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.navigation.ToolSettingsException.ErrorKey;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.navigation.CourseContentHandlersDbLoader;
import blackboard.persist.navigation.CourseContentHandlersDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext.LockProfile;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManager;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerSetting;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.impl.ContentHandlerSettingNodeAffiliateModule;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.filter.ItemFilterManager;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no per-instance state. Node-level work on navigation applications goes through the two
 * _app managers, and node-level work on content handlers through the two _ch managers. All four
 * are static, so every instance shares them.
 */
public class ToolSettingsManagerImpl implements ToolSettingsManager {
    /**
     * The plain and Ex managers are built from the same module type. The Ex variants are asked
     * here only for lock-override work: lock-insensitive loads, saves with an override flag,
     * clearing overrides and the branch override check. The plain variants serve ordinary
     * contextualized loads and introduceAffiliate.
     */
    private static NodeAffiliateManager<NavigationApplicationSetting> _appAffiliateManager = null;

    private static NodeAffiliateManagerEx<NavigationApplicationSetting> _appAffiliateManagerEx = null;

    private static NodeAffiliateManager<ContentHandlerSetting> _chAffiliateManager = null;

    private static NodeAffiliateManagerEx<ContentHandlerSetting> _chAffiliateManagerEx = null;

    /**
     * The six predicates split a batch of SimpleToolSettings into one group per tool type and
     * target availability, so each group can be written with a single bulk update. A setting of
     * any other type, such as System, matches none of them and is dropped without error.
     */
    private static final Predicate<SimpleToolSettings> AVAILABLE_COURSE_TOOLS = (setting) -> {
        Type type = setting.getType();
        return type == Type.Course && setting.isAvailable();
    };

    private static final Predicate<SimpleToolSettings> NOT_AVAILABLE_COURSE_TOOLS = (setting) -> {
        Type type = setting.getType();
        return type == Type.Course && !setting.isAvailable();
    };

    private static final Predicate<SimpleToolSettings> AVAILABLE_ORG_TOOLS = (setting) -> {
        Type type = setting.getType();
        return type == Type.Organization && setting.isAvailable();
    };

    private static final Predicate<SimpleToolSettings> NOT_AVAILABLE_ORG_TOOLS = (setting) -> {
        Type type = setting.getType();
        return type == Type.Organization && !setting.isAvailable();
    };

    private static final Predicate<SimpleToolSettings> AVAILABLE_CONTENT_HNDLRS = (setting) -> {
        Type type = setting.getType();
        return type == Type.ContentHandler && setting.isAvailable();
    };

    private static final Predicate<SimpleToolSettings> NOT_AVAILABLE_CONTENT_HNDLRS = (setting) -> {
        Type type = setting.getType();
        return type == Type.ContentHandler && !setting.isAvailable();
    };

    /**
     * Turns each setting into the handle text that goes into the bulk query's IN list.
     */
    private static final Function<SimpleToolSettings, String> GET_TOOL_HANDLER_STR = (setting) -> setting
            .getToolIdentifier();

    /**
     * Puts the text ',' between handles and skips nulls. buildInClause adds the outer quotes, so
     * the final string reads as a comma-separated list of quoted literals.
     */
    private static final Joiner IN_CLAUSE_JOINER = Joiner.on("','").skipNulls();

    /**
     * Each static manager is created only while it is still null, so the first instance builds
     * them and later instances reuse the same objects. Each manager gets a fresh module instance
     * of its own.
     */
    public ToolSettingsManagerImpl() {
        if (null == _appAffiliateManager) {
            _appAffiliateManager = NodeManagerExFactory
                    .getAffiliateManager(new NavigationApplicationSettingsNodeAffiliateModule());
        }
        if (null == _appAffiliateManagerEx) {
            _appAffiliateManagerEx = NodeManagerExFactory
                    .getAffiliateManagerEx(new NavigationApplicationSettingsNodeAffiliateModule());
        }
        if (null == _chAffiliateManager) {
            _chAffiliateManager = NodeManagerExFactory.getAffiliateManager(new ContentHandlerSettingNodeAffiliateModule());
        }
        if (null == _chAffiliateManagerEx) {
            _chAffiliateManagerEx = NodeManagerExFactory
                    .getAffiliateManagerEx(new ContentHandlerSettingNodeAffiliateModule());
        }
    }

    @Override
    public Map<Type, List<ToolSettings>> loadAllToolSettings(final boolean excludeUnmodifiable)
        throws PersistenceException {
        // Holds one entry per Type value, System included. Each entry is filled by the single-type
        // overload, so these are root-level values with no node merging.
        Map<Type, List<ToolSettings>> result = new HashMap<Type, List<ToolSettings>>();
        for (Type type : Type.values()) {
            result.put(type, loadAllToolSettings(type, excludeUnmodifiable));
        }
        return result;
    }

    @Override
    public List<ToolSettings> loadAllToolSettings(final Type type, final boolean excludeUnmodifiable)
        throws PersistenceException {
        // A null type is rejected up front, because both branches below need a concrete type to
        // pick the loader.
        if (null == type) {
            throw new IllegalArgumentException("Type must be specified");
        }

        // Content handlers are not navigation applications and come from their own loader. The
        // null course means no course-specific availability filter is applied.
        if (Type.ContentHandler == type) {
            return loadAllContentHandlerSettings(excludeUnmodifiable, null);
        }
        // Copied into a new list because loadAllSystemLevelToolSettings may return the immutable
        // Collections.emptyList() when the type is unlicensed or has no applications.
        return new ArrayList<ToolSettings>(loadAllSystemLevelToolSettings(type, excludeUnmodifiable));
    }

    @Override
    public ToolSettings loadSystemToolSettings(final String identifier)
        throws PersistenceException, ToolSettingsException {
        // An unknown identifier surfaces as a ToolSettingsException with NotFound from
        // loadApplication. A known tool that lacks system-tool support is treated as a caller
        // error and throws IllegalArgumentException.
        NavigationApplication app = loadApplication(identifier);
        if (!app.isSystemTool()) {
            throw new IllegalArgumentException("App: " + identifier + " doesn't have system-tool support");
        }
        ToolSettings toolSettings = new ToolSettings(app, Type.System);
        // The portfolio adjustment only changes the returned object. Nothing is persisted, so the
        // stored system status stays as it was.
        if (PortfolioToolsUtil.isPortfolioToolAndPortfolioIsDisabled(app.getApplication())) {
            toolSettings.getToolEnabledSetting().setAvailability(Availability.LockedOff);
        }
        return toolSettings;
    }

    @Override
    public ToolSettings loadToolSettings(final Type type, final String identifier)
        throws PersistenceException, ToolSettingsException {
        if (Type.ContentHandler == type) {
            // Content handler system settings come back LockedOff when the handler is not
            // configurable, in the same way the portfolio rule is applied to applications below.
            return loadContentHandlerSystemSettings(identifier);
        }

        // Throws ToolSettingsException with UnsupportedTypeForTool when the application is not a
        // tool of the requested type. System passes here when the tool supports it.
        NavigationApplication app = loadApplication(identifier, type);
        ToolSettings toolSettings = new ToolSettings(app, type);
        if (PortfolioToolsUtil.isPortfolioToolAndPortfolioIsDisabled(app.getApplication())) {
            toolSettings.getToolEnabledSetting().setAvailability(Availability.LockedOff);
        }
        return toolSettings;
    }

    @Override
    public Map<Type, List<ToolSettings>> loadAllToolSettings(final Id nodeId, final boolean excludeUnmodifiable,
        final boolean doHeavyLoad)
        throws PersistenceException {
        Map<Type, List<ToolSettings>> result = new HashMap<Type, List<ToolSettings>>();
        for (Type type : Type.values()) {
            // System is skipped because node-level settings exist only for Course, Organization
            // and ContentHandler. The per-type overload would reject System with an
            // IllegalArgumentException.
            if (Type.System != type) {
                result.put(type, loadAllToolSettings(nodeId, type, excludeUnmodifiable, doHeavyLoad));
            }
        }
        return result;
    }

    @Override
    public List<ToolSettings> loadAllToolSettings(final Id nodeId, final Type type, final boolean excludeUnmodifiable,
        final boolean doHeavyLoad)
        throws PersistenceException {
        // Validation order matters to callers: an invalid node is reported before a bad type, and
        // both are reported before any database access.
        if (!Id.isValidPkId(nodeId)) {
            throw new IllegalArgumentException("Cannot load settings due to invalid nodeId: " + nodeId);
        }

        if (null == type || Type.System == type) {
            throw new IllegalArgumentException(
                    "One of the supported types, Course, Organization or ContentHandler, must be provided");
        }

        // Content handlers have their own node merge, which also adds nothing course-specific here
        // because course is null.
        if (Type.ContentHandler == type) {
            return loadAllContentHandlerSettingsForNode(nodeId, excludeUnmodifiable, null, doHeavyLoad);
        }

        // The system-level list is the baseline. At the root, or when the hierarchy is
        // unavailable, it is returned unchanged because no node affiliates can apply.
        List<ToolSettings> systemSettingsList = loadAllSystemLevelToolSettings(type, excludeUnmodifiable);
        // no need to load node-based settings if we are at root
        if (!NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) &&
                NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            Map<String, ToolSettings> nodeSettingsMap;
            List<ContextualizedNodeAffiliate<NavigationApplicationSetting>> rawNodeSettings = null;
            // doHeavyLoad only chooses between the affiliate manager's heavy and light loaders.
            // The conversion and merge that follow are the same for both.
            if (doHeavyLoad) {
                rawNodeSettings = _appAffiliateManager.loadHeavyContextualizedAffiliates(nodeId,
                        translateToAssociatedObjectType(type));
            } else {
                rawNodeSettings = _appAffiliateManager.loadContextualizedAffiliates(nodeId,
                        translateToAssociatedObjectType(type));
            }
            // convertToToolSettings groups the raw affiliates by type and then by tool identifier.
            // A tool with no affiliate at or above this node yields null from this map, and
            // createNodeToolSettings then creates its node records.
            nodeSettingsMap = ToolSettingsUtil.convertToToolSettings(rawNodeSettings).get(type);
            List<ToolSettings> result = new ArrayList<ToolSettings>(systemSettingsList.size());
            // The result follows the system list in order and size. Node affiliates for tools
            // absent from that list, such as tools excluded as unmodifiable, are left out.
            for (ToolSettings systemSettings : systemSettingsList) {
                result.add(createNodeToolSettings(systemSettings,
                        nodeSettingsMap.get(systemSettings.getIdentifier()),
                        nodeId));
            }

            return result;
        }

        return systemSettingsList;
    }

    @Override
    public List<ToolSettings> loadAllPluginToolSettings(final Id pluginId) throws PersistenceException {
        // A non-positive or otherwise invalid plug-in Id is rejected before any loader is called.
        if (!Id.isValidPkId(pluginId)) {
            throw new IllegalArgumentException("Cannot load settings due to invalid pluginId: " + pluginId);
        }
        List<ToolSettings> toolSettings = new ArrayList<ToolSettings>();
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        List<NavigationApplication> applications = appLoader.loadByPluginId(pluginId);
        // One application can produce up to three settings objects, one for each of System, Course
        // and Organization it supports. The plug-in's content handlers are appended after all
        // applications.
        for (NavigationApplication application : applications) {
            if (application.isSystemTool()) {
                toolSettings.add(new ToolSettings(application, Type.System));
            }
            if (application.isCourseTool()) {
                toolSettings.add(new ToolSettings(application, Type.Course));
            }
            if (application.isOrgTool()) {
                toolSettings.add(new ToolSettings(application, Type.Organization));
            }
        }
        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
        List<ContentHandler> contentHandlers = contentHandlerLoader.loadByPluginId(pluginId);
        for (ContentHandler ch : contentHandlers) {
            toolSettings.add(new ToolSettings(ch));
        }
        return toolSettings;
    }

    @Override
    public ToolSettings loadToolSettings(final Id nodeId, final Type type, final String identifier)
        throws PersistenceException, ToolSettingsException {
        // Same argument checks as the list loader: node first, then type. System is rejected
        // because it has no per-node form.
        if (!Id.isValidPkId(nodeId)) {
            throw new IllegalArgumentException("Cannot load settings due to invalid nodeId: " + nodeId);
        }

        if (null == type || Type.System == type) {
            throw new IllegalArgumentException(
                    "One of the supported types, Course, Organization or ContentHandler, must be provided");
        }

        if (Type.ContentHandler == type) {
            return loadContentHandlerSettings(nodeId, identifier);
        }

        // Loading the system settings first also validates the identifier and its support for the
        // type. NotFound or UnsupportedTypeForTool is thrown before any node lookup.
        ToolSettings systemSettings = loadToolSettings(type, identifier);
        // no need to load node-based settings if we are at root
        if (!NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) &&
                NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            // May be null when the node has no affiliate for this tool. createNodeToolSettings
            // then creates the node records from the system values.
            ToolSettings nodeSettings = loadNodeLevelSettings(nodeId, type, systemSettings.getApplication());
            return createNodeToolSettings(systemSettings, nodeSettings, nodeId);
        }
        return systemSettings;
    }

    @Override
    public List<CourseToolSettings> loadAllCourseToolSettings(final Id courseId, final CourseToolType courseToolType,
            final boolean availableOnly) throws PersistenceException {
        // The Course comes from the course manager. Its isOrganization flag decides whether Course
        // or Organization tool settings serve as the parent level.
        Course course = CourseManagerFactory.getInstance().getCourse(courseId);
        List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();
        // A null courseToolType loads both kinds, applications first and content handlers after,
        // all in one list.
        if (null == courseToolType || CourseToolType.Application == courseToolType) {
            // Parent settings come from the course's primary node. Unmodifiable tools are
            // excluded, so they never appear at course level, and node affiliates use the light
            // load.
            List<ToolSettings> parentSettingsList = loadAllToolSettings(
                    ToolSettingsUtil.getPrimaryNodeId(course, true),
                    getToolSettingsType(!course.isOrganization()),
                    true,
                    false);
            List<CourseNavigationApplication> courseApps = CourseNavigationApplicationDbLoader.Default.getInstance()
                .loadByCourseId(courseId);
            // Indexes the course's records by application identifier. If the loader returned two
            // records for one application, the later one replaces the earlier.
            Map<String, CourseNavigationApplication> courseAppMap = new HashMap<String, CourseNavigationApplication>();
            for (CourseNavigationApplication courseApp : courseApps) {
                courseAppMap.put(courseApp.getApplication(), courseApp);
            }
            for (ToolSettings parentSettings : parentSettingsList) {
                String identifier = parentSettings.getIdentifier();
                CourseNavigationApplication courseApp = courseAppMap.get(identifier);
                // A tool with no course record gets one created by createCourseToolSettings from
                // the parent values, and that new record is then used.
                CourseToolSettings courseSettings = createCourseToolSettings(course, courseApp, parentSettings);
                // availableOnly filters on the reconciled enabled setting. A tool locked off above
                // the course is left out even when the course record says enabled.
                if (null != courseSettings && (!availableOnly || courseSettings.getToolEnabledSetting().isAvailable())) {
                    result.add(courseSettings);
                }
            }
        }
        if (null == courseToolType || CourseToolType.ContentHandler == courseToolType) {
                // Content handler availability can also depend on the course setting of the
                // application the handler is tied to, so this runs after the parent lists are
                // loaded.
                result.addAll(loadAllCourseContentHandlerSettings(course, availableOnly));
        }
        return result;
    }

    @Override
    public CourseToolSettings loadCourseToolSettings(final Id courseId, final String identifier,
            final CourseToolType courseToolType)
        throws PersistenceException, ToolSettingsException {
        // Every argument is required here, unlike the list loader, where a null courseToolType
        // means both kinds.
        if (!Id.isValidPkId(courseId) || StringUtil.isEmpty(identifier) || null == courseToolType) {
            throw new IllegalArgumentException("Valid values must be provided for all arguments");
        }
        Course course = CourseManagerFactory.getInstance().getCourse(courseId);
        return loadCourseToolSettings(course, identifier, courseToolType);
    }

    @Override
    public CourseToolSettings loadCourseToolSettings(final Course course, final String identifier,
            final CourseToolType courseToolType) throws PersistenceException, ToolSettingsException {
        // Content handlers are reconciled with node locks and with the course setting of their
        // associated application, in loadCourseContentHandlerSettings.
        if (CourseToolType.ContentHandler == courseToolType) {
            return loadCourseContentHandlerSettings(course, identifier);
        } else {
            // Tool type follows the course: Course tools for a course, Organization tools for an
            // organization. Settings come from the course's primary node.
            ToolSettings parentSettings = loadToolSettings(ToolSettingsUtil.getPrimaryNodeId(course, true),
                    getToolSettingsType(!course.isOrganization()),
                    identifier);
            CourseNavigationApplication courseApp = null;
            // A missing course record is not an error. courseApp stays null and
            // createCourseToolSettings creates and reloads it.
            try {
                courseApp = CourseNavigationApplicationDbLoader.Default.getInstance()
                        .loadByCourseIdAndApplication(course.getId(), identifier);
            } catch (KeyNotFoundException ignore) {
            }
            return createCourseToolSettings(course, courseApp, parentSettings);
        }
    }

    @Override
    public CourseToolSettings loadCourseApplicationToolSettings(final Course course,
            final CourseNavigationApplication app) throws PersistenceException, ToolSettingsException {
        // Prevents merging another course's record with this course's parent settings. A mismatch
        // throws IllegalArgumentException from Preconditions.checkArgument.
        Preconditions.checkArgument(Objects.equals(app.getCourseId(), course.getId()));

        String identifier = app.getApplication();
        // The parent settings are loaded fresh each time. The caller's record is used as-is,
        // without being reloaded from the database.
        ToolSettings parentSettings = loadToolSettings(ToolSettingsUtil.getPrimaryNodeId(course, true),
                getToolSettingsType(!course.isOrganization()),
                identifier);
        return createCourseToolSettings(course, app, parentSettings);
    }

    @Override
    public void saveSystemToolSettings(final String identifier, final Boolean enabled, final Boolean guestAllowed,
        final Boolean observerAllowed)
        throws PersistenceException {
        // All three arguments are optional, and only the non-null ones are applied. Passing none
        // at all is rejected.
        if (null == enabled && null == guestAllowed && null == observerAllowed) {
            throw new IllegalArgumentException("Valid value should be provided for at least one of settings");
        }

        // The admin tool is never changed through this path. filterUnmodifiables also hides it
        // from listings that exclude unmodifiable tools.
        if (identifier.equals("admin")) {
            throw new IllegalArgumentException("Specified tool is not modifiable");
        }

        // Here an unknown identifier propagates as the loader's exception, not as the
        // ToolSettingsException the private loadApplication produces.
        NavigationApplication systemApp = NavigationApplicationDbLoader.Default.getInstance()
                .loadByApplication(identifier);
        if (null != enabled) {
            systemApp.setSystemEnabledStatus(enabled);
        }
        // Guest and observer values are ignored without error for a tool that cannot allow them.
        if (null != guestAllowed && systemApp.getCanAllowGuest()) {
            systemApp.setSystemGuestAccessEnabled(guestAllowed);
        }
        if (null != observerAllowed && systemApp.getCanAllowObserver()) {
            systemApp.setSystemObserverAccessEnabled(observerAllowed);
        }
        try {
            // System-level saves do not clear any node lock overrides, unlike the Course and
            // Organization save below.
            NavigationApplicationDbPersister.Default.getInstance().persist(systemApp);
        } catch (ValidationException e) {
            throw new PersistenceException(e);
        }
    }


    @Override
    public void saveToolSettings(final Type type, final String identifier, final Availability enabled,
        final Boolean guestAllowed, final Boolean observerAllowed)
        throws PersistenceException, ToolSettingsException {
        // Same rule as the system save: at least one of the three values must be given.
        if (null == enabled && null == guestAllowed && null == observerAllowed) {
            throw new IllegalArgumentException("Valid value should be provided for at least one of settings");
        }

        // Type-level saves cover Course, Organization and ContentHandler only. System tools have
        // their own method with Boolean inputs.
        if (Type.System == type) {
            throw new IllegalArgumentException("For System type settings, use "
                    + "saveSystemToolSettings method");
        }

        if (Type.ContentHandler == type) {
            // Content handlers carry only availability. guestAllowed and observerAllowed are
            // ignored, and a null enabled is rejected inside saveContentHandlerRootSetting.
            saveContentHandlerRootSetting(identifier, enabled);
            return;
        }

        // keep track of the TOOL, GUEST and OBSERVER settings being changed
        List<SettingType> settingTypesBeingChanged = Lists.newArrayList();

        // Loads the application and confirms it supports the type, throwing NotFound or
        // UnsupportedTypeForTool before anything is changed.
        NavigationApplication systemApp = loadApplication(identifier, type);
        if (null != enabled) {
            settingTypesBeingChanged.add(SettingType.TOOL);
            if (Type.Course == type) {
                systemApp.setCourseEnabledStatus(enabled);
                // The group flag of a group tool follows the enabled state the tool ends up with
                // after setCourseEnabledStatus, not the raw Availability argument.
                if (systemApp.isGroupTool()) {

                    systemApp.setCourseGroupEnabled(systemApp.isCourseEnabled());
                }
            } else {
                systemApp.setOrgEnabledStatus(enabled);
                if (systemApp.isGroupTool()) {
                    systemApp.setOrgGroupEnabled(systemApp.isOrgEnabled());
                }
            }
        }

        // A setting type is recorded as changed only when it is actually applied. A guest value
        // for a tool that cannot allow guests clears no overrides.
        if (null != guestAllowed && systemApp.getCanAllowGuest()) {
            settingTypesBeingChanged.add(SettingType.GUEST);
            if (Type.Course == type) {
                systemApp.setCourseGuestAccessEnabled(guestAllowed);
                if (systemApp.isGroupTool()) {
                    systemApp.setCourseGroupGuestAccessEnabled(guestAllowed);
                }
            } else {
                systemApp.setOrgGuestAccessEnabled(guestAllowed);
                if (systemApp.isGroupTool()) {
                    systemApp.setOrgGroupGuestAccessEnabled(guestAllowed);
                }
            }
        }
        if (null != observerAllowed && systemApp.getCanAllowObserver()) {
            settingTypesBeingChanged.add(SettingType.OBSERVER);
            if (Type.Course == type) {
                systemApp.setCourseObserverAccessEnabled(observerAllowed);
                if (systemApp.isGroupTool()) {
                    systemApp.setCourseGroupObserverAccessEnabled(observerAllowed);
                }
            } else {
                systemApp.setOrgObserverAccessEnabled(observerAllowed);
                if (systemApp.isGroupTool()) {
                    systemApp.setOrgGroupObserverAccessEnabled(observerAllowed);
                }
            }
        }

        // The record is persisted before any override is cleared. A persist failure therefore
        // leaves the hierarchy's overrides untouched.
        try {
            NavigationApplicationDbPersister.Default.getInstance().persist(systemApp);
        } catch (ValidationException e) {
            throw new PersistenceException(e);
        }

        // Reset the node lock overrides of the changed settings, starting from the root node
        if (NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            // Clears lock overrides through the whole hierarchy starting at the root, for each
            // changed setting type only. Setting types left unchanged keep their overrides.
            Id rootNodeId = NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId();
            for (SettingType settingType : settingTypesBeingChanged) {
                String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(
                        identifier,
                        settingType);
                _appAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(rootNodeId,
                                                                            affiliateIdentifier,
                                                                            translateToAssociatedObjectType(type),
                                                                            false);
            }
        }
    }

    @Override
    public void clearNodeLockOverridesInNodeHierarchy(final Id nodeId) throws ToolSettingsException,
    PersistenceException {
        // Argument and hierarchy checks come first. An unavailable hierarchy is reported as a
        // ToolSettingsException wrapping HierarchyUnavailable.
        if (!Id.isValidPkId(nodeId)) {
            throw new IllegalArgumentException("Cannot clear node lock overrides for node with invalid nodeId: " + nodeId);
        }

        if (!NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            throw new ToolSettingsException(new InstitutionalHierarchyException(
                    InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        // nothing to clear when the branch has no node lock override
        if (!_chAffiliateManagerEx.nodeHasNodeLockOverrideInBranch(nodeId)) {
            // Skips loading and clearing entirely when the check reports no override anywhere in
            // the branch.
            return;
        }

        // retrieve all tool settings at this level
        Map<Type, List<ToolSettings>> allNodeTools = loadAllToolSettings(nodeId,
                                                                         true /* excludeUnmodifiable */,
                                                                         false /* doHeavyLoad */);
        // loop through all and identify override settings to reset
        for (List<ToolSettings> toolList : allNodeTools.values()) {
            // Each tool listed at this node, after unmodifiable ones are excluded, has its
            // overrides cleared whether or not it has any. Content handlers use one affiliate
            // identifier; applications use one per SettingType.
            for (ToolSettings tool : toolList) {
                Type toolType = tool.getType();
                String toolIdentifier = tool.getIdentifier();

                if (Type.ContentHandler == toolType) {
                    String affiliateIdentifier = ContentHandlerSetting.generateAffiliateIdentifier(toolIdentifier);
                    _chAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId,
                                                                               affiliateIdentifier,
                                                                               null,
                                                                               true);
                } else {
                    // All setting types are cleared for each application, including guest and
                    // observer for tools that cannot allow them.
                    for (SettingType settingType : SettingType.values()) {
                        String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(
                                toolIdentifier,
                                settingType);
                        _appAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId,
                                                                                    affiliateIdentifier,
                                                                                    translateToAssociatedObjectType(
                                                                                            toolType),
                                                                                    true);
                    }
                }
            }
        }
    }

    /*
     * @see blackboard.persist.navigation.ToolSettingsManager#saveToolSettings
     */
    @Override
    public void saveToolSettings(final Id nodeId, final Type type, final String identifier, final Availability enabled,
        final Boolean guestAllowed, final Boolean observerAllowed)
        throws PersistenceException, ToolSettingsException {

        // Ordinary node save: locks above the node are validated rather than overridden.
        saveToolSettings(nodeId, type, identifier, enabled, guestAllowed, observerAllowed, false /* isNodeLockOverride */);
    }


    /*
     * @see blackboard.persist.navigation.ToolSettingsManager#saveToolSettings
     */
    @Override
    public void saveToolSettings(final Id nodeId,
                                 final Type type,
                                 final String identifier,
                                 final Availability enabled,
        final Boolean guestAllowed,
        final Boolean observerAllowed,
        final boolean isNodeLockOverride) throws PersistenceException, ToolSettingsException {

        // Argument checks run before any hierarchy or database access.
        if (!Id.isValidPkId(nodeId)) {
            throw new IllegalArgumentException("Cannot save settings for node with invalid nodeId: " + nodeId);
        }

        if (null == enabled && null == guestAllowed && null == observerAllowed) {
            throw new IllegalArgumentException("Valid value should be provided for at least one of the settings");
        }

        if (Type.System == type) {
            throw new IllegalArgumentException("System type settings cannot be overridden by nodes");
        }

        // The hierarchy must be available only for non-root nodes, because a root save is written
        // to the system-level record instead.
        boolean isRootNode = NodeManagerFactory.getHierarchyManager().isRootNode(nodeId);
        if (!isRootNode &&
                !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            throw new ToolSettingsException(new InstitutionalHierarchyException(
                    InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        if (isRootNode) {
            // An override cannot be requested at the root, since there is no level above it to
            // override.
            if (isNodeLockOverride) {
                throw new ToolSettingsException("Action not applicable: cannot override tool settings at the root node level.");

            }
            // At the root, a node save becomes the Type-level save, which also clears overrides of
            // the changed settings through the whole hierarchy.
            saveToolSettings(type, identifier, enabled, guestAllowed, observerAllowed);
            return;
        }

        // settings used to check for node locks when overriding
        List<ToolSettings> parentSettingsForNodeLockCheck = null;
        // Loading the system settings first also checks that the identifier exists and supports
        // the type.
        ToolSettings systemLevelSettings = loadToolSettings(type, identifier);
        // For an override, the locks that matter are those at the system level and at the parent
        // node. Locks at the current node are not consulted.
        if (isNodeLockOverride) {
            Node currentNode = NodeManagerFactory.getHierarchyManager().loadNodeById(nodeId);
            ToolSettings parentNodeSettings = loadToolSettings(currentNode.getParentId(), type, identifier);
            // tool settings at the parent nodes are the ones we need
            parentSettingsForNodeLockCheck = Lists.newArrayList(systemLevelSettings, parentNodeSettings);
        } else {
            // currentNodeSettings is the merged view at this node. A setting whose override
            // profile is overrideDescendant skips the lock check; every other supplied setting is
            // checked against the system-level locks.
            ToolSettings currentNodeSettings = loadToolSettings(nodeId, type, identifier);
            // validate only the settings whose overrideDescendant flag is not set
            Boolean enabledToValidate =
                (null != enabled &&
                !currentNodeSettings.getToolEnabledSetting().getNodeLockOverrideProfile().isOverrideDescendant()) ?
                    Boolean.TRUE : null;
            Boolean guestAllowedToValidate =
                (null != guestAllowed &&
                !currentNodeSettings.getGuestAllowedSetting().getNodeLockOverrideProfile().isOverrideDescendant()) ?
                guestAllowed : null;
            Boolean observerAllowedToValidate =
                (null != observerAllowed &&
                !currentNodeSettings.getObserverAllowedSetting().getNodeLockOverrideProfile().isOverrideDescendant()) ?
                observerAllowed : null;
            // Example: guestAllowed is false, the system guest setting is applicable and locked,
            // and this node's guest setting is not overrideDescendant. validateForSave then throws
            // CannotOverrideLockedSetting naming guest, and nothing is saved.
            validateForSave(enabledToValidate, guestAllowedToValidate, observerAllowedToValidate, systemLevelSettings);
        }

        // The override flag goes to the save only when a lock actually exists above for that
        // setting type. Otherwise the value is saved as an ordinary node setting, even when
        // isNodeLockOverride is true.
        boolean overrideNodeLockOnEnabledSetting = isNodeLockOverride &&
            nodeLockExistInToolSettings(SettingType.TOOL, parentSettingsForNodeLockCheck);
        if (Type.ContentHandler == type) {
            // Content handlers use only enabled; the guest and observer arguments are dropped on
            // this path.
            saveContentHandlerNodeSetting(nodeId, identifier, enabled, overrideNodeLockOnEnabledSetting);
            return;
        }

        // Chooses the Course or Organization affiliate form of the setting. ContentHandler has
        // already returned above.
        boolean isCourse = type == Type.Course;

        if (null != enabled) {
            saveToolNodeSetting(identifier,
                                enabled,
                                SettingType.TOOL,
                                nodeId,
                    isCourse,
                    overrideNodeLockOnEnabledSetting);
        }

        if (null != guestAllowed) {
            // Each setting type computes its own override flag, so the guest setting can be saved
            // as an override while the enabled setting is not.
            boolean overrideNodeLockOnGuestSetting = isNodeLockOverride &&
                nodeLockExistInToolSettings(SettingType.GUEST, parentSettingsForNodeLockCheck);
            // Converts the Boolean into the Availability form stored in the node affiliate.
            Availability guestAvailability = ToolSettingsUtil.convertToGuestObserverAccessAvailability(
                    guestAllowed);
            saveToolNodeSetting(identifier,
                                guestAvailability,
                                SettingType.GUEST,
                                nodeId,
                    isCourse,
                    overrideNodeLockOnGuestSetting);
        }

        if (null != observerAllowed) {
            boolean overrideNodeLockOnObserverSetting = isNodeLockOverride &&
                nodeLockExistInToolSettings(SettingType.OBSERVER, parentSettingsForNodeLockCheck);
            Availability observerAvailability = ToolSettingsUtil.convertToGuestObserverAccessAvailability(observerAllowed);
            saveToolNodeSetting(identifier,
                                observerAvailability,
                                SettingType.OBSERVER,
                                nodeId,
                    isCourse,
                    overrideNodeLockOnObserverSetting);
        }
    }

    @Override
    public void saveCourseApplicationSettings(final Id courseId, final String application,
            final Boolean available, final Boolean guestAllowed, final Boolean observerAllowed, final Boolean isVisible)
        throws PersistenceException, ToolSettingsException {
        if (!Id.isValidPkId(courseId)) {
            throw new IllegalArgumentException("Valid courseId must be provided");
        }
        // isVisible counts as a setting here, so a change to visibility alone is accepted.
        if (null == available && null == guestAllowed && null == observerAllowed && null == isVisible) {
            throw new IllegalArgumentException("Valid value should be provided for at least one of settings");
        }

        // The load creates a missing course record and merges parent locks, so validateForSave
        // checks the effective settings.
        CourseToolSettings courseSettings = loadCourseToolSettings(courseId, application, CourseToolType.Application);
        // isVisible is not passed to validateForSave, so visibility can change even when other
        // settings are locked above.
        validateForSave(available, guestAllowed, observerAllowed, courseSettings);
        CourseNavigationApplication courseApp = courseSettings.getCourseApplication();
        if (null != available) {
            courseApp.setIsEnabled(available);
        }
        if (null != guestAllowed) {
            courseApp.setAllowGuests(guestAllowed);
        }
        if (null != observerAllowed) {
            courseApp.setAllowObservers(observerAllowed);
        }
        if (null != isVisible) {
            courseApp.setIsVisible(isVisible);
        }
        try {
            // The navigation item update runs only after the course application record is
            // persisted, and only when availability was part of the change.
            CourseNavigationApplicationDbPersister.Default.getInstance().persist(courseApp);
            // Set navigation item availability
            if (null != available) {
                try {
                    CourseNavigationItemDbPersister itemPersister = CourseNavigationItemDbPersister.Default.getInstance();
                    // Passes the enabled flag read back from the just-updated courseApp, so the
                    // item matches the stored record.
                    itemPersister.updateByCourseIdAndApplication(courseId,
                                                                 application,
                                                                 courseApp.getIsEnabled());
                } catch (PersistenceException pe) {
                    // a missing course navigation item is ignored
                    if (pe.getCause() == null ||
                            !(pe.getCause() instanceof KeyNotFoundException)) {
                        // Any other persistence failure propagates, after the course application
                        // record has already been saved.
                        throw pe;
                    }

                }
            }
        } catch (ValidationException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void saveCourseContentHandlerSettings(final Id courseId, final String handle, final boolean isAvailable)
        throws PersistenceException, ToolSettingsException {
        // The load reconciles the handler with node locks and with the course setting of its
        // associated application.
        CourseToolSettings courseSettings = loadCourseToolSettings(courseId,
                handle,
                CourseToolType.ContentHandler);
        // A course may change the handler only when the effective enabled setting is not locked.
        // That setting may come from the associated application.
        if (courseSettings.getToolEnabledSetting().isLocked()) {
            throw new ToolSettingsException(ErrorKey.CannotOverrideLockedSetting, "Content handler's availability setting "
                    + "locked at higher level cannot be overridden at course level");
        }
        CourseContentHandler courseContentHandler = courseSettings.getCourseContentHandler();
        // Only the availability flag of the course record changes; the record is the one loaded or
        // created during the settings load.
        courseContentHandler.setIsAvailable(isAvailable);
        try {
            CourseContentHandlersDbPersister.Default.getInstance().persist(courseContentHandler);
        } catch (ValidationException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void updateCourseToolSettingsAvailability(final List<SimpleToolSettings> settings)
        throws PersistenceException {
        // Passes a null node, the same as an update at the root node.
        updateCourseToolsAvailability(null, settings);
    }

    private void updateCourseToolsAvailability(final Id nodeId, final List<SimpleToolSettings> settings)
        throws PersistenceException {
        // An empty list is treated as a caller error and is checked before any query runs.
        if (CollectionUtils.isEmpty(settings)) {
            throw new IllegalArgumentException("There must be at least one setting to update.");
        }

        // Collections2.filter returns live views, and transform maps them lazily. Each group runs
        // at most one bulk update, and the query method skips empty groups.
        Collection<SimpleToolSettings> courseToolsToAvail = Collections2.filter(settings, AVAILABLE_COURSE_TOOLS);
        runUpdateCourseToolAvailQuery(nodeId,
                false,
                true, Collections2.transform(courseToolsToAvail, GET_TOOL_HANDLER_STR));
        Collection<SimpleToolSettings> orgToolsToAvail = Collections2.filter(settings, AVAILABLE_ORG_TOOLS);
        // isOrg is true for the Organization group, which selects the other service level in the
        // query.
        runUpdateCourseToolAvailQuery(nodeId,
                true,
                true, Collections2.transform(orgToolsToAvail, GET_TOOL_HANDLER_STR));
        Collection<SimpleToolSettings> courseToolsToNotAvail = Collections2.filter(settings, NOT_AVAILABLE_COURSE_TOOLS);
        runUpdateCourseToolAvailQuery(nodeId,
                false,
                false, Collections2.transform(courseToolsToNotAvail, GET_TOOL_HANDLER_STR));
        Collection<SimpleToolSettings> orgToolsToNotAvail = Collections2.filter(settings, NOT_AVAILABLE_ORG_TOOLS);
        runUpdateCourseToolAvailQuery(nodeId,
                true,
                false, Collections2.transform(orgToolsToNotAvail, GET_TOOL_HANDLER_STR));
        // The navigation cache is flushed only when some application group was non-empty. Content
        // handler updates below do not trigger a flush.
        if (CollectionUtils.notEmpty(courseToolsToAvail) || CollectionUtils.notEmpty(orgToolsToAvail) ||
                CollectionUtils.notEmpty(courseToolsToNotAvail) || CollectionUtils.notEmpty(orgToolsToNotAvail)) {
            NavigationCache.getInstance().flushAllCourseNavApps();
        }
        // Content handlers need no course and organization split, so two queries cover them: one
        // to make available, one to make unavailable.
        Collection<SimpleToolSettings> contentHandlersToUpdate = Collections2.filter(settings, AVAILABLE_CONTENT_HNDLRS);
        runUpdateCourseContentHandlerAvailQuery(nodeId,
                true, Collections2.transform(contentHandlersToUpdate, GET_TOOL_HANDLER_STR));
        contentHandlersToUpdate = Collections2.filter(settings, NOT_AVAILABLE_CONTENT_HNDLRS);
        runUpdateCourseContentHandlerAvailQuery(nodeId,
                false, Collections2.transform(contentHandlersToUpdate, GET_TOOL_HANDLER_STR));
    }

    private void runUpdateCourseToolAvailQuery(final Id nodeId, final boolean isOrg, final boolean isAvailable,
        final Collection<String> toolHandles)
        throws PersistenceException {
        if (CollectionUtils.notEmpty(toolHandles)) {
            ExternalModificationQuery addAllInQuery = ExternalQueryFactory.getInstance()
                .loadModify("core/tools_db_specific/mass.update.course.tools.availability");
            // isOrg selects service_level "C" and otherwise "F". isAvailable selects "Y" or "N".
            addAllInQuery.setValue("service_level", new StringWrapper(isOrg ? "C" : "F", false));
            addAllInQuery.setValue("availability", new StringWrapper(isAvailable ? "Y" : "N", false));
            // The handle list is passed as query text built by buildInClause. service_level,
            // availability and node_id are passed through setValue.
            addAllInQuery.setVariable("application_handles", buildInClause(toolHandles));
            // filterByNode reflects whether nodeId is a valid Id. node_id is set either way, even
            // when it is null.
            addAllInQuery.setVariable("filterByNode", Id.isValid(nodeId));
            addAllInQuery.setValue("node_id", nodeId);
            addAllInQuery.run();
        }
    }

    private void runUpdateCourseContentHandlerAvailQuery(final Id nodeId,
                                                         final boolean isAvailable,
                                                         final Collection<String> toolHandles)
        throws PersistenceException {
        if (CollectionUtils.notEmpty(toolHandles)) {
            ExternalModificationQuery addAllInQuery = ExternalQueryFactory.getInstance()
                .loadModify("core/tools/mass.update.course.content_handlers.availability");
            // Same bulk pattern as the application query, but with no service level, since one
            // handler record covers both courses and organizations.
            addAllInQuery.setValue("availability", new StringWrapper(isAvailable ? "Y" : "N", false));
            addAllInQuery.setVariable("content_handler_handles", buildInClause(toolHandles));
            addAllInQuery.setVariable("filterByNode", Id.isValid(nodeId));
            addAllInQuery.setValue("node_id", nodeId);
            addAllInQuery.run();
        }
    }

    /**
     * Example: handles a and b'c give 'a','b''c'. Null handles are dropped. Callers invoke this
     * only for non-empty collections.
     */
    private String buildInClause(final Collection<String> strings) {
        // escape single quotes so handles stay inside their SQL string literals
        List<String> escaped = new ArrayList<String>();
        for (String s : strings) {
            if (s != null) {
                escaped.add(s.replace("'", "''"));
            }
        }
        return "'" + IN_CLAUSE_JOINER.join(escaped) + "'";
    }

    /*
     * @see blackboard.persist.navigation.ToolSettingsManager#updateCourseToolSettingsAvailability
     */
    @Override
    public void updateCourseToolSettingsAvailability(final Id nodeId, final List<SimpleToolSettings> settings)
        throws PersistenceException, ToolSettingsException {
        if (!Id.isValidPkId(nodeId)) {
            throw new IllegalArgumentException("Cannot update settings for node with invalid nodeId: " + nodeId);
        }

        // The hierarchy must be available only for non-root nodes. The root case uses the
        // unfiltered update.
        boolean isRootNode = NodeManagerFactory.getHierarchyManager().isRootNode(nodeId);
        if (!isRootNode &&
                !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            throw new ToolSettingsException(new InstitutionalHierarchyException(
                    InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        if (isRootNode) { // update everything
            // At the root, the null node makes this identical to the list-only overload.
            updateCourseToolsAvailability(null, settings);
        } else {
            updateCourseToolsAvailability(nodeId, settings);
        }
    }

    /**
     * Loads tool-specific system settings(system available, guest and observer access available information).
     */
    private List<ToolSettings> loadAllSystemLevelToolSettings(final Type type, final boolean excludeUnmodifiable)
        throws PersistenceException {
        // Unlicensed types and ContentHandler come back as an empty list, which short-circuits
        // here.
        List<NavigationApplication> applications = loadApplications(type, excludeUnmodifiable);
        if (CollectionUtils.isEmpty(applications)) {
            return Collections.emptyList();
        }
        List<ToolSettings> appSettings = new ArrayList<ToolSettings>();
        for (NavigationApplication application : applications) {
            // Each application is wrapped with the requested type, because loadApplications
            // already restricted the list to that type.
            appSettings.add(new ToolSettings(application, type));
        }

        return appSettings;
    }

    /**
     * Loads node-specific tool settings(tool enabled, guest and observer access allowed).
     */
    private ToolSettings loadNodeLevelSettings(final Id id, final Type type,
            final NavigationApplication application)
        throws PersistenceException {
        // Collects up to three affiliates, one per SettingType. Guest and observer are loaded only
        // when the application can allow them.
        List<ContextualizedNodeAffiliate<NavigationApplicationSetting>> rawSettings
                = new ArrayList<ContextualizedNodeAffiliate<NavigationApplicationSetting>>();
        for (SettingType settingType : SettingType.values()) {
            String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(
                    application.getApplication(),
                    settingType);
            if ((application.getCanAllowGuest() || settingType != SettingType.GUEST) &&
                    (application.getCanAllowObserver() || settingType != SettingType.OBSERVER)) {
                ContextualizedNodeAffiliate<NavigationApplicationSetting> rawSetting = _appAffiliateManager
                    .loadContextualizedAffiliate(id, affiliateIdentifier, translateToAssociatedObjectType(type));
                // Settings with no affiliate at or above the node are skipped. If none is found,
                // null is returned and callers create the node records.
                if (null != rawSetting) {
                    rawSettings.add(rawSetting);
                }
            }
        }
        if (rawSettings.isEmpty()) {
            return null;
        }

        // get(type) picks this tool's type from the type-then-identifier grouping, and the inner
        // map is then keyed by application identifier.
        Map<String, ToolSettings> toolSettingsMap = ToolSettingsUtil
                .convertToToolSettings(rawSettings).get(type);

        if (!toolSettingsMap.isEmpty()) {
            return toolSettingsMap.get(application.getApplication());
        }

        return null;
    }

    private List<NavigationApplication> loadApplications(final Type type, final boolean excludeUnmodifiable)
            throws PersistenceException {
        LicenseManager licenseManager = LicenseManagerFactory.getInstance();
        // Without a matching license the tool type comes back empty rather than failing, so
        // callers see no tools of that type.
        if (type == Type.Organization &&
                !(licenseManager.isLicensed(LicenseComponent.ENTERPRISE_COMMUNITY) ||
                        licenseManager.isLicensed(LicenseComponent.ENTERPRISE_PORTAL) ||
                        licenseManager.isLicensed(LicenseComponent.STANDALONE_PORTAL))) {
            return Collections.emptyList();
        }

        if (type == Type.Course &&
                !(licenseManager.isLicensed(LicenseComponent.BASIC_LEARNING) ||
                        licenseManager.isLicensed(LicenseComponent.ENTERPRISE_LEARNING))) {
            return Collections.emptyList();
        }

        List<NavigationApplication> applications = new ArrayList<NavigationApplication>();
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        // Each type has its own loader category. Filter.ALL loads every application of that
        // category before the optional filtering below.
        switch (type) {
            case Course:
                applications.addAll(appLoader.loadByTypeAndFilter(NavigationApplicationDbLoader.Type.COURSE,
                        NavigationApplicationDbLoader.Filter.ALL));
                break;
            case Organization:
                applications.addAll(appLoader.loadByTypeAndFilter(NavigationApplicationDbLoader.Type.ORG,
                        NavigationApplicationDbLoader.Filter.ALL));
                break;
            case System:
                applications.addAll(appLoader.loadByTypeAndFilter(NavigationApplicationDbLoader.Type.SYSTEM,
                        NavigationApplicationDbLoader.Filter.ALL));
                break;
            case ContentHandler:
                // Content handlers are loaded elsewhere, so this method yields nothing for them.
                return Collections.emptyList();
            default:
                // do nothing
                break;
        }
        // The named item filter chain runs first, then filterUnmodifiables applies the portfolio
        // and admin rules.
        if (excludeUnmodifiable) { // filter out those that cannot be modified
            applications = ItemFilterManager.filterItems(
                    "blackboard.platform.navigationApplicationFilter", applications);
            applications = filterUnmodifiables(applications);
        }

        return applications;
    }

    private NavigationApplication loadApplication(final String application) throws PersistenceException,
            ToolSettingsException {
        // Used for system tools, where no type check applies. The two-argument overload adds the
        // type check.
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        NavigationApplication app = null;
        try {
            app = appLoader.loadByApplication(application);
        } catch (KeyNotFoundException e) {
            throw new ToolSettingsException(ErrorKey.NotFound, "Tool with the specified identifier ("
                    + application + ") is not found");
        }
        return app;
    }

    private NavigationApplication loadApplication(final String application, final Type type) throws PersistenceException,
            ToolSettingsException {
        // Content handlers are looked up by handle with their own loader, so this method rejects
        // them before any database access.
        if (type == Type.ContentHandler) {
            throw new IllegalArgumentException("Content handlers are not supported by this method");
        }
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        NavigationApplication app = null;
        try {
            app = appLoader.loadByApplication(application);
        } catch (KeyNotFoundException e) {
            throw new ToolSettingsException(ErrorKey.NotFound, "Tool with the specified identifier ("
                    + application + ") is not found");
        }
        // Rejects a tool that exists but does not support the requested Course, Organization or
        // System type.
        if (!isSupportedForType(app, type)) {
            throw new ToolSettingsException(ErrorKey.UnsupportedTypeForTool);
        }
        return app;
    }

    private List<NavigationApplication> filterUnmodifiables(final List<NavigationApplication> applications) {
        // Portfolio
        boolean isPortfolioAvailable = ContentSystemSettings.Tool.Portfolio.isAvailable();
        boolean modifiable = true;
        List<NavigationApplication> result = new ArrayList<NavigationApplication>(applications.size());
        for (NavigationApplication app : applications) {
            // A portfolio-dependent tool is kept only while portfolio is available. The admin tool
            // is never kept.
            modifiable = (isPortfolioAvailable || !PortfolioToolsUtil.isPortolioDependentCourseTools(app.getApplication()));
            // admin
            modifiable = modifiable && !app.getApplication().equals("admin");
            if (modifiable) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * With excludeUnmodifiable false, every handler of the current virtual installation is
     * returned. With true, only configurable handlers are returned, and for a course only those
     * the loader reports as system-available in it.
     */
    private List<ToolSettings> loadAllContentHandlerSettings(final boolean excludeUnmodifiable, final Course course)
            throws PersistenceException {
        List<ToolSettings> result = new ArrayList<ToolSettings>();
        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
        VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
        Set<Id> availableInCourse = null;
        // The course restriction applies only when excluding unmodifiable handlers. Other callers
        // pass a null course and get the unrestricted set.
        if (excludeUnmodifiable && null != course) {
            List<ContentHandler> availableContentHandlers = contentHandlerLoader
                    .loadSystemAvailableByCourse(course, null);
            if (!availableContentHandlers.isEmpty()) {
                availableInCourse = new HashSet<Id>(availableContentHandlers.size());
                for (ContentHandler contentHandler : availableContentHandlers) {
                    availableInCourse.add(contentHandler.getId());
                }
            }
        }
        try {
            List<ContentHandler> contentHandlers = contentHandlerLoader.loadAll(vi);
            for (ContentHandler contentHandler : contentHandlers) {
                if (!excludeUnmodifiable) {
                    result.add(new ToolSettings(contentHandler));
                } else if (isContentHandlerConfigurable(contentHandler) &&
                        (null == availableInCourse || availableInCourse.contains(contentHandler.getId()))) {
                    result.add(new ToolSettings(contentHandler));
                }
            }
        } catch (ValidationException e) {
            throw new PersistenceException(e);
        }
        return result;
    }

    private ToolSettings loadContentHandlerSystemSettings(final String handle)
            throws KeyNotFoundException, PersistenceException {
        // An unknown handle propagates from loadByHandle. No ToolSettingsException wraps it here.
        ContentHandler contentHandler = ContentHandlerDbLoader.Default.getInstance().loadByHandle(handle);
        ToolSettings settings = new ToolSettings(contentHandler);
        if (!isContentHandlerConfigurable(contentHandler)) {
            // The LockedOff value exists only in the returned object; the stored availability is
            // not changed.
            settings.getToolEnabledSetting().setAvailability(Availability.LockedOff);
        }
        return settings;
    }

    private List<ToolSettings> loadAllContentHandlerSettingsForNode(final Id nodeId,
                                                                    final boolean excludeUnmodifiable,
                                                                    final Course course,
                                                                    final boolean doHeavyLoad)
            throws PersistenceException {

        // The system-level list, filtered for the course when one is given, is the baseline for
        // the merge.
        List<ToolSettings> settingsList = loadAllContentHandlerSettings(excludeUnmodifiable, course);

        // no need to load node-based settings if we are at root
        if (!NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) &&
                NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            List<ContextualizedNodeAffiliate<ContentHandlerSetting>> rawNodeSettingsList = null;
            if (doHeavyLoad) {
                // Content handler affiliates are loaded with a null associated object type, so one
                // lookup serves both courses and organizations.
                rawNodeSettingsList  = _chAffiliateManager.loadHeavyContextualizedAffiliates(nodeId, null);
            } else {
                rawNodeSettingsList  = _chAffiliateManager.loadContextualizedAffiliates(nodeId, null);
            }

            // Keyed by handle. If two affiliates share a handle, the later one replaces the
            // earlier.
            Map<String, SettingsAttribute> nodeSettingsAttributeMap = new HashMap<String, SettingsAttribute>();
            for (ContextualizedNodeAffiliate<ContentHandlerSetting> rawSetting : rawNodeSettingsList) {
                Availability availability = ToolSettingsUtil
                                    .convertToContentHandlerAvailability(rawSetting);
                NodeAffiliateContext context = rawSetting.getContext();
                // The attribute records the node the affiliate came from, which can be an ancestor
                // of nodeId rather than nodeId itself.
                SettingsAttribute sa = new SettingsAttribute(availability, context.getNodeId());
                sa.setNode(rawSetting.getNode());
                sa.setNodeLockOverrideProfile(new NodeLockOverrideProfile(context));
                nodeSettingsAttributeMap.put(rawSetting.getNodeAffiliate().getHandle(), sa);
            }

            ArrayList<ToolSettings> applicableSettings = new ArrayList<ToolSettings>();
            for(ToolSettings systemSettings : settingsList) {
                String settingIdentifier = systemSettings.getIdentifier();
                // Each system handler is merged with its node attribute, or with a newly created
                // one when there is none.
                applicableSettings.add(reconcileContentHandlerSettings(
                        systemSettings,
                        nodeSettingsAttributeMap.get(settingIdentifier),
                        nodeId));

                // Removing matched handles leaves only node settings with no system entry, such as
                // handlers excluded as unmodifiable or not available in the course.
                nodeSettingsAttributeMap.remove(settingIdentifier);
            }

            // For a course, also include the remaining handlers whose node settings are overrides,
            // unless the associated course tool is unavailable.
            if (null != course) {
                ContentHandlerDbLoader chLoader = ContentHandlerDbLoader.Default.getInstance();
                for (Map.Entry<String, SettingsAttribute> entry : nodeSettingsAttributeMap.entrySet()) {
                    String settingIdentifier = entry.getKey();
                    SettingsAttribute setting = entry.getValue();

                    // Only overrides, or settings beneath one, are brought back. The handler is
                    // reloaded by handle because it is absent from settingsList.
                    if (setting.getNodeLockOverrideProfile().isOverrideOrDescendant()) {
                        ContentHandler ch = chLoader.loadByHandle(settingIdentifier);
                        String associatedToolIdentifier = ch.getApplication();
                        SettingsAttribute toolSettingsAttr = loadCourseToolSettingsAttribute(associatedToolIdentifier,
                                                                                             course.getId());
                        // A null attribute means the associated application is empty or available
                        // in the course. A non-null attribute that is not available keeps the
                        // handler out.
                        if (null == toolSettingsAttr || toolSettingsAttr.isAvailable()) {
                            applicableSettings.add(new ToolSettings(ch, setting));
                        }
                    }
                }
            }

            return applicableSettings;
        }

        // at root, everything is a parent
        return settingsList;
    }


    private ToolSettings reconcileContentHandlerSettings(final ToolSettings systemToolSetting,
                                                         final SettingsAttribute nodeSettingAttribute,
                                                         final Id nodeId)
            throws PersistenceException {

        SettingsAttribute settingAttribute = nodeSettingAttribute;
        // With no node affiliate, one is created from the system values, and the in-memory
        // attribute copies the system availability at nodeId.
        if (settingAttribute == null) {
            // create and save node settings
            healNodeSettings(systemToolSetting, nodeId);
            settingAttribute = new SettingsAttribute(systemToolSetting.getToolEnabledSetting().getAvailability(),
                                                     nodeId);
        }
        // Example: system availability locked and a node attribute with no override profile
        // returns the system settings. The same attribute with an override or descendant profile
        // returns settings built from the node attribute.
        if (systemToolSetting.getToolEnabledSetting().getAvailability().isLocked() &&
            !settingAttribute.getNodeLockOverrideProfile().isOverrideOrDescendant()) {
            return systemToolSetting;
        }
        return new ToolSettings(systemToolSetting.getContentHandler(),settingAttribute);
    }

    private ToolSettings loadContentHandlerSettings(final Id nodeId, final String handle)
            throws KeyNotFoundException, PersistenceException {
        // Also applies the LockedOff adjustment for handlers that are not configurable, before any
        // node merge.
        ToolSettings systemSettings = loadContentHandlerSystemSettings(handle);

        // no need to load node-based settings if we are at root
        if (!NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) &&
                NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {

            // load applicable node-based settings from the hierarchy
            ContextualizedNodeAffiliate<ContentHandlerSetting> nodeSetting = _chAffiliateManager
                            .loadContextualizedAffiliate(nodeId,
                                                         ContentHandlerSetting.generateAffiliateIdentifier(handle),
                                                         null);

            SettingsAttribute nodeContentHandlerEnabled = null;
            // A null nodeSetting stays null so reconcileContentHandlerSettings creates the node
            // record.
            if (nodeSetting != null) {
                Availability availability = ToolSettingsUtil
                                        .convertToContentHandlerAvailability(nodeSetting);
                NodeAffiliateContext context = nodeSetting.getContext();
                nodeContentHandlerEnabled = new SettingsAttribute(availability, context.getNodeId());
                nodeContentHandlerEnabled.setNodeLockOverrideProfile(new NodeLockOverrideProfile(context));
            }

            return reconcileContentHandlerSettings(systemSettings, nodeContentHandlerEnabled, nodeId);
        }

        // at root, everything is a parent
        return systemSettings;
    }

    /**
     * Loads the content handler settings of the given course.
     */
    private List<CourseToolSettings> loadAllCourseContentHandlerSettings(final Course course,
            final boolean availableOnly) throws PersistenceException {
        // The parent list comes from the course's primary node with unmodifiable handlers
        // excluded. The course is passed so override-only handlers can be added.
        List<ToolSettings> parentSettingsList = loadAllContentHandlerSettingsForNode(
                ToolSettingsUtil.getPrimaryNodeId(course, true), true, course, false /* doHeavyLoad */);
        List<CourseContentHandler> courseContentHandlers = CourseContentHandlersDbLoader.Default.getInstance()
            .loadByCourseId(course.getId());
        // Keyed by content handler Id, because parent settings are matched by the handler's Id
        // rather than its handle.
        HashMap<Id, CourseContentHandler> courseContentHandlerMap = new HashMap<Id, CourseContentHandler>();
        for (CourseContentHandler courseHandler : courseContentHandlers) {
            courseContentHandlerMap.put(courseHandler.getContentHandlerId(), courseHandler);
        }
        List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();
        for (ToolSettings parentSettings : parentSettingsList) {
            ContentHandler contentHandler = parentSettings.getContentHandler();
            // A handler without a course record makes createCourseContentHandlerSettings populate
            // the course's handler records and reload this one.
            CourseToolSettings settings = createCourseContentHandlerSettings(course,
                    courseContentHandlerMap.get(contentHandler.getId()),
                    parentSettings);
            // availableOnly checks the final enabled setting, which may come from the associated
            // application's course setting.
            if (availableOnly && !settings.getToolEnabledSetting().isAvailable()) {
                continue;
            }
            result.add(settings);
        }
        return result;
    }

    /**
     * Loads the settings of the content handler with the given handle in the given course.
     */
    private CourseToolSettings loadCourseContentHandlerSettings(final Course course, final String handle)
        throws PersistenceException {
        // Node merging happens at the course's primary node before the course-level record is
        // applied.
        ToolSettings parentSettings = loadContentHandlerSettings(ToolSettingsUtil.getPrimaryNodeId(course, true),
                handle);
        CourseContentHandler courseContentHandler = null;
        // A missing course record is not an error. The null is handled by
        // createCourseContentHandlerSettings.
        try {
            courseContentHandler = CourseContentHandlersDbLoader.Default.getInstance().loadByHandleAndCourseId(
                    handle,
                    course.getId());
        } catch (KeyNotFoundException ignore) {
        }
        return createCourseContentHandlerSettings(course, courseContentHandler, parentSettings);
    }

    /**
     * Checks run in order. An inactive plug-in or an unavailable proxy tool makes the handler
     * unconfigurable. A Basic LTI placement returns its placement availability at once and skips
     * the rest. Otherwise a disabled associated application, then the filter chain, decide.
     */
    private boolean isContentHandlerConfigurable(final ContentHandler contentHandler) throws PersistenceException {
        // Check to see if the content handler is not available due to some reason (e.g. deactivated plug-in or proxy-tool)
        if (Id.isValid(contentHandler.getPlugInId())) { // check if plug-in is activated or not
            PlugIn p = PlugInManagerFactory.getInstance().getPlugIn(contentHandler.getPlugInId());
            // A plug-in or proxy tool that loads as null does not block the handler, and the later
            // checks still run.
            if (p != null && !p.getStatus().equals(PlugIn.Status.AVAILABLE)) {
                return false;
            }
        } else if (Id.isValid(contentHandler.getProxyToolId())) {
            ProxyTool p = ProxyToolManagerFactory.getInstance().loadToolById(contentHandler.getProxyToolId());
            if (p != null && !ProxyToolUtil.getInstance().proxyToolAvailable(p)) {
                return false;
            }
        } else if (Id.isValid(contentHandler.getBasicLTIPlacementId())) {
            return contentHandler.isPlacementAvailable();
        }

        String app = contentHandler.getApplication();
        // A handler with no associated application skips this check and goes straight to the
        // filter chain.
        if (StringUtil.notEmpty(app)) {
            NavigationApplication na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(
                    app);
            if (na.isDisabled()) {
                return false;
            }
        }

        // Check to see if the content handler chain filter flag
        List<ContentHandler> chs = new ArrayList<ContentHandler>();
        chs.add(contentHandler);
        chs = ItemFilterManager.filterItems("blackboard.platform.contentHandlerFilter", chs);
        // A null or empty filter result means the chain removed the handler, so it is not
        // configurable.
        return chs != null && chs.size() != 0;
    }

    private void saveContentHandlerRootSetting(final String handle, final Availability availability)
            throws PersistenceException {
        // Only availability can be set for a content handler, so a null value leaves nothing to
        // save.
        if (null == availability) {
            throw new IllegalArgumentException("Valid availability value to set must be provided");
        }

        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
        ContentHandler contentHandler = contentHandlerLoader.loadByHandle(handle);
        Availability currentAvail = contentHandler.getAvailability();
        // Saving the current value does nothing: no overrides are cleared and nothing is
        // persisted.
        if (currentAvail != availability) {
            // Overrides beneath the root are cleared before the new availability is persisted, and
            // only when the hierarchy is available.
            if (NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
                // Since this is at the root, we clear any node-override for affectable children
                String affiliateIdentifier = ContentHandlerSetting.generateAffiliateIdentifier(handle);
                Id rootNodeId = NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId();
                _chAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(rootNodeId,
                                                                           affiliateIdentifier,
                                                                           null,
                                                                           false);
            }

            contentHandler.setAvailability(availability);
            try {
                ContentHandlerDbPersister.Default.getInstance().persist(contentHandler);
            } catch (ValidationException e) {
               throw new PersistenceException(e);
            }
        }
    }

    private void saveContentHandlerNodeSetting(final Id nodeId,
                                               final String handle,
                                               final Availability availability,
          final boolean isLockOverride) throws PersistenceException, ToolSettingsException {

        // Content handler node saves need availability, even though the public save accepts a null
        // enabled for applications.
        if (null == availability) {
            throw new IllegalArgumentException("Valid availability value to set must be provided");
        }

        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
        ContentHandler contentHandler = contentHandlerLoader.loadByHandle(handle);
        // if lock override is specified but not applicable to the configurability setting, we throw an exception
        if (isLockOverride && !isContentHandlerConfigurable(contentHandler)) {
            throw new ToolSettingsException(ErrorKey.CannotOverrideLockedSetting,
                    "Cannot override setting that is not meant to be configurable: [" + handle + "]");
        }
        try {
            // newSetting supplies the affiliate identifier and object type for the lookup. It is
            // the record saved when this node has no record of its own.
            ContentHandlerSetting newSetting = new ContentHandlerSetting(handle,
                                                                         null,
                                                                         availability);
            ContextualizedNodeAffiliate<ContentHandlerSetting> loadedContextualizedSetting = null;
            // An override uses the lock-insensitive loader from the Ex manager; an ordinary save
            // uses the plain contextualized load.
            if (isLockOverride) {
                loadedContextualizedSetting = _chAffiliateManagerEx.loadContextualizedAffiliateLockInsensitive
                                                        (nodeId,
                                                         newSetting.getAffiliateIdentifier(),
                                                         newSetting.getApplicableNodeObjectType());
            } else {
                loadedContextualizedSetting = _chAffiliateManager.loadContextualizedAffiliate
                                                        (nodeId,
                                                         newSetting.getAffiliateIdentifier(),
                                                         newSetting.getApplicableNodeObjectType());
            }

            // The loaded affiliate is reused only if its context node is nodeId itself. An
            // affiliate inherited from an ancestor is left alone, and a new one is saved at this
            // node.
            if (null != loadedContextualizedSetting &&
                loadedContextualizedSetting.getContext().getNodeId().equals(nodeId)) {
                ContentHandlerSetting loadedSetting = loadedContextualizedSetting.getNodeAffiliate();
                loadedSetting.setAvailability(availability);
                // The lock flag follows availability.isLocked(), and the override flag is passed
                // through to the manager.
                _chAffiliateManagerEx.save(loadedSetting,
                                           new LockProfile(availability.isLocked()),
                          nodeId,
                          isLockOverride);
            } else {
                _chAffiliateManagerEx.save(newSetting,
                                           new LockProfile(availability.isLocked()),
                        nodeId,
                        isLockOverride);
            }

            // clear the node lock overrides from the db
            _chAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId,
                                                                       newSetting.getAffiliateIdentifier(),
                                                                       null,
                                                                       false);
        } catch (InstitutionalHierarchyException e) {
            // Hierarchy errors from the load, save or clear are all reported as
            // CannotOverrideLockedSetting, with the original exception as cause.
            throw new ToolSettingsException(ErrorKey.CannotOverrideLockedSetting,
                    "Cannot override setting locked at higher level of hierarchy: [" + handle + "]", e);
        }
    }

    private CourseToolSettings createCourseToolSettings(final Course course,
                                                        final CourseNavigationApplication courseApp,
        final ToolSettings parentSettings) throws PersistenceException {
        CourseNavigationApplication retrievedCourseApp = courseApp;
        if (null == retrievedCourseApp) {
            // create the missing course application record, then load it
            healCourseToolSettings(course.getId(), parentSettings);
            // The record is reloaded after healing so the course settings reflect what is stored,
            // including values written before this call.
            retrievedCourseApp = CourseNavigationApplicationDbLoader.Default.getInstance()
                .loadByCourseIdAndApplication(course.getId(), parentSettings.getIdentifier());
        }
        // Each of the three settings is reconciled on its own. Example: parent guest is locked
        // with no override, and the course record allows guests; the parent guest setting is
        // returned.
        SettingsAttribute toolEnabledSetting = reconcileSettings(parentSettings.getToolEnabledSetting(),
                null != retrievedCourseApp
                        ? CourseToolSettings.translate(retrievedCourseApp.getIsEnabled())
                                : null);
        SettingsAttribute guestAllowedSetting = reconcileSettings(parentSettings.getGuestAllowedSetting(),
                null != retrievedCourseApp
                        ? CourseToolSettings.translate(retrievedCourseApp.getAllowGuests())
                                : null);
        SettingsAttribute observerAllowedSetting = reconcileSettings(parentSettings.getObserverAllowedSetting(),
                null != retrievedCourseApp
                        ? CourseToolSettings.translate(retrievedCourseApp.getAllowObservers())
                                : null);
        // The result carries the parent's application, the course record used, and the three
        // reconciled settings.
        return new CourseToolSettings(course,
                                                                   parentSettings.getApplication(),
                                                                   retrievedCourseApp,
                                                                   toolEnabledSetting,
                                                                   guestAllowedSetting,
                                                                   observerAllowedSetting);
    }

    private CourseToolSettings createCourseContentHandlerSettings(final Course course,
            final CourseContentHandler courseContentHandler, final ToolSettings parentSettings)
        throws PersistenceException {
        CourseContentHandler retrievedCourseContentHandler = courseContentHandler;
        if (null == courseContentHandler) {
            // Healing populates the course's content handler records as a whole, not just this
            // handle, and then this one is reloaded by handle.
            healCourseContentHandlerSettings(course);
            retrievedCourseContentHandler = CourseContentHandlersDbLoader.Default.getInstance()
                .loadByHandleAndCourseId(parentSettings.getIdentifier(), course.getId());
        }

        ContentHandler contentHandler = parentSettings.getContentHandler();

        // The associated application's course setting takes precedence when it is unavailable or
        // cannot be loaded. Only otherwise is the handler's own course flag reconciled with the
        // parent.
        SettingsAttribute toolEnabledSetting = loadCourseToolSettingsAttribute(contentHandler.getApplication(),
                                                                               course.getId());
        if (null == toolEnabledSetting) {
            toolEnabledSetting = reconcileSettings(parentSettings.getToolEnabledSetting(),
                                                   CourseToolSettings
                                                            .translate(retrievedCourseContentHandler.getIsAvailable()));
        }

        return new CourseToolSettings(course,
                                      contentHandler,
                                      retrievedCourseContentHandler,
                                      toolEnabledSetting);
        }

        private SettingsAttribute loadCourseToolSettingsAttribute(final String application,
                                                                  final Id courseId) throws PersistenceException {
            SettingsAttribute toolEnabledSetting = null;
            // Returns null when the handler has no associated application, or when that
            // application is available in the course.
            if (StringUtil.notEmpty(application)) {
                // content handler settings are limited by the corresponding course application setting
                try {
                    CourseToolSettings appSettings = loadCourseToolSettings(courseId,
                                                                            application,
                                                                            CourseToolType.Application);
                    // Only an unavailable application setting is returned, so an available
                    // application never overrides the handler's own value.
                    if (!appSettings.getToolEnabledSetting().isAvailable()) {
                        toolEnabledSetting = appSettings.getToolEnabledSetting();
                    }
                } catch (ToolSettingsException e) {
                    // the application declared by the content handler could not be loaded as a tool
                    toolEnabledSetting = new SettingsAttribute(Availability.LockedOff,
                                                               NodeManagerFactory.getHierarchyManager()
                                                                   .loadRootNode()
                                                                   .getNodeId());
                }
            }
            return toolEnabledSetting;
    }

    private ToolSettings createNodeToolSettings(final ToolSettings systemSettings, final ToolSettings nodeSettings,
                                                final Id nodeId)
        throws PersistenceException {

        ToolSettings retrievedNodeSettings = nodeSettings;
        if (nodeSettings == null) {
            // Creates the node records from the system values before building the in-memory node
            // view below.
            healNodeSettings(systemSettings, nodeId);
            // no node settings yet, so use the system's values at this node
            retrievedNodeSettings = new ToolSettings(systemSettings.getApplication(), systemSettings.getType(),
                                                     new SettingsAttribute((systemSettings.getToolEnabledSetting()).getAvailability(),
                                                                            nodeId),
                                                     new SettingsAttribute((systemSettings.getGuestAllowedSetting()).getAvailability(),
                                                                            nodeId),
                                                     new SettingsAttribute((systemSettings.getObserverAllowedSetting()).getAvailability(),
                                                         nodeId));
        }
        // Each setting is reconciled separately, so one setting can come from the system level
        // while another comes from the node.
        SettingsAttribute toolEnabledSetting = reconcileSettings(systemSettings.getToolEnabledSetting(),
                                                                 retrievedNodeSettings.getToolEnabledSetting());
        SettingsAttribute guestAllowedSetting = reconcileSettings(systemSettings.getGuestAllowedSetting(),
                                                                  retrievedNodeSettings.getGuestAllowedSetting());
        SettingsAttribute observerAllowedSetting = reconcileSettings(systemSettings.getObserverAllowedSetting(),
                                                                     retrievedNodeSettings.getObserverAllowedSetting());

        // The application and type always come from the system settings; only the three attributes
        // may come from the node.
        return new ToolSettings(systemSettings.getApplication(), systemSettings.getType(),
                                toolEnabledSetting, guestAllowedSetting, observerAllowedSetting);
    }

    private void healCourseContentHandlerSettings(final Course course) throws PersistenceException {
        // Delegates to the persister, which fills in the course's content handler records.
        CourseContentHandlersDbPersister.Default.getInstance().populateCourseContentHandlers(course);
    }

    private void healCourseToolSettings(final Id courseId, final ToolSettings parentSettings) {
        CourseNavigationApplication courseApp = new CourseNavigationApplication();
        courseApp.setApplication(parentSettings.getIdentifier());
        courseApp.setCourseId(courseId);
        // Starts the course record from the parent values as a course sees them, through
        // CourseSettingsAttribute.
        courseApp.setIsEnabled(
                new CourseSettingsAttribute(parentSettings.getToolEnabledSetting()).isAvailable());
        courseApp.setAllowGuests(
                new CourseSettingsAttribute(parentSettings.getGuestAllowedSetting()).isAvailable());
        courseApp.setAllowObservers(
                new CourseSettingsAttribute(parentSettings.getObserverAllowedSetting()).isAvailable());
        try {
            CourseNavigationApplicationDbPersister.Default.getInstance().persist(courseApp);
        } catch (ValidationException | PersistenceException e) {
            // An integrity-constraint violation is ignored without logging. Other failures are
            // logged and swallowed, and the caller then reloads the record.
            if (!DbUtil.isIntegrityConstraintViolation(e)) {
                LogServiceFactory.getInstance().logError("Error while persisting course application", e);
            }
        }
    }

    private void healNodeSettings(final ToolSettings systemSetting,
            final Id nodeId) throws PersistenceException {
        // A settings object with an application is a navigation tool and gets a bundle of
        // affiliates. Otherwise it is treated as a content handler with a single affiliate.
        if (systemSetting.getApplication() != null) {
            List<NavigationApplicationSetting> nodeSettings = ToolSettingsUtil
                    .buildToolSettingsBundle(systemSetting);
            for (NavigationApplicationSetting settings : nodeSettings) {
                _appAffiliateManager.introduceAffiliate(settings, nodeId);
            }
        } else {
            ContentHandlerSetting nodeSettings = ContentHandlerSetting.getInstance(systemSetting);
            _chAffiliateManager.introduceAffiliate(nodeSettings, nodeId);
        }
    }

    private SettingsAttribute reconcileSettings(final SettingsAttribute parentSetting,
            final SettingsAttribute childSetting) {
        // Example: a parent LockedOn-style locked value with a child lacking an override profile
        // returns the parent. An unlocked parent always lets the child value through.
        if (parentSetting.getAvailability().isLocked() &&
                !childSetting.getNodeLockOverrideProfile().isOverrideOrDescendant()) {
            return parentSetting;
        }
        return childSetting;
    }

    /*
     * Returns true if any of the given tool settings has the given setting type locked
     */
    private boolean nodeLockExistInToolSettings(final SettingType settingTypeToCheck,
                                                final List<ToolSettings> toolSettings) {
        // A null or empty list, as passed on the ordinary save path, yields false.
        if (CollectionUtils.notEmpty(toolSettings)) {
            for (ToolSettings parentSetting : toolSettings) {
                switch (settingTypeToCheck) {
                    case TOOL:
                        if (parentSetting.getToolEnabledSetting().isLocked()) {
                            return true;
                        }
                        break;
                    case GUEST:
                        // Guest and observer locks count only when that setting is applicable to
                        // the tool.
                        if (parentSetting.getGuestAllowedSetting().isApplicable() &&
                            parentSetting.getGuestAllowedSetting().isLocked()) {
                            return true;
                        }
                        break;
                    case OBSERVER:
                        if (parentSetting.getObserverAllowedSetting().isApplicable() &&
                            parentSetting.getObserverAllowedSetting().isLocked()) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private void validateForSave(final Boolean enabled, final Boolean guestAllowed, final Boolean observerAllowed,
        final ToolSettings parentSettings)
        throws ToolSettingsException {
        // canOverride also tells whether a name has already been written, so a comma goes before
        // every name but the first.
        boolean canOverride = true;
        StringBuilder lockedSettings = new StringBuilder();
        // Example: enabled given and locked, guest given and locked, observer not given. The
        // message reads "<identifier> [enabled,guest] setting(s) are locked...".
        if (null != enabled && parentSettings.getToolEnabledSetting().isLocked()) {
            lockedSettings.append("enabled");
            canOverride = false;
        }
        // A locked guest or observer setting that is not applicable to the tool never blocks the
        // save.
        if (null != guestAllowed && parentSettings.getGuestAllowedSetting().isApplicable()
                && parentSettings.getGuestAllowedSetting().isLocked()) {
            lockedSettings.append(canOverride ? "" : ",").append("guest");
            canOverride = false;
        }
        if (null != observerAllowed && parentSettings.getObserverAllowedSetting().isApplicable()
                && parentSettings.getObserverAllowedSetting().isLocked()) {
            lockedSettings.append(canOverride ? "" : ",").append("observer");
            canOverride = false;
        }
        if (!canOverride) {
            throw new ToolSettingsException(ErrorKey.CannotOverrideLockedSetting, parentSettings.getIdentifier() + " ["
                    + lockedSettings.toString() + "] setting(s) are locked at higher level therefore cannot be overridden.");
        }
    }

    /**
     * Saves a tool setting for a node. If the node already has its own setting, that one is updated;
     * otherwise the new setting is saved. Node lock overrides below the node are cleared afterwards.
     */
    private void saveToolNodeSetting(final String application, final Availability availability,
            final SettingType settingType, final Id nodeId, final boolean isCourse, final boolean isLockOverride)
    throws PersistenceException, ToolSettingsException {
        try {
            NavigationApplicationSetting newSetting =
                new NavigationApplicationSetting(application, settingType, availability, isCourse);

            ContextualizedNodeAffiliate<NavigationApplicationSetting> loadedContextualizedSetting = null;
            if (isLockOverride) {
                loadedContextualizedSetting = _appAffiliateManagerEx.loadContextualizedAffiliateLockInsensitive
                (nodeId,
                 newSetting.getAffiliateIdentifier(),
                 newSetting.getApplicableNodeObjectType());
            } else {
                loadedContextualizedSetting = _appAffiliateManager.loadContextualizedAffiliate
                (nodeId,
                 newSetting.getAffiliateIdentifier(),
                 newSetting.getApplicableNodeObjectType());
            }

            // The loaded affiliate is updated only when its context node is nodeId. One inherited
            // from an ancestor stays unchanged, and a new record is saved at this node.
            if (null != loadedContextualizedSetting &&
                loadedContextualizedSetting.getContext().getNodeId().equals(nodeId)) {
                NavigationApplicationSetting loadedSetting = loadedContextualizedSetting.getNodeAffiliate();
                loadedSetting.setEnabled(availability);
                // The lock flag is taken from availability.isLocked(), so saving a locked value
                // locks this node's record.
                _appAffiliateManagerEx.save(loadedSetting,
                              new LockProfile(availability.isLocked()),
                              nodeId,
                              isLockOverride);
            } else {
                _appAffiliateManagerEx.save(newSetting,
                        new LockProfile(availability.isLocked()),
                        nodeId,
                        isLockOverride);
            }

            // clear the node lock overrides from the db
            _appAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId,
                                                                        newSetting.getAffiliateIdentifier(),
                                                                        newSetting.getApplicableNodeObjectType(),
                                                                        false);
        } catch (InstitutionalHierarchyException e) {
            // Any hierarchy failure, from the load through the clear, is reported as
            // CannotOverrideLockedSetting.
            throw new ToolSettingsException(ErrorKey.CannotOverrideLockedSetting,
                    "Cannot override setting locked at higher level of hierarchy: [" + application + "]", e);
        }
    }

    private static boolean isSupportedForType(final NavigationApplication application, final Type type) {
        // ContentHandler falls to the default branch and is reported as unsupported.
        switch (type) {
            case Course:
                return application.isCourseTool();
            case Organization:
                return application.isOrgTool();
            case System:
                return application.isSystemTool();
            default:
                return false;
        }
    }

    private static AssociatedObjectType translateToAssociatedObjectType(final Type type) {
        // Every type other than Course maps to Organization, ContentHandler included. Content
        // handler calls pass null instead of using this.
        return type == Type.Course ? AssociatedObjectType.Course : AssociatedObjectType.Organization;
    }

    private static Type getToolSettingsType(final boolean isCourse) {
        // Maps a course to Course tools and an organization to Organization tools.
        return isCourse ? Type.Course : Type.Organization;
    }

    /*
     * @see blackboard.persist.navigation.ToolSettingsManager#clearToolSettingNodeLockOverride
     */
    @Override
    public void clearToolSettingNodeLockOverride(final Id nodeId,
                                                 final Type type,
                                                 final String identifier,
            final boolean clearAvailabilityOverride,
            final boolean clearGuestAllowedOverride,
            final boolean clearObserverAllowedOverride)
                    throws PersistenceException, ToolSettingsException {
        // The argument checks run before any hierarchy access.
        if (!Id.isValidPkId(nodeId)) {
            throw new IllegalArgumentException("Cannot clear node lock override settings for node with invalid nodeId: " + nodeId);
        }

        // Content handlers have only the availability setting, so for them
        // clearAvailabilityOverride must be true.
        if ((!clearAvailabilityOverride && !clearGuestAllowedOverride && !clearObserverAllowedOverride) ||
                (!clearAvailabilityOverride && type == Type.ContentHandler) ) {
            throw new IllegalArgumentException("Must specify at least one setting to clear");
        }

        if (Type.System == type) {
            throw new IllegalArgumentException("System type settings cannot be node locked, therefore, nothing to clear");
        }

        boolean isRootNode = NodeManagerFactory.getHierarchyManager().isRootNode(nodeId);
        if (!isRootNode &&
                !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable()) {
            throw new ToolSettingsException(new InstitutionalHierarchyException(
                    InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        // The root has no overrides to clear, so a root request fails with InvalidUseOfRootNode.
        if (isRootNode) {
            throw new ToolSettingsException("Node lock overrides cannot exist at the root node, therefore, nothing to clear",
                    new InstitutionalHierarchyException(
                    InstitutionalHierarchyException.ErrorKey.InvalidUseOfRootNode));
        }

        // The merged settings at the node show which settings currently carry an override. A tool
        // that has none is left untouched.
        ToolSettings toolSettings = loadToolSettings(nodeId, type, identifier);
        switch (type) {
            case Course:
            case Organization:
                for (SettingType settingType : SettingType.values()) {
                    switch (settingType) {
                        case TOOL:
                            // The continue skips this setting type when it was not requested or
                            // has no override at this node.
                            if (!clearAvailabilityOverride ||
                                !toolSettings.getToolEnabledSetting().getNodeLockOverrideProfile().isOverride()) {
                                continue;
                            }
                            break;
                        case GUEST:
                            if (!clearGuestAllowedOverride ||
                                !toolSettings.getGuestAllowedSetting().getNodeLockOverrideProfile().isOverride()) {
                                continue;
                            }
                            break;
                        case OBSERVER:
                            if (!clearObserverAllowedOverride ||
                                !toolSettings.getObserverAllowedSetting().getNodeLockOverrideProfile().isOverride()) {
                                continue;
                            }
                            break;
                        default:
                    }
                    String toolId = toolSettings.getApplication().getApplication();
                    String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(
                            toolId, settingType);
                    // Uses clearNodeLockOverride for this node and affiliate, not the
                    // hierarchy-wide variant used by the save paths.
                    _appAffiliateManagerEx.clearNodeLockOverride(nodeId,
                                                                 affiliateIdentifier,
                                                                 translateToAssociatedObjectType(type));
                }
                break;
            case ContentHandler:
                // Only the availability override exists for content handlers. The guest and
                // observer flags have no effect on this branch.
                if (toolSettings.getToolEnabledSetting().getNodeLockOverrideProfile().isOverride()) {
                    String toolId = toolSettings.getContentHandler().getHandle();
                    String affiliateIdentifier = ContentHandlerSetting.generateAffiliateIdentifier(toolId);
                    _chAffiliateManagerEx.clearNodeLockOverride(nodeId, affiliateIdentifier, null);
                }
                break;

            default:
        }
    }
}
