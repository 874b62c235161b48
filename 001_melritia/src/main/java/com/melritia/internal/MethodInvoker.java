/*
 * Runs public instance and static methods by reflection for requests that arrive as payload
 * arrays, then hands each result to ResultToMessageConverter to build the reply. invokeMethod gets
 * the target object from the JvmContext by its string id and keeps resolved Methods in a cache.
 * invokeStaticMethod resolves a class by its integer id and resolves the method again on every
 * call. findMethod first asks for an exact public match. If there is none, it scans the public
 * methods using a hand-written superclass and interface walk, and getMethod offers a looser scan
 * based on isAssignableFrom.
 */
package com.melritia.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MethodInvoker {

    /**
     * Source of target objects (by string id) and classes (by integer id); it is also passed to
     * the result converter, which stores returned objects in it.
     */
    private JvmContext context;

    /**
     * Keyed by object id, method name and argument types, so each overload is resolved once.
     */
    private HashMap<String, Method> _cachedMethods = new HashMap<String, Method>();

    /**
     * @param context Context
     */
    public MethodInvoker(JvmContext context) {
        this.context = context;
    }

    /**
     * @param payload         Payload
     * @param enableCallbacks Enable callbacks
     * @return Message
     * @throws Exception Exception
     */
    public IMessage invokeMethod(Object[] payload, boolean enableCallbacks) throws Exception {

        // Index 0 is the object id and index 1 the method name; everything from index 2 on is
        // handed to ParametersBuilder as arguments.
        if (payload == null || payload.length < 2) {
            throw new Exception("Invoke method parameters mismatch");
        }

        String objectId = payload[0].toString();
        String methodName = (String) payload[1];
        List<Object> parameters = new ArrayList<Object>();
        List<Class<?>> parametersTypes = new ArrayList<Class<?>>();
        String key = objectId + methodName;
        ParametersBuilder.BuildParameters(parameters, parametersTypes, payload, 2, key);
        // Appending the printed list of argument types gives each overload its own entry: object
        // id "a1", method "run" and one String argument yield the key a1run[class
        // java.lang.String].
        String cacheKey = key + parametersTypes;
        // The object is fetched before the method is resolved because the lookup uses its runtime
        // class.
        Object obj = context.GetObject(objectId);

        // Both branches resolve the Method the same way and differ only in whether invoke receives
        // an argument array.
        if (parameters.size() > 0) {
            Method foundMethod = null;
            if (_cachedMethods.containsKey(cacheKey)) {
                foundMethod = _cachedMethods.get(cacheKey);

            } else {
                foundMethod = findMethod(obj.getClass(), methodName, parametersTypes, parameters);
                _cachedMethods.put(cacheKey, foundMethod);
            }
            // With callbacks on, a CachedInvokeMethodAction holding the object id and the resolved
            // Method lets the converter register it and return its cache id; passing null makes
            // that id -1.
            return ResultToMessageConverter.ConvertResultToMessage(foundMethod.invoke(obj, parameters.toArray()), this.context,
                    enableCallbacks ? new CachedInvokeMethodAction(
                            objectId, foundMethod
                    ) : null);
        } else {
            Method foundMethod = null;
            if (_cachedMethods.containsKey(cacheKey)) {
                foundMethod = _cachedMethods.get(cacheKey);

            } else {
                foundMethod = findMethod(obj.getClass(), methodName, parametersTypes, parameters);
                _cachedMethods.put(cacheKey, foundMethod);
            }
            return ResultToMessageConverter.ConvertResultToMessage(foundMethod.invoke(obj), this.context,
                    enableCallbacks ? new CachedInvokeMethodAction(
                            objectId, foundMethod
                    ) : null);
        }
    }

    /**
     * @param type       Type
     * @param methodName Method name
     * @param types      Types
     * @param parameters Parameters
     * @return Method
     * @throws NoSuchMethodException No such method exception
     */
    private Method findMethod(Class type, String methodName, List<Class<?>> types, List<Object> parameters) throws NoSuchMethodException {
        // The exact lookup covers public methods, inherited ones included; only when it throws are
        // all public methods scanned by name, parameter count and type hierarchy.
        try {
            return type.getMethod(methodName, types.toArray(new Class[0]));
        } catch (NoSuchMethodException nme) {
            return recursivelyFindMethodByParametersSuperClasses(methodName, type.getMethods(), types.toArray(new Class[0]), parameters);
        }
    }

    /**
     * @param methodName Method name
     * @param methods    Methods
     * @param types      Types
     * @param parameters Parameters
     * @return Method
     * @throws NoSuchMethodException No such method exception
     */
    private Method recursivelyFindMethodByParametersSuperClasses(String methodName, final Method[] methods, final Class<?>[] types, List<Object> parameters) throws NoSuchMethodException {
        // The first fitting candidate in getMethods order is returned, and that order is not
        // specified by the platform.
        for (Method method : methods) {
            Class[] methodParameterTypes = method.getParameterTypes();
            if (methodParameterTypes.length == types.length && method.getName().equals(methodName)) {
                boolean allMatched = true;
                for (int i = 0; i < methodParameterTypes.length; i++) {
                    // A null argument skips the type check, so it fits any parameter type at its
                    // position; run(null) fits both run(String) and run(Integer).
                    if (parameters.get(i) != null && !matchAnySuperClass(methodParameterTypes[i], types[i])) {
                        allMatched = false;
                        break;
                    }
                }
                if (allMatched) return method;
            }
        }
        throw new NoSuchMethodException();
    }

    /**
     * @param type           Type
     * @param actualType     Actual type
     * @return boolean
     */
    private boolean matchAnySuperClass(Class<?> type, Class<?> actualType) {
        // The match is by identity with no boxing or widening, so a declared int parameter matches
        // only int and never Integer.
        if (type == actualType) return true;
        if (matchAnyInterfaceSuperClass(type, actualType)) return true;
        // Walks up the actual type's superclass chain and checks each class and its interfaces;
        // for an interface or a primitive, getSuperclass is null and only the checks above apply.
        Class<?> superClass = actualType.getSuperclass();
        while (superClass != null) {
            if (type == superClass) return true;
            if (matchAnyInterfaceSuperClass(type, superClass)) return true;
            superClass = superClass.getSuperclass();
        }
        return false;
    }

    /**
     * @param type           Type
     * @param actualType     Actual type
     * @return boolean
     */
    private boolean matchAnyInterfaceSuperClass(Class<?> type, Class<?> actualType) {

        // Calls back into matchAnySuperClass, so interfaces that extend other interfaces are
        // searched to any depth; the recursion ends because interface hierarchies cannot be
        // cyclic.
        Class<?>[] interfaceClasses = actualType.getInterfaces();
        for (Class eachClass : interfaceClasses) {
            if (matchAnySuperClass(type, eachClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param payload Payload
     * @return Message
     * @throws Exception Exception
     */
    @SuppressWarnings("unchecked")
    public IMessage invokeStaticMethod(Object[] payload) throws Exception {
        if (payload == null || payload.length < 2) {
            throw new Exception("Invoke method parameters mismatch");
        }

        // For static calls, index 0 is an integer type id resolved through the context instead of
        // an object id.
        Integer typeId = (Integer) payload[0];
        String methodName = (String) payload[1];
        List<Object> parameters = new ArrayList<Object>();
        List<Class<?>> parametersTypes = new ArrayList<Class<?>>();

        // No method cache is used here, so every static call repeats the reflective lookup.
        ParametersBuilder.BuildParameters(parameters, parametersTypes, payload, 2, "STATIC");
        Class<?> classType = this.context.GetType(typeId);

        if (parameters.size() > 0) {
            Method method = null;
            try {
                method = findMethod(classType, methodName, parametersTypes, parameters);
            } catch (NoSuchMethodException nme) {
                // When the identity-based search fails, getMethod is tried; it accepts any
                // declared parameter type that is assignable from the argument type.
                method = getMethod(classType, parametersTypes.toArray(new Class[0]), methodName);
            }
            // The target passed to invoke is null because the method is static; the two-argument
            // converter is used, so no cache id is returned.
            return ResultToMessageConverter.ConvertResultToMessage(method.invoke(null, parameters.toArray()), this.context);
        } else {
            // Without arguments only findMethod runs, and it finds a public no-argument method
            // with this name or throws.
            Method method = findMethod(classType, methodName, parametersTypes, parameters);
            return ResultToMessageConverter.ConvertResultToMessage(method.invoke(null), this.context);
        }
    }

    /**
     * @param type           Type
     * @param parameterTypes Parameter Types
     * @param methodName     Method Name
     * @return Method
     * @throws NoSuchMethodException No such method exception
     */
    public Method getMethod(Class<?> type, Class[] parameterTypes, String methodName) throws NoSuchMethodException {
        // Unlike recursivelyFindMethodByParametersSuperClasses, this scan does not treat null
        // arguments specially, and it relies on isAssignableFrom; for primitives that holds only
        // when both types are the same.
        Method[] methods = type.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                Class<?>[] types = method.getParameterTypes();

                if (types.length == parameterTypes.length) {
                    boolean allMatched = true;

                    for (int i = 0; i < types.length; i++) {
                        if (!types[i].isAssignableFrom(parameterTypes[i])) {
                            allMatched = false;
                            break;
                        }
                    }

                    if (allMatched) {
                        return method;
                    }
                }
            }
        }
        throw new NoSuchMethodException("Cannot find method: " + methodName);
    }

}
