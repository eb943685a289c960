package com.qualerix.unitycallbridge.Command;

/**
 * One argument of a command: {"name": "width", "value": 1280}.
 */
public class ParamBean<T> {
    private String name;
    private T value;

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
