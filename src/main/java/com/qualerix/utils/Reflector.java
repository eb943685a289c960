/*
 * A fluent reflection helper. A factory fixes the target type, bind or with attaches an instance,
 * and then one member is chosen through constructor, method or field and used through newInstance,
 * call, get or set. Choosing a member clears the other two kinds, so only the latest choice is
 * live. Method and field lookups fall back to declared members up the superclass chain, which
 * reaches non-public ones. Checked failures surface as ReflectorException with the cause attached.
 */
package com.qualerix.utils;

import com.qualerix.utils.exception.ReflectorException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 反射工具类
 *
 * <code>
 * Reflector.on(String name).bind(Object caller);
 * </code>
 */
@SuppressWarnings("UnusedDeclaration")
public class Reflector {

    /**
     * 调用对象
     */
    protected Object mCaller;
    /**
     * 类型
     */
    protected Class<?> mType;
    /**
     * 成员变量
     */
    protected Field mField;
    /**
     * 成员方法
     */
    protected Method mMethod;
    /**
     * 构造方法
     */
    protected Constructor mConstructor;

    protected Reflector() {
    }


    /**
     * 获得Reflector对象(静态方法)，先取得对象类型
     *
     * @apiNote {@linkplain #on(Class)} 的重载 ，默认使用当前类加载器
     */
    public static Reflector on(String name) throws ReflectorException {
        return on(name, Reflector.class.getClassLoader());
    }

    /**
     * 获得Reflector对象(静态方法)，先取得对象类型
     *
     * @apiNote {@linkplain #on(Class)} 的重载 ，可以指定类加载器
     * @param name   字节码
     * @param loader 类加载器
     */
    public static Reflector on(String name, ClassLoader loader) throws ReflectorException {
        Reflector result = null;
        try {
            // Loading runs static initializers, and a missing class becomes a ReflectorException.
            result = on(Class.forName(name, true, loader));
        } catch (ClassNotFoundException e) {
            throw new ReflectorException("开了一个小差！", e);
        }
        return result;
    }

    /**
     * 获得Reflector对象(静态方法)，先取得对象类型
     */
    public static Reflector on(Class<?> clazz) {
        Reflector result = new Reflector();
        result.mType = clazz;
        return result;
    }


    /**
     * 生产,绑定已有对象
     */
    public static Reflector with(Object caller) throws ReflectorException {
        // The type is taken from the caller's own runtime class, so the type check in bind always
        // passes.
        return on(caller.getClass()).bind(caller);
    }

    /**
     * 生产,获得对象实例
     */
    public static Reflector with(Class<?> clazz) throws ReflectorException {
        try {
            // Needs an accessible no-arg constructor on clazz.
            return on(clazz).bind(clazz.newInstance());
        } catch (ReflectorException | IllegalAccessException |
                InstantiationException e) {
            throw new ReflectorException("开了一个小差！", e);
        }
    }

    /**
     * 绑定实例
     */
    public Reflector bind(Object caller) throws ReflectorException {
        // The assignment happens only after the type check passes, so a rejected caller leaves the
        // earlier binding in place. Null is accepted for use with static members.
        this.mCaller = checkCaller(caller);
        return this;
    }

    /**
     * 生产,调用默认构造函数
     */
    public <T> T newInstance() throws ReflectorException {
        try {
            // Ignores any constructor chosen through constructor(...) and always uses the type's
            // no-arg constructor.
            return (T) mType.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new ReflectorException("开了一个小差！", e);
        }
    }

    /**
     * 调用构造方法，注意与 {@see newInstance() }及构造函数的缺陷
     *
     * @param types 构造函数所传参数类型
     */
    public Reflector constructor(Class<?>... types) throws ReflectorException {
        try {
            //Declared 是为了可以访问私有构造函数
            mConstructor = mType.getDeclaredConstructor(types);
            mConstructor.setAccessible(true);//Java的反射可以访问私有的构造方法
            // Clearing the field and method keeps a single member selected, and method and field
            // clear the others the same way.
            mField = null;
            mMethod = null;
        } catch (Throwable e) {
            throw new ReflectorException("开了一个小差！", e);
        }
        return this;
    }

    /**
     * 通过已选取的构造函数创建实例
     *
     * @param args 构造函数所传参数
     */
    @SuppressWarnings(value = "unchecked")
    public <R> R newInstance(Object... args) throws ReflectorException {
        if (mConstructor == null) {
            throw new ReflectorException("Constructor was null!");
        }
        R result = null;
        try {
            result = (R) mConstructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the cause is the one thrown inside the constructor body.
            throw new ReflectorException("开了一个小差！", e.getTargetException());
        } catch (Throwable e) {
            throw new ReflectorException("开了一个小差！", e);
        }
        return result;
    }

    public Reflector method(String name, Class<?>... types) throws ReflectorException {
        try {
            // getMethod finds public methods, inherited ones included. The fallback below covers
            // non-public ones declared on the type or any superclass.
            mMethod = mType.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            Class<?> type = mType;
            Method found = null;
            while (type != null && found == null) {//遍历自己及父类，直到遍历到null
                try {
                    // The first match going upward wins, so a subclass declaration shadows a
                    // superclass method with the same signature.
                    found = type.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException e1) {
                }
                type = type.getSuperclass();
            }
            if (found == null) {
                // The wrapped cause is the NoSuchMethodException from getMethod, not one from the
                // walk.
                throw new ReflectorException("开了一个小差！", e);
            }
            mMethod = found;
        }
        mMethod.setAccessible(true);//可以获取private的方法
        mField = null;
        mConstructor = null;
        return this;
    }

    public <T> T call(Object... args) throws ReflectorException {
        try {
            // For a static method mCaller may be null. Exceptions thrown by the target arrive
            // inside InvocationTargetException and are passed on wrapped as they are.
            return (T) mMethod.invoke(mCaller, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new ReflectorException("开了一个小差！", e);
        }
    }

    /**
     * 获取mField（成员变量）
     *
     * @param name
     */
    public Reflector field(String name) throws ReflectorException {
        try {
            // findField walks the superclasses, so private fields declared on a parent are found
            // too.
            mField = findField(name);
            //设置字段可访问，可用于修改、查看
            mField.setAccessible(true);
            mConstructor = null;//置空构造函数
            mMethod = null;//置空方法
        } catch (Throwable e) {
            throw new ReflectorException("开了一个小差！", e);
        }
        return this;
    }

    protected Field findField(String name) throws NoSuchFieldException {
        try {
            // getField covers public fields, including those inherited from superclasses and
            // interfaces.
            return mType.getField(name);
        } catch (NoSuchFieldException e) {
            Class<?> type = mType;
            while (type != null) {//遍历自己及父类，直到遍历到null
                try {
                    // Returns at the first class that declares the name, so a subclass field hides
                    // a parent field with the same name.
                    return type.getDeclaredField(name);
                } catch (NoSuchFieldException e1) {
                }
                type = type.getSuperclass();
            }
            // Once the walk passes Object and reaches null, the exception from getField is
            // rethrown.
            throw e;
        }
    }

    /**
     * 获取字段内容
     */
    public <T> T get() throws ReflectorException {
        return get(mCaller);
    }

    public <T> T get(Object caller) throws ReflectorException {
        // check rejects a null field here, before it is dereferenced below.
        final Field mField = this.mField;
        this.check(caller, mField);
        T result = null;
        try {
            // For a static field Field.get ignores the caller argument, which is why check lets a
            // null caller through.
            result = (T) mField.get(caller);
        } catch (Throwable e) {
            throw new ReflectorException("开了一个小差！", e);
        }
        return result;
    }

    public Reflector set(Object value) throws ReflectorException {
        return set(mCaller, value);
    }

    /**
     * 为字段设置内容
     */
    public Reflector set(Object caller, Object value) throws ReflectorException {
        // mField不存在值将会抛出异常:
        this.check(caller, mField);
        try {
            // A value of the wrong type makes Field.set throw IllegalArgumentException, which is
            // wrapped below.
            this.mField.set(caller, value);
        } catch (Throwable e) {
            throw new ReflectorException("开了一个小差！", e);
        }
        return this;
    }

    /**
     * 对Caller进行校验,得到有效的caller
     */
    protected Object checkCaller(Object caller) throws ReflectorException {
        // Example: with mType String, binding an Integer throws, while binding null or any String
        // passes.
        if (caller != null && !this.mType.isInstance(caller)) {
            //当caller不为空,且caller类型与成员类型不符
            throw new ReflectorException("bind failed! caller: " + caller + "type" + this.mType);
        }
        //caller为 null，或者caller类型与成员类型一致
        return caller;
    }

    /**
     * 判断成员是否为Null、非静态成员的caller是否为空以及对象类型是否一致
     *
     * @param caller 映射的对象
     * @param member 成员
     */
    protected void check(Object caller, Member member) throws ReflectorException {
        if (member == null) {
            throw new ReflectorException("The Member is Empty!");
        }
        final int mModifiers = member.getModifiers();
        // Instance members need a caller, while static members accept null, for example get(null)
        // on a static field.
        if (caller == null && !Modifier.isStatic(mModifiers)) {
            throw new ReflectorException("The caller is Empty or invalid!");
        }
        // A non-null caller must also be an instance of mType, not only of the member's declaring
        // class.
        this.checkCaller(caller);//校验caller类型
    }
}
