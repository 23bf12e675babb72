package com.obmevio.android.home.model;

import com.google.gson.Gson;

/** The device ids checked in with the server; toString is the JSON that is sent. */
public class DeviceIDsBean {
	private String gps_adid, fire_adid, adid, mac, mac_md5, mac_sha1;

	public void setGps_adid(String gps_adid) {
		this.gps_adid = gps_adid;
	}
	public void setFire_adid(String fire_adid) {
		this.fire_adid = fire_adid;
	}
	public void setAdid(String adid) {
		this.adid = adid;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setMac_md5(String mac_md5) {
		this.mac_md5 = mac_md5;
	}
	public void setMac_sha1(String mac_sha1) {
		this.mac_sha1 = mac_sha1;
	}
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
