/*
 * Stand-in for the cloud account (sign-in) service SDK: no network; it answers from its inputs.
 */
package com.qualerix.mobile.thirdcloud;

import com.qualerix.mobile.thirdcloud.bean.ThirdUserInfoData;

public interface IUserInfoCallback {
    void success(ThirdUserInfoData userInfo);

    void error(String errorMessage);
}
