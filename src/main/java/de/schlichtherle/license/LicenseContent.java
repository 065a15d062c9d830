package de.schlichtherle.license;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import net.java.truelicense.core.License;

/**
 * License content information.
 * <p>
 * {@code LicenseContent} objects can get marshalled / unmarshalled
 * with JAXB.
 * Thus a default constructor is required, which is available.
 */
@XmlRootElement(name = "license-content")
@XmlType(name = "license-content")
public class LicenseContent extends License {
}
