/*
 * Base for login plugins that turns a third-party uid and token into a server session. It holds
 * the attached activity and one async HTTP client. exchangeToken posts the pair to a verify URL
 * and reads action.data.sessionId from the JSON reply. On success it sends a result map as JSON to
 * the Lua callback; otherwise onLoginFailed shows a dialog that retries login or ends the process.
 * showFailDialog offers the same retry or exit after a failed or cancelled login. onAttachActivity
 * must run first, because the dialogs and the UI-thread posting all use context.
 */
package com.dornetia.lever.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dornetia.LeverAppActivity;
import com.dornetia.lever.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Subclasses supply login, configDeveloperInfo and logout from ProtocolUser, and every retry
 * dialog here calls back into their login.
 */
public abstract class AbstractUser implements ProtocolUser {

    public static final int LoginSucceed = 0;       //	登录成功
    public static final int LoginFailed = 1;        //	登录失败
    public static final int LogoutSucceed = 2;      // 注销成功


    /**
     * Keys of the result map that exchangeToken serializes for the Lua callback; the trailing
     * notes give the value types.
     */
    public static final String STATUS = "status";          // int
    public static final String DATA = "data";
    public static final String HTTP_CODE = "httpCode";     // int
    public static final String MESSAGE = "message";
    public static final String ID = "id";                  // String
    public static final String TOKEN = "token";            // String
    public static final String PLATFORM = "login_platform";// String

    protected LeverAppActivity context;
    /**
     * One client per instance, shared by every exchangeToken call made on it.
     */
    protected AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * call this method in LeverAppActivity.onCreate
     * @param act the attached activity
     */
    @Override
    public void onAttachActivity(LeverAppActivity act) {
        context = act;
    }


    public static String mapToJson(Map<String, ? extends Object> param) {
        return PluginHelper.mapToJson(param);
    }

    public static String arrayToJson(Object[] param) {
        return PluginHelper.arrayToJson(param);
    }


    /**
     * The dialog is built inside runOnUiThread, so the response handler can call this method from
     * any thread. OK retries login with the same callback, and cancelling with the back key
     * finishes the activity and exits the process.
     */
    protected void onLoginFailed(int httpCode, final int callback) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.tips)
                        .setMessage(R.string.token_verify_failed)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                context.finish();
                                // Ends the whole process, not just the activity.
                                System.exit(0);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The retry passes an empty infoJson, so a subclass's login must
                                // accept "".
                                login("", callback);
                            }
                        })
                        .show();
            }
        });
    }


    /**
     * The POST is asynchronous, so this returns at once; the outcome arrives only through the Lua
     * callback or the failure dialog.
     */
    @RunningOnUI
    protected void exchangeToken(final String tokenVerifyUrl, final String uid, final String token, final int callback) {

        // Defaults of status LoginFailed, an empty token and data "{}"; the response handler
        // overwrites them.
        final HashMap<String, Object> ret = new HashMap<String, Object>(){{
            put(ID, uid);
            put(TOKEN, "");
            put(DATA, "{}");
            put(HTTP_CODE, 0);
            put(PLATFORM, PluginHelper.getProviderName());
            put(STATUS, LoginFailed);
        }};

        //post uid/token to server, get server session id
        RequestParams params = new RequestParams(new HashMap<String, String>(){{
            put("command", "thirdLogin");
            put("login_platform", PluginHelper.getProviderName());
            put("p1", uid);
            put("p2", token);
        }});



        httpClient.post(tokenVerifyUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                // jsonObject returns an empty object for an unparsable body, so jobj is null and
                // tokenStr stays "", which counts as a failure. For example, a body of
                // {"action":{"data":{"sessionId":"abc"}}} gives tokenStr "abc".
                JSONObject jobj = PluginHelper.jsonObject(data).optJSONObject("action");
                String tokenStr = "";
                if (jobj == null) {
                    tokenStr = "";
                } else {
                    jobj = jobj.optJSONObject("data");
                    tokenStr = jobj == null ? "" : jobj.optString("sessionId", "");
                }

                // Token, raw body and status code are stored before the check, but the map reaches
                // Lua only on success.
                ret.put(TOKEN, tokenStr);
                ret.put(DATA, data);
                ret.put(HTTP_CODE, statusCode);

                // Both a non-200 code and a missing sessionId lead to the failure dialog; for
                // example, a 200 reply of {"action":{}} yields "" and fails.
                if (statusCode != 200 || tokenStr.isEmpty()) {
                    onLoginFailed(statusCode, callback);
                } else {
                    ret.put(STATUS, LoginSucceed);
                    LeverAppActivity.luaCall(callback, AbstractUser.mapToJson(ret), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Both error and responseBody may be null here, so each is checked before use.
                if (error != null) {
                    error.printStackTrace();
                }

                Log.e("AbstractUser", responseBody == null ? "" : new String(responseBody));
                onLoginFailed(statusCode, callback);
            }
        });
    }


    /**
     * With isCancel false, a single OK button retries login with the same infoJson. With true, OK
     * quits the app and Cancel retries. setCancelable(false) forces one of the buttons, and a null
     * isCancel throws on unboxing.
     */
    @RunningOnUI
    protected void showFailDialog(Boolean isCancel, final String infoJson, final int callback) {

        if (!isCancel) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.loginFailTitle)
                    .setMessage(R.string.loginFailMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            login(infoJson, callback);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.loginFailTitle)
                    .setMessage(R.string.loginCancelMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            context.finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            login(infoJson, callback);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
