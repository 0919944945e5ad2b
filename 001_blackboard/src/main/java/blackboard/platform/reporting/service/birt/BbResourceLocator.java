/*
 * Resolves resource names for BIRT by first looking for a regular file of that name relative to a
 * root folder and returning its file URL. It falls back to the inherited DefaultResourceLocator
 * lookup when the name is null, no such file exists or the URL cannot be formed. Both findResource
 * overloads share the same root lookup.
 */
package blackboard.platform.reporting.service.birt;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.eclipse.birt.report.model.api.DefaultResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * Finds the resources of report designs (libraries, images, message files) under the report
 * definitions root first, then where BIRT looks by default.
 */
public class BbResourceLocator extends DefaultResourceLocator
{
  private final File _root;

  public BbResourceLocator( String rootPath )
  {
    _root = new File( rootPath );
  }

  @Override
  public URL findResource( ModuleHandle moduleHandle, String fileName, int type )
  {
    URL url = findUnderRoot( fileName );
    return url != null ? url : super.findResource( moduleHandle, fileName, type );
  }

  @Override
  @SuppressWarnings( "rawtypes" )
  public URL findResource( ModuleHandle moduleHandle, String fileName, int type, Map appContext )
  {
    URL url = findUnderRoot( fileName );
    return url != null ? url : super.findResource( moduleHandle, fileName, type, appContext );
  }

  private URL findUnderRoot( String fileName )
  {
    if ( fileName == null )
    {
      return null;
    }
    File file = new File( _root, fileName );
    // Directories and missing paths do not count; only an existing regular file is returned.
    if ( !file.isFile() )
    {
      return null;
    }
    try
    {
      return file.toURI().toURL();
    }
    catch ( MalformedURLException e )
    {
      return null;
    }
  }
}
