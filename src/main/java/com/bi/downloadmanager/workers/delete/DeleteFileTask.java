/*
 * Deletes a list of paths on a background thread and returns a DeleteResult with overall success
 * and the paths that failed. Paths are handled in reverse sorted order, with directories removed
 * recursively and progress updated after each deletion.
 */
package com.bi.downloadmanager.workers.delete;

import com.google.common.util.concurrent.AtomicDouble;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

public class DeleteFileTask extends Task<DeleteResult>
{
	private final List<Path> filesToDelete;

	public DeleteFileTask(List<Path> filesToDelete)
	{
		this.filesToDelete = filesToDelete;
	}

	@Override
	protected DeleteResult call() throws Exception
	{
		ArrayList<Path> filesNotDeleted = new ArrayList<>();
		// Atomic holders let the lambda update counters, since captured locals must be effectively
		// final.
		AtomicDouble numberOfFilesDeleted = new AtomicDouble(0);
		double size = filesToDelete.size();
		AtomicBoolean wasSuccessful = new AtomicBoolean(true);
		// Reverse order puts a/b before a, so children are removed before their parents.
		filesToDelete.stream().sorted(Comparator.reverseOrder()).forEach(path -> {
			try
			{
				// Paths without a parent, such as a drive root, are skipped and not counted, so
				// progress can end below the full size.
				if (path.getParent() != null)
				{
					if (path.toFile().isDirectory())
					{
						FileUtils.deleteDirectory(path.toFile());
					}
					else
					{
						Files.deleteIfExists(path);
					}
					updateProgress(numberOfFilesDeleted.addAndGet(1), size);
				}
			}
			catch (IOException e)
			{
				wasSuccessful.set(false);
				filesNotDeleted.add(path);
				LoggerFactory.getLogger(DeleteFileTask.class)
						.error("error while deleting files from external storage", e);
			}
		});
		return new DeleteResult(wasSuccessful.get(), filesNotDeleted);
	}
}
