/*
 * Lists the four states an action can have, each with the lowercase text that goes into the log
 * payload.
 */
package com.bi.downloadmanager.log;

public enum ActionState {
    RUNNING("running"),
    SUCCEEDED("succeeded"),
    ABORTED("aborted"),
    FAILED("failed");

    private final String state;

    ActionState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
