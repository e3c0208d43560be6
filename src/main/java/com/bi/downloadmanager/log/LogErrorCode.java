package com.bi.downloadmanager.log;

/**
 * Error codes whose message is a message key, not display text.
 */
public enum LogErrorCode {
    LOCAL_TEMP_NO_SPACE("error.local_temp.space_not_available"), // no available space to download on internal memory
    SDCARD_NO_SPACE("error.sdCard.space_not_available"), // 		 no available space on sdCard for download
    CHECK_UPDATE("error.update.check_update"), //				 unknown error occurred while checking product update
    UPDATE_DOWNLOAD("error.update.download"), //				 unknown error occurred while downloading product update
    UPDATE_COPY("error.update.copy"); //						 unknown error occurs while copying the update on the sdCard

    private final String message;

    LogErrorCode(String errorMessage) {
        this.message = errorMessage;
    }

    public String getMessage() {
        return message;
    }
}
