/*
 * Carries the result of a login request, read from an mResponse document with a required sessionId
 * and an optional error element, and decides from the session id alone whether the session is
 * usable.
 */
package com.bi.downloadmanager.login;

import com.bi.downloadmanager.system.Session;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.util.Strings;

@XmlRootElement(name = "mResponse")
public class LoginResponse implements Session {

    /**
     * Stays 0 unless a constructor such as InvalidLoginResponse's sets it.
     */
    int statusCode = 0;
    @XmlElement(name = "sessionId", required = true)
    String sessionId;
    @XmlElement(name = "error", required = false)
    String errorMessage;

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public boolean isSessionValid() {
        // Null, empty or INVALID_SESSION ids all count as invalid.
        return !Strings.isEmpty(sessionId) && !INVALID_SESSION.equals(sessionId);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
