/*
 * Outcome of a delete run: whether every deletion succeeded, and the paths that failed, held in
 * final fields as passed in.
 */
package com.bi.downloadmanager.workers.delete;

import java.nio.file.Path;
import java.util.List;

public class DeleteResult
{
	private final boolean     success;
	private final List<Path> undeletedFiles;

	public boolean isSuccess()
	{
		return success;
	}

	public List<Path> getUndeletedFiles()
	{
		return undeletedFiles;
	}

	public DeleteResult(boolean hasBeenDeleted, List<Path> filesNotDeleted)
	{
		success = hasBeenDeleted;
		undeletedFiles = filesNotDeleted;
	}
}
