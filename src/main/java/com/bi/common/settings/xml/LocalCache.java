package com.bi.common.settings.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Local-cache part of the settings file (element names = field names).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LocalCache {

    /**
     * Boolean rather than boolean: this stays null when the element is missing from the settings
     * file.
     */
    public Boolean doUseLocalCache;
    /** Absolute path of the cache folder. */
    public String localCachePath;

    public LocalCache() {
    }
}
