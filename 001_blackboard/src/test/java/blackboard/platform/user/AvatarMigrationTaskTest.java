/*
 * Runs the avatar migration against a prepared avatar folder holding two user folders. One is
 * named for an id that matches no user; the other is named after the administrator's external id.
 * The test expects the orphaned folder to end up in the recycle bin and the administrator's image
 * to become the avatar resource in the content system, with its folder gone from disk. It also
 * expects the migration to read as completed. The finally block removes the folders and the stored
 * avatar and resets the flag, so a rerun starts the same way.
 */
package blackboard.platform.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.manager.AvatarDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The avatar migration moves the avatar images of existing users from the file system into the
 * content system's avatar store, recycles the folders of users that no longer exist, and marks
 * itself complete.
 */
public class AvatarMigrationTaskTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void movesAvatarsAndRecyclesOrphanedFolders() throws Exception
  {
    File custom = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "avatar/custom");
    File recycleBin = new File(FileSystemServiceFactory.getInstance().getRecycleDirectory(), "custom");
    File recycled = new File(recycleBin, "user_999999_1");
    // Emptying the recycle bin first means the later check for a.png can pass only if this run
    // moved the file there.
    FileUtils.deleteQuietly(recycleBin);
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    AvatarDocumentManager avatars = ContentSystemServiceExFactory.getInstance().getAvatarDocumentManager();
    // Any stored avatar is removed first, so the resourceExists check below depends on this run's
    // migration alone.
    avatars.removeResource(MyPlacesUtil.AvatarType.user, admin.getId());
    File orphan = new File(custom, "user_999999_1");
    File kept = new File(custom, "user" + admin.getId().toExternalString());
    Files.createDirectories(orphan.toPath());
    Files.createDirectories(kept.toPath());
    Files.write(new File(orphan, "a.png").toPath(), new byte[] { 1 });
    Files.write(new File(kept, "b.png").toPath(), new byte[] { 2 });
    // The migration flag is set to false before the run; hasMigrationCompleted is expected to read
    // true afterwards.
    SystemRegistryUtil.setBoolean(AvatarMigrationTask.AVATAR_MIGRATION_KEY, false);
    try
    {
      new AvatarMigrationTask().execute();

      assertFalse(orphan.exists());
      assertTrue(new File(recycled, "a.png").isFile());
      assertFalse(kept.exists());
      assertTrue(avatars.resourceExists(MyPlacesUtil.AvatarType.user, admin.getId()));
      assertTrue(avatars.loadAvatarFile(MyPlacesUtil.AvatarType.user, admin.getId()).getLocation().endsWith("/b.png"));
      assertTrue(MyPlacesUtil.hasMigrationCompleted());
    }
    finally
    {
      FileUtils.deleteQuietly(custom);
      FileUtils.deleteQuietly(recycleBin);
      avatars.removeResource(MyPlacesUtil.AvatarType.user, admin.getId());
      SystemRegistryUtil.setBoolean(AvatarMigrationTask.AVATAR_MIGRATION_KEY, false);
    }
  }
}
