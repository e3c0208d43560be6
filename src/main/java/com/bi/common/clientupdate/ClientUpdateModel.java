package com.bi.common.clientupdate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Holds the last result of the client-update check; shared through injection.
 */
public class ClientUpdateModel {

    /**
     * Holds null until the first status is set. The property itself is not exposed, so nobody can
     * listen for changes.
     */
    private final ObjectProperty<ClientUpdateStatus> clientUpdateStatus = new SimpleObjectProperty<>();

    public ClientUpdateStatus getClientUpdateStatus() {
        return clientUpdateStatus.get();
    }

    public void setClientUpdateStatus(final ClientUpdateStatus status) {
        clientUpdateStatus.set(status);
    }
}
