/*
 * Holds per-run session state filled from start parameters: the session key, the locale used for
 * resource bundles, a read-only observable copy of the start parameters, and an action UUID.
 * parseParameters is the entry point. It publishes the parameters first, which Gateway and
 * ServerHealthCheckService observe to set their API base path, then sets the session key and
 * resolves the locale.
 */
package com.bi.downloadmanager.system;

import com.bi.common.system.StartParameters;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.commons.lang3.StringUtils;

public class SessionModel {
  private final SimpleStringProperty sessionKey = new SimpleStringProperty();
  private final ReadOnlyObjectWrapper<StartParameters> startParameters = new ReadOnlyObjectWrapper<>();
  /**
   * Starts as a random UUID and is replaced only through setActionUuid.
   */
  private final SimpleObjectProperty<UUID> actionUuid = new SimpleObjectProperty<>(UUID.randomUUID());

  private Locale locale;

  public SessionModel() {
    // The system default locale is used until start parameters arrive, and is kept after that only
    // if a bundle matches it exactly.
    locale = Locale.getDefault();
  }

  /**
   * Parses a locale code like "de_CH"; falls back to Locale.UK when no
   * resource bundle exactly matches the resulting locale.
   */
  private void parseLocale(String localeCode) {
    try {
      if (StringUtils.isNotEmpty(localeCode)) {
        // A code without an underscore makes split[1] throw, and an invalid language or region
        // makes the builder throw; both end in Locale.UK through the catch.
        String[] split = localeCode.split("_");
        String language = split[0];
        String region = split[1];

        Locale newLocale = new Locale.Builder().setLanguage(language).setRegion(region).build();
        boolean isLocaleValid = hasResourceBundleForLocale(newLocale);
        locale = isLocaleValid ? newLocale : Locale.UK;
      } else {
        boolean isLocaleValid = hasResourceBundleForLocale(locale);
        if (!isLocaleValid) {
          locale = Locale.UK;
        }
      }
    } catch (Exception e) { // e.g. when no resource bundle found
      locale = Locale.UK;
    }

  }

  boolean hasResourceBundleForLocale(Locale locale) {
    // getBundle falls back to a more general or default bundle, so comparing its locale detects an
    // exact match: for de_CH with only a de bundle the result is false. When no bundle exists it
    // throws, which parseLocale catches.
    ResourceBundle bundle = ResourceBundle.getBundle("resources", locale);
    return bundle.getLocale().equals(locale);
  }

  public ReadOnlyStringProperty getSessionKey() {
    return sessionKey;
  }

  public String getCurrentSession() {
    return sessionKey.get();
  }

  public void setCurrentSession(String sessionKey) {
    this.sessionKey.set(sessionKey);
  }

  public boolean hasSession() {
    // True for any non-null key, including an empty string.
    return sessionKey.isNotNull().get();
  }

  public Locale getLocale(){
    return locale;
  }

  public ReadOnlyObjectProperty<StartParameters> getStartParameters() {
    return startParameters.getReadOnlyProperty();
  }

  private void setStartParameters(StartParameters startParameters) {
    // The parameters must be non-null, and an empty session ID keeps the current key.
    this.startParameters.set(startParameters);
    if (StringUtils.isNotEmpty(startParameters.getSessionID())) {
      sessionKey.set(startParameters.getSessionID());
    }
    parseLocale(startParameters.getLocale());
  }

  public void parseParameters(StartParameters startParameters) {
     setStartParameters( startParameters);
  }

  public String getLanguage(){
    // Takes the text before the first underscore, e.g. "de" from de_CH; Locale.UK gives "en".
    String[] split = getLocale().toString().split("_");
    return split[0];
  }

  public void setActionUuid(UUID actionUuid) {
    this.actionUuid.set(actionUuid);
  }

  public ReadOnlyObjectProperty<UUID> actionUuidProperty() {
    return actionUuid;
  }
}
