/*
 * Fills a Java object from a JSONObject by reflection. For each public setter with one parameter,
 * the property name after "set" is matched to a JSON key without regard to case, and the value is
 * read with a default for its type. Only int, String, double and float parameters are filled;
 * setters of any other type are logged and skipped.
 */
package com.dornetia.utils;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONObject;

public class JsonUtil {
	public static void dumpValueFromJsonObject(Object obj, JSONObject jobj){
	Class<? extends Object> clazz = obj.getClass();
	Method[] methods = clazz.getMethods();
	// Any exception ends the whole fill, and setters already invoked keep the values they set.
	try {
		JsonFieldGetter fg = new JsonFieldGetter(jobj);
		for(Method m:methods){
			if(m.getName().startsWith("set")){
				Class[] pTypes=m.getParameterTypes();
				if(pTypes.length==1){
					for(Class ptype:pTypes){
						String name=ptype.getSimpleName();
						// Example: for setUserName the lookup is "UserName"; if the JSON holds
						// "username", that key is used. With no match the name is used as it is,
						// so the opt call returns its default (0 or "").
						String pname = fg.actualFieldName(m.getName().substring(3));
						if(name.equals("int")){
							m.invoke(obj,jobj.optInt(pname,0));
						}else if(name.equals("String")){
							m.invoke(obj,jobj.optString(pname,""));
						}else if(name.equals("double")){
							m.invoke(obj,jobj.optDouble(pname,0));
						}else if(name.equals("float")){
							m.invoke(obj,(float)jobj.optDouble(pname,0));
						}else{
							Log.d("JsonUtil", "Unsupport paramters type "+name);
						}
					}
				}else{
					continue;
				}
			}
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}	
		
	}
	
	private static class JsonFieldGetter{
		private JSONObject jobj;
		public JsonFieldGetter(JSONObject jobj){
			this.jobj = jobj;
		}
		
		/**
		 * Scans the keys in iteration order, and the first match ignoring case wins.
		 */
		public String actualFieldName(String name){
			Iterator<String> k = this.jobj.keys();
			while(k.hasNext()){
				String s=k.next();
				if(s.equalsIgnoreCase(name)){
					return s;
				}
			};
			return name;
		}
	}
	
}
