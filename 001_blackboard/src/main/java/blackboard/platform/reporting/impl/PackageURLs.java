package blackboard.platform.reporting.impl;

import blackboard.platform.reporting.util.ReportingPaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class path entries of a report package: its folder and every jar in its lib folder.
 */
public final class PackageURLs
{
  private PackageURLs()
  {
  }

  /**
   * @param packageName name of a report package
   * @return the package folder followed by the jars of its lib folder (sorted by name)
   */
  public static URL[] findPackageURLs( String packageName )
  {
    File dir = ReportingPaths.getReportDefRoot( packageName );
    List<URL> urls = new ArrayList<URL>();
    try
    {
      urls.add( dir.toURI().toURL() );
      // Only files ending in .jar count; a missing or unlistable lib folder gives null, leaving
      // the package folder alone.
      File[] jars = new File( dir, "lib" ).listFiles( ( d, name ) -> name.endsWith( ".jar" ) );
      if ( jars != null )
      {
        // Sorted so the class path order, and so which jar wins for a duplicate class, is the same
        // on every file system.
        Arrays.sort( jars );
        for ( File jar : jars )
        {
          urls.add( jar.toURI().toURL() );
        }
      }
    }
    catch ( MalformedURLException e )
    {
      throw new IllegalArgumentException( "Report package folder cannot be a class path entry: " + dir, e );
    }
    return urls.toArray( new URL[ urls.size() ] );
  }
}
