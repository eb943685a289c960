/*
 * Wraps a message as a type string and a payload of any type; both can be given at construction or
 * set later, and serializing works only when the payload is serializable or null.
 */
package com.qualerix.uxrvoice.data;

import java.io.Serializable;

public class BaseUnityMessageData<T> implements Serializable {
    private String type;//消息类型
    private T data;//消息数据

    /**
     * The type is read back only through getMyType.
     */
    public String getMyType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public BaseUnityMessageData(String type) {
        this.type = type;
    }

    public BaseUnityMessageData(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public BaseUnityMessageData() {
    }

    @Override
    public String toString() {
        return "BaseUnityMessageData{" +
                "type='" + type + '\'' +
                ", data=" + data +
                '}';
    }
}
