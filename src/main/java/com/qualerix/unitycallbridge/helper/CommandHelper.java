package com.qualerix.unitycallbridge.helper;

/**
 * Splits command names and escapes JSON for Unity.
 */
public class CommandHelper {

    /**
     * "Service.method" gives {"Service", "method"}; null when there is no service or method part.
     */
    public static String[] getClassAndMethodAnn(String commandName) {
        if (commandName == null) {
            return null;
        }
        int dot = commandName.lastIndexOf('.');
        if (dot <= 0 || dot == commandName.length() - 1) {
            return null;
        }
        return new String[]{commandName.substring(0, dot), commandName.substring(dot + 1)};
    }

    /**
     * Escapes backslashes and quotes so the JSON can travel inside a Unity string.
     */
    public static String addEscapes(String json) {
        if (json == null) {
            return null;
        }
        return json.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
