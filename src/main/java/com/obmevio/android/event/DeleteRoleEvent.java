/*
 * An unkept deleteRole event carrying a server code and a role id.
 */
package com.obmevio.android.event;

public class DeleteRoleEvent extends AppEvent {
	public DeleteRoleEvent(String serverCode, String roleId) {
		super("deleteRole", false, "serverCode", serverCode, "roleId", roleId);
	}
}
