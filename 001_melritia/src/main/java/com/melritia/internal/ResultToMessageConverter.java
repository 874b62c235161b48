/*
 * Turns the return value of a reflective call into an IMessage. Arrays go to
 * ArrayToResultConverter, and the shape it returns picks the command. Values and strings are sent
 * inline. Enum constants are stored in the JvmContext under a random UUID and sent as an
 * EnumValueInstance. Any other result is stored there and only its UUID is sent. The overload that
 * takes an ICachedAction registers the action in the context and adds its cache id to the reply,
 * using -1 when there is none.
 */
package com.melritia.internal;

import java.util.UUID;

class ResultToMessageConverter {

    public static IMessage ConvertResultToMessage(Object result, JvmContext context) {
        // Arrays are diverted before the value check and converted by ArrayToResultConverter.
        if (result != null && result.getClass().isArray()) {
            return ConvertArrayResultToMessage(result, context);
        }

        if (ValueTypeDetector.IsValueTypeOrString(result)) {
            return new Message(Commands.value.getValue(),
                    new Object[]{result});
        } else if (result != null && result.getClass().isEnum()) {
            // The enum is stored under a fresh UUID and still sent as a value, pairing that id
            // with the constant.
            String guid = UUID.randomUUID().toString();
            context.AddObject(guid, result);
            EnumValueInstance enumValueInstance = new EnumValueInstance(guid, (Enum) result);
            return new Message(Commands.value.getValue(),
                    new Object[]{enumValueInstance});
        } else {
            // The result stays in the context and the receiver refers to it later by this UUID.
            String guid = UUID.randomUUID().toString();
            context.AddObject(guid, result);
            return new Message(Commands.instanceReference.getValue(),
                    new Object[]{guid});
        }
    }

    public static IMessage ConvertResultToMessage(Object result, JvmContext context, ICachedAction cachedAction) {
        if (result != null && result.getClass().isArray()) {
            return ConvertArrayResultToMessage(result, context, cachedAction);
        }

        if (ValueTypeDetector.IsValueTypeOrString(result)) {
            // A value of -1 means no cached action; otherwise the id returned by addCachedAction
            // travels alongside the result.
            int cacheMemberId = -1;
            if (cachedAction != null) {
                cacheMemberId = context.addCachedAction(cachedAction);
            }
            return new Message(Commands.valueWithCacheId.getValue(),
                    new Object[]{result, cacheMemberId});
        } else if (result != null && result.getClass().isEnum()) {
            String guid = UUID.randomUUID().toString();
            context.AddObject(guid, result);
            EnumValueInstance enumValueInstance = new EnumValueInstance(guid, (Enum) result);
            int cacheMemberId = -1;
            if (cachedAction != null) {
                cacheMemberId = context.addCachedAction(cachedAction);
            }
            return new Message(Commands.valueWithCacheId.getValue(),
                    new Object[]{enumValueInstance, cacheMemberId});
        } else {
            int cacheMemberId = -1;
            if (cachedAction != null) {
                // The action is registered before the object is stored, and the message carries
                // both the UUID and the cache id.
                cacheMemberId = context.addCachedAction(cachedAction);
            }
            String guid = UUID.randomUUID().toString();
            context.AddObject(guid, result);
            return new Message(Commands.instanceReferenceWithCacheId.getValue(),
                    new Object[]{guid, cacheMemberId});
        }
    }

    private static IMessage ConvertArrayResultToMessage(Object result, JvmContext context) {
        Object arrayResult = ArrayToResultConverter.ConvertArrayToResultArray(result, context);
        if (arrayResult instanceof ReferencesArrayParameter) {
            ReferencesArrayParameter referencesArrayParameter = (ReferencesArrayParameter) arrayResult;
            // A references array becomes the whole message payload instead of being wrapped as a
            // single element.
            return new Message(Commands.instanceReferenceArray.getValue(), referencesArrayParameter.Array);
        } else if (arrayResult instanceof MixedArrayParameter) {
            MixedArrayParameter mixedArrayParameter = (MixedArrayParameter) arrayResult;
            return new Message(Commands.mixedArray.getValue(), mixedArrayParameter.array);
        } else {
            // Any other converted array is wrapped as the single payload element.
            return new Message(Commands.array.getValue(), new Object[]{arrayResult});
        }
    }

    private static IMessage ConvertArrayResultToMessage(Object result, JvmContext context, ICachedAction cachedAction) {
        Object arrayResult = ArrayToResultConverter.ConvertArrayToResultArray(result,
                context, cachedAction != null ? context.addCachedAction(cachedAction) : -1);
        if (arrayResult instanceof ReferencesArrayParameter) {
            ReferencesArrayParameter referencesArrayParameter = (ReferencesArrayParameter) arrayResult;
            return new Message(Commands.instanceReferenceArray.getValue(), referencesArrayParameter.Array);
        } else if (arrayResult instanceof MixedArrayParameter) {
            MixedArrayParameter mixedArrayParameter = (MixedArrayParameter) arrayResult;
            return new Message(Commands.mixedArrayWithCacheId.getValue(), mixedArrayParameter.array);
        } else {
            return new Message(Commands.array.getValue(), new Object[]{arrayResult});
        }
    }

}
