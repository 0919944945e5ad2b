/*
 * Builds the column mappings that tie Deployment fields to database columns, and keeps two
 * prebuilt maps. Both static maps are created when the class initializes, each by a fresh factory
 * instance calling buildMapping on a ReflectionObjectMap for Deployment. The persister map targets
 * deployment, while the loader map targets deployment_stats_vw and then gains two integer count
 * columns. Because buildMapping creates new mapping objects on every call, the two maps share no
 * mapping instances, and the getters hand the same two map objects to every caller.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingStrategy;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.workctx.WorkContext;

/**
 * Defines database mappings for Deployment information
 */
public class DeploymentMappingFactory implements MappingStrategy<DbObjectMap>
{
  /**
   * Built before LOADER_MAP because static fields initialize in declaration order; neither map
   * depends on the other.
   */
  private static final DbObjectMap PERSISTER_MAP = createPersisterMap();

  /**
   * Holds the same mappings as the persister map plus responseCount and recipientCount, which are
   * read from the stats view.
   */
  private static final DbObjectMap LOADER_MAP = createLoaderMap();

  /**
   * Adds every shared field-to-column mapping to the given map and returns that same map, not a
   * copy, so callers may use either their own reference or the return value. The static builders
   * call it once per freshly created map. Most entries pass INPUT for both uses; the id mapping is
   * the one exception, with OUTPUT and NONE.
   */
  @Override
  public DbObjectMap buildMapping(DbObjectMap dbObjectMap)
  {
    // already submitted message
    dbObjectMap.addMapping(new FormattedTextClobMapping(
        "alreadySubmittedFeedback", "already_submitted_msg",
        "already_submitted_tft", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // context id
    dbObjectMap.addMapping(new IdMapping("contextId",
        WorkContext.DATA_TYPE, "work_ctx_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    // parent deployment id
    dbObjectMap.addMapping(new IdMapping("parentDeploymentId",
        Deployment.DATA_TYPE, "parent_deployment_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    // course announcement subject
    dbObjectMap.addMapping(new StringMapping("courseAnnouncementSubject",
        "course_announce_subj", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));

    // course announcement body
    dbObjectMap.addMapping(new FormattedTextClobMapping("courseAnnouncement",
        "course_announce_msg", "course_announce_tft", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    // course announcement linked body
    dbObjectMap.addMapping(new StringMapping("courseAnnInstLinkMessage",
        "course_announce_link_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));

    // system announcement subject
    dbObjectMap.addMapping(new StringMapping("systemAnnouncementSubject",
        "system_announce_subj", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));

    // system announcement body
    dbObjectMap.addMapping(new FormattedTextClobMapping("systemAnnouncement",
        "system_announce_msg", "system_announce_tft", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    // system announcement linked body
    dbObjectMap.addMapping(new StringMapping("systemAnnInstLinkMessage",
        "system_announce_link_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false,
        true));

    // deployment collection key
    dbObjectMap.addMapping(new StringMapping("deploymentCollectionKey",
        "collection_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // email message
    dbObjectMap.addMapping(new ClobMapping("emailMessage",
        "email_announce_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // email subject
    dbObjectMap.addMapping(new StringMapping("emailSubject",
        "email_announce_subj", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // email from
    dbObjectMap.addMapping(new StringMapping("emailFrom",
        "email_announce_from", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // email announce linked message
    dbObjectMap.addMapping(new StringMapping("emailInstLinkMessage",
        "email_announce_link_msg", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // end date of message
    dbObjectMap.addMapping(new CalendarMapping("endDate", "end_date",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // deployment id
    dbObjectMap.addMapping(new IdMapping("id", Deployment.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // instrument type
    dbObjectMap.addMapping(new StringMapping("instrumentType",
        "instrument_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating anonymous or not
    dbObjectMap.addMapping(new BooleanMapping("isAnonymous", "is_anonymous",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating whether valid for course announcement
    dbObjectMap.addMapping(new BooleanMapping("isCourseAnnouncement",
        "is_course_announce", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating whether valid for email deployment
    dbObjectMap.addMapping(new BooleanMapping("isEmailDeployment",
        "is_email_deploy", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating whether to generate a report with a list of the
    // users who responded or not
    dbObjectMap.addMapping(new BooleanMapping("generateContextList",
        "create_ctxt_list", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating whether valid for permanent system announcement
    dbObjectMap.addMapping(new BooleanMapping("isPermanentSystemAnnouncement",
        "is_perm_system_announce", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating whether valid for permanent course announcement
    dbObjectMap.addMapping(new BooleanMapping("isPermanentCourseAnnouncement",
        "is_perm_course_announce", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // flag indicating whether valid for system announcement
    dbObjectMap.addMapping(new BooleanMapping("isSystemAnnouncement",
        "is_sys_announce", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // name of this deployment
    dbObjectMap.addMapping(new StringMapping("name", "name", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));

    // description of this deployment
    dbObjectMap.addMapping(new StringMapping("description", "description",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // not available message
    dbObjectMap.addMapping(new FormattedTextClobMapping(
        "notAvailableFeedback", "not_available_msg", "not_available_tft",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // submitted message
    dbObjectMap.addMapping(new FormattedTextClobMapping("submittedFeedback",
        "submitted_msg", "submitted_tft", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));

    // start date of message
    dbObjectMap.addMapping(new CalendarMapping("startDate", "start_date",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Scheduled start and end dates map to their own calendar columns, separate from start_date
    // and end_date above.
    dbObjectMap.addMapping(new CalendarMapping("scheduledStartDate",
        "scheduled_start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    dbObjectMap.addMapping(new CalendarMapping("scheduledEndDate",
        "scheduled_end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // status of this deployment
    dbObjectMap.addMapping(new JavaEnumMapping("status", "status",
            Mapping.Use.INPUT, Mapping.Use.INPUT, Deployment.Status.values()));
    // specifies if this deployment is course, org or user deployment
    dbObjectMap.addMapping(new BooleanMapping("courseDeployment",
        "course_deployment_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Organization and user deployment flags sit alongside courseDeployment, and each maps to an
    // indicator column of its own.
    dbObjectMap.addMapping(new BooleanMapping("orgDeployment",
        "org_deployment_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    dbObjectMap.addMapping(new BooleanMapping("userDeployment",
        "user_deployment_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Maps forUnavailableCourses to unavail_course_org_ind; field and column names differ, so
    // search by either one when tracing this value.
    dbObjectMap.addMapping(
        new BooleanMapping("forUnavailableCourses",
                           "unavail_course_org_ind",
                           Mapping.Use.INPUT,
                           Mapping.Use.INPUT,
                           false));
    // Report distribution flag; its start and end dates follow as calendar columns.
    dbObjectMap.addMapping(
        new BooleanMapping("reportDistributionEnabled",
                           "report_distrib_ind",
                           Mapping.Use.INPUT,
                           Mapping.Use.INPUT,
                           false));
    // Window bounds for report distribution, stored in report_distrib_start_date and
    // report_distrib_end_date.
    dbObjectMap.addMapping(
        new CalendarMapping("reportDistributionStartDate",
            "report_distrib_start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    dbObjectMap.addMapping(
        new CalendarMapping("reportDistributionEndDate",
            "report_distrib_end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // date object was modified
    dbObjectMap.addMapping(new DateModifiedMapping());
    // Returns the argument itself; createLoaderMap relies on this to keep adding mappings to the
    // same object.
    return dbObjectMap;
  }

  /**
   * Returns the shared persister map built at class initialization; every call yields the same
   * instance, so a change made through it would reach all users.
   */
  public static final DbObjectMap getPersisterMap()
  {
    return PERSISTER_MAP;
  }

  /**
   * Returns the shared loader map, also a single instance; it alone carries the two count
   * mappings.
   */
  public static final DbObjectMap getLoaderMap()
  {
    return LOADER_MAP;
  }

  /**
   * Maps Deployment to the deployment table with only the shared mappings.
   */
  private static final DbObjectMap createPersisterMap()
  {
    DbObjectMap dbObjectMap = new ReflectionObjectMap(Deployment.class,
        "deployment");
    // A throwaway factory instance is used only to call buildMapping; the factory keeps no state
    // of its own.
    return new DeploymentMappingFactory().buildMapping(dbObjectMap);
  }

  /**
   * Called once during static initialization, after createPersisterMap.
   */
  private static final DbObjectMap createLoaderMap()
  {
    // Loads from deployment_stats_vw, which must supply every shared deployment column as well as
    // the count columns.
    DbObjectMap dbObjectMap = new ReflectionObjectMap(Deployment.class,
        "deployment_stats_vw");

    // The reassignment is harmless, since buildMapping returns the same map it was given.
    dbObjectMap = new DeploymentMappingFactory().buildMapping(dbObjectMap);
    // Count columns are added after the shared ones and exist only in this loader map, not in the
    // persister map.
    dbObjectMap.addMapping(new IntegerMapping("responseCount",
        "response_count", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // recipientCount, like responseCount, is an integer column on the stats view.
    dbObjectMap.addMapping(new IntegerMapping("recipientCount",
        "recipient_count", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    return dbObjectMap;
  }
}
