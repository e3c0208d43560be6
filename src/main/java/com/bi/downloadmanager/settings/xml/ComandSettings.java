/*
 * Maps the root settings element of an XML document onto public fields through JAXB field access,
 * so each annotated field is read from or written to the child element named in its annotation.
 * The nested proxyServer and localCache elements bind to their own types.
 */
package com.bi.downloadmanager.settings.xml;

import com.bi.common.settings.xml.LocalCache;
import com.bi.common.settings.xml.SettingsProxy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComandSettings {
    @XmlElement(name = "downloadManagerUuid")
    public String downloadManagerUuid;

    /**
     * The XML element is named lang, while the Java field is displayLanguage.
     */
    @XmlElement(name = "lang")
    public String displayLanguage;

    @XmlElement(name = "selectedMarket")
    public String selectedMarket;

    @XmlElement(name = "updateProcess")
    public String updateProcess;

    /**
     * A Boolean wrapper, so it stays null when the debug element is absent; callers must handle
     * null as well as true and false.
     */
    @XmlElement(name = "debug")
    public Boolean isVerbose;

    @XmlElement(name = "proxyServer")
    public SettingsProxy proxy;

    @XmlElement(name = "localCache")
    public LocalCache localCache;

    @Override
    public String toString() {
        // A missing proxyServer element shows as null.
        return "ComandSettings{" +
                "downloadManagerUuid=" + downloadManagerUuid +
                ", displayLanguage=" + displayLanguage +
                ", isVerbose=" + isVerbose +
                ", selectedMarket=" + selectedMarket +
                ", updateProcess=" + updateProcess +
                "}, "+ proxy;
    }
}
