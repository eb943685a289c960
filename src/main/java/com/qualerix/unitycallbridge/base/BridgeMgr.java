/*
 * Holds the registry of Unity-callable services and performs the reflective calls for CommandMgr.
 * Registration stores each annotated service class, plus its instance when one is given, under one
 * key. getMethodByClass finds an @UnityMethod method by key and caches each class's public
 * methods. reflectInvoke builds the arguments from the Unity values, the callback and nested
 * @AndroidParam calls, then invokes the method. Much of the per-call state lives in fields of the
 * singleton, so each call overwrites it.
 */
package com.qualerix.unitycallbridge.base;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.Command.ParamBean;
import com.qualerix.unitycallbridge.annotation.AndroidParam;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.helper.CommandHelper;
import com.qualerix.unitycallbridge.log.LogX;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeMgr {

    private final static Gson mGson = new Gson();
    String clazzAnn, methodAnn;
    /*
    * key: 服务注解名（为空时为类名）
    * value: 服务class / 服务实例
    * */
    private Map<String, Class<? extends IUnityService>> clazzMap = new HashMap<>();
    private Map<String, IUnityService> clazzInstanceMap = new HashMap<String, IUnityService>();
    /**
     * Caches each service class's getMethods() array, filled on the first lookup of that class.
     */
    private ConcurrentHashMap<Class, Method[]> methodsMap = new ConcurrentHashMap<>();
    private Annotation annotation;
    private Method[] methods;
    private ParamBean commandParamName;
    private Type tClazz;
    private String clazzAndMethod;
    private String[] clazzAndMethodAnn;

    private static BridgeMgr instance = null;

    /**
     * Creates the single instance on first use, repeating the null check under the lock so racing
     * first callers share one object.
     */
    public static BridgeMgr getInstance() {
        if (instance == null) {
            synchronized (BridgeMgr.class) {
                if (instance == null) {
                    instance = new BridgeMgr();
                }
            }
        }
        return instance;
    }

    private BridgeMgr() {

    }

// --------------------服务层级---------------------

    /**
     * 外部调用这个方法来注册service
     */
    public void registerStaticService(Class<? extends IUnityService> serviceClass) {
        // getAnnotation sees only this class's own annotation. UnityService is not @Inherited, and
        // annotations on interfaces such as IUnityService never pass to implementers, so an
        // unannotated implementation is not registered.
        UnityService unityService = serviceClass.getAnnotation(UnityService.class);
        if (unityService == null) {
            return;
        }
        String clazzName = unityService.value();
        LogX.d("serviceClass name = " + serviceClass.getName());
        if (TextUtils.isEmpty(clazzName)) {
            clazzName = serviceClass.getSimpleName();
        }
        LogX.d("clazz = " + clazzName);
        // A second registration under the same key replaces both map entries. The null instance
        // gives reflectInvoke a null target, so only static methods of this service can run.
        clazzMap.put(clazzName, serviceClass);
        clazzInstanceMap.put(clazzName, null);//增加实例
    }

    /*外部调用这个方法来注册service*/
    public void register(IUnityService unityService) {
        UnityService annotation = unityService.getClass().getAnnotation(UnityService.class);
        if (annotation == null) {
            return;
        }
        String clazzName = annotation.value();
        LogX.e("serviceClass name = " + unityService.getClass().getName());
        if (TextUtils.isEmpty(clazzName)) {
            clazzName = unityService.getClass().getSimpleName();
        }
        LogX.i("clazz = " + clazzName);
        clazzMap.put(clazzName, unityService.getClass());
        // Storing the instance lets non-static @UnityMethod methods run on it. A later
        // registerStaticService under the same key replaces it with null.
        clazzInstanceMap.put(clazzName, unityService);//增加实例

    }

    /*获取服务的class列表*/
    public Map<String, Class<? extends IUnityService>> getClazzMap() {
        // Returns the registry map itself, so a caller that changes the map changes the registry.
        return clazzMap;
    }

// --------------------类层级---------------------

    /*获取类对象*/
    public Class<? extends IUnityService> getClassByAnnotation(String annotationClass) {
        return clazzMap.get(annotationClass);
    }

    /*获取类实例*/
    public IUnityService getClassInstanceByAnnotation(String annotationClass) {

        // Returns null both for an unknown key and for a service registered only by class.
        return clazzInstanceMap.get(annotationClass);
    }

// --------------------方法层级---------------------

    private Class clazz;
    String name = "";

    /*获取方法*/
    public Method getMethodByClass(String clazzAnn, String methodAnn) {
        clazz = getClassByAnnotation(clazzAnn);
        if (clazz == null) {
            return null;
        }
        //获取类中所有公共方法，切记：只能获取公共方法，非公共方法调用不会报错，并且不执行
        if (methodsMap.get(clazz) == null) {
            // The first lookup for a class stores its method array, and later lookups reuse it.
            methods = clazz.getMethods();
            methodsMap.put(clazz, methods);
        } else {
            methods = methodsMap.get(clazz);
        }
        // A method matches when its @UnityMethod value, or its Java name if that value is empty,
        // equals methodAnn, and the first match wins. For example, @UnityMethod("signIn") on
        // login() matches only "signIn", while a bare @UnityMethod on login() matches "login".
        // Among overloads sharing a key, the one returned depends on getMethods order, which is
        // not fixed.
        for (int i = 0; i < methods.length; ++i) {
            UnityMethod unityMethod = methods[i].getAnnotation(UnityMethod.class);
            if (unityMethod != null) {
                name = unityMethod.value();
                if (TextUtils.isEmpty(name)) {
                    name = methods[i].getName();
                }
                if (TextUtils.equals(methodAnn, name)) {
                    //找到了与方法注解一致的Java方法名
                    return methods[i];
                }
            }
        }
        return null;
    }

    /*方法调用*/
    Object androidParams;
    /**
     * Builds one argument per Java parameter and invokes the method on target. A CallbackBean
     * parameter receives the command's callback, and every other parameter must carry an
     * annotation, of which only the first is read. Arguments that cannot be resolved stay null.
     * Any exception from the final invoke is printed and yields null, the same as a void method;
     * this includes a null for a primitive parameter or a null target for an instance method.
     */
    public Object reflectInvoke(Method method, Object target, List<String> params, CallbackBean callbackBean) {
        classes = method.getParameterTypes();
        args = new Object[classes.length];//注解参数到真实参数的映射
        paramName = "";
        paramType = null;
        returnObj = null;
        for (int i = 0; i < classes.length; ++i) {
            paramType = method.getParameterTypes()[i];
            if (paramType == CallbackBean.class) {
                LogX.i("has callback");
                args[i] = callbackBean;
                continue;
            }
            annotation = method.getParameterAnnotations()[i][0];
            if (annotation instanceof UnityParam) {
                paramName = ((UnityParam) annotation).value();
                // The parameter type is boxed first, so an int parameter is read as
                // ParamBean<Integer> and its value is unboxed by invoke.
                ParamBean unityParamBean = findParamValue(params, paramName, classConvert(paramType));
                // 未传入的参数保持为null
                args[i] = unityParamBean == null ? null : unityParamBean.getValue();
            } else if (annotation instanceof AndroidParam) {
                paramName = ((AndroidParam) annotation).value();
                // The named argument's value is read as a string naming another service method,
                // and that string is resolved the same way a command name is.
                ParamBean paramBean = findParamValue(params, paramName, String.class);
                clazzAndMethod = paramBean == null ? null : (String) paramBean.getValue();
                if (clazzAndMethod != null) {
                    clazzAndMethodAnn = CommandHelper.getClassAndMethodAnn(clazzAndMethod);
                    if (clazzAndMethodAnn == null) {
                        continue;
                    }
                    clazzAnn = clazzAndMethodAnn[0];
                    methodAnn = clazzAndMethodAnn[1];

                    androidMethod = getMethodByClass(clazzAnn, methodAnn);
                    if (androidMethod == null) {
                        continue;
                    }
                    // Reset before each nested call so that a failed call leaves null rather than
                    // the previous parameter's result.
                    androidParams = null;
                    try {
                        // The nested method is called with no arguments on its registered
                        // instance, and its return value becomes this parameter's argument.
                        androidParams = androidMethod.invoke(getInstance().getClassInstanceByAnnotation(clazzAnn));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    args[i] = androidParams;
                }
            }
        }
        try {
            returnObj = method.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    Method androidMethod;

    private String paramName;
    private Class<?>[] classes;
    private Object[] args;//注解参数到真实参数的映射
    private Class<?> paramType;
    private Object returnObj;

    /*查一下参数对应的传进来的值*/
    private <T> ParamBean<T> findParamValue(List<String> params, String paramName, Class<T> tClass) {
        // Each entry is parsed once to compare names, then parsed again typed to the parameter
        // class. The first entry with a matching name wins. A command without args has none.
        if (params == null) {
            return null;
        }
        for (String param : params) {
            commandParamName = mGson.fromJson(param, ParamBean.class);
            if (commandParamName == null) {
                continue;
            }
            if (TextUtils.equals(commandParamName.getName(), paramName)) {
                // The parameterized type makes Gson build the value as tClass, so
                // {"name":"level","value":3} read with Integer gives value 3. A value Gson cannot
                // convert throws, and reflectInvoke does not catch it.
                tClazz = TypeToken.getParameterized(ParamBean.class, tClass).getType();
                return mGson.fromJson(param, tClazz);
            }
        }
        return null;
    }

    /*基本类型转为对应的包装类型*/
    private Class<?> classConvert(Class<?> targetClass) {
        // Primitives are boxed. Every other type is returned unchanged.
        if (targetClass == int.class) {
            // Boxing lets the class serve as ParamBean's type argument, whose object value
            // Method.invoke later unboxes for a primitive parameter.
            return Integer.class;
        } else if (targetClass == boolean.class) {
            return Boolean.class;
        } else if (targetClass == long.class) {
            return Long.class;
        } else if (targetClass == float.class) {
            return Float.class;
        } else if (targetClass == double.class) {
            return Double.class;
        } else if (targetClass == short.class) {
            return Short.class;
        } else if (targetClass == byte.class) {
            return Byte.class;
        } else if (targetClass == char.class) {
            return Character.class;
        } else {
            return targetClass;
        }

    }

}
