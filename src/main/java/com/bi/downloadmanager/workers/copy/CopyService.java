/*
 * Runs a file copy as a restartable JavaFX Service: each start builds a CopyFileTask from the
 * currently set DownloadResult and working directory, with progress tracked against the file's
 * size under the COPY status. setCopyFile must be called before starting, because building the
 * progress tracker reads its fileSize.
 */
package com.bi.downloadmanager.workers.copy;

import com.bi.common.update.ActionStatus;
import com.bi.common.update.TaskProgress;
import com.bi.common.workers.copy.CopyFileTask;
import com.bi.common.workers.copy.CopyResult;
import com.bi.common.workers.download.DownloadResult;

import java.nio.file.Path;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CopyService extends Service<CopyResult>
{
	private static final int	TEXT_LENGTH_LIMIT	= 45;
	private DownloadResult		copyFile;
	private Path				workingDir;

	public void setCopyFile(DownloadResult copyFile)
	{
		this.copyFile = copyFile;
	}

	@Override
	protected Task<CopyResult> createTask()
	{
		CopyFileTask copyFileTask = new CopyFileTask(copyFile, workingDir);
		copyFileTask.setProgressTracker(createProgressFor());
		copyFileTask.setTextLengthLimit(TEXT_LENGTH_LIMIT);
		return copyFileTask;
	}

	public void setWorkingDir(Path workingDir)
	{
		this.workingDir = workingDir;
	}

	private TaskProgress createProgressFor()
	{
		return new TaskProgress(ActionStatus.COPY, copyFile.fileSize);
	}
}
