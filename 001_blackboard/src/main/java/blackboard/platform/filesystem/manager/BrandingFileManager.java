package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Concrete subclass of AbstractFileManager which is specialized to
 * manage branding directory components of the file structure. This class
 * manages the following structure:
 * <p>
 * <pre><code>
 * [branding-root]/[branding id]/
 * </code></pre>
 * </p>
 *
 */
@PublicAPI
public class BrandingFileManager extends AbstractFileManager
{
    /**
     * Builds an absolute URL path given the id of the branding.
     *
     * @param portalBrandingId Branding id
     *
     * @return The absolute URL path of the branding
     *
     * @throws FileSystemException If an error occurs while building the
     *                             file system path
     */
    @Override
    public String getWebRootDirectory(Id portalBrandingId)
        throws FileSystemException
    {
        // Gives "/branding/<external id>/", with a leading and a trailing slash. Any failure,
        // including a null id, becomes a FileSystemException.
        StringBuilder webBrandingDir = new StringBuilder();
        try
        {
            webBrandingDir.append('/');
            webBrandingDir.append("branding");
            webBrandingDir.append('/');
            webBrandingDir.append(portalBrandingId.toExternalString());
            webBrandingDir.append('/');
        }
        catch( Exception e )
        {
            String errMsg = buildMessage("filesys.err.dir.branding");
            throw new FileSystemException( errMsg, e );
        }
        return webBrandingDir.toString();
    }

    /**
     * Responsible for getting a <code>File</code> representation of the
     * location where the branding content is intended to be stored.
     *
     * @param portalBrandingId Branding Id
     *
     * @return The <code>File</code> representation of the branding root directory
     */
    @Override
    public File getRootDirectory(Id portalBrandingId)
        throws FileSystemException
    {
        // This path has no trailing slash. The local copy is prepared before the File is resolved,
        // so the returned directory reflects it.
        String path = "/branding/" + portalBrandingId.toExternalString();
        BrandingManager.Factory.getInstance().createALocalCopyIfNeeded(path, "");
        return getLocalFile(path);
    }

    /**
     * Retrieve the themes root directory for the installation.
     * @param isDefault whether it is in default or custom branding
     *
     * @return the themes root directory
     */
    @Deprecated
    public File getThemesDirectory(boolean isDefault)
        throws FileSystemException
    {
        try
        {
            // Default themes live under the Blackboard directory in docs/themes/; custom themes
            // live under the VI data directory in branding/themes/. The directory is created if
            // missing.
            File viDataDir = isDefault ? 
                ConfigurationServiceFactory.getInstance().getBlackboardDir() : 
                    FileSystemServiceFactory.getInstance().getVIDataDirectory();
            String path = isDefault ? "docs" : "branding";            
            path += File.separatorChar;            
            path += "themes" + File.separatorChar;
            File dir = new File(viDataDir, path);
            FileUtilEx.mkdirs(dir);
            return dir;
        }
        catch(Exception e)
        {
            String errMsg = buildMessage("filesys.err.dir.branding");
            throw new FileSystemException(errMsg , e );
        }
    }
    
    /**
     * Retrieve a specific theme directory based on external reference.
     * The directory is created if not present already.
     */
    public File getThemeDirectory(final String extRef, final boolean isDefault)  throws FileSystemException
    {
        try
        {
            // Runs the lookup and directory creation with this class's own permissions, whatever
            // the caller's are.
            return AccessController.doPrivileged(new PrivilegedAction<File>() 
            {   
                public File run()
                {
                     File fThemeDir = null;
                    if (isDefault)
                    {
                        fThemeDir = new File(getDefaultThemesDirectory(), extRef);
                    }
                    else
                    {
                        fThemeDir = getCustomThemeDirectory(extRef);
                    }
                    // The mkdirs result is not checked, so a directory that could not be created
                    // is still returned.
                    if ( !fThemeDir.exists() )
                     {
                         fThemeDir.mkdirs();
                     } 
                    return fThemeDir;  
                }
            });
        } 
        
        catch( Exception e )
        {
            String errMsg = buildMessage( "filesys.err.dir.theme" );
            throw new FileSystemException( errMsg, e );
        }
    }

     private File getDefaultThemesDirectory(){
        String path = "docs" + File.separatorChar + "themes" +  File.separatorChar;
         File dir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), path);
         FileUtilEx.mkdirs(dir);
         return dir;
    }

    private File getCustomThemeDirectory(String extRef){
    	// The local copy is prepared before the File is resolved and created.
    	String path = "/branding/themes/" + extRef;
    	BrandingManager.Factory.getInstance().createALocalCopyIfNeeded(path, "themes");
    	File fThemeDir = getLocalFile(path);
    	FileUtilEx.mkdirs(fThemeDir);
    	return fThemeDir;
    }


    /**
     * Retrieve the color palettes root directory for the installation.
     * @param isDefault whether it is in default or custom branding
    *
    * @return the color palettes root directory
    */
   @Deprecated
   public File getColorPalettesDirectory(boolean isDefault)
       throws FileSystemException
   {
       try
       {
           // Same layout as the themes directory, with "colorpalettes" in place of "themes".
           File viDataDir = isDefault ? 
                   ConfigurationServiceFactory.getInstance().getBlackboardDir() : 
                       FileSystemServiceFactory.getInstance().getVIDataDirectory();
           String path = isDefault ? "docs" : "branding";  
           path += File.separatorChar;
           path += "colorpalettes" + File.separatorChar;
           File dir = new File( viDataDir, path);
           FileUtilEx.mkdirs(dir);
           return dir;
       }
       catch( Exception e )
       {
           String errMsg = buildMessage( "filesys.err.dir.branding" );
           throw new FileSystemException( errMsg, e );
       }
   }
   
   /**
    * Retrieve a specific color palette directory based on external reference.
    * The directory is created if not present already.
    */
   public File getColorPaletteDirectory(final String extRef, final boolean isDefault)  throws FileSystemException
   {
       try
       {
           // The raw PrivilegedAction returns Object, hence the cast.
           return (File)AccessController.doPrivileged(new PrivilegedAction() 
           {   
               public File run()
               {
                    File fPaletteDir = null;
                   if (isDefault)
                   {
                       fPaletteDir = new File(getDefaultColorPalettesDirectory(), extRef);
                   }
                   else
                   {
                       fPaletteDir = getCustomColorPaletteDirectory(extRef);
                   }
                   if ( !fPaletteDir.exists() )
                    {
                        fPaletteDir.mkdirs();
                    } 
                   return fPaletteDir;  
               }
           });
       } 
       
       catch( Exception e )
       {
           String errMsg = buildMessage( "filesys.err.dir.branding" );
           throw new FileSystemException( errMsg, e );
       }
   }

    private File getDefaultColorPalettesDirectory(){
       String path = "docs" + File.separatorChar + "colorpalettes" +  File.separatorChar;
        File dir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), path);
        FileUtilEx.mkdirs(dir);
        return dir;
   }

    private File getCustomColorPaletteDirectory(String extRef){
    	String path = "/branding/colorpalettes/" + extRef;
    	BrandingManager.Factory.getInstance().createALocalCopyIfNeeded(path, "colorpalettes");
    	File fThemeDir = getLocalFile(path);
    	FileUtilEx.mkdirs(fThemeDir);
        return fThemeDir;
   }
    
    
    
   /**
    * Resolves <Blackboard dir>/webapps/content/branding/<customType>/<extRef>.
    */
   public File getLocalFile(final String customType, final String extRef)
   {
   	return new File(ConfigurationServiceFactory.getInstance().getBlackboardDir() + 
   			                  "/webapps/content/branding/" + customType, extRef);   	
   }

   /**
    * Callers pass paths such as "/branding/themes/x"; java.io.File joins a child that starts with
    * a slash onto the parent, giving <Blackboard dir>/webapps/content/branding/themes/x.
    */
   public File getLocalFile(final String path)
   {
	   return new File(ConfigurationServiceFactory.getInstance().getBlackboardDir() + 
	                                  "/webapps/content", path);
   }

    /**
     * Relative with no leading slash, e.g. "colorpalettes" gives
     * "webapps/content/branding/colorpalettes"; an empty type gives the base path.
     */
    public String getLocalRelativePathTo(final String customType)
    {
        String relativePath = "webapps/content/branding";
        if ( StringUtil.notEmpty(customType) )
        {
            return relativePath + "/" + customType;
        }

        return relativePath;    
    } 
}
