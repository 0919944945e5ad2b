package blackboard.platform.tracking.service;

import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.GdprExportException;
import blackboard.platform.GdprExporter;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbLoader;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.util.CsvExporter;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Exporter for user activities
 * <p>
 * The following csv files will be generated: 1. activities_search.csv contains count of user
 * activities, 2. activities_export.csv contains user activity data
 */

public class GdprUserActivitiesExporter implements GdprExporter
{
  static final String OUTPUT_CSV_PREFIX = "activities";
  static final String CS_MOVE = "CS_MOVE_UTILITY_EXECUTED";

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.GdprExporter#execute(blackboard.data.user.User, java.io.File)
   */
  @Override
  public void execute(User user, File rootFolder) throws GdprExportException
  {
    LogService logService = LogServiceFactory.getInstance();
    File searchFile = new File(rootFolder, OUTPUT_CSV_PREFIX + "_search.csv");
    File exportFile = new File(rootFolder, OUTPUT_CSV_PREFIX + "_export.csv");
    // Both files share one CSV format: UTF-8, comma separator, double-quote quoting, backslash
    // escape, LF line end.
    CsvExporter csvExporterForSearch = new CsvExporter(searchFile, "UTF-8", ',', '"', '\\', "\n");
    CsvExporter csvExporterForExport = new CsvExporter(exportFile, "UTF-8", ',', '"', '\\', "\n");
    Connection conn = null;
    DataList<TrackingEvent> trackingEventList = null;
    try
    {
      // lets get the event type as map key and its processor as value
      Map<TrackingEvent.Type, EventDataProcessor> processors = getEventProcessors(user.getUserName());

      // create the csv/ empty file if not exist
      FileUtil.createNewFile(searchFile, false);
      FileUtil.createNewFile(exportFile, false);

      // write the heads
      csvExporterForSearch.write("count of activities");
      csvExporterForExport.write("user", "activity", "time");

      // load the tracking event for the user
      conn = ConnectionManager.getDefaultConnection();
      // The event count goes to the search file before any export row, so it reflects every loaded
      // event, including ones whose text comes out empty.
      trackingEventList = TrackingEventDbLoader.Default.getInstance().loadByUserId(user.getId(), conn);

      // write the size of the list on search file
      csvExporterForSearch.write(String.valueOf(trackingEventList.size()));

      // write the activity name and time on export file
      for (int i = 0; i < trackingEventList.size(); i++)
      {
        TrackingEvent te = trackingEventList.get(i);
        // A type without an entry in the processor map yields a null processor, so this call
        // throws for such events.
        csvExporterForExport.write(user.getUserName(), processors.get(te.getType()).process(te),
            te.getTimestamp().toInstant().toString());
      }
    }
    catch (IOException | PersistenceException | ConnectionNotAvailableException e)
    {
      logService.logError("Error occurred extracting activities information.", e);
      throw new GdprExportException(e);
    }
    finally
    {
      // Both writers, the connection and the list are closed here on success and failure; conn and
      // the list may still be null if loading failed early.
      csvExporterForSearch.close();
      csvExporterForExport.close();
      ConnectionManager.releaseDefaultConnection(conn);
      if (trackingEventList != null)
      {
        trackingEventList.close();
      }
    }
  }

  /**
   * Get the event processors for filtering the data based on event type.
   * <p>
   * We are having multi level generic processor to extract some meaningful information from the
   * data based on different event type. Otherwise the raw data will not be useful for non technical
   * user.
   */
  private Map<TrackingEvent.Type, EventDataProcessor> getEventProcessors(String userName)
  {
    Map<TrackingEvent.Type, EventDataProcessor> map = new HashMap<TrackingEvent.Type, EventDataProcessor>();
    map.put(TrackingEvent.Type.PAGE_ACCESS, event -> {
      String data = event.getData();
      // CS_MOVE data passes through unprefixed so the utility marker stays recognizable in the
      // export.
      return CS_MOVE.equals(data) ? data : "User accessed page: " + data;
    });
    map.put(TrackingEvent.Type.MODULE_ACCESS, new ModuleDataProcessor());
    map.put(TrackingEvent.Type.TAB_ACCESS, new TabDataProcessor());
    map.put(TrackingEvent.Type.LOGIN_ATTEMPT,
        event -> event.getStatus() == TrackingEvent.Status.SUCCESS ? event.getData() : "Login failed");
    map.put(TrackingEvent.Type.LOGOUT, event -> event.getData());
    map.put(TrackingEvent.Type.SESSION_TIMEOUT, event -> "Session timed out");
    map.put(TrackingEvent.Type.COURSE_ACCESS, event -> {
      String data = event.getData();
      return CS_MOVE.equals(data) ? data : "User accessed course page: " + data;
    });
    map.put(TrackingEvent.Type.CONTENT_ACCESS, new ContentDataProcessor());
    // Uses the exporting user's name, captured when the map is built, not any data from the event.
    map.put(TrackingEvent.Type.START_IMPERSONATION, event -> "User " + userName + " impersonation started");
    return map;
  }

  /**
   * interface for the generic event data processor
   */
  private interface EventDataProcessor
  {
    String process(TrackingEvent event) throws PersistenceException;
  }

  /**
   * module data processor for {@link TrackingEvent.Type#MODULE_ACCESS} event
   */
  private class ModuleDataProcessor implements EventDataProcessor
  {
    private HashMap<Id, String> moduleTitlesByPK = new HashMap<Id, String>();
    @Override
    public String process(TrackingEvent event) throws PersistenceException
    {
      Id moduleId = PkId.generateId(Module.DATA_TYPE, event.getData());
      // Titles are cached per module id, so repeated accesses to the same module cost one lookup;
      // a missing module or blank title is cached as "" too.
      String title = moduleTitlesByPK.computeIfAbsent(moduleId, ExceptionUtil.uncheckedMapper(pkId -> {
        Module module = ModuleDbLoader.Default.getInstance().loadById(pkId);
        if (module != null && StringUtil.notEmpty(module.getTitle())) {
          return module.getTitle();
        }
        return "";
      }));
      // An empty title produces an empty activity cell rather than a partial sentence.
      return StringUtil.notEmpty(title) ? "User viewed portal module: " + title : "";
    }
  }

  /**
   * tab data processor for {@link TrackingEvent.Type#TAB_ACCESS} event
   */
  private class TabDataProcessor implements EventDataProcessor
  {
    private HashMap<Id, String> tabLablesByPK = new HashMap<Id, String>();

    @Override
    public String process(TrackingEvent event) throws PersistenceException
    {
      Id tabId = PkId.generateId(Tab.DATA_TYPE, event.getData());
      // Labels are cached per tab id; a missing tab or blank label is cached as "" and never
      // reloaded during this export.
      String label = tabLablesByPK.computeIfAbsent(tabId, ExceptionUtil.uncheckedMapper(pkId -> {
        Tab tab = TabDAO.get().loadById(pkId);
        if (tab != null && StringUtil.notEmpty(tab.getLabel())) {
          return tab.getLabel();
        }
        return "";
      }));
      return StringUtil.notEmpty(label) ? "User visited tab: " + label : "";
    }
  }

  /**
   * content data processor for {@link TrackingEvent.Type#CONTENT_ACCESS} event
   */
  private class ContentDataProcessor implements EventDataProcessor
  {

    @Override
    public String process(TrackingEvent trackingEvent)
    {
      String result = "";
      String data = trackingEvent.getData();
      try
      {
        // Data that is not JSON falls to the catch and is written raw after the prefix.
        JSONObject jsonObject = JSONObject.fromObject(data);
        if (jsonObject != null)
        {
          result = "User accessed content: " + jsonObject.getString("title");
        }
      }
      catch (JSONException ex)
      {
        result = "User accessed content: " + data;
      }
      finally
      {
        // Covers any path that leaves the result empty, so every content event gets at least the
        // raw data.
        if (StringUtil.isEmpty(result))
        {
          result = "User accessed content: " + data;
        }
      }
      return result;
    }

  }
}
