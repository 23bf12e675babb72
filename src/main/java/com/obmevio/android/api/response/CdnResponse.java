/*
 * Gson-parsed settings served for a game code: menu flags, environment, logging, policy and
 * bulletin versions, share URL, and a cache section. The cache section exposes role server codes
 * as a flat lookup, plus a purchase-cache version.
 */
package com.obmevio.android.api.response;

import androidx.core.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings served for a game code.
 */
public class CdnResponse extends BaseResponse {
	private List<Integer> menu;
	private String env;
	/**
	 * Initialised so getCache is not null when the answer has no "cache" key.
	 */
	private Cache cache = new Cache();
	private boolean log;
	private int policyVersion;
	private boolean bulletin;
	private int bulletinVersion;
	private String facebookShareUrl;

	public List<Integer> getMenu() {
		return menu;
	}
	public String getEnv() {
		return env;
	}
	public Cache getCache() {
		return cache;
	}
	public boolean isLog() {
		return log;
	}
	public int getPolicyVersion() {
		return policyVersion;
	}
	public boolean isBulletin() {
		return bulletin;
	}
	public int getBulletinVersion() {
		return bulletinVersion;
	}
	public String getFacebookShareUrl() {
		return facebookShareUrl;
	}

	public static class Cache {
		/** {"serverId": {"accountId": "serverCode"}} */
		private Map<String, Map<String, String>> roleId;
		private int purchase;

		/**
		 * Builds a new map on each call, keyed by (serverId, accountId). For example,
		 * {"s1":{"a1":"c1"}} gives (s1, a1) -> c1; the map is empty when roleId is absent.
		 */
		public Map<Pair<String, String>, String> getRoleIdMap() {
			Map<Pair<String, String>, String> map = new HashMap<>();
			if (roleId != null) {
				for (Map.Entry<String, Map<String, String>> server : roleId.entrySet()) {
					for (Map.Entry<String, String> account : server.getValue().entrySet()) {
						map.put(new Pair<>(server.getKey(), account.getKey()), account.getValue());
					}
				}
			}
			return map;
		}
		/** version of the purchase cache; a higher one than stored clears the request cache */
		public int getPurchase() {
			return purchase;
		}
	}
}
