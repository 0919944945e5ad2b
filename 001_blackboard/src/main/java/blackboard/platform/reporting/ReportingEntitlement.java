package blackboard.platform.reporting;

import blackboard.persist.Id;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.EntitlementDelegate;
import blackboard.platform.security.impl.ResolvableEntitlementDelegate;

/**
 * Entitlements for Reporting platform
 *
 */
public enum ReportingEntitlement implements IEntitlement
{

  // Report system entitlements
  ViewSystemReportDefs("system.admin.report.definition.VIEW", false),
  /**
   * Constants with a false flag carry fixed UIDs that are checked exactly as written.
   */
  CreateSystemReportDefs("system.admin.report.definition.CREATE", false),
  ModifySystemReportDefs("system.admin.report.definition.MODIFY", false),
  DeleteSystemReportDefs("system.admin.report.definition.DELETE", false),
  ModifySystemReportDefsProperties("system.admin.report.definition.properties.MODIFY", false),

  ViewSystemReports("system.statistics.report.VIEW", false),
  ExecuteUserActivityOverviewReport("user.activity.statistics.report.EXECUTE", false),

  ModifyReportSchedule("system.admin.report.schedule.MODIFY", false),

  // Report brand/skins entitlements
  ViewSystemBrands("system.admin.report.brand.VIEW", false),
  CreateSystemBrands("system.admin.report.brand.CREATE", false),
  ModifySystemBrands("system.admin.report.brand.MODIFY", false),
  DeleteSystemBrands("system.admin.report.brand.DELETE", false),
  ViewStoredReportsAdmin("system.report.VIEW", false),

  // for entitlements related to stored report instances and reports in general
  ExecuteReports("@X@reportDefEntitlement.context@X@.report.EXECUTE"),

  // stored reports, mostly context based
  CreateCourseStoredReports("@X@reportDefEntitlement.context@X@.report.CREATE"),
  /**
   * These work-context UIDs resolve from a different placeholder than ExecuteReports and
   * CreateCourseStoredReports, which use the report-definition context.
   */
  ViewStoredReports("@X@workContextEntitlement.context@X@.report.VIEW"),
  CreateStoredReports("@X@workContextEntitlement.context@X@.report.CREATE"),
  ModifyStoredReports("@X@workContextEntitlement.context@X@.report.MODIFY"),
  DeleteStoredReports("@X@workContextEntitlement.context@X@.report.DELETE"),
  ViewSecureStoredReports("@X@workContextEntitlement.context@X@.report.secure.VIEW"),
  ModifySecureStoredReports("@X@workContextEntitlement.context@X@.report.secure.MODIFY"),

  // Bundle entitlement
  ViewReportBundles("report.bundle.VIEW", false),
  CreateReportBundles("report.bundle.CREATE", false),
  ModifyReportBundles("report.bundle.MODIFY", false),
  DeleteReportBundles("report.bundle.DELETE", false),
  ExecuteReportBundles("report.bundle.EXECUTE", false);

  /** The entitlement delegate */
  private final ResolvableEntitlementDelegate _delegate;

  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }
 
  /** Constructor for entitlements that are resolved */
  private ReportingEntitlement(String entitlementUid)
  {
    // A UID given without a flag is marked for resolution, so every placeholder-style UID above
    // relies on this default.
    this(entitlementUid, true);
  }

  /**
   * Constructor with an explicit resolution flag.
   *
   * @param entitlementUid the entitlement uid, possibly containing placeholders to resolve
   * @param resolve whether this entitlement requires resolution
   */
  private ReportingEntitlement(String entitlementUid, boolean resolve)
  {
    // The resolve flag decides whether the delegate must fill in the @X@...@X@ placeholders;
    // constants passed false keep their UID literally.
    _delegate = new ResolvableEntitlementDelegate(entitlementUid, resolve);
  }

  /**
   * @param contextId
   *          Id of the context in which to check the entitlement
   * @return true if user is granted this entitlement in this context
   */
  public boolean isEntitledInContext(Id contextId)
  {
    // Uses the UID without a target, so any placeholders are resolved without target information.
    return SecurityUtil.userHasEntitlementInContext(_delegate.getEntitlementUid(), contextId);
  }

  /**
   * @param target
   *          Id of the target in which to check the entitlement
   * @param contextId
   *          Id of the context in which to check the entitlement
   * @return true if user is granted this entitlement in this context
   */
  public boolean isEntitledInContext(Id target, Id contextId)
  {
    // The UID is resolved against the target id, so the same constant can yield a different
    // entitlement string for each target before the context check.
    return SecurityUtil.userHasEntitlementInContext(_delegate.getEntitlementUid(target), contextId);
  }

  /**
   * Check whether the user has the associated entitlements in the given context
   *
   * @param contextId
   *          Id of the context in which to check the entitlement
   */
  public void checkEntitlementInContext(Id contextId)
  {
    // Unlike isEntitledInContext, this does not return a result; the outcome of a failed check is
    // left to SecurityUtil.
    SecurityUtil.checkEntitlementInContext(_delegate.getEntitlementUid(), contextId);
  }

}
