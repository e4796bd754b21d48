/*
 * Holds two string keys about token registration: sent-to-server and completion.
 */
package com.dornetia.wherewood;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
