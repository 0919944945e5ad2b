/*
 * Packages an installed locale as a zip. copyLocaleToTemp copies the locale's files into a
 * temporary directory, buildManifest writes bb-lp-manifest.xml beside them, validateManifest reads
 * that file back through the package-definition parser, and createLPPackage zips the whole
 * temporary directory into a separate session folder. export runs these four steps in that order,
 * and each step relies on the files or fields that the earlier steps leave behind. The finished
 * zip stays on disk until deleteZippedFileFolder removes the folder that holds it.
 */
package blackboard.platform.intl.langpack;

import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.plugin.BadPackageDefException;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.zip.ZipUtil;
import blackboard.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Exporter class to export a language pack for the specified locale.
 *  
 *  
 */
public class LanguagePackExporter implements LanguagePackXmlDef
{

  /**
   * Root of the export tree: the locale folder and the manifest both go directly under it, and
   * createLPPackage zips its whole contents.
   */
  private final File _tempDirectory;
  private final String _localeToExport;
  private final BbLocale _bbLocale;
  /**
   * Set only after buildManifest, and only if the manifest file exists once it has been written.
   */
  private File _manifest;
  /**
   * Stays null until createLPPackage succeeds; deleteZippedFileFolder uses this to do nothing when
   * no zip was made.
   */
  private File _zippedFile;
  private File _tempLocaleDir;
  /**
   * Created lazily on the first createLPPackage call, then reused by later calls.
   */
  private File _tempSessionDir;

  /**
   * Constructor
   * 
   * @param locale
   * @throws Exception
   */
  public LanguagePackExporter(String locale) throws Exception
  {
    _localeToExport = locale;    
    // The temp directory is created before the locale lookup, so the constructor throws whatever
    // getLocale throws for an unknown code.
    _tempDirectory = LanguagePackUtil.createTempLocaleDir();
    LocaleManager lMgr = LocaleManagerFactory.getInstance();
    _bbLocale = lMgr.getLocale(_localeToExport);
  }

  /**
   * Copies the language pack folder to a temporary store.
   */
  public void copyLocaleToTemp() throws LanguagePackInstallationException
  {
    // The copy goes into a subfolder named by the locale code, so the zip holds, for example,
    // en_US/... next to the manifest at its root.
    _tempLocaleDir = new File(_tempDirectory, _localeToExport);
    FileUtilEx.mkdirs(_tempLocaleDir);    
    LanguagePackManager.getInstance().copyLocaleToTemp(_tempLocaleDir, _bbLocale); 
  }

  /**
   * Builds a Manifest file for the language pack.
   */
  public void buildManifest() throws IOException
  {
    File manifestFullPath = null;
    String lpVersion = "";
    
    manifestFullPath = new File(_tempDirectory, "bb-lp-manifest.xml");
    
    //create doc 
    Document doc = XmlUtil.buildDocument();
    
    // With no version set, the version element is still written, but empty.
    if(_bbLocale.getVersion() != null) {
      lpVersion = _bbLocale.getVersion().toString();
    }

    //create manifest node
    Element rootElement = XmlUtil.buildElement(doc, "manifest", "");
    doc.appendChild(rootElement);
    
    // create languagePack node
    Element childElementLanguagePack = XmlUtil.buildChildElement(doc, rootElement, 
        "languagepack", "");
    rootElement.appendChild(childElementLanguagePack);

    //add name element to languagePack node
    Element childElementName = XmlUtil.buildChildValueElement(doc, childElementLanguagePack, "name", 
        _bbLocale.getName());
    childElementLanguagePack.appendChild(childElementName);    

    // add locale element to languagePack node
    Element childElementLocale = XmlUtil.buildChildValueElement(doc, childElementLanguagePack, "locale", 
        _bbLocale.getLocale());
    childElementLanguagePack.appendChild(childElementLocale);
    
    Element childElementLeftToRight = XmlUtil.buildChildValueElement(doc, childElementLanguagePack, "leftToRight", 
        XmlUtil.writeBoolean(_bbLocale.getIsLeftToRight()));
    childElementLanguagePack.appendChild(childElementLeftToRight);
 
    // The description element is always written empty here.
    Element childElementDesc = XmlUtil.buildChildValueElement(doc, childElementLanguagePack, "description", "");
    childElementLanguagePack.appendChild(childElementDesc); 
    
    Element childElementVersion = XmlUtil.buildChildValueElement(doc, childElementLanguagePack, "version", 
        lpVersion);
    childElementLanguagePack.appendChild(childElementVersion); 
    
    Element childElementBbversion = XmlUtil.buildChildValueElement(doc, childElementLanguagePack, "bbversion", 
        _bbLocale.getBbVersion());
    childElementLanguagePack.appendChild(childElementBbversion);     

    Element childElementVendor = XmlUtil.buildChildElement(doc, childElementLanguagePack, "vendor", "");
    childElementLanguagePack.appendChild(childElementVendor);      
    
    Element childElementVendorId = XmlUtil.buildChildValueElement(doc, childElementVendor, "id", 
        _bbLocale.getVendorId());
    childElementVendor.appendChild(childElementVendorId); 
    
    Element childElementVendorName = XmlUtil.buildChildValueElement(doc, childElementVendor, "name", 
        _bbLocale.getVendorName());
    childElementVendor.appendChild(childElementVendorName); 
        
    Element childElementVendorUrl = XmlUtil.buildChildValueElement(doc, childElementVendor, "url", 
        _bbLocale.getVendorURL());
    childElementVendor.appendChild(childElementVendorUrl);
    
    Element childElementVendorDesc = XmlUtil.buildChildValueElement(doc, childElementVendor, "description", 
        _bbLocale.getVendorDescription());
    childElementVendor.appendChild(childElementVendorDesc);       
    
    // calendar_type is written only when the locale has a calendar type, and it is appended under
    // the languagepack node.
    if(_bbLocale.getCalendarType() != null) {
      Element childElementCalendarType = XmlUtil.buildChildValueElement(doc, childElementVendor, 
          "calendar_type", _bbLocale.getCalendarType().getFieldName());
      childElementLanguagePack.appendChild(childElementCalendarType);
    }

    XmlUtil.createFileFromDoc(manifestFullPath.getAbsolutePath(), doc); 
    // The path is rebuilt from the directory and recorded only if the file is now on disk.
    setManifest (_tempDirectory);    
  }

  /**
   * Validates the manifest by trying to load and parse it
   *
   */
  protected void validateManifest() throws BadPackageDefException
  {
      // The manifest is found by the same fixed name that buildManifest uses; if it is missing,
      // the error is rethrown as BadPackageDefException.
      File manifestFile = new File(_tempDirectory, "bb-lp-manifest.xml");
      InputStream is = null;

      try {
          is = new BufferedInputStream(new FileInputStream(manifestFile));
          LanguagePackUtil.readPackageDef(is);
      }
      catch(FileNotFoundException fnfe) {
          throw new BadPackageDefException("Error validating manifest: " + fnfe.getMessage(), fnfe);
      }
      finally {
          // Closing the stream in finally releases the file whether parsing succeeds or throws.
          IOUtil.silentClose(is);
      }
  }

  /**
   * Creates the language pack package.
   * 
   * @throws IOException
   */
  protected void createLPPackage() throws IOException
  {
    try {
      if(null == _tempSessionDir) { 
        // setTempSessionDir adds an "exportLocale" subfolder, so the zip ends up at <unique temp
        // dir>/exportLocale/<locale>.zip.
        setTempSessionDir( FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory());
      }
    }
    catch (FileSystemException e) {
      // A FileSystemException is turned into an IOException so that callers handle a single
      // exception type; only its message is kept.
      throw new IOException("Error creating temp directory:" + e.getMessage());
    }  
    File zipFile = new File(_tempSessionDir, _localeToExport + ".zip");
    ZipUtil.Default.zip(zipFile, _tempDirectory, true, true);    
    _zippedFile = zipFile;    
  }

  /*
   * Exports a Language pack
   */
  public void export() throws Exception
  {
    copyLocaleToTemp();
    buildManifest();
    validateManifest();
    createLPPackage();
  }

  public File getZippedFile()
  {
    return _zippedFile;
  }

  protected File getManifest ()
  {
    return _manifest;
  }

  private void setManifest (File tempDir)
  {
    File xmlFile = new File(tempDir, "bb-lp-manifest.xml");
    if (xmlFile.exists()) {
      _manifest = xmlFile.getAbsoluteFile();
    }
  }
  
  protected File getTempLocaleDir()
  {
    return _tempLocaleDir;
  }  

  protected File getTempDirectory()
  {
    return _tempDirectory;
  }
  
  protected void setTempSessionDir(File directory)
  {
    _tempSessionDir = new File (directory, "exportLocale");
  }
  
  /**
   * The static form accepts null, so cleanup can run even when creating the exporter failed.
   */
  public static void deleteZippedFileFolder(LanguagePackExporter e)
  {
    if (null != e) {
      e.deleteZippedFileFolder();
    }
  }
  
  private void deleteZippedFileFolder()
  {
    if (_zippedFile == null)
      return;
    
    // Deletes the whole folder that contains the zip, not just the zip file; _tempDirectory is not
    // removed here.
    FileUtil.delete(_zippedFile.getParentFile());
  }
  
}
