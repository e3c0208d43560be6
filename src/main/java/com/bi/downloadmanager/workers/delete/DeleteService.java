/*
 * On each start, asks the injected ExternalDeviceService for the root files not allowed on the set
 * drive and deletes them with a DeleteFileTask. setDrive should be called before starting.
 */
package com.bi.downloadmanager.workers.delete;

import com.bi.downloadmanager.system.ExternalDeviceService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteService extends Service<DeleteResult>
{
	private static final Logger			logger	= LogManager.getLogger(DeleteService.class);
	private Path						drive;

	@Inject
	ExternalDeviceService externalDeviceService;

	@Override
	protected Task<DeleteResult> createTask()
	{
		List<Path> filesToDelete = getFilesToDelete();
		return new DeleteFileTask(filesToDelete);
	}

	private List<Path> getFilesToDelete()
	{
		try
		{
			// get() waits for the lookup to finish before the task is created; on interruption or
			// failure the error is logged and null is returned as the list.
			return externalDeviceService.getNotAllowedRootFiles(drive).get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			logger.error("Error when searching for files that are not allowed", e);
			return null;
		}
	}

	public void setDrive(Path drive)
	{
		this.drive = drive;
	}
}
