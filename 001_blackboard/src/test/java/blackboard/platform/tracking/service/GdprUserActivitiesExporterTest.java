/*
 * Posts a tab visit for the administrator user, finds the GdprUserActivitiesExporter among the
 * registered GdprExporter extensions, and runs it into a JUnit temp folder. It then checks the two
 * CSV files the exporter writes. The tab is persisted first with a unique label. The exporter must
 * turn the tab's key in the event data into that label in the activity text.
 */
package blackboard.platform.tracking.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.persist.PkId;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.GdprExporter;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GdprUserActivitiesExporterTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void exportsTheUsersActivityAsCsv( @TempDir File dir ) throws Exception
  {
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );
    Tab tab = new Tab();
    tab.setLabel( "My Institution " + System.nanoTime() );
    TabDAO.get().persist( tab );
    TrackingEvent visit = new TrackingEvent();
    visit.setType( TrackingEvent.Type.TAB_ACCESS );
    visit.setUserId( admin.getId() );
    // The event's data is the tab's numeric key as text, taken from its PkId.
    visit.setData( String.valueOf( ( (PkId) tab.getId() ).getKey() ) );
    TrackingEventManagerFactory.getInstance().postTrackingEvent( visit );

    GdprExporter exporter = ExtensionRegistryFactory.getInstance()
        .<GdprExporter> getExtensions( GdprExporter.EXTENSION_POINT ).stream()
        .filter( e -> e instanceof GdprUserActivitiesExporter ).findFirst().get();
    exporter.execute( admin, dir );

    List<String> rows = Files.readAllLines( new File( dir, "activities_export.csv" ).toPath(), StandardCharsets.UTF_8 );
    assertEquals( "\"user\",\"activity\",\"time\"", rows.get( 0 ) );
    assertTrue( rows.stream().anyMatch( r -> r.contains( "\"User visited tab: " + tab.getLabel() + "\"" ) ) );
    List<String> count = Files.readAllLines( new File( dir, "activities_search.csv" ).toPath(), StandardCharsets.UTF_8 );
    // The search file's second line holds the count in quotes; it must equal the export's rows
    // minus the header, so 5 lines give a count of 4.
    assertEquals( rows.size() - 1, Integer.parseInt( count.get( 1 ).replace( "\"", "" ) ) );
  }
}
