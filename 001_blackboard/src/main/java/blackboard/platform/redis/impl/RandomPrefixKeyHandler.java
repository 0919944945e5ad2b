/*
 * Namespaces Redis keys with a random prefix kept in a file under the shared content directory.
 * The constructor reads that file, or creates it with a new random integer, and keeps the value
 * for the life of the instance. encode and decode add and strip the prefix plus the separator.
 * onReset deletes the file, so the next instance created generates a fresh prefix.
 */
package blackboard.platform.redis.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.install.CloneResetHandler;
import blackboard.platform.redis.RedisKeyHandler;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.util.FileUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;

/**
 * Prefixes all keys with a seed number
 */
public class RandomPrefixKeyHandler implements RedisKeyHandler, CloneResetHandler
{
  public static final String SPLITTER = "||";

  private final String _prefix;

  public RandomPrefixKeyHandler()
  {
    _prefix = getOrCreatePrefix();
  }

  private String getOrCreatePrefix()
  {
    File prefixFile = getKeyPrefixFile();
    File redisDir = prefixFile.getParentFile();

    // mkdirs is only attempted when the directory is missing, and a failure here stops
    // construction before any file access.
    if (!redisDir.exists() && !redisDir.mkdirs())
    {
      throw new RedisRuntimeException("Unable to create redis directory");
    }

    try
    {
      if (prefixFile.exists())
      {
        return FileUtil.readStringFromFile(prefixFile);
      }
      else
      {
        // nextInt can be negative, so a prefix such as "-1234" is possible; the same value is
        // reused on every later start while the file exists.
        String prefix = String.valueOf(new SecureRandom().nextInt());
        FileUtil.writeStringToFile(prefix, prefixFile);
        return prefix;
      }
    }
    catch (IOException e)
    {
      throw new RedisRuntimeException("Failed to get the key prefix", e);
    }
  }

  private File getKeyPrefixFile()
  {
    File content = ConfigurationServiceFactory.getInstance().getSharedContentDir();
    return new File(content, "redis/key_prefix");
  }

  @Override
  public String encode(String key) {
    Preconditions.checkNotNull(key, "key cannot be null");
    return _prefix + SPLITTER + key;
  }

  @Override
  public String decode(String encodedKey) {
    Preconditions.checkNotNull(encodedKey, "key cannot be null");
    Preconditions.checkArgument(encodedKey.contains(_prefix), "the key is not encoded");
    // limit(2) splits only at the first separator, so a caller key that itself contains "||"
    // survives intact: "42||a||b" decodes to "a||b".
    Iterator<String> itr = Splitter.on(SPLITTER).limit(2).split(encodedKey).iterator();
    itr.next();
    return itr.next();
  }

  @Override
  public void onReset()
  {
    File prefixFile = getKeyPrefixFile();

    // With no prefix file there is nothing to reset.
    if (!prefixFile.exists())
    {
      return;
    }

    if (!prefixFile.delete())
    {
      throw new RedisRuntimeException("Failed to delete " + prefixFile);
    }
  }

  public static class Factory implements ExtensionFactory<RandomPrefixKeyHandler>
  {
    /**
     * Always return the shared instance from {@code RedisKeyHandler.Factory}
     *
     * @param extension - not used
     * @return the shared key handler instance
     */
    @Override
    public RandomPrefixKeyHandler newInstance(Extension extension)
    {
      // The cast requires the shared handler to be this class.
      return (RandomPrefixKeyHandler) RedisKeyHandler.Factory.getInstance();
    }
  }
}
