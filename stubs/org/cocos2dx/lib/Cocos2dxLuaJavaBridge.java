/*
 * Stand-in for the cocos2d-x Lua bridge (the engine and its Lua side are a host, not rebuilt
 * here). The Lua side records each call with its argument; a released handle is not called again.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {
	/** What Lua received, in order: "handle:argument" or "globalName:argument". */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	private static final Set<Integer> released = ConcurrentHashMap.newKeySet();

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		if (released.contains(luaFunctionId)) {
			return -1;
		}
		calls.add(luaFunctionId + ":" + value);
		return 0;
	}

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		calls.add(luaFunctionName + ":" + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		released.add(luaFunctionId);
		return 0;
	}
}
