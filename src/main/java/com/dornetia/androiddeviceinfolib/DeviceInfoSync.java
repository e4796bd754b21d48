/*
 * Gathers device, app, network and locale identifiers into one JSON object. It reaches the system
 * through LeverAppActivity.getInstance, so an activity must exist first. buildJson calls the
 * single getters in turn and adds most values only when they are neither null nor empty; BSSID and
 * pfm are always set. The JSON object is a static field shared by all callers, so keys from
 * earlier builds or from addMap stay in every later result. When a runtime permission is missing,
 * the getters that need it return an empty string and may start a permission request, so their
 * value appears only on a call made after the user grants it.
 */
package com.dornetia.androiddeviceinfolib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dornetia.LeverAppActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoSync {
	/**
	 * appVer and appId cache the first successful lookup; a failed lookup leaves null, so the next
	 * call tries again.
	 */
	private static String appVer = null;
	private static String appId = null;
	/**
	 * Shared reader, used only inside getUUID.
	 */
	private static BufferedReader br;
	/**
	 * Never recreated, so each buildJson returns this same object, including keys left by all
	 * earlier calls.
	 */
	private static JSONObject json = new JSONObject();

	/**
	 * 获取游戏版本的方法
	 */
	public static String getAppVer() {
		if (appVer == null) {
			try {
				PackageInfo pInfo = LeverAppActivity
						.getInstance()
						.getPackageManager()
						.getPackageInfo(
								LeverAppActivity.getInstance().getPackageName(),
								0);
				// The version name; buildJson uses it to replace the versionCode it stored earlier
				// under appVer.
				appVer = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appVer;
	}

	public static void setAppVer(String appVer) {
		DeviceInfoSync.appVer = appVer;
	}

	/**
	 * 获取游戏appId的方法
	 */
	public static String getAppId() {
		if (appId == null) {
			try {
				PackageInfo pInfo = LeverAppActivity
						.getInstance()
						.getPackageManager()
						.getPackageInfo(
								LeverAppActivity.getInstance().getPackageName(),
								0);
				appId = "" + pInfo.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appId;
	}

	/**
	 * An instance method, yet it writes the static cache that getAppId reads.
	 */
	public void setAppId(String appId) {
		DeviceInfoSync.appId = appId;
	}

	/**
	 * 获取外部接入点BSSID
	 */
	public static String getBssid() {
		String bssid = "";
		// Without the permission the result is empty; a request with code 1 starts only when no
		// rationale should be shown, and because the grant arrives asynchronously, only a later
		// call can read the BSSID.
		if (ContextCompat.checkSelfPermission(LeverAppActivity.getInstance(),
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(LeverAppActivity.getInstance(),
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(LeverAppActivity.getInstance(),
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		} else {
			// 有权限，直接获取
			WifiManager wManager = (WifiManager) LeverAppActivity.getInstance().getSystemService(Context.WIFI_SERVICE);
			if (wManager != null) {
				if (wManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					List<ScanResult> result = wManager.getScanResults();
					if (result.size() > 0) {
						// Takes the first entry of the latest scan results, which need not be the
						// network currently joined; an empty list leaves the empty string.
						ScanResult ret = result.get(0);
						bssid = ret.BSSID;
					}
				}
			}
		}
		return bssid;
	}

	public static JSONObject buildJson() throws JSONException,
			PackageManager.NameNotFoundException {
		// Country and language come from the activity's current configuration; both country keys
		// below get the same value.
		Locale locale = LeverAppActivity.getInstance().getResources().getConfiguration().locale;
		String tmp = getLocalMacAddress();
		// Each value is stored only when it is non-null and non-empty; equals is called on the
		// literal, so a null tmp reaches the null test without throwing.
		if (!"".equals(tmp) && tmp != null) {
			json.put("mac", tmp);
		}
		tmp = getimei();
		if (!"".equals(tmp) && tmp != null) {
			json.put("imei", tmp);
		}
		tmp = getimsi();
		if (!"".equals(tmp) && tmp != null) {
			json.put("imsi", tmp);
		}
		tmp = generateOpenId();
		if (!"".equals(tmp) && tmp != null) {
			json.put("oUdid", tmp);
		}
		tmp = getDeviceName();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dNm", tmp);
		}
		tmp = getPhoneModel();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dMod", tmp);
		}
		tmp = getDeviceLocalModel();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dLMod", tmp);
		}
		// dSysNm and dSysVer both receive Build.VERSION.RELEASE.
		tmp = getSystemVersion();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dSysNm", tmp);
		}
		tmp = getSystemVersion();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dSysVer", tmp);
		}
		tmp = getScreenResolution();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dResln", tmp);
		}
		// appVer first holds the numeric versionCode, which stays only if getAppVer yields no name
		// below.
		tmp = getApplicationVersion();
		if (!"".equals(tmp) && tmp != null) {
			json.put("appVer", tmp);
		}
		tmp = getPackageName();
		if (!"".equals(tmp) && tmp != null) {
			json.put("boundleId", tmp);
		}
		tmp = getCarrierName();
		if (!"".equals(tmp) && tmp != null) {
			json.put("carrNm", tmp);
		}
		tmp = locale.getCountry();
		if (!"".equals(tmp) && tmp != null) {
			json.put("mCountryCD", tmp);
		}
		tmp = locale.getCountry();
		if (!"".equals(tmp) && tmp != null) {
			json.put("countryCD", tmp);
		}
		tmp = locale.getLanguage();
		if (!"".equals(tmp) && tmp != null) {
			json.put("lang", tmp);
		}
		tmp = TimeZone.getDefault().getID();
		if (!"".equals(tmp) && tmp != null) {
			json.put("tz", tmp);
		}
		// Always stored, even as an empty string when the permission is missing or there is no
		// scan result.
		json.put("BSSID", getBssid());

		WindowManager wm = (WindowManager) LeverAppActivity.getInstance().
				getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Overwrites the dResln set from getScreenResolution with the Display.getSize dimensions,
		// e.g. 1080*1920.
		json.put("dResln", size.x + "*" + size.y);
		tmp = getSystemVersion();
		if (!"".equals(tmp) && tmp != null) {
			json.put("dSysVer", tmp);
		}
		String appVer = getAppVer();
		// Replaces the versionCode stored earlier when a version name is found.
		if (!"".equals(appVer) && appVer != null) {
			json.put("appVer", appVer);
		}
		// 放游戏appId
		String appId = "" + getAppId();
		if (!"".equals(appId) && appId != null) {
			json.put("appId", appId);
		}
		// 放渠道号
		json.put("pfm", getPlatform());
		return json;
	}

	private static String getPlatform() {
		return LeverAppActivity.getInstance().getDevicePfm();
	}

	private static String getPackageName() {
		return LeverAppActivity.getContext().getPackageName();
	}

	// 运营商名称
	private static String getCarrierName() {
		TelephonyManager manager = (TelephonyManager) LeverAppActivity.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	private static String getApplicationVersion() {
		// A failed lookup returns a single space, which buildJson's empty check does not filter
		// out.
		String s = " ";
		try {
			PackageInfo pInfo = LeverAppActivity.getInstance().getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			s = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return s;
	}

	// 分辨率
	private static String getScreenResolution() {
		WindowManager wm = (WindowManager) LeverAppActivity.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width then height joined by an asterisk, e.g. 720*1280.
		return String.format("%d*%d", display.getWidth(), display.getHeight());
	}

	// 型号
	private static String getDeviceLocalModel() {
		return Build.DEVICE;
	}

	private static String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * An instance method that writes into the shared static JSON, so the key appears in every
	 * later buildJson result unless buildJson overwrites it.
	 */
	public void addMap(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// mac地址获取
	public static String getLocalMacAddress() {
		// Any failure, such as a missing Wi-Fi service, is printed and leaves the empty string; a
		// null address is filtered out by buildJson.
		String macAddress = "";
		try {
			WifiManager wifi = (WifiManager) LeverAppActivity.getInstance()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			macAddress = info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	// imei获取
	public static String getimei() {
		String serial = "";
		// Same permission flow as getBssid, but for READ_PHONE_STATE; without the grant the result
		// is empty.
		if (ContextCompat.checkSelfPermission(LeverAppActivity.getInstance(),
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(LeverAppActivity.getInstance(),
							Manifest.permission.READ_PHONE_STATE)) {
				ActivityCompat.requestPermissions(LeverAppActivity.getInstance(),
						new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			}
		} else {
			// 有权限，直接获取
			TelephonyManager tm = (TelephonyManager) LeverAppActivity.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			serial = tm.getDeviceId();
		}
		return serial;
	}

	// imsi获取
	public static String getimsi() {
		String imsi = "";

		// Uses the same READ_PHONE_STATE check as getimei, so both values become available
		// together.
		if (ContextCompat.checkSelfPermission(LeverAppActivity.getInstance(),
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(LeverAppActivity.getInstance(),
							Manifest.permission.READ_PHONE_STATE)) {
				ActivityCompat.requestPermissions(LeverAppActivity.getInstance(),
						new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			}
		} else {
			// 有权限，直接获取
			TelephonyManager tm = (TelephonyManager) LeverAppActivity.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
		}
		return imsi;
	}

	// 型号
	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Feeds the oUdid key, which stays out of the JSON while getUUID returns empty.
	 */
	private static String generateOpenId() {
		return getUUID();
	}

	/**
	 * 取得UUID(唯一识别码)，首次生成后存储在外部存储(不可用时为缓存目录)的文件中，之后从该文件读取
	 */
	public static String getUUID() {
		String pushUuid = "";
		// Without WRITE_EXTERNAL_STORAGE, nothing is read or written and the empty string is
		// returned; the request uses code 0.
		if (ContextCompat.checkSelfPermission(LeverAppActivity.getInstance(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(LeverAppActivity.getInstance(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(LeverAppActivity.getInstance(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			}
		} else {
			try {
				String uuidPath;

				String sdStatus = Environment.getExternalStorageState();
				// Uses the external storage root when it is mounted and the app cache directory
				// otherwise.
				if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					File sdFile = Environment.getExternalStorageDirectory();
					uuidPath = sdFile.getAbsoluteFile() + File.separator
							+ ".com_dornetia_wherewood_push.txt";
				} else {
					uuidPath = LeverAppActivity.getInstance().getCacheDir().getAbsoluteFile() + File.separator
							+ ".com_dornetia_wherewood_push.txt";
				}
				File pushFile = new File(uuidPath);

				// An existing file whose first line is non-empty gives that line; an empty file
				// falls through, and a fresh ID is written over it.
				if (pushFile.exists()) {
					br = new BufferedReader(new FileReader(pushFile));
					String result = br.readLine();
					br.close();
					if (result != null && result.length() > 0) {
						return result;
					}
				} else {
					pushFile.createNewFile();
				}
				// A random UUID with its four hyphens removed, leaving 32 hex characters.
				pushUuid = UUID.randomUUID().toString().replaceAll("-", "").trim();
				// 开始写入UUID
				BufferedWriter bw = new BufferedWriter(new FileWriter(pushFile));
				bw.write(pushUuid);
				bw.flush();
				bw.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return pushUuid;
	}
}
