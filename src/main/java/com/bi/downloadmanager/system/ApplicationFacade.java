/*
 * Callbacks consulted and invoked when the application is asked to close.
 */
package com.bi.downloadmanager.system;

public interface ApplicationFacade {
    boolean isClosingAllowed();

    void onClose();

    void onCloseRejected();
}
