/*
 * Turns one JSON command from Unity into a reflective service call. onCommandReceived parses the
 * command into a CommandBean and keeps it in a field. startCommand splits the command name into a
 * service key and a method key, and BridgeMgr looks up the method and invokes it. The bean stays
 * in the field because startCommand reads its callback later, so each call must finish before the
 * next one replaces it.
 */
package com.qualerix.unitycallbridge.Command;

import com.google.gson.Gson;
import com.qualerix.unitycallbridge.base.BridgeMgr;
import com.qualerix.unitycallbridge.helper.CommandHelper;
import com.qualerix.unitycallbridge.log.LogX;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommandMgr {

    private static CommandMgr instance = null;
    private static final Gson mGson = new Gson();
    CommandBean bean = new CommandBean();
    ArrayList<Map<String, String>> paramsList = new ArrayList<>();
    private String clazzAnn, methodAnn;
    private String[] clazzAndMethodAnn;
    private Method method;

    /**
     * Creates the single instance on first use. The second null check inside the lock stops two
     * threads that both passed the first check from each building one. It locks on
     * BridgeMgr.class, the same monitor BridgeMgr.getInstance uses.
     */
    public static CommandMgr getInstance() {
        if (instance == null) {
            synchronized (BridgeMgr.class) {
                if (instance == null) {
                    instance = new CommandMgr();
                }
            }
        }
        return instance;
    }

    // 生成实例，此类不会有子类
    private CommandMgr() {

    }

    /**
     * 收到Unity指令的时候，开始解析
     */
    public Object onCommandReceived(String str) {
        // A null bean ends the call with null. Malformed JSON makes Gson throw, and nothing here
        // catches it.
        bean = parseJson(str);
        if (bean == null) {
            return null;
        }
        LogX.d("bean = " + bean);
        checkCommand();
        return startCommand(bean.getName(), bean.getArgs());
    }

    /**
     * 解析Json
     *
     * @param str Json字段
     */
    private CommandBean parseJson(String str) {
        return mGson.fromJson(str, CommandBean.class);
    }

    /**
     * 分开全路径中的类和方法
     *
     * @param commandName 全路径
     * @param params      参数
     */
    private Object startCommand(String commandName, List<String> params) {
        if (commandName == null) {
            return null;
        }
        // Index 0 of the result is used as the service key and index 1 as the method key. A null
        // result means the name could not be split, and the call yields null.
        clazzAndMethodAnn = CommandHelper.getClassAndMethodAnn(commandName);
        if (clazzAndMethodAnn == null) {
            return null;
        }
        clazzAnn = clazzAndMethodAnn[0];
        methodAnn = clazzAndMethodAnn[1];

        LogX.d("clazzAnn = " + clazzAnn + ", methodAnn = " + methodAnn);

        method = BridgeMgr.getInstance().getMethodByClass(clazzAnn, methodAnn);
        LogX.d("method = " + method);
        if (method == null) {
            return null;
        }
        // The instance is null for a service registered only by class, so only static methods of
        // such a service can run. The return value reaches Unity through onUnityCall.
        return BridgeMgr.getInstance().reflectInvoke(method,
                BridgeMgr.getInstance().getClassInstanceByAnnotation(clazzAnn), params, bean.getCallback());
    }

    private void checkCommand() {

    }
}
