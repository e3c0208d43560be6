/*
 * Implements Session as a JSON model carrying a session id, plus an error text read from and
 * written to the "message" key. Null fields are left out when written, and the listed Session
 * properties are ignored in both directions. Validity is judged from the id alone.
 */
package io.swagger.client.model;

import com.bi.downloadmanager.system.Session;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import org.apache.logging.log4j.util.Strings;

@ApiModel(description = "session information")
@JsonInclude(JsonInclude.Include.NON_NULL) // exclude null value properties
@JsonIgnoreProperties(value = {"namespace", "contentLocale", "uiLocale", "translationLocale", "login", "userId"})
public class SessionInfo implements Session {

    @JsonProperty("sessionId")
    private String sessionId;

    // The JSON key "message" fills this field, which getErrorMessage exposes.
    @JsonProperty("message")
    private String error;

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setError(final String error) {
        this.error = error;
    }

    @Override
    public String getErrorMessage() {
        return error;
    }

    @Override
    public boolean isSessionValid() {
        // Strings.isEmpty is true for null or "", so only a non-empty id that differs from
        // INVALID_SESSION counts as valid, whatever the error says.
        return !Strings.isEmpty(sessionId) && !INVALID_SESSION.equals(sessionId);
    }
}
