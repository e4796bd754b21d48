package com.dornetia.lever.plugin;

import com.dornetia.LeverAppActivity;

import java.util.Map;

public abstract class AbstractIAP implements ProtocolIAP {

    /**
     * Payment transaction states, 0 to 5, so one int can carry the outcome of a purchase.
     */
    public static final int PaymentTransactionStatePurchased = 0;
    public static final int PaymentTransactionStateFailed = 1;
    public static final int PaymentTransactionStateRestored = 2;
    public static final int PaymentTransactionStateTimeout = 3;
    public static final int PaymentTransactionStateCancel = 4;
    public static final int PaymentTransactionStateProcessing = 5;

    /**
     * Keys of the result map that implementations serialize with mapToJson.
     */
    public static final String DATA = "data";
    public static final String HTTP_CODE = "httpCode";
    public static final String MESSAGE = "message";
    public static final String PLATFORM = "platform";
    public static final String STATUS = "status";
    public static final String ORDER_ID = "orderId";

    protected LeverAppActivity context;

    /**
     * Call this method in LeverAppActivity.onCreate
     * @param act the attached activity
     */
    @Override
    public void onAttachActivity(LeverAppActivity act) {
        context = act;
    }

    /**
     * tool method to convert Map<String, Object> to json string
     * @param param Map to be converted
     * @return json string
     */
    public static String mapToJson(Map<String, Object> param) {
        return PluginHelper.mapToJson(param);
    }

    /**
     * Delegates to PluginHelper.arrayToJson, which yields "[]" if conversion throws.
     */
    public static String arrayToJson(Object[] param) {
        return PluginHelper.arrayToJson(param);
    }
}
