package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): the resources, kept
 * as files in a folder. A content-system path such as /courses/BIO-101/pic.png is the file of the
 * same relative path under the folder. Each stored resource gets a permanent id "1_[n]" (the form
 * that ResourceUtil recognizes), kept with its path in {@value #INDEX_FILE} in the folder, so xid
 * links resolve after a restart. The user of the context who stores a file or creates a folder is
 * kept as its creator in {@value #CREATORS_FILE}.
 */
final class FolderStore
{
  static final String INDEX_FILE = ".resource-ids.properties";
  /** Creator (user id, external form) of each stored file and created folder, by path. */
  static final String CREATORS_FILE = ".resource-creators.properties";

  /** Top folders of the content system; a relative path naming none of them is a course path. */
  private static final String[] ROOTS = { "courses", "institution", "users", "orgs", "internal" };

  private final File _root;
  private final Properties _ids = new Properties();
  private final Properties _creators = new Properties();
  /** Bumped on every change of the id index, so a request's cached reverse index knows it is stale. */
  private int _idsVersion;
  /** The reverse id index (path to id) of a request that enabled its cache, with the index version. */
  private final ThreadLocal<Object[]> _requestCache = new ThreadLocal<>();

  FolderStore(File root) throws IOException
  {
    _root = root.getCanonicalFile();
    Files.createDirectories(_root.toPath());
    File index = new File(_root, INDEX_FILE);
    if (index.exists())
    {
      try (InputStream in = Files.newInputStream(index.toPath()))
      {
        _ids.load(in);
      }
    }
    File creators = new File(_root, CREATORS_FILE);
    if (creators.exists())
    {
      try (InputStream in = Files.newInputStream(creators.toPath()))
      {
        _creators.load(in);
      }
    }
  }

  File getRoot()
  {
    return _root;
  }

  /**
   * @param path a content-system path, absolute or relative, with "/" separators
   * @return the path starting with "/", without a trailing "/"; a relative path that names no top
   *         folder is taken under /courses
   */
  static String normalize(String path)
  {
    String p = path == null ? "" : path.replace('\\', '/').trim();
    boolean absolute = p.startsWith("/");
    while (p.startsWith("/"))
    {
      p = p.substring(1);
    }
    while (p.endsWith("/"))
    {
      p = p.substring(0, p.length() - 1);
    }
    if (!absolute && !p.isEmpty())
    {
      String first = p.contains("/") ? p.substring(0, p.indexOf('/')) : p;
      boolean known = false;
      for (String r : ROOTS)
      {
        known |= r.equals(first);
      }
      if (!known)
      {
        p = "courses/" + p;
      }
    }
    return "/" + p;
  }

  /**
   * @return the file of a content-system path
   * @throws FileSystemException when the path leads out of the store's folder
   */
  File fileOf(String location) throws FileSystemException
  {
    File f = new File(_root, normalize(location).substring(1));
    try
    {
      f = f.getCanonicalFile();
    }
    catch (IOException e)
    {
      throw new FileSystemException("Invalid content system path " + location, e);
    }
    if (!f.toPath().startsWith(_root.toPath()))
    {
      throw new FileSystemException("Content system path outside the store: " + location);
    }
    return f;
  }

  /**
   * @return the permanent id of the stored resource at the path, or null when none is stored there
   */
  synchronized String idOf(String location)
  {
    String loc = normalize(location);
    Object[] cache = _requestCache.get();
    if (cache != null)
    {
      if (cache[0] == null || (Integer) cache[1] != _idsVersion)
      {
        java.util.Map<String, String> byLocation = new java.util.HashMap<>();
        for (String id : _ids.stringPropertyNames())
        {
          byLocation.put(_ids.getProperty(id), id);
        }
        cache[0] = byLocation;
        cache[1] = _idsVersion;
      }
      @SuppressWarnings("unchecked")
      java.util.Map<String, String> byLocation = (java.util.Map<String, String>) cache[0];
      return byLocation.get(loc);
    }
    for (String id : _ids.stringPropertyNames())
    {
      if (loc.equals(_ids.getProperty(id)))
      {
        return id;
      }
    }
    return null;
  }

  /**
   * @return the path of the resource with the permanent id, or null
   */
  synchronized String locationOf(String permanentId)
  {
    return _ids.getProperty(permanentId);
  }

  private synchronized String register(String location) throws FileSystemException
  {
    String existing = idOf(location);
    if (existing != null)
    {
      return existing;
    }
    int next = 1;
    for (String id : _ids.stringPropertyNames())
    {
      next = Math.max(next, Integer.parseInt(id.substring(id.indexOf('_') + 1)) + 1);
    }
    String id = "1_" + next;
    _ids.setProperty(id, normalize(location));
    saveIds();
    return id;
  }

  private void saveIds() throws FileSystemException
  {
    _idsVersion++;
    save(_ids, INDEX_FILE, "Permanent ids of the content-system stand-in's resources");
  }

  private void save(Properties props, String fileName, String comment) throws FileSystemException
  {
    try (OutputStream out = Files.newOutputStream(new File(_root, fileName).toPath()))
    {
      props.store(out, comment);
    }
    catch (IOException e)
    {
      throw new FileSystemException("Cannot write " + fileName + " of the content-system folder", e);
    }
  }

  /**
   * From now on the current thread (one request) looks resource ids up in a reverse index built
   * once, instead of searching the whole id index each time; the index is rebuilt when ids change.
   */
  void enableRequestCache()
  {
    _requestCache.set(new Object[2]);
  }

  /** The user of the current context, or Id.UNSET_ID when there is none. */
  private static Id currentUserId()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = ctx == null ? null : ctx.getUserId();
    return userId == null ? Id.UNSET_ID : userId;
  }

  private synchronized void recordCreator(String location) throws FileSystemException
  {
    Id userId = currentUserId();
    if (Id.isValid(userId))
    {
      _creators.setProperty(normalize(location), userId.toExternalString());
      save(_creators, CREATORS_FILE, "Creators of the content-system stand-in's resources");
    }
  }

  /**
   * @return the user who stored the file or created the folder at the path, or Id.UNSET_ID when
   *         none is recorded
   */
  synchronized Id creatorOf(String location)
  {
    String creator = _creators.getProperty(normalize(location));
    if (creator == null)
    {
      return Id.UNSET_ID;
    }
    try
    {
      return Id.generateId(User.DATA_TYPE, creator);
    }
    catch (PersistenceException e)
    {
      return Id.UNSET_ID;
    }
  }

  /**
   * Creates the folder with its missing parents, recording the current user as the creator of
   * each folder made.
   */
  File createFolders(String directory) throws FileSystemException
  {
    String dir = normalize(directory);
    File folder = fileOf(dir);
    if (!folder.isDirectory())
    {
      if ("/".equals(dir))
      {
        throw new FileSystemException("The store's root folder is missing: " + _root);
      }
      createFolders(dir.substring(0, dir.lastIndexOf('/')));
      if (!folder.mkdir() && !folder.isDirectory())
      {
        throw new FileSystemException("Cannot create the content system folder " + dir);
      }
      recordCreator(dir);
    }
    return folder;
  }

  /**
   * Removes the file or folder at the path, with everything a folder holds, and forgets their ids
   * and creators.
   *
   * @return false when nothing is stored at the path
   */
  synchronized boolean remove(String location) throws FileSystemException
  {
    String loc = normalize(location);
    File f = fileOf(loc);
    if (!f.exists() || f.equals(_root))
    {
      return false;
    }
    try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(f.toPath()))
    {
      for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted(java.util.Comparator.reverseOrder())::iterator)
      {
        Files.delete(p);
      }
    }
    catch (IOException e)
    {
      throw new FileSystemException("Cannot remove " + loc, e);
    }
    rewritePaths(loc, null);
    return true;
  }

  /**
   * Moves the file or folder at the path into the target folder; it keeps its permanent id and
   * creator, so xid links still lead to it.
   *
   * @param createParents true to create a missing target folder
   * @return the new path
   */
  synchronized String move(String sourcePath, String targetDirectory, IDocumentManager.DuplicateFileHandling handling,
                           boolean createParents) throws FileSystemException
  {
    String src = normalize(sourcePath);
    File source = fileOf(src);
    if (!source.exists())
    {
      throw new FileSystemException("Nothing to move at " + src);
    }
    String dir = normalize(targetDirectory);
    File folder = fileOf(dir);
    if (!folder.isDirectory())
    {
      if (!createParents)
      {
        throw new FileSystemException("Content system folder does not exist: " + dir);
      }
      folder = createFolders(dir);
    }
    File target = new File(folder, source.getName());
    if (target.equals(source))
    {
      return src;
    }
    if (target.exists())
    {
      if (handling == IDocumentManager.DuplicateFileHandling.Replace)
      {
        remove(("/".equals(dir) ? "" : dir) + "/" + target.getName());
      }
      else
      {
        target = freeName(folder, source.getName());
      }
    }
    try
    {
      Files.move(source.toPath(), target.toPath());
    }
    catch (IOException e)
    {
      throw new FileSystemException("Cannot move " + src + " to " + dir, e);
    }
    String moved = ("/".equals(dir) ? "" : dir) + "/" + target.getName();
    rewritePaths(src, moved);
    return moved;
  }

  /**
   * Gives the file or folder at the path a new name in its folder; it keeps its permanent id.
   *
   * @return the new path
   */
  synchronized String rename(String location, String newName, IDocumentManager.DuplicateFileHandling handling)
      throws FileSystemException
  {
    String loc = normalize(location);
    File source = fileOf(loc);
    String dir = loc.substring(0, loc.lastIndexOf('/'));
    File target = fileOf(dir + "/" + newName);
    if (target.exists())
    {
      if (handling == IDocumentManager.DuplicateFileHandling.Replace)
      {
        remove(dir + "/" + newName);
      }
      else
      {
        target = freeName(source.getParentFile(), newName);
      }
    }
    try
    {
      Files.move(source.toPath(), target.toPath());
    }
    catch (IOException e)
    {
      throw new FileSystemException("Cannot rename " + loc + " to " + newName, e);
    }
    String renamed = dir + "/" + target.getName();
    rewritePaths(loc, renamed);
    return renamed;
  }

  /** Ids and creators of the path and below it move to the new path, or go when it is null. */
  private void rewritePaths(String from, String to) throws FileSystemException
  {
    for (Properties props : new Properties[] { _ids, _creators })
    {
      boolean byKey = props == _creators;
      for (String key : props.stringPropertyNames())
      {
        String path = byKey ? key : props.getProperty(key);
        if (!path.equals(from) && !path.startsWith(from + "/"))
        {
          continue;
        }
        String value = props.getProperty(key);
        props.remove(key);
        if (to != null)
        {
          String newPath = to + path.substring(from.length());
          if (byKey)
          {
            props.setProperty(newPath, value);
          }
          else
          {
            props.setProperty(key, newPath);
          }
        }
      }
    }
    saveIds();
    save(_creators, CREATORS_FILE, "Creators of the content-system stand-in's resources");
  }

  /**
   * Copies a file, or a folder with all it holds, into a folder of the store.
   *
   * @param createParents true to create missing folders; otherwise the folder must exist, except
   *          for a folder's copy, which lays its missing parents (as a language pack's copy under
   *          /internal/locale needs)
   * @return the content-system path of the stored file or folder
   */
  String store(File source, String directory, String name, IDocumentManager.DuplicateFileHandling handling,
               boolean createParents) throws FileSystemException
  {
    if (source != null && source.isDirectory())
    {
      return storeFolder(source, directory, name, handling);
    }
    if (source == null || !source.isFile())
    {
      throw new FileSystemException("No file to store: " + source);
    }
    String dir = normalize(directory);
    File folder = fileOf(dir);
    if (!folder.isDirectory())
    {
      if (!createParents)
      {
        throw new FileSystemException("Content system folder does not exist: " + dir);
      }
      folder = createFolders(dir);
    }
    String fileName = (name == null || name.isEmpty()) ? source.getName() : name;
    File target = new File(folder, fileName);
    if (target.exists() && handling != IDocumentManager.DuplicateFileHandling.Replace)
    {
      target = freeName(folder, fileName);
    }
    try
    {
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new FileSystemException("Cannot store " + source + " in " + dir, e);
    }
    String location = ("/".equals(dir) ? "" : dir) + "/" + target.getName();
    register(location);
    recordCreator(location);
    return location;
  }

  /**
   * Copies a folder with all it holds into a folder of the store, creating missing folders. A
   * folder of the same name is replaced (Replace) or the copy takes a free name.
   */
  private String storeFolder(File source, String directory, String name, IDocumentManager.DuplicateFileHandling handling)
      throws FileSystemException
  {
    String dir = normalize(directory);
    File folder = createFolders(dir);
    String folderName = (name == null || name.isEmpty()) ? source.getName() : name;
    String prefix = "/".equals(dir) ? "" : dir;
    if (new File(folder, folderName).exists())
    {
      if (handling == IDocumentManager.DuplicateFileHandling.Replace)
      {
        remove(prefix + "/" + folderName);
      }
      else
      {
        folderName = freeName(folder, folderName).getName();
      }
    }
    String location = prefix + "/" + folderName;
    createFolders(location);
    File[] children = source.listFiles();
    if (children != null)
    {
      java.util.Arrays.sort(children);
      for (File child : children)
      {
        store(child, location, child.getName(), handling, false);
      }
    }
    return location;
  }

  /** "name(1).ext", "name(2).ext"... the first that is free. */
  private static File freeName(File folder, String fileName)
  {
    int dot = fileName.lastIndexOf('.');
    String base = dot > 0 ? fileName.substring(0, dot) : fileName;
    String ext = dot > 0 ? fileName.substring(dot) : "";
    for (int i = 1;; i++)
    {
      File f = new File(folder, base + "(" + i + ")" + ext);
      if (!f.exists())
      {
        return f;
      }
    }
  }

  /**
   * Parses a request URL: ".../bbcswebdav/xid-[id]", ".../bbcswebdav/[path]" or a plain
   * content-system path. Anything else gives an invalid URL holding the path it named.
   */
  ResourceURL parse(String requestUrl)
  {
    String url = requestUrl == null ? "" : requestUrl.trim();
    int q = url.indexOf('?');
    if (q >= 0)
    {
      url = url.substring(0, q);
    }
    String path;
    int dav = url.indexOf("bbcswebdav");
    if (dav >= 0)
    {
      path = url.substring(dav + "bbcswebdav".length());
    }
    else if (url.startsWith("/"))
    {
      path = url;
    }
    else
    {
      // an outside URL (http://...) or a relative reference: not a resource of the store
      int scheme = url.indexOf("://");
      int slash = scheme < 0 ? -1 : url.indexOf('/', scheme + 3);
      return new FolderResourceURL(slash < 0 ? "" : url.substring(slash), null, ResourceURL.NON_VERSIONED, null);
    }
    path = decode(path);
    String tail = path.startsWith("/") ? path.substring(1) : path;
    if (tail.startsWith(ResourceURL.CONTENT_SYSTEM_UID_KEY))
    {
      String permanentId = tail.substring(ResourceURL.CONTENT_SYSTEM_UID_KEY.length());
      int slash = permanentId.indexOf('/');
      if (slash >= 0)
      {
        permanentId = permanentId.substring(0, slash);
      }
      int version = ResourceURL.NON_VERSIONED;
      int dash = permanentId.indexOf('-');
      if (dash >= 0)
      {
        version = Integer.parseInt(permanentId.substring(dash + 1));
        permanentId = permanentId.substring(0, dash);
      }
      String location = locationOf(permanentId);
      if (location == null)
      {
        return new FolderResourceURL(path, null, version, null);
      }
      return resolved(location, permanentId, version);
    }
    return resolved(normalize(path), idOf(path), ResourceURL.NON_VERSIONED);
  }

  private ResourceURL resolved(String location, String permanentId, int version)
  {
    File f;
    try
    {
      f = fileOf(location);
    }
    catch (FileSystemException e)
    {
      return new FolderResourceURL(location, null, version, null);
    }
    Resource.Type type = f.isFile() ? Resource.Type.FILE : f.isDirectory() ? Resource.Type.FOLDER : null;
    return new FolderResourceURL(location, type == null ? null : permanentId, version, type);
  }

  private static String decode(String path)
  {
    try
    {
      return java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException | IllegalArgumentException e)
    {
      return path;
    }
  }
}
