/*
 * Reacts to a credential change by asking OSDRemoteOfficeUtil to regenerate the repository JSON
 * tied to the changed credential ID.
 */
package com.me.osd.server.admin;

import com.me.devicemanagement.framework.server.admin.CredentialListener;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.logging.Logger;

public class OSDCredentialListenerImpl implements CredentialListener {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void credentialModified(Long credentialID) {	
		OSDRemoteOfficeUtil.getInstance().regenerateRepoJSONForCredModRO(credentialID);
	}
}
