/*
 * Carries a server reply: res equal to "ok" means success, and any other value, null included,
 * means failure. errCode holds a status code such as those listed below, and the user fields carry
 * account details.
 */
package com.calletro.ocvpnaio;

public class AioResult {
    static final String OK = "ok";
    static final String FAIL = "X";
    int errCode;
    String res;
    public String userName;
    public String email;
    public String userPass;
    public String autoGenedFlag;
    public String bonusCode;
    Long userExpire;

    public static final int USER_EXISTED = 211;
    public static final int USER_NOT_EXIST = 212;
    public static final int WRONG_PASSWORD = 213;
    public static final int WRONG_PASSWORD_PROVIDE = 214;
    public static final int INVALID_PARAMS = 215;
    public static final int MAIL_EXISTED = 216;
    public boolean fail() {
        return !OK.equals(res);
    }
    public boolean isSuccess() {
        return OK.equals(res);
    }
}
