/*
 * Holds the grant-type strings that name how an account signs in, such as by phone.
 */
package com.renvozo.mobile.club.oauth;

public class MeituAccount {

    public final static String TAG = "MeituAccount";

    public interface Method {
        String GRANT_TYPEEMAIL = "email";
        String GRANT_TYPE_PHONE = "phone"; //添加账号类型
        String GRANT_TYPE_CONNECT = "connect"; //添加账号类型
    }
}
