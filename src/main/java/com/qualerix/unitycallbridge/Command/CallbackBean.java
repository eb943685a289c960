package com.qualerix.unitycallbridge.Command;

/**
 * Where an answer goes back in Unity: the GameObject name, its method, and the message.
 */
public class CallbackBean {
    private String name;
    private String method;
    private String param;

    public String getName() {
        return name;
    }

    public String getMethod() {
        return method;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    @Override
    public String toString() {
        return "CallbackBean{name='" + name + "', method='" + method + "', param='" + param + "'}";
    }
}
