/*
 * Always permits closing; on close it ends the current session through the login API if one
 * exists, and a refused close needs no action.
 */
package com.bi.downloadmanager.system;

import com.bi.downloadmanager.login.LoginApiService;

import javax.inject.Inject;

public class ComandApplicationFacade implements ApplicationFacade {
    @Inject
    SessionModel sessionModel;

    @Inject
    LoginApiService loginApiService;

    @Override
    public boolean isClosingAllowed() {
        return true;
    }

    @Override
    public void onClose() {
        // Without a session there is no key to finish, so nothing is sent.
        if (sessionModel.hasSession()) {
            loginApiService.finishSessionKey(sessionModel.getCurrentSession());
        }
    }

    @Override
    public void onCloseRejected() { }
}
