/*
 * Runs command messages against Java objects through reflection. One JvmContext, shared with the
 * MethodInvoker, holds the loaded libraries, types, objects and cached actions. processCommand
 * picks a handler by message type. Handlers refer to classes by the integer id that loadClass
 * returns, and createInstance returns instances as random UUID strings. processCommand catches
 * every failure, and an unsupported type, and returns it as an exception message. An
 * InvocationTargetException is unwrapped to its cause, and the reply carries that cause's full
 * stack trace. Constructors are looked up by exact signature first, then by a looser search over
 * superclasses and interfaces.
 */
package com.melritia.internal;

import org.apache.commons.lang.exception.ExceptionUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * JVM engine including JVM implementations of all commands
 */
class JvmEngine implements IEngine {

    /**
     * This same context is handed to methodInvoker, so ids created by either one resolve in the
     * other.
     */
    private JvmContext context = new JvmContext();

    private MethodInvoker methodInvoker = new MethodInvoker(context);

    public JvmEngine() {
    }

    public JvmContext getContext() {
        return this.context;
    }

    public IMessage processCommand(IMessage message) {
        try {
            IMessage response;
            // The first parameter is the cached action's id. The whole parameter array, id
            // included, is passed to Execute.
            if (message.getMessageType() == Commands.cachedInvokeMethod.getValue()) {
                response = this.context.getCachedAction((Integer) message.getParameters()[0]).Execute(message.getParameters(), this.context);
            } else if (message.getMessageType() == Commands.loadLibrary.getValue()) {
                response = loadLibrary(message.getParameters());
            } else if (message.getMessageType() == Commands.loadClass.getValue()) {
                response = loadClass(message.getParameters());
            } else if (message.getMessageType() == Commands.createInstance.getValue()) {
                response = createInstance(message.getParameters());
            } else if (message.getMessageType() == Commands.createEnum.getValue()) {
                response = createEnum(message.getParameters());
            } else if (message.getMessageType() == Commands.invokeMethod.getValue()) {
                response = methodInvoker.invokeMethod(message.getParameters(), false);
            } else if (message.getMessageType() == Commands.invokeMethodAndCache.getValue()) {
                response = methodInvoker.invokeMethod(message.getParameters(), true);
            } else if (message.getMessageType() == Commands.getFieldValue.getValue()) {
                response = getFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.getStaticFieldValue.getValue()) {
                response = getStaticFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.setFieldValue.getValue()) {
                response = setFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.invokeStaticMethod.getValue()) {
                response = methodInvoker.invokeStaticMethod(message.getParameters());
            } else if (message.getMessageType() == Commands.setStaticFieldValue.getValue()) {
                response = setStaticFieldValue(message.getParameters());
            } else if (message.getMessageType() == Commands.disposeObject.getValue()) {
                response = disposeObject(message.getParameters());
            } else {
                // An unknown type is answered with an exception message, not thrown, so the caller
                // always gets a reply.
                response = new Message(Commands.exception.getValue(), new Object[]{"Message type not supported: " + message.getMessageType()});
            }

            return response;

        } catch (InvocationTargetException e) {
            // A reflective call wraps the target's own exception. The reply carries that cause's
            // text and stack trace when there is one.
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
                return new Message(Commands.exception.getValue(), new Object[]{e.getCause().toString() + "\n" + ExceptionUtils.getStackTrace(e.getCause())});
            } else {
                e.printStackTrace();
                return new Message(Commands.exception.getValue(), new Object[]{e.toString()});
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new Message(Commands.exception.getValue(), new Object[]{e.toString()});
        }
    }

    /**
     * Expects [typeId, constant name]. An unknown constant makes Enum.valueOf throw
     * IllegalArgumentException, which processCommand turns into an exception message.
     */
    private IMessage createEnum(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 2) {
            Integer typeId = (Integer) parameters[0];
            Object result = Enum.valueOf(this.context.GetType(typeId.intValue()), parameters[1].toString());
            return ResultToMessageConverter.ConvertResultToMessage(result, this.context);
        } else {
            throw new Exception("Create enum method parameters mismatch");
        }
    }

    /**
     * Expects a single object key and removes that object from the context. The reply carries one
     * null value.
     */
    private IMessage disposeObject(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 1) {
            String key = (String) parameters[0];
            this.context.RemoveObjectWithCache(key);
            return new Message(Commands.objectDisposed.getValue(), new Object[]{null});
        } else {
            throw new Exception("Load library method parameters mismatch");
        }
    }

    /**
     * Expects a single path whose file must exist. Its URL is added to the context, and the reply
     * returns the new library id.
     */
    private IMessage loadLibrary(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 1) {
            String libPath = parameters[0].toString();
            File lib = new File(libPath);
            if (lib.exists()) {
                int libraryId = this.context.AddLibrary(lib.toURL());
                return new Message(Commands.libraryReference.getValue(), new Object[]{libraryId});
            } else {
                throw new Exception("Jar does not exists");
            }
        } else {
            throw new Exception("Load library method parameters mismatch");
        }
    }

    /**
     * Only parameters[1], the class name, is read. Class.forName with true runs the class's static
     * initializers, and the context's class loader lets it find classes in added libraries.
     */
    private IMessage loadClass(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 2) {
            String libraryEntry = (String) parameters[1];
            if (libraryEntry != null && !libraryEntry.isEmpty()) {
                Class type = Class.forName(libraryEntry, true, this.context.getClassLoader());
                int typeId = this.context.AddType(type);
                return new Message(Commands.classReference.getValue(), new Object[]{typeId});
            } else {
                throw new Exception("ClassName cannot be empty.");
            }
        } else {
            throw new Exception("Load class method parameters mismatch");
        }
    }

    /**
     * Method creates an instance from provided payload
     * Command contains type reference and instance parameters
     */
    private IMessage createInstance(Object[] parameters) throws Exception {
        // parameters[0] is the type id. Any further entries are converted by ParametersBuilder
        // into matching value and type lists.
        if (parameters != null && parameters.length >= 1) {
            Integer typeId = (Integer) parameters[0];
            List<Object> executionParams = new ArrayList<>();
            List<Class<?>> executionTypes = new ArrayList<>();
            ParametersBuilder.BuildParameters(executionParams, executionTypes, parameters, 1, "CTR^");

            Class<?> type = this.context.GetType(typeId);
            Object result;
            String instanceId;
            Constructor constructor;
            // With arguments, the constructor is looked up by their types. Without them,
            // newInstance calls the no-argument constructor. Either way the new object is stored
            // under a fresh UUID.
            if (executionParams.size() > 0) {
                constructor = findConstructor(type, executionTypes, executionParams);
                result = constructor.newInstance(executionParams.toArray());
                instanceId = UUID.randomUUID().toString();
                this.context.AddObject(instanceId, result);
                return new Message(Commands.instanceReference.getValue(), new Object[]{instanceId});
            } else {
                result = type.newInstance();
                instanceId = UUID.randomUUID().toString();
                this.context.AddObject(instanceId, result);
                return new Message(Commands.instanceReference.getValue(), new Object[]{instanceId});
            }

        } else {
            throw new Exception("Create instance method parameters mismatch");
        }
    }


    /**
     * Scans the given public constructors in array order and returns the first that has the same
     * arity and matches at every position. A null argument is not checked, so any parameter type
     * accepts it at that position. Each other position matches when the constructor's parameter
     * type equals the argument type or one of its superclasses or interfaces. For example, an
     * ArrayList argument matches a List parameter.
     */
    private Constructor<?> recursivelyFindConstructorByParametersSuperClasses(Constructor<?>[] constructors, Class<?>[] parameterTypes, List<Object> args) throws NoSuchMethodException {
        for (Constructor<?> constructor : constructors
        ) {
            Class<?>[] constructorParameterTypes = constructor.getParameterTypes();
            if (constructorParameterTypes.length == parameterTypes.length) {
                boolean constructorMatches = true;
                for (int i = 0; i < constructorParameterTypes.length; i++) {
                    if (args.get(i)==null) {
                        continue;
                    }
                    if (!matchAnySuperClass(constructorParameterTypes[i], parameterTypes[i])) {
                        constructorMatches = false;
                        break;
                    }
                }
                if (constructorMatches) {
                    return constructor;
                }
            }
        }
        throw new NoSuchMethodException("No constructor with matching parameters including superclasses was found.");
    }

    /**
     * getDeclaredConstructor also finds non-public constructors but needs exact types. The
     * fallback searches only public constructors, but also allows supertypes.
     */
    private Constructor<?> findConstructor(Class<?> type, List<Class<?>> executionParams, List<Object> args) throws NoSuchMethodException {
        try {
            return type.getDeclaredConstructor(executionParams.toArray(new Class<?>[0]));
        } catch (NoSuchMethodException e) {
            return recursivelyFindConstructorByParametersSuperClasses(type.getConstructors(), executionParams.toArray(new Class<?>[0]), args);
        }
    }

    /**
     * Checks each interface directly implemented by currentClass through matchAnySuperClass. That
     * call follows each interface's own super-interfaces, because an interface's getSuperclass is
     * null.
     */
    private boolean matchAnyInterfaceSuperClass(Class<?> object, Class<?> currentClass) {
        Class<?>[] superInterfaces = currentClass.getInterfaces();
        for (Class<?> superInterface : superInterfaces
        ) {
            boolean matches = matchAnySuperClass(object, superInterface);
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Climbs from currentClass to Object, testing identity and then interfaces at each level. For
     * example, object Comparable and class Integer match because Integer implements Comparable.
     */
    private boolean matchAnySuperClass(Class<?> object, Class<?> currentClass) {
        if (object == currentClass) {
            return true;
        }
        if (matchAnyInterfaceSuperClass(object, currentClass)) {
            return true;
        }
        currentClass = currentClass.getSuperclass();
        while (currentClass != null) {
            if ((object == currentClass)) {
                return true;
            }
            if (matchAnyInterfaceSuperClass(object, currentClass)) {
                return true;
            }
            currentClass = currentClass.getSuperclass();
        }
        return false;
    }

    /**
     * Expects [objectId, fieldName]. getField finds only public fields, inherited ones included,
     * and looks them up on the object's runtime class.
     */
    private IMessage getFieldValue(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 2) {
            String objectId = parameters[0].toString();
            String fieldName = (String) parameters[1];

            Object classObject = this.context.GetObject(objectId);
            Object result = classObject.getClass().getField(fieldName).get(classObject);
            return ResultToMessageConverter.ConvertResultToMessage(result, this.context);
        } else {
            throw new Exception("Invoke method parameters mismatch");
        }
    }

    /**
     * The value is set as received. Field.set unboxes it for a primitive field and throws
     * IllegalArgumentException if the types do not fit.
     */
    private IMessage setFieldValue(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 3) {
            String objectId = parameters[0].toString();
            String fieldName = (String) parameters[1];
            Object value = parameters[2];
            Object classObject = this.context.GetObject(objectId);
            classObject.getClass().getField(fieldName).set(classObject, value);
            return new Message(Commands.value.getValue(), new Object[]{true});
        } else {
            throw new Exception("Invoke method parameters mismatch");
        }
    }

    /**
     * The field must be public and static. get(null) reads it without an instance.
     */
    private IMessage getStaticFieldValue(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 2) {
            int typeId = (Integer) parameters[0];
            String fieldName = (String) parameters[1];

            Class<?> type = this.context.GetType(typeId);
            return ResultToMessageConverter.ConvertResultToMessage(type.getField(fieldName).get(null), this.context);
        } else {
            throw new Exception("Invoke method parameters mismatch");
        }
    }

    /**
     * Expects [typeId, fieldName, value]. set(null, value) writes the static field, and the reply
     * is true.
     */
    private IMessage setStaticFieldValue(Object[] parameters) throws Exception {
        if (parameters != null && parameters.length == 3) {
            int typeId = (Integer) parameters[0];
            String fieldName = (String) parameters[1];
            Object value = parameters[2];

            Class<?> type = this.context.GetType(typeId);
            type.getField(fieldName).set(null, value);
            return new Message(Commands.value.getValue(), new Object[]{true});
        } else {
            throw new Exception("Invoke method parameters mismatch");
        }
    }
}
