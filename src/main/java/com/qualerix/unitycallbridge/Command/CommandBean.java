/*
 * Holds one command: its "Service.method" name, its arguments, and the callback for the answer,
 * all read through getters only.
 */
package com.qualerix.unitycallbridge.Command;

import java.util.List;

/**
 * A command from Unity: {"name": "Service.method", "args": ["{\"name\":..,\"value\":..}"], "callback": {..}}.
 */
public class CommandBean {
    private String name;
    /**
     * Each entry is JSON text of its own, shaped like a ParamBean.
     */
    private List<String> args;
    private CallbackBean callback;

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public CallbackBean getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return "CommandBean{name='" + name + "', args=" + args + ", callback=" + callback + '}';
    }
}
