/*
 * Implements Context by forwarding every method to the Context given to the constructor, adding no
 * state or logic of its own. Each method reaches the target through getDelegate() rather than the
 * field, so a subclass can override getDelegate to redirect all calls, or override single methods
 * to change just those. Reads and writes go straight to the delegate, so changes made through the
 * wrapper are seen by anyone else holding the delegate.
 */
package blackboard.platform.context.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.Context;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.session.BbSession;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.platform.workctx.WorkContextInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ContextWrapper implements Context {

	/**
	 * Fixed at construction and never replaced; there is no null check, so a null delegate fails
	 * with a NullPointerException on the first forwarded call.
	 */
	private final Context _delegate;

	public ContextWrapper(Context delegate) {
		_delegate = delegate;
	}
	
	/**
	 * Every forwarding method below goes through here, so overriding it changes where all of them
	 * go.
	 */
	protected Context getDelegate() {
		return _delegate;
	}
	
	@Override
	public Object getAttribute(String name) {
		// Reads the delegate's attribute store, so values set directly on the delegate are visible
		// here as well.
		return getDelegate().getAttribute(name);
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns the delegate's map exactly as given; no copy or wrapping happens here.
		return getDelegate().getAttributes();
	}

	@Override
	public String getBrowserLocale() {
		return getDelegate().getBrowserLocale();
	}

	@Override
	public Content getContent() {
		return getDelegate().getContent();
	}

	@Override
	public Content getAvailableContent() {
		return getDelegate().getAvailableContent();
	}

	@Override
	public Id getContentId() {
		return getDelegate().getContentId();
	}

	@Override
	public OverrideType getContextOverride() {
		return getDelegate().getContextOverride();
	}

	@Override
	public Course getCourse() {
		return getDelegate().getCourse();
	}

	@Override
	public Id getCourseId() {
		return getDelegate().getCourseId();
	}

	@Override
	public CourseMembership getCourseMembership() {
		return getDelegate().getCourseMembership();
	}

	@Override
	public Entitlements getEntitlements() {
		return getDelegate().getEntitlements();
	}

	@Override
	public Group getGroup() {
		return getDelegate().getGroup();
	}

	@Override
	public Id getGroupId() {
		return getDelegate().getGroupId();
	}

	@Override
	public GroupMembership getGroupMembership() {
		return getDelegate().getGroupMembership();
	}

	@Override
	public String getGuestSessionLocale() {
		return getDelegate().getGuestSessionLocale();
	}

	@Override
	public String getRequestParameter(String key) {
		return getDelegate().getRequestParameter(key);
	}

	@Override
	public Object getRequestAttribute(String name) {
		return getDelegate().getRequestAttribute(name);
	}

	@Override
	public String getHostName() {
		return getDelegate().getHostName();
	}

	@Override
	public String getRequestUrl() {
		return getDelegate().getRequestUrl();
	}

	@Override
	public HttpServletRequest getRequest() {
		return getDelegate().getRequest();
	}

	@Override
	public HttpSession getHttpSession() {
		return getDelegate().getHttpSession();
	}

	@Override
	public String getIPAddress() {
		return getDelegate().getIPAddress();
	}

	@Override
	public List<SecurityContext> getSecurityContexts() {
		return getDelegate().getSecurityContexts();
	}

	@Override
	public BbSession getSession() {
		return getDelegate().getSession();
	}

	@Override
	public User getUser() {
		return getDelegate().getUser();
	}

	@Override
	public Id getUserId() {
		return getDelegate().getUserId();
	}

	@Override
	public VirtualHost getVirtualHost() throws VirtualSystemException, PersistenceException {
		// Checked exceptions from the delegate propagate unchanged; the wrapper neither catches
		// nor wraps them.
		return getDelegate().getVirtualHost();
	}

	@Override
	public VirtualInstallation getVirtualInstallation()	throws VirtualSystemException, PersistenceException {
		return getDelegate().getVirtualInstallation();
	}

	@Override
	public boolean hasContentContext() {
		return getDelegate().hasContentContext();
	}

	@Override
	public boolean hasCourseContext() {
		return getDelegate().hasCourseContext();
	}

	@Override
	public boolean hasGroupContext() {
		return getDelegate().hasGroupContext();
	}

	@Override
	public boolean hasRequestContext() {
		return getDelegate().hasRequestContext();
	}

	@Override
	public boolean hasSystemContext() {
		return getDelegate().hasSystemContext();
	}

	@Override
	public boolean hasUserContext() {
		return getDelegate().hasUserContext();
	}

	@Override
	public Object removeAttribute(String name) {
		// Attribute changes land in the delegate, so a value set or removed here changes what
		// every holder of that delegate sees.
		return getDelegate().removeAttribute(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		getDelegate().setAttribute(name, value);
	}

	@Override
	public void setContextOverride(OverrideType override) {
		// The override is stored on the delegate, not on the wrapper.
		getDelegate().setContextOverride(override);
	}

	@Override
	public List<NavigationItem> getNavigationBridgeList() {
		return getDelegate().getNavigationBridgeList();
	}

	@Override
	public WorkContextInfo getWorkContext() {
		return getDelegate().getWorkContext();
	}

	@Override
	public Id getTabId() {
		return getDelegate().getTabId();
	}

	@Override
	public Id getTabTabGroupId() {
		return getDelegate().getTabTabGroupId();
	}

	@Override
	public String getLocale() {
		return getDelegate().getLocale();
	}

	@Override
	public AuditContainer getAuditContainer() {
		return getDelegate().getAuditContainer();
	}

	@Override
	public String getRequestId() {
		return getDelegate().getRequestId();
	}

	@Override
	public void registerTemporaryFile(File temp) {
		// The file is registered with the delegate, so it falls under the delegate's
		// purgeTemporaryFiles, which ContextManagerServerImpl calls when purging a thread context
		// that is this delegate.
		getDelegate().registerTemporaryFile(temp);
	}

	@Override
	public void purgeTemporaryFiles() {
		// Same effect as calling the delegate's purgeTemporaryFiles directly; the wrapper keeps no
		// file list of its own.
		getDelegate().purgeTemporaryFiles();
	}

	@Override
	public User getSessionUser() {
		return getDelegate().getSessionUser();
	}

	@Override
	public Id getServiceUserId() {
		return getDelegate().getServiceUserId();
	}

	@Override
	public User getServiceUser() {
		return getDelegate().getServiceUser();
	}

	@Override
	public boolean hasServiceUserContext() {
		return getDelegate().hasServiceUserContext();
	}

}
