package com.me.osd.server.constants;

/**
 * System error codes reported by the agents and the native share calls, grouped by what the user
 * should check.
 */
public class OSDAgentConstants {

    // The computer or share cannot be reached: 51 remote computer not available, 53 network path
    // not found, 64 network name no longer available, 67 network name not found, 121 time-out,
    // 1203 no network or bad path, 1222 network not present, 1231 network location unreachable,
    // 1722 RPC server unavailable.
    public static final Integer[] NETWORK_ERROR_CODES = {51, 53, 64, 67, 121, 1203, 1222, 1231, 1722};

    // The credential is refused: 5 access denied, 86 wrong password, 1219 conflicting
    // credentials, 1326 logon failure, 1327 account restriction, 1330 password expired,
    // 1331 account disabled, 1355 domain not found, 1909 account locked out.
    public static final Integer[] CREDENTIAL_ERROR_CODES = {5, 86, 1219, 1326, 1327, 1330, 1331, 1355, 1909};

    // Image creation failures a retry cannot fix: 112 repository disk full, 61001 the image
    // creator was not connected when the request was sent.
    public static final Integer[] RETRY_NOT_ALLOWED_ERROR_CODES = {112, 61001};
}
