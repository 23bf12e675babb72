/*
 * A setRole event that also keeps its server code, role name and role id, so execute can store
 * them in WGSDK before posting.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;

/**
 * Executing it makes its role WGSDK's current one.
 */
public class SetRoleEvent extends AppEvent {
	private final String serverCode, roleName, roleId;

	public SetRoleEvent(String serverCode, String roleName, String gameUid, String roleId) {
		super("setRole", false, "serverCode", serverCode, "roleName", roleName, "gameUid", gameUid, "roleId", roleId);
		this.serverCode = serverCode;
		this.roleName = roleName;
		this.roleId = roleId;
	}

	@Override
	public void execute(EventCallback callback) {
		// This runs before the post, so the role becomes current even if the request fails.
		WGSDK.get().setRoleInfo(serverCode, roleId, roleName);
		super.execute(callback);
	}
}
