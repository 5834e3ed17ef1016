package org.eltevia.rhsso.providers.custom.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The &lt;application&gt; reply of the 3scale Admin API; other elements are ignored.
 */
@XmlRootElement(name = "application")
@XmlAccessorType(XmlAccessType.FIELD)
public class ThreeScaleApplication {

    private Integer id;

    public Integer getId() {
        return this.id;
    }
}
