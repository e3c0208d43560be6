/*
 * Pairs a button label, which the presenter looks up as a resource-bundle key, with an optional
 * action run on click.
 */
package com.bi.overlaydialog;

public class OverlayDialogButton {
    private final String text;
    private final Runnable handler;

    public OverlayDialogButton(final String text, final Runnable handler) {
        this.text = text;
        this.handler = handler;
    }

    public String getText() {
        return text;
    }

    public Runnable getHandler() {
        return handler;
    }
}
