/*
 * Static entry point between Unity and the Java services. Unity passes a JSON command to
 * onUnityCall, CommandMgr parses it and BridgeMgr dispatches it, and results go back either as the
 * return value or through notifyUnityCall. Services must be registered through
 * registerStaticService or registerInstance before Unity can reach them. The remaining helpers
 * build small JSON strings and unbox the Objects returned to Unity.
 */
package com.qualerix.unitycallbridge;

import com.google.gson.Gson;
import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.Command.CommandMgr;
import com.qualerix.unitycallbridge.base.BridgeMgr;
import com.qualerix.unitycallbridge.base.IUnityService;
import com.qualerix.unitycallbridge.helper.CommandHelper;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class UnityCallBridge {
    private static final Gson mGson = new Gson();

    public static Object onUnityCall(String json) {
        return CommandMgr.getInstance().onCommandReceived(json);
    }

    public static void notifyUnityCall(CallbackBean bean) {
        // The target GameObject name and method name are required, while a null param is passed on
        // to UnitySendMessage as it is.
        if (bean == null || bean.getName() == null || bean.getMethod() == null) {
            return;
        }
        UnityPlayer.UnitySendMessage(bean.getName(), bean.getMethod(), bean.getParam());
    }

    /**
     * 添加静态服务
     *
     * @param serviceClass 服务实现类
     */
    public static void registerStaticService(Class<? extends IUnityService> serviceClass) {
        BridgeMgr.getInstance().registerStaticService(serviceClass);
    }

    /**
     * 添加服务实例
     *
     * @param unityService 服务实现类
     */
    public static void registerInstance(IUnityService unityService) {
        BridgeMgr.getInstance().register(unityService);
    }

    /**
     * 获取服务的class列表
     */
    public static Map<String, Class<? extends IUnityService>> getClazzMap() {
        return BridgeMgr.getInstance().getClazzMap();
    }

    /**
     * 已废弃，不起作用
     */
    @Deprecated
    public static void setTagLevel(boolean fullKey) {

    }

    /**
     * 由Java生成Json参数
     *
     * @param name  参数名
     * @param value 参数值
     */
    public static String createParam(String name, String value) {
        // Each quoted placeholder is replaced by its argument wrapped in quotes exactly as given,
        // so createParam("level", "3") yields {"name": "level","value": "3"}.
        String str = "{\"name\": \"tempName\",\"value\": \"tempValue\"}";
        return str.replace("\"tempName\"", "\"" + name + "\"")
                .replace("\"tempValue\"", "\"" + value + "\"");
    }

    public static int ConvertInt(Object obj) {
        // Each Convert method unboxes by cast, so the object must be exactly the matching wrapper.
        // A Long passed to ConvertInt or a Double passed to ConvertFloat throws
        // ClassCastException, and null throws NullPointerException.
        return (int) obj;
    }

    public static String ConvertString(Object obj) {
        return (String) obj;
    }

    public static boolean ConvertBoolean(Object obj) {
        return (boolean) obj;
    }

    public static float ConvertFloat(Object obj) {
        return (float) obj;
    }

    public static double ConvertDouble(Object obj) {
        return (double) obj;
    }

    /**
     * Java类转Json的快捷方法
     */
    public static String fromObject2Json(Object object) {
        // The object is serialized with a default Gson, which leaves out null fields, before
        // addEscapes processes the text.
        return CommandHelper.addEscapes(mGson.toJson(object));
    }
}
