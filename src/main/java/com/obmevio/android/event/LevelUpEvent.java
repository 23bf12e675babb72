/*
 * An unkept levelUp event with a server code, a level value and a role id.
 */
package com.obmevio.android.event;

public class LevelUpEvent extends AppEvent {
	public LevelUpEvent(String serverCode, String value, String roleId) {
		super("levelUp", false, "serverCode", serverCode, "value", value, "roleId", roleId);
	}
}
