/*
 * Stores the last Wi-Fi IP and port as strings in a private SharedPreferences file, read through
 * one instance and written through one editor that the constructor creates.
 */
package com.soltario.supeisong.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * 保存最后一次连接的Wifi信息
 */
public class WifiSharePreference {
	private static final String WIFI_CONFIG = "wifi_config";
	private static final String WIFI_IP = "wifi_IP";
	private static final String WIFI_PORT = "wifi_port";
	private Context context = null;
	private SharedPreferences sharedPreferences = null;
	private SharedPreferences.Editor editor = null;

	public  WifiSharePreference(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences("WIFI_CONFIG", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	public String getIP(){
		// Returns an empty string, not null, before any IP is saved.
		return sharedPreferences.getString(WIFI_IP, "");
	}

	public void setIP(String ip){
		editor.putString(WIFI_IP, ip);
		// commit saves synchronously, before the setter returns.
		editor.commit();
	}

	public String getPort(){
		return sharedPreferences.getString(WIFI_PORT, "");
	}

	public void setPort(String port){
		editor.putString(WIFI_PORT, port);
		editor.commit();
	}
}
