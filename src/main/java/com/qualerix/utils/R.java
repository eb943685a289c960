package com.qualerix.utils;

public final class R {


    private R() {
    } //声明私有函数,防止外界调用

}
