/*
 * Names the kinds of user action that are logged, each with the text label that LoggingSession
 * puts into the payload's actionType entry.
 */
package com.bi.downloadmanager.log;

public enum ActionType {
    SD_CARD_UNMOUNT("unmount"),
    LOGIN("login"),
    CHECK_SD_CARD("sd card check"),
    DELETE_BEFORE_UPDATE("delete map folders before update"),
    UPDATE("update"),
    BROKEN_UPDATE("start broken update"),
    UPDATE_ACTIVATION("update activation");

    private final String type;

    ActionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
