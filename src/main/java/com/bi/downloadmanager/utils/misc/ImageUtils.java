/*
 * Resolves a JavaFX icon for a path: a bundled folder image for directories, and for files the
 * system icon converted from Swing and cached per lowercase extension. Null paths, and paths that
 * are neither a file nor a directory, yield null.
 */
package com.bi.downloadmanager.utils.misc;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class ImageUtils
{
	/**
	 * Entries are added only when a system icon was obtained, so an extension with no icon is
	 * looked up again on every call.
	 */
	static HashMap<String, Image> mapOfFileExtToSmallIcon = new HashMap<>();

	private ImageUtils()
	{
		throw new IllegalStateException("ImageUtils class");
	}

	public static Image getFileIcon(Path path)
	{
		Image fileIcon = null;
		if (path != null && isFileOrDirectory(path.toFile()))
		{
			if (path.toFile().isDirectory())
			{
				fileIcon = new Image("/assets/images/folder.png");
			}
			else
			{
				String ext = Files.getFileExtension(path.getFileName().toString()).toLowerCase(Locale.ROOT);
				fileIcon = mapOfFileExtToSmallIcon.get(ext);
				if (fileIcon == null)
				{
					Icon icon = getIconFromFileSystem(path.toFile());
					if (icon != null)
					{
						fileIcon = iconToImage(icon);
						mapOfFileExtToSmallIcon.put(ext, fileIcon);
					}
				}
			}
		}
		return fileIcon;
	}

	private static Image iconToImage(Icon icon)
	{
		BufferedImage bufferedImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
		        BufferedImage.TYPE_INT_ARGB);
		// Paints the Swing icon into an ARGB buffer of the icon's own size, keeping transparency,
		// before converting it to a JavaFX Image.
		icon.paintIcon(null, bufferedImage.getGraphics(), 0, 0);
		return SwingFXUtils.toFXImage(bufferedImage, null);
	}

	private static Icon getIconFromFileSystem(File file)
	{
		Icon icon = null;

		try
		{
			icon = FileSystemView.getFileSystemView().getSystemIcon(file);
		}
		catch (Exception e)
		{
			return null;
		}
		return icon;
	}

	private static boolean isFileOrDirectory(File file)
	{
		return file.isFile() || file.isDirectory();
	}
}
