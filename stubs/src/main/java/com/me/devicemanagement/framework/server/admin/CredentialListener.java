// Stand-in for the host framework's credential listener: told when a stored credential is modified.
package com.me.devicemanagement.framework.server.admin;

public interface CredentialListener {
    void credentialModified(Long credentialId);
}
