/*
 * Describes one overlay dialog: its type, its title and message as bundle keys or literal text,
 * and its buttons. The presenter uses a non-empty literal title or message and otherwise looks up
 * the matching key.
 */
package com.bi.overlaydialog;

import java.util.List;

public class OverlayDialogViewModel {
    public static enum Type {INFO, ERROR}

    private final Type type;
    private final String titleKey;
    private final String messageKey;
    private final List<OverlayDialogButton> buttons;
    /**
     * Unlike the keys, message and title can change; each stays null until set through a
     * constructor or setter.
     */
    private String message;
    private String title;

    public OverlayDialogViewModel(final Type type, final String titleKey, final String messageKey,
                                  final List<OverlayDialogButton> buttons) {
        this.type = type;
        this.titleKey = titleKey;
        this.messageKey = messageKey;
        this.buttons = buttons;
    }

    public OverlayDialogViewModel(final Type type, final String titleKey, final String messageKey, final String message,
                                  final List<OverlayDialogButton> buttons) {
        this(type, titleKey, messageKey, buttons);
        this.message = message;
    }

    /**
     * Stores the text as the message key with an empty title key, so literal text for either must
     * come from setTitle or setMessage.
     */
    public OverlayDialogViewModel(final Type type, final String messageOrMessageKey,
                                  final List<OverlayDialogButton> buttons) {
        this(type, "", messageOrMessageKey, buttons);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<OverlayDialogButton> getButtons() {
        return buttons;
    }
}
