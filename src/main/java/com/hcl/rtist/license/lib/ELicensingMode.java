package com.hcl.rtist.license.lib;

/**
 * Enum to specify the Licensing connection mode
 */
public enum ELicensingMode {
    /**
     * Licenses are obtained by leasing from a server.
     */
    LICENSE_SERVER,
    /**
     * Licenses are checked offline against a license key.
     */
    LICENSE_KEY
}
