package blackboard.platform.content;

import blackboard.data.content.ContentFile;
import blackboard.platform.filesystem.manager.UltraFileUsageManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.File;

/**
 * Helpers for the files attached to content items.
 */
public final class ContentFileHelper
{
  private ContentFileHelper()
  {
  }

  /**
   * Finds the folder that a package file (a zip unpacked on upload) was unpacked into, inside the
   * content item's folder: the file's name without its extension, or the name itself when the
   * upload kept no extension.
   *
   * @param contentDir the content item's folder
   * @param file the package file
   * @return the folder's name, relative to the content item's folder
   * @throws IllegalStateException when no such folder exists
   */
  public static String findPackageDirName(File contentDir, ContentFile file)
  {
    // Only the last path element is kept, so folders in the stored name are ignored.
    String name = new File(file.getName()).getName();
    int dot = name.lastIndexOf('.');
    // dot > 0 means a name such as ".data" is tried only whole; "unit1.zip" tries "unit1", then
    // "unit1.zip".
    String[] candidates = dot > 0 ? new String[] { name.substring(0, dot), name } : new String[] { name };
    for (String candidate : candidates)
    {
      if (new File(contentDir, candidate).isDirectory())
      {
        return candidate;
      }
    }
    throw new IllegalStateException("No unpacked folder of package " + name + " in " + contentDir);
  }

  /**
   * @param file a content file stored in the content system (its name is the file's content system
   *          id URL)
   * @param formatForDisplay true for a URL the browser may open (signed for the current user), false
   *          for the stored form
   * @return the file's URL
   */
  public static String getFileUrl(ContentFile file, boolean formatForDisplay) throws BbSecurityException
  {
    String url = file.getName();
    // Only the display form is signed, for the current user; the stored form is the plain name.
    return formatForDisplay ? UltraFileUsageManagerFactory.getInstance().signUrl(url) : url;
  }
}
