package com.qualerix.unitycallbridge.base;

import com.qualerix.unitycallbridge.annotation.UnityService;

/**
 * @description : 类作为Unity调用的类的标记
 */
@UnityService(value = "IUnityService")
public interface IUnityService {

}
