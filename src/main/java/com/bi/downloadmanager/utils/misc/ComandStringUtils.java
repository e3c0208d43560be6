/*
 * Static string helpers: picking a display name for a locale, converting backslashes to the
 * platform separator, Base64 encoding, and shortening a path to the part from a given id onward.
 */
package com.bi.downloadmanager.utils.misc;

import com.bi.common.utils.StringUtils;

import io.swagger.client.model.DisplayName;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class ComandStringUtils extends StringUtils
{
	public static String getDisplayNameFromList(List<DisplayName> displayNames, String defaultName, Locale locale)
	{
		String displayName = "";
		for (DisplayName name : displayNames)
		{

			// Compares each language tag with Locale.toString(), such as en_US, and keeps the
			// first match; no match or an empty value falls back to defaultName.
			if (name.getLang().equals(locale.toString()))
			{
				displayName = name.getValue();
				break;
			}
		}
		if (org.apache.commons.lang3.StringUtils.isEmpty(displayName))
		{
			displayName = defaultName;
		}
		return displayName;
	}

	public static String replaceFileName(String fileName)
	{
		return fileName.replace("\\", File.separator);
	}

	public static String getStringAsBase64(String value)
	{
		return Base64.encodeBase64String(value.getBytes());
	}

	public static String getNoPersonalInfoPath(Path path, String dlmId, String downloadDirectory)
	{
		String strPath = path.toString();
		int pos = strPath.indexOf(dlmId);
		// The id must appear after index 0: for C:\dl\ID7\a.txt with dlmId ID7 the result is
		// ..\ID7\a.txt; otherwise the download directory follows the ..\ prefix.
		if (pos > 0)
		{
			return "..\\" + strPath.substring(pos);
		}
		else
		{
			return "..\\" + downloadDirectory;
		}
	}
}
