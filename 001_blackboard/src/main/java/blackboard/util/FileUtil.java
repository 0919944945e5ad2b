package blackboard.util;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * File helpers: properties files, whole-file text, recursive listing, deleting and recycling.
 */
public final class FileUtil
{
  private FileUtil()
  {
  }

  /**
   * Loads a properties file.
   *
   * @throws InitializationException when the file cannot be read
   */
  public static Properties loadPropertiesFromFile(File file) throws InitializationException
  {
    // try-with-resources closes the stream, since loadPropertiesFromStream leaves closing to its
    // caller.
    try (InputStream in = new FileInputStream(file))
    {
      return loadPropertiesFromStream(in);
    }
    catch (IOException e)
    {
      throw new InitializationException("Unable to read properties file " + file.getAbsolutePath(), e);
    }
  }

  /**
   * Loads properties from a stream, which the caller closes.
   *
   * @throws IOException when the stream is null or cannot be read
   */
  public static Properties loadPropertiesFromStream(InputStream in) throws IOException
  {
    if (in == null)
    {
      // A null stream becomes an IOException instead of a NullPointerException from load, so
      // callers handle it like a read error.
      throw new IOException("No properties stream");
    }
    Properties props = new Properties();
    props.load(in);
    return props;
  }

  /**
   * Adds the properties of a file to existing properties.
   *
   * @param concatenate when true, a key that already has a value gets the file's value appended
   *          after a comma; when false the file's value replaces it
   * @throws InitializationException when the file cannot be read
   */
  public static void addPropertiesFromFile(Properties target, File file, boolean concatenate)
      throws InitializationException
  {
    Properties added = loadPropertiesFromFile(file);
    for (String key : added.stringPropertyNames())
    {
      String value = added.getProperty(key);
      String existing = target.getProperty(key);
      // An empty existing value is replaced rather than turned into ",value"; existing "a" and
      // file value "b" give "a,b".
      if (concatenate && StringUtil.notEmpty(existing))
      {
        target.setProperty(key, existing + "," + value);
      }
      else
      {
        target.setProperty(key, value);
      }
    }
  }

  /**
   * @return the whole file as UTF-8 text
   */
  public static String readStringFromFile(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Writes the text to the file as UTF-8, replacing its content and creating missing parent
   * folders.
   */
  public static void writeStringToFile(String text, File file) throws IOException
  {
    // The absolute form gives a bare name like "x.txt" a parent (the working folder), where
    // getParentFile would return null.
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null)
    {
      FileUtilEx.mkdirs(parent);
    }
    // Without options Files.write creates the file or truncates it.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Filters an uploaded text file whose type is configured to be filtered (HTML, SVG...): the
   * unsafe markup (scripts, event handlers, javascript: links...) is dropped and only safe HTML
   * is kept ({@link XSSUtil#filterHtml(String)}). The file is rewritten only when filtering changed
   * its text.
   *
   * @return true when the file was changed
   */
  public static boolean xssFilterFile(File file) throws IOException
  {
    String original = readStringFromFile(file);
    String filtered = XSSUtil.filterHtml(original);
    // An unchanged file is not rewritten, so it keeps its time stamp.
    if (original.equals(filtered))
    {
      return false;
    }
    writeStringToFile(filtered, file);
    return true;
  }

  /**
   * Creates an empty file if none exists at the path.
   *
   * @param createParents when true, missing parent folders are created first
   * @return true when the file was created, false when it already existed
   */
  public static boolean createNewFile(File file, boolean createParents) throws IOException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    if (createParents && parent != null)
    {
      FileUtilEx.mkdirs(parent);
    }
    // Atomic: returns false when the file exists; without createParents a missing parent folder
    // makes it throw.
    return file.createNewFile();
  }

  /**
   * @return the extension of the file's name with its leading dot (".header" for "a_b.header"), or
   *         "" when there is none
   */
  public static String getFileExtension(File file)
  {
    String ext = file == null ? "" : getFileExtension(file.getName());
    // An empty extension stays "" rather than becoming ".".
    return ext.isEmpty() ? "" : "." + ext;
  }

  /**
   * @return the extension of the file name after the last dot (without the dot), or "" when there
   *         is none
   */
  public static String getFileExtension(String fileName)
  {
    if (fileName == null)
    {
      return "";
    }
    // A dot in a folder name is no extension: "a.d/file" gives "", "file." gives "" and ".bashrc"
    // gives "bashrc".
    int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    int dot = fileName.lastIndexOf('.');
    return dot > slash ? fileName.substring(dot + 1) : "";
  }

  /**
   * @return the paths of all files (not folders) below the folder, at any depth; empty when the
   *         folder does not exist
   */
  public static String[] getDeepDirectoryListing(File dir)
  {
    List<String> result = new ArrayList<>();
    collect(dir, result);
    return result.toArray(new String[result.size()]);
  }

  private static void collect(File dir, List<String> result)
  {
    File[] children = dir.listFiles();
    // listFiles returns null for a missing path, a plain file or a read error; all count as having
    // no entries.
    if (children == null)
    {
      return;
    }
    for (File child : children)
    {
      if (child.isDirectory())
      {
        collect(child, result);
      }
      else
      {
        result.add(child.getPath());
      }
    }
  }

  /**
   * Deletes a file, or a folder with everything in it.
   *
   * @return true when nothing is left at the path
   */
  public static boolean delete(File file)
  {
    if (file == null || !file.exists())
    {
      return true;
    }
    // Children go first because a folder can only be deleted once empty; a plain file gives null
    // and skips this.
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        delete(child);
      }
    }
    // True also when delete failed but the path is gone anyway; child results are not checked on
    // their own.
    return file.delete() || !file.exists();
  }

  /**
   * Moves a file or folder into the matching folder of the recycle bin, from which old entries are
   * later removed.
   */
  public static void recycle(File file) throws IOException
  {
    File target;
    try
    {
      target = FileSystemServiceFactory.getInstance().getRecycleDirectory(file);
    }
    catch (FileSystemException e)
    {
      throw new IOException("No recycle bin for " + file.getAbsolutePath(), e);
    }
    File destination = new File(target, file.getName());
    // REPLACE_EXISTING alone cannot replace a non-empty folder, so an earlier recycled entry of
    // the same name is removed first.
    if (destination.exists())
    {
      delete(destination);
    }
    Files.move(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Makes a file name safe to use as one name on the file system: path separators, the characters
   * that common file systems reject (: * ? " < > |) and control characters become '_'.
   *
   * @return the safe name; null stays null
   */
  public static String encodeFileName(String name)
  {
    if (name == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      // "a/b:c?.txt" gives "a_b_c_.txt"; different names can meet, as "a:b" and "a?b" both give
      // "a_b".
      sb.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
    }
    return sb.toString();
  }

  /**
   * Null-safe {@link File#exists()}.
   */
  public static boolean exists(File file)
  {
    return file != null && file.exists();
  }

  /**
   * Copies a file, replacing the target and creating its missing parent folders.
   */
  public static void copyFile(File source, File target) throws IOException
  {
    File parent = target.getAbsoluteFile().getParentFile();
    if (parent != null)
    {
      FileUtilEx.mkdirs(parent);
    }
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Copies a folder with everything in it; files already in the target are replaced.
   */
  public static void copyDirectory(File source, File target) throws IOException
  {
    FileUtilEx.mkdirs(target);
    File[] children = source.listFiles();
    // Unlike the listing helpers, a missing or unreadable source is an error here.
    if (children == null)
    {
      throw new IOException("Unable to list " + source.getAbsolutePath());
    }
    for (File child : children)
    {
      File dest = new File(target, child.getName());
      if (child.isDirectory())
      {
        copyDirectory(child, dest);
      }
      else
      {
        copyFile(child, dest);
      }
    }
  }

  /**
   * Copies the files directly in a folder (not its sub-folders) into the target folder.
   */
  public static void copyDirectoryFiles(File source, File target) throws IOException
  {
    FileUtilEx.mkdirs(target);
    File[] children = source.listFiles();
    if (children == null)
    {
      throw new IOException("Unable to list " + source.getAbsolutePath());
    }
    for (File child : children)
    {
      // Only regular files; sub-folders are skipped.
      if (child.isFile())
      {
        copyFile(child, new File(target, child.getName()));
      }
    }
  }

  /**
   * Moves a file, replacing the target and creating its missing parent folders; across file
   * systems the file is copied and then deleted.
   */
  public static void moveFile(File source, File target) throws IOException
  {
    File parent = target.getAbsoluteFile().getParentFile();
    if (parent != null)
    {
      FileUtilEx.mkdirs(parent);
    }
    // REPLACE_EXISTING still fails when the target is a non-empty folder.
    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Moves a folder with everything in it to a new location, which must not exist yet; across file
   * systems it is copied and then deleted.
   */
  public static void moveDirectory(File source, File target) throws IOException
  {
    File parent = target.getAbsoluteFile().getParentFile();
    if (parent != null)
    {
      FileUtilEx.mkdirs(parent);
    }
    try
    {
      // Without REPLACE_EXISTING an existing target throws FileAlreadyExistsException; a non-empty
      // folder moved to another file system throws DirectoryNotEmptyException and takes the copy
      // path.
      Files.move(source.toPath(), target.toPath());
    }
    catch (java.nio.file.DirectoryNotEmptyException | java.nio.file.AtomicMoveNotSupportedException e)
    {
      copyDirectory(source, target);
      // When deleting fails after copying, both the copy and what is left of the source remain.
      if (!delete(source))
      {
        throw new IOException("Copied but unable to remove " + source.getAbsolutePath());
      }
    }
  }

  /**
   * @return the path with both "/" and "\\" turned into this system's separator
   */
  public static String formatPath(String path)
  {
    if (path == null)
    {
      return null;
    }
    // On Windows "a/b\c" becomes "a\b\c"; on Unix both become "/".
    return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
  }

  /**
   * @return the last element of a path ("/a/b/c.txt" gives "c.txt"), with either separator
   */
  public static String getFileName(String path)
  {
    if (path == null)
    {
      return null;
    }
    int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    // With no separator the whole string is returned; a trailing separator gives "".
    return path.substring(slash + 1);
  }

  /**
   * @return the paths of the entries of the folder (the folder's path, a separator and the name, as
   *         callers build and compare them); empty when it does not exist
   */
  public static String[] getDirectoryListing(File dir)
  {
    String[] names = dir.list();
    if (names == null)
    {
      // list() returns null for a missing path or a plain file, so both give an empty listing.
      return new String[0];
    }
    String[] paths = new String[names.length];
    for (int i = 0; i < names.length; i++)
    {
      paths[i] = dir.getPath() + File.separator + names[i];
    }
    return paths;
  }

  /**
   * Guards against path traversal: a file whose path names a ".." element is refused.
   *
   * @return the file, normalized
   * @throws SecurityException when the path climbs out with ".."
   */
  public static File getSafeFile(File file)
  {
    // Checked on the raw elements before normalize, which would fold ".." away; "a/../../b" is
    // refused.
    for (java.nio.file.Path element : file.toPath())
    {
      if ("..".equals(element.toString()))
      {
        throw new SecurityException("Path traversal refused: " + file.getPath());
      }
    }
    return file.toPath().normalize().toFile();
  }

  /**
   * @return true when the folder has no entries (or does not exist)
   */
  public static boolean isDirectoryEmpty(File dir)
  {
    return getDirectoryListing(dir).length == 0;
  }

  /**
   * @return the total size in bytes of a file, or of all files below a folder; 0 when it does not
   *         exist
   */
  public static long size(File file)
  {
    if (file == null || !file.exists())
    {
      return 0;
    }
    if (file.isFile())
    {
      return file.length();
    }
    long total = 0;
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        total += size(child);
      }
    }
    return total;
  }

  /**
   * Writes properties to a file (ISO 8859-1, as {@link Properties#store} does), creating missing
   * parent folders.
   */
  public static void writePropertyFile(File file, Properties props) throws IOException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null)
    {
      FileUtilEx.mkdirs(parent);
    }
    try (java.io.OutputStream out = Files.newOutputStream(file.toPath()))
    {
      // A null comment still leaves store() writing its date line.
      props.store(out, null);
    }
  }

  /**
   * @return the path of the file relative to the base folder, with "/" separators (e.g.
   *         "attachments/a.txt")
   */
  public static String getRelativePathName(File base, File file)
  {
    // Both sides are made absolute and normalized because relativize needs paths of the same kind;
    // a file outside the base gives ".." elements, e.g. base "/a/b" and file "/a/c" give "../c".
    return base.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize())
        .toString().replace(File.separatorChar, '/');
  }

  /**
   * @return true when the file lies in the folder or below it (compared by canonical paths)
   */
  public static boolean isFileInsideDirectory(File dir, File file) throws IOException
  {
    java.nio.file.Path dirPath = dir.getCanonicalFile().toPath();
    java.nio.file.Path filePath = file.getCanonicalFile().toPath();
    // Canonical paths resolve links and ".."; Path.startsWith compares whole elements, so "/data2"
    // is not inside "/data", and the folder itself does not count.
    return !filePath.equals(dirPath) && filePath.startsWith(dirPath);
  }

  /**
   * Reads the entries of a list file under the platform home folder: one entry per line, trimmed;
   * blank lines and lines starting with '#' are skipped.
   *
   * @param relativePath path of the file relative to the platform home folder
   * @param optional when true, a missing file gives an empty set instead of an IOException
   */
  public static Set<String> readEntriesFromFile(String relativePath, boolean optional) throws IOException
  {
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), relativePath);
    // Keeps file order and drops repeated entries.
    Set<String> entries = new LinkedHashSet<>();
    // Only an optional file may be missing; otherwise the reader reports it.
    if (!file.exists() && optional)
    {
      return entries;
    }
    entries.addAll(FileUtilEx.readLinesFromFile(file, true, true));
    return entries;
  }

  /**
   * Finds the file of a directory that holds the given name: the name itself when such a file
   * exists, else the name as {@link #encodeFileName(String)} stores it.
   *
   * @return the name of the file in the directory, or null when neither exists
   */
  public static String findEncodedFileName(File dir, String name)
  {
    if (dir == null || name == null)
    {
      return null;
    }
    // The raw name is tried first so files stored unencoded are still found.
    if (new File(dir, name).isFile())
    {
      return name;
    }
    String encoded = encodeFileName(name);
    return new File(dir, encoded).isFile() ? encoded : null;
  }

  /**
   * Detects a file's encoding from its byte order mark.
   *
   * @return the charset name of the mark (see {@link BbFileEncoding}); the platform's default
   *         charset when the file has no mark
   */
  public static String detectFileEncoding(File file) throws IOException
  {
    byte[] head = new byte[3];
    int read;
    try (InputStream in = new FileInputStream(file))
    {
      // Short files fill fewer than three bytes; the count is passed on so only bytes actually
      // read are looked at.
      read = in.readNBytes(head, 0, head.length);
    }
    BbFileEncoding encoding = BbFileEncoding.fromBOM(head, read);
    // Without a mark the result depends on the JVM's default charset setting.
    return encoding == null ? java.nio.charset.Charset.defaultCharset().name() : encoding.toString();
  }
}
