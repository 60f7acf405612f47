package com.belvoto.android.util;

/**
 * Names of stored settings and extras shared by the app's screens.
 */
public final class BelvotoConstants {
    public static final String permissionStatus = "permissionStatus";
    public static final String otpStatusRegistered = "Registered";
    // The status field's key and title; the registration status is stored under the same name.
    public static final String mobileVerificationStatusTag = "Mobile Verification Status";
    public static final String mobileRegistrationStatusOfClient = mobileVerificationStatusTag;
    public static final String ACTION = "action";
    public static final String pageInstructionsPref = "pageInstructionsPref";
    public static final String appVersionName = "appVersionName";
    public static final String otpTopElement = "otp";
    public static final String latitude = "latitude";
    public static final String longitude = "longitude";

    private BelvotoConstants() {
    }
}
