/*
 * Holds the current user action and product context and turns them into the form parameters of one
 * log request. The download manager UUID and account type are fixed per session. The action UUID,
 * action type and state, and the product fields change through setters and the startAction,
 * success, fail and cancel transitions. createLogPayload reads whatever values are current at the
 * moment it is called.
 */
package com.bi.downloadmanager.log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class LoggingSession {
    /**
     * Sent unchanged as the module entry of every payload.
     */
    private static final String DLM_MODULE = "COMAND";
    private final String accountType;
    private final UUID downloadManagerUuid;

    // changeable
    private UUID actionUuid;
    /**
     * Null until startAction is first called. While null, neither actionType nor actionState
     * appears in the payload.
     */
    private ActionType actionType;
    private ActionState actionState;
    private String productKey;
    private String ntg;
    private String marketKey;
    private String productVersion;
    private String productAvailableSince;
    private String sdFileSystemType;

    /**
     * actionUuid may later be replaced through setActionUuid; downloadManagerUuid and accountType
     * stay fixed for the session's life.
     */
    public LoggingSession(UUID actionUuid, UUID downloadManagerUuid, String accountType) {
        this.actionUuid = actionUuid;
        this.downloadManagerUuid = downloadManagerUuid;
        this.accountType = accountType;
    }

    /**
     * Builds a new map on each call; the UUIDs go in as UUID objects, not text. productKey,
     * marketKey and ntg are skipped when null or empty. productVersion, productAvailableSince and
     * sdFileSystemType are skipped only when null, so an empty string for them is still sent.
     * Example: productKey "" and productVersion "" gives a payload with productVersion but no
     * productKey.
     */
    public Map<String, Object> createLogPayload() {
        Map<String, Object> localVarFormParams = new HashMap<>();
        localVarFormParams.put("actionUuid", actionUuid);
        localVarFormParams.put("downloadManagerUuid", downloadManagerUuid);
        localVarFormParams.put("accountType", accountType);
        localVarFormParams.put("module", DLM_MODULE);

        if (Objects.nonNull(actionState)) {
            localVarFormParams.put("actionState", actionState.getState());
        }
        if (Objects.nonNull(actionType)) {
            localVarFormParams.put("actionType", actionType.getType());
        }
        if (StringUtils.isNotEmpty(productKey)) {
            localVarFormParams.put("productKey", productKey);
        }
        if (StringUtils.isNotEmpty(marketKey)) {
            localVarFormParams.put("marketKey", marketKey);
        }
        if (StringUtils.isNotEmpty(ntg)) {
            localVarFormParams.put("ntgDescription", ntg);
        }
        if (Objects.nonNull(productVersion)) {
            localVarFormParams.put("productVersion", productVersion);
        }

        if (Objects.nonNull(productAvailableSince)) {
            localVarFormParams.put("productAvailableSince", productAvailableSince);
        }

        if (Objects.nonNull(sdFileSystemType)) {
            localVarFormParams.put("sdFileSystemType", sdFileSystemType);
        }
        return localVarFormParams;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setMarketKey(String marketKey) {
        this.marketKey = marketKey;
    }

    public void setNTG(String ntg) {
        this.ntg = ntg;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setProductAvailableSince(String productAvailableSince) {
        this.productAvailableSince = productAvailableSince;
    }

    public void setSdFileSystemType(String sdFileSystemType) {
        this.sdFileSystemType = sdFileSystemType;
    }

    /**
     * Each start resets the state to RUNNING, overwriting an earlier outcome. success, fail and
     * cancel change only the state and keep this type.
     */
    public void startAction(ActionType actionType) {
        this.actionType = actionType;
        this.actionState = ActionState.RUNNING;
    }

    public void success() {
        this.actionState = ActionState.SUCCEEDED;
    }

    public void fail() {
        this.actionState = ActionState.FAILED;
    }

    public void cancel() {
        this.actionState = ActionState.ABORTED;
    }

    public void setActionUuid(UUID actionUuid) {
        this.actionUuid = actionUuid;
    }
}
