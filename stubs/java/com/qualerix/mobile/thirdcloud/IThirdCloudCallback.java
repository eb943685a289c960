/*
 * Stand-in for the cloud account (sign-in) service SDK: no network; it answers from its inputs.
 */
package com.qualerix.mobile.thirdcloud;

public interface IThirdCloudCallback {
    void success(String token);

    void error(String errorMessage);
}
