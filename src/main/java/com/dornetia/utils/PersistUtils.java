/*
 * A string key-value store over SharedPreferences, kept by default in the file named by modelName.
 * Its single instance is created on first use, and every getInstance(Context) call replaces its
 * context. It also keeps a counter under the key "index", read as 1000 when absent.
 */
package com.dornetia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornetia.LeverAppActivity;

public class PersistUtils {

	private Context context;
	private static PersistUtils instance;
	
	private static String modelName="lever_shared";
	
	public static PersistUtils getInstance(Context context) {
		if (instance == null) {
			instance = new PersistUtils();
		}
		instance.context = context;
		return instance;
	}

	public static PersistUtils getInstance() {
		return getInstance(LeverAppActivity.getContext());
	}

	public void store(String key, String value) {
		store(key, value, modelName);
	}
	
	public void store(String key, String value,String model) {
		// With no context, the write is dropped without notice.
		if (this.context != null) {
			SharedPreferences sp = context.getSharedPreferences(model,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	public String get(String key, String defValue) {
		return get(key, defValue,modelName);
	}
	
	public String get(String key, String defValue,String modelName) {
		String s;
		// With no context the result is the empty string, not defValue.
		if (this.context == null) {
			s = "";
		} else {
			SharedPreferences sp = context.getSharedPreferences(modelName,
					Context.MODE_PRIVATE);
			s = sp.getString(key, defValue);
		}
		return s;

	}
	
	public int peekIndex(){
		// Integer.valueOf throws NumberFormatException if the stored index is not an integer.
		return Integer.valueOf(this.get("index","1000"));
	}
	
	/**
	 * Reads, increments and stores the counter: on empty preferences the first call returns 1001
	 * and stores "1001", the next returns 1002.
	 */
	public int addAndPeekId(){
		int retValue=Integer.valueOf(this.get("index","1000"));
		retValue++;
		this.store("index", ""+retValue);
		return retValue;
	}
}
