package blackboard.encryption;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the installation's secret Blowfish key, used to encrypt stored passwords and to sign
 * URLs. The key lives (Base64-encoded) in <code>config/internal/blowfish.key</code> under the
 * platform home folder, and is generated there on first use, so every node that shares the folder
 * uses the same key.
 */
public final class BlowfishKeyManager
{
  /** Key file, relative to the platform home folder. */
  public static final String KEY_FILE = "config/internal/blowfish.key";

  private static final String ALGORITHM = "Blowfish";
  private static final int KEY_BITS = 128;

  private static volatile SecretKey _key;

  private BlowfishKeyManager()
  {
  }

  /**
   * @return the installation's key, read from (or first written to) the key file
   */
  public static SecretKey getKey() throws IOException, GeneralSecurityException
  {
    SecretKey key = _key;
    if (key == null)
    {
      synchronized (BlowfishKeyManager.class)
      {
        key = _key;
        if (key == null)
        {
          key = loadOrCreate(new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), KEY_FILE));
          _key = key;
        }
      }
    }
    return key;
  }

  private static SecretKey loadOrCreate(File keyFile) throws IOException, GeneralSecurityException
  {
    if (keyFile.exists())
    {
      String encoded = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
      return new SecretKeySpec(Base64.getDecoder().decode(encoded), ALGORITHM);
    }
    KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
    generator.init(KEY_BITS);
    SecretKey key = generator.generateKey();
    File dir = keyFile.getParentFile();
    if (!dir.mkdirs() && !dir.isDirectory())
    {
      throw new IOException("Unable to create " + dir.getAbsolutePath());
    }
    Path written = Files.createTempFile(dir.toPath(), "blowfish", ".tmp");
    try
    {
      Files.write(written, Base64.getEncoder().encode(key.getEncoded()));
      // the key file appears at once with its content, and only if no other node made it first
      Files.createLink(keyFile.toPath(), written);
    }
    catch (FileAlreadyExistsException e)
    {
      // another node wrote its key first; that one is the installation's key
      return loadOrCreate(keyFile);
    }
    finally
    {
      Files.delete(written);
    }
    try
    {
      Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
    }
    catch (UnsupportedOperationException e)
    {
      // not a POSIX file system; the folder's permissions apply
    }
    return key;
  }
}
