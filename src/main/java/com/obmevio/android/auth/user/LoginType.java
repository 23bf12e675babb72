/*
 * UserContext saves these by name, so renaming a constant breaks saved logins.
 */
package com.obmevio.android.auth.user;

public enum LoginType {
	Guest, Account
}
