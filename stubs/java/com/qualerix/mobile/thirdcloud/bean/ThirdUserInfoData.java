/*
 * Stand-in for the cloud account (sign-in) service SDK: no network; it answers from its inputs.
 */
package com.qualerix.mobile.thirdcloud.bean;

public class ThirdUserInfoData {
    private final String userName;

    public ThirdUserInfoData(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
