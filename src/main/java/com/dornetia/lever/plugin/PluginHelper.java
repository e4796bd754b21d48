/*
 * Static bridge from string-based script calls to the plugin provider set with setPluginProvider.
 * Each invoke method gets the user, the IAP or a "get"+name object from the provider and finds a
 * public method by name through reflection. It calls that method with the string params and, where
 * given, an int callback, and returns the result as a string. A null target gives "", and a
 * missing method or a caught exception gives "null". setPluginProvider must be called first; while
 * plugin is null, every call here throws NullPointerException.
 */
package com.dornetia.lever.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginHelper {
    /**
     * The single provider shared by all the static calls.
     */
    private static PluginProvider plugin;

    public static void setPluginProvider(PluginProvider plugin) {
        PluginHelper.plugin = plugin;
    }

    public static String getProviderName() {
        return plugin.getName();
    }

    public static String invokeIap(String method, String params) {
        ProtocolIAP iap = plugin.getIAP();
        if (iap == null) {
            return "";
        }

        // String.valueOf turns a null result (a void method, no match or a caught exception) into
        // "null", unlike the "" returned when no IAP plugin is present.
        return String.valueOf(apply(iap, method, params));
    }

    public static String invokeIapWithCallback(String method, String params, int callback) {
        ProtocolIAP iap = plugin.getIAP();
        if (iap == null) {
            return "";
        }

        return String.valueOf(apply(iap, method, params, callback));
    }

    public static String invokeUser(String method, String params) {
        ProtocolUser user = plugin.getUser();
        if (user == null) {
            return "";
        }

        return String.valueOf(apply(user, method, params));
    }

    public static String invokeUserWithCallback(String method, String params, int callback) {
        ProtocolUser user = plugin.getUser();
        if (user == null) {
            return "";
        }

        return String.valueOf(apply(user, method, params, callback));
    }

    public static String invokeObject(String objName, String method, String params) {
        // For example, objName "User" calls getUser() and "IAP" calls getIAP(); the case must
        // match the getter's name exactly.
        Object obj = apply(plugin, "get" + objName);
        if (obj == null) {
            return "";
        }

        return String.valueOf(apply(obj, method, params));
    }

    public static String invokeObjectWithCallback(String objName, String method, String params, int callback) {
        Object obj = apply(plugin, "get" + objName);
        if (obj == null) {
            return "";
        }

        return String.valueOf(apply(obj, method, params, callback));
    }

    private static Object apply(Object obj, String method, Object... params) {
        // getMethods lists public methods, inherited ones included. The first one with a matching
        // name is used whatever its parameter count, so with overloads the wrong arity ends as an
        // IllegalArgumentException caught in invoke.
        Method[] methods = obj.getClass().getMethods();
        for (Method m : methods) {
            if (m.getName().equals(method)) {
                return invoke(m, obj, params);
            }
        }

        return null;
    }

    private static Object invoke(Method m, Object obj, Object... params) {
        try {
            // Exceptions thrown inside the target method arrive wrapped in
            // InvocationTargetException; every caught case is printed and yields null.
            return m.invoke(obj, params);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String mapToJson(Map<String, ? extends Object> param) {
        // "{}" is returned if any value cannot be stored, for example a NaN double, which makes
        // JSONObject throw.
        String ret = "{}";
        try {
            JSONObject jobj = new JSONObject();
            for (String key : param.keySet()) {
                // putOpt stores nothing when the key or value is null, so a null entry is dropped
                // instead of being written as JSON null.
                jobj.putOpt(key, param.get(key));
            }
            ret = jobj.toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    public static String arrayToJson(Object[] param) {
        String ret = "[]";
        try {
            JSONArray jobj = new JSONArray();
            for (Object val : param) {
                jobj.put(val);
            }
            ret = jobj.toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Bad or null input is logged and gives an empty array, so callers never get null.
     */
    public static JSONArray jsonArray(String str) {
        JSONArray array;
        try {
            array = new JSONArray(str);
        } catch(Exception e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }


    /**
     * Bad or null input is logged and gives an empty object; opt lookups on it then return null or
     * defaults.
     */
    public static JSONObject jsonObject(String str) {
        JSONObject object;
        try {
            object = new JSONObject(str);
        } catch(Exception e) {
            e.printStackTrace();
            object = new JSONObject();
        }
        return object;
    }
}
