/*
 * Holds the manifest metadata read for one plug-in: context path, flags, dependencies, required
 * web services and entitlements, and exported packages. Most setters are package-private, so only
 * code in this package fills a manifest, while callers elsewhere read it through the getters. The
 * collections start empty, except for provided packages, which start null and get a logged default
 * on first read.
 */
package blackboard.platform.plugin;

import blackboard.platform.depend.Dependency;
import blackboard.platform.depend.MavenArtifactDependency;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the manifest metadata of a plug-in.
 */
public class PlugInManifest {
  private String _contextPath;
  private boolean _mandatory;
  private boolean _associatedSchema;
  private Set<Dependency> _dependencies = new HashSet<>();
  private Set<MavenArtifactDependency> _libraryDependencies = new HashSet<>();
  private List<String> _requiredWebservices = new ArrayList<>();
  private List<String> _requiredToolEntitlements = new ArrayList<>();
  private List<String> _requiredTicketEntitlements = new ArrayList<>();
  private List<String> _providedPackages;
  private boolean _requiresBeanInfo;
  private String _nameForLogging;
  /**
   * Starts true, so a manifest counts as valid for the running version until something sets it
   * false.
   */
  private boolean _validForRunningVersion = true;

  public boolean isValidForRunningVersion() {
    return _validForRunningVersion;
  }

  public void setValidForRunningVersion(boolean validForRunningVersion) {
    _validForRunningVersion = validForRunningVersion;
  }

  /**
   * Package-private, so only this package creates manifests; the assignment repeats Java's false
   * default.
   */
  PlugInManifest() {
    _mandatory = false;
  }

  void setNameForLogging(String nameforlogging) {
    _nameForLogging = nameforlogging;
  }

  public String getNameForLogging() { return _nameForLogging; }

  void setContextPath(String contextpath) {
    _contextPath = contextpath;
  }

  public String getContextPath() {
    return _contextPath;
  }

  public boolean isMandatory() {
    return _mandatory;
  }

  void setMandatory(boolean mandatory) {
    _mandatory = mandatory;
  }

  public boolean hasAssociatedSchema() {
    return _associatedSchema;
  }

  void setAssociatedSchema(boolean associatedSchema) {
    _associatedSchema = associatedSchema;
  }

  /**
   * Returns the live set, and there is no setter, so callers add dependencies to it in place; the
   * library set below works the same way.
   */
  public Set<Dependency> getDependencies() {
    return _dependencies;
  }

  public Set<MavenArtifactDependency> getLibraryDependencies() {
    return _libraryDependencies;
  }

  public List<String> getRequiredWebservices() {
    return _requiredWebservices;
  }

  void setRequiredWebservices(List<String> requiredWebservices) {
    this._requiredWebservices = requiredWebservices;
  }

  public List<String> getRequiredToolEntitlements() {
    return _requiredToolEntitlements;
  }

  void setRequiredToolEntitlements(List<String> requiredToolEntitlements) {
    _requiredToolEntitlements = requiredToolEntitlements;
  }

  public List<String> getRequiredTicketEntitlements() {
    return _requiredTicketEntitlements;
  }

  void setRequiredTicketEntitlements(List<String> requiredTicketEntitlements) {
    _requiredTicketEntitlements = requiredTicketEntitlements;
  }

  /**
   * Fills the list lazily on first read when none was declared. For example, a manifest named
   * bbgs-partner-cloud gets ["com.blackboard.partners"], and any other name, including null, gets
   * ["blackboard", "com.blackboard"]. The error is logged once, because the field is then
   * non-null.
   */
  public List<String> getProvidedPackages() {
    if(_providedPackages==null) {

      // The literal comes first in equals, so a null name safely reaches the else branch.
      if ("bbgs-partner-cloud".equals(_nameForLogging)) {
        LogServiceFactory.getInstance()
        .logError(_nameForLogging + ":" + (_contextPath == null ? "auto-context" : _contextPath) +
            " did not declare provided-packages in bb-manifest.xml - falling back to 'com.blackboard.partners'");
        _providedPackages = Lists.newArrayList("com.blackboard.partners");
      } else {
        // A null name is logged as noname and a null context path as auto-context.
        LogServiceFactory.getInstance()
            .logError((_nameForLogging == null ? "noname" : _nameForLogging) + ":" + (_contextPath == null ?
                "auto-context" : _contextPath) + " did not declare provided-packages in bb-manifest.xml - falling " +
                "back to 'blackboard', 'com.blackboard'");
        _providedPackages = Lists.newArrayList("blackboard", "com.blackboard");
      }
    }
    return _providedPackages;
  }

  /**
   * Setting null makes the next read fall back to the defaults and log again.
   */
  public void setProvidedPackages(List<String> providedPackages) {
    this._providedPackages = providedPackages;
  }

  public boolean isRequiresBeanInfo() {
    return _requiresBeanInfo;
  }

  public void setRequiresBeanInfo(boolean requiresBeanInfo) {
    _requiresBeanInfo = requiresBeanInfo;
  }
}
