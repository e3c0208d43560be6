package com.bi.common.workers.copy;

import com.bi.common.workers.download.DownloadResult;

/**
 * A file copied to the device; success means the copy's MD5 equals the expected checksum.
 */
public class CopyResult extends DownloadResult {
}
