/*
 * Runs as a singleton timer task that moves avatar image folders from the file system into the
 * content system's avatar document store, then recycles the source folders. execute waits for the
 * node version and makes three doMigration passes, each with a different pair of flags for the
 * avatar directory lookup. It sets the completion flag only when all three passes succeed. Each
 * pass sets _rootFolderName in moveFolderToXythos, and recycleFolder reads that field to build its
 * recycle path, so it must be set before any folder is recycled. Once the flag is set, the next
 * run unregisters the task.
 */
package blackboard.platform.user;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.LicenseUtil;
import blackboard.platform.appserver.service.NodeVersionUtil;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.UserFileManager;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The AvatarMigrationTasks moves avatar directories out of the filesystem for all users and moves that data into xythos.
 */
public class AvatarMigrationTask extends SingletonTimerTask
{
	/**
	 * System Registry key for migration process
	 */
	public static final String AVATAR_MIGRATION_KEY = "avatar.migration.key";

	private static final String TASK_NAME = "bb.avatar.migration";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between runs. The first run comes after a
	 * one-hour delay (3,600,000 ms).
	 */
	private static final long TASK_PERIOD = 24L * 60L * 60L * 1000L;
	private static final long TASK_DELAY = 60L * 60L * 1000L;

	/**
	 * The root of the destination folder in content store.
	 */
	private String _rootFolderName;

	/**
	 * Constructor
	 */
	public AvatarMigrationTask()
	{
		super(TASK_NAME);
	}

	@Override
	public void execute()
	{
		// This is the only place the task removes itself, so the timer keeps firing daily until a
		// run has set the completion flag.
		if (MyPlacesUtil.hasMigrationCompleted())
		{
			// If this task has completed, remove it from the task manager
			TaskManagerServiceFactory.getInstance().unRegisterTask(TASK_NAME);
			return;
		}

		try
		{
			// Will not execute if Node is not equal to or higher to current code version
			NodeVersionUtil.waitForMinimumVersion(new Version(LicenseUtil.getBuildNumber()));

			// Migrate resources
			doMigration(true, false);
			// If any pass throws, the remaining passes are skipped and the flag stays unset. The
			// next daily run repeats all three. Directories that were already deleted are skipped
			// through the existence check in moveFolderToXythos.
			doMigration(false, false);
			doMigration(false, true);

			// Flag process complete
			MyPlacesUtil.setMigrationCompleted();

			LogServiceFactory.getInstance().logError("AvatarMigrationTask complete");
		}
		catch (Exception exc)
		{
			// Failures are only logged, so the task stays registered and retries on its next
			// period.
			LogServiceFactory.getInstance().logError("Failure migrating avatar directory", exc);
		}
	}

	private void doMigration(boolean userUploaded, boolean defaultInitLoc) throws Exception
	{
		// Get src folder
		UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
		File srcFolder = uMgr.getAvatarDirectory(userUploaded, defaultInitLoc, null);

		// Move avatars
		moveFolderToXythos(srcFolder, srcFolder.getName());
	}

	@Override
	protected String getRegisteredTaskName()
	{
		return TASK_NAME;
	}

	@Override
	protected long getRegisterTaskPeriod()
	{
		return TASK_PERIOD;
	}

	@Override
	protected long getRegisterTaskDelay()
	{
		return TASK_DELAY;
	}

	private void cleanupOrphanedAvatarFolders(File src) throws Exception
	{
		// list returns null when src is not a readable directory. That case and an empty directory
		// both leave nothing to clean.
		String[] children = src.list();
		if ((null == children) || (children.length == 0))
		{
			return;
		}

		for (String child : children)
		{
			// Each child name is treated as a user id string. Only a KeyNotFoundException counts
			// as a missing user. Any other persistence error propagates and aborts the whole pass.
			if (!userExists(child))
			{
				recycleFolder(new File(src, child));
			}
		}
	}

	private boolean userExists(String idStr) throws PersistenceException
	{
		try
		{
			Id userId = MyPlacesUtil.generateUserId(idStr);

			// Try to load the user
			UserDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(userId);

			// user exists
			return true;
		}
		catch (KeyNotFoundException knf)
		{
			// User did not load, so does not exist
			return false;
		}
	}

	private void moveFolderToXythos(File src, String targetFolder) throws Exception
	{
		// Quick return
		if (!FileUtil.exists(src))
		{
			return;
		}

		// Set root folder name
		_rootFolderName = targetFolder;

		// Clean up any lingering folders
		cleanupOrphanedAvatarFolders(src);

		// Process folders
		try (DirectoryStream<Path> directoryEntries = Files.newDirectoryStream(src.toPath()))
		{
			// Orphans were already recycled above. Each remaining subdirectory is copied to the
			// store and then recycled. Any non-directory entry is recycled without being copied.
			for (Path directoryEntry : directoryEntries)
			{
				// Process folder
				if (Files.isDirectory(directoryEntry))
				{
					doMoveFolderToXythos(directoryEntry.toFile(), targetFolder);
					recycleFolder(directoryEntry.toFile());
					LogServiceFactory.getInstance()
						.logDebug("Avatar creation: Recycling " + directoryEntry.toAbsolutePath().toString());
				}
				// Recycle invalid folder
				else
				{
					recycleFolder(directoryEntry.toFile());
					LogServiceFactory.getInstance()
						.logDebug("Avatar cleanup: Recycling " + directoryEntry.toAbsolutePath().toString());
				}
			}
		}

		// Delete original source folder
		FileUtilEx.deleteFile(src);
		FileUtilEx.deleteFile(src.getParentFile());
		
		LogServiceFactory.getInstance().logDebug("Avatar cleanup: Deleting " + src.getAbsolutePath());
	}

	private void recycleFolder(File src) throws Exception
	{
		File recycleBin = FileSystemServiceFactory.getInstance().getRecycleDirectory();

		String path = src.getAbsolutePath();
		// The recycle path keeps everything from the first occurrence of the root folder name
		// onward (or "avatar" as the fallback). For example, with root "r", "/base/r/u1" has pos 6
		// and goes to recycleBin/r/u1.
		String pivotKey = StringUtil.valueOf(_rootFolderName, "avatar");
		int pos = path.indexOf(pivotKey);

		// pos is -1 when the key is absent and 0 when the path starts with it. In both cases the
		// folder is left in place and only a debug line is logged.
		if (pos <= 0)
		{
			// Nothing to do
			LogServiceFactory.getInstance().logDebug("Could not recycle folder." + src.getAbsolutePath());
			return;
		}

		path = path.substring(pos);
		FileUtil.moveDirectory(src, new File(recycleBin, path));
	}

	private void doMoveFolderToXythos(File imageFolder, String targetFolder) throws Exception
	{
		String tgtLocation = ResourceUtil.normalizeResourceLocation("/internal", "avatar");

		// Create resource in xythos if image found. Otherwise, recycle file
		File imageFile = MyPlacesUtil.findAvatarImageFile(imageFolder);
		// A folder with no recognizable image is recycled here instead of being copied.
		if (null == imageFile)
		{
			recycleFolder(imageFolder);
			LogServiceFactory.getInstance().logDebug("Avatar cleanup: Recycling " + imageFolder.getAbsolutePath());
			return;
		}

		// The destination is the avatar base path, then the source directory name, then the name
		// of the image's own folder. That last segment later supplies the user id.
		String destImageLocation = ResourceUtil.normalizeResourceLocation(tgtLocation, targetFolder,
			imageFile.getParentFile().getName());

		// Save image to Xythos
		saveAvatarResource(imageFile, destImageLocation);
	}

	private final void saveAvatarResource(File imageFile, String imageLocation)
		throws KeyNotFoundException, PersistenceException, FileNotFoundException
	{
		InputStream imageStream = null;
		try
		{
			MyPlacesUtil.AvatarType type = MyPlacesUtil.AvatarType.system;
			// Only destinations under "/internal/avatar/custom" are stored as user avatars. Every
			// other destination is stored as a system avatar.
			if (imageLocation.startsWith("/internal/avatar/custom"))
			{
				type = MyPlacesUtil.AvatarType.user;
			}

			// The first "user" in the last path segment is removed. For example, "user123" gives
			// "123", and that string becomes the user Id.
			String user = FileUtil.getFileName(imageLocation).replaceFirst("user", "");
			Id userId = Id.generateId(User.DATA_TYPE, user);

			// Do not replace existing resources
			if (ContentSystemServiceExFactory.getInstance().getAvatarDocumentManager().resourceExists(type, userId))
			{
				return;
			}

			imageStream = new FileInputStream(imageFile);
			ContentSystemServiceExFactory.getInstance().getAvatarDocumentManager()
				.createFile(type, userId, imageFile.getName(), imageStream);
		}
		finally
		{
			// Runs on every path. imageStream is still null after the early return or if opening
			// failed, and it is closed even when createFile throws.
			IOUtil.silentClose(imageStream);
		}
	}
}
