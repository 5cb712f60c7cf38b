/*
 * Carries the SHA-1 and SHA-256 checksum strings that the checksum request parses from JSON.
 */
package com.velsarel.kioskbrowserprovisioner;

import java.io.Serializable;

public class ChecksumResult implements Serializable {
	public String sha1string;
	public String sha256string;
}
