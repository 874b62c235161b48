/*
 * Translates bridge calls and their results between Java objects and a length-prefixed, big-endian
 * byte format carried by an IConnection. Outgoing, composeMessage writes a one-byte command code
 * from _commands and a four-byte parameter count, then one getParam record per parameter and
 * generic type; each record is a length-prefixed type name followed by a length-prefixed value.
 * Incoming, parseByteStreamToMessage reads a length-prefixed message type, a parameter count and
 * that many records, decodes each with convertCSharpType using the _types codes, and keeps any
 * trailing records as by-ref values. processCommand and processCommandWithResult decode callback
 * payloads the same way and pass them to the gateway's event methods; the latter encodes the
 * handler's reply with composeMessage.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NException;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import com.melritia.api.types.NSByte;
import com.melritia.api.types.NUInt;
import com.melritia.api.types.NUShort;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BinaryStreamProtocol implements IProtocol {

    // Wire codes for outgoing command names
    static Map<String, Byte> _commands = new HashMap<String, Byte>();

    // Wire codes for incoming .NET type names
    static Map<String, Byte> _types;

    static {
        // A name that is not a key here makes the lookup in composeMessage return null, and
        // unboxing that null into the command byte throws NullPointerException.
        _commands.put("loadLibrary", (byte) 1);
        _commands.put("activate", (byte) 2);
        _commands.put("loadClass", (byte) 3);
        _commands.put("createInstance", (byte) 4);
        _commands.put("invokeMethod", (byte) 5);
        _commands.put("getFieldValue", (byte) 6);
        _commands.put("getValueByIndex", (byte) 7);
        _commands.put("getStaticFieldValue", (byte) 8);
        _commands.put("setFieldValue", (byte) 9);
        _commands.put("invokeStaticMethod", (byte) 10);
        _commands.put("setStaticFieldValue", (byte) 11);
        _commands.put("disposeObject", (byte) 12);
        _commands.put("subscribeInstanceEvent", (byte) 13);
        _commands.put("setValueByIndex", (byte) 14);
        _commands.put("subscribeInstanceEventWithResult", (byte) 15);
        _commands.put("callBackResult", (byte) 16);
        // Both tables are filled in the same static block, so they are complete before any
        // instance encodes or decodes data.
        _types = new HashMap<String, Byte>();
        // "0" is the type name getParam sends for a Java null, and code 1 makes convertCSharpType
        // return null when that name comes back.
        _types.put("0", (byte) 1);
        _types.put("ReferenceParameter", (byte) 2);
        _types.put("Int32", (byte) 3);
        _types.put("Boolean", (byte) 4);
        _types.put("Byte", (byte) 5);
        _types.put("Char", (byte) 6);
        _types.put("Double", (byte) 7);
        _types.put("Single", (byte) 8);
        _types.put("Int64", (byte) 9);
        _types.put("SByte", (byte) 10);
        _types.put("Decimal", (byte) 11);
        _types.put("Int16", (byte) 12);
        _types.put("UInt32", (byte) 13);
        _types.put("UInt64", (byte) 14);
        _types.put("UInt16", (byte) 15);
        _types.put("String", (byte) 16);
    }

    /**
     * Receives composed byte arrays and returns raw result bytes through ExecuteCommandBinary,
     * GetValueByIndexWired and GetFieldValueWired.
     */
    private IConnection connection;

    /**
     * Passed into every NObject and NException built from a reply, and the target of the
     * raiseEvent and raiseEventWithResult callbacks.
     */
    private IGateway gatewayManager;

    public BinaryStreamProtocol(IConnection connection, IGateway gatewayManager)   {
        this.connection = connection;
        // The connection is given a reference to this protocol during construction, before the
        // gateway field is set.
        this.connection.setProtocol(this);
        this.gatewayManager = gatewayManager;
    }

    /**
     * Requests a garbage collection before deleting the file named by JniConnection._connPath; the
     * boolean result of File.delete is discarded.
     */
    public void Dispose()   {
        String jniPath = JniConnection._connPath;
        System.gc();
        File f = new File(jniPath);
        f.delete();
    }

    @Override
    public IResultMessage executeCommand(IMessage commandMessage) throws MelritiaException {
        // Builds the request from the message type, parameters and generic parameters, sends it
        // and decodes the reply; replies typed "exception" or "exceptionReference" are thrown as
        // Java exceptions instead of being returned.
        byte[] byteStream = composeMessage(commandMessage.getMessageType(), commandMessage.getParameters(), commandMessage.getGenericParameters());

        byte resultBin[] = (byte[]) connection.ExecuteCommandBinary(byteStream);
        IResultMessage msg = parseByteStreamToMessage(resultBin);
        if (msg.getMessageType().equals("exception")) {
            throw new MelritiaException(msg.getParameters()[0].toString());
        }
        else if (msg.getMessageType().equals("exceptionReference")) {
            // The structured NException reads eight reply parameters, seven cast to String and
            // index 6 cast to Integer; a reply with exactly one parameter, or legacy mode as
            // reported by Melritia, gets a MelritiaException with the first parameter's text.
            if(!Melritia.getUseLegacyExceptions() && msg.getParameters().length != 1) {
                throw new NException(gatewayManager, (String)msg.getParameters()[0], (String)msg.getParameters()[1], (String)msg.getParameters()[2],
                        (String)msg.getParameters()[3], (String)msg.getParameters()[4], (String)msg.getParameters()[5], (Integer)msg.getParameters()[6], (String)msg.getParameters()[7]);
            } else {
                throw new MelritiaException(msg.getParameters()[0].toString());
            }
        }

        return msg;
    }

    @Override
    public IResultMessage getValueByIndexWired(String destObjectOid, Object index) throws MelritiaException {
        try {
            // Skips composeMessage: the oid goes as raw UTF-8 and the index as one getParam
            // record, so an Integer 3 becomes a "java.lang.Integer" record with four value bytes.
            // Only an "exception" reply is thrown here; any other type, including
            // "exceptionReference", is returned as is.
            byte resultBin[] = (byte[]) connection.GetValueByIndexWired(destObjectOid.getBytes("UTF-8"), getParam(index));
            IResultMessage msg = parseByteStreamToMessage(resultBin);
            if (msg.getMessageType().equals("exception")) {
                throw new MelritiaException(msg.getParameters()[0].toString());
            }
            return msg;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Every JVM is required to support UTF-8, so this branch exists only to satisfy the
            // checked exception of getBytes.
            throw new MelritiaException("Cannot Encode destobject oid");
        }
    }

    @Override
    public IResultMessage getFieldValueWired(String fieldName, String destObjectOid) throws MelritiaException {
        try {
            // Field name and oid both travel as raw UTF-8 bytes, with the same reply handling as
            // getValueByIndexWired.
            byte resultBin[] = (byte[]) connection.GetFieldValueWired(fieldName.getBytes("UTF-8"), destObjectOid.getBytes("UTF-8"));
            IResultMessage msg = parseByteStreamToMessage(resultBin);
            if (msg.getMessageType().equals("exception")) {
                throw new MelritiaException(msg.getParameters()[0].toString());
            }
            return msg;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new MelritiaException("Cannot Encode destobject oid or fieldname");
        }
    }

    @Override
    public void processCommand(Object command) {
        // Parameters 0 and 1 go to raiseEvent in swapped order and everything from index 2 on
        // becomes the argument array; for example [a, b, x, y] gives raiseEvent(b.toString(),
        // a.toString(), [x, y]). Fewer than two parameters make the array size negative and throw.
        IResultMessage msg = parseByteStreamToMessage((byte[]) command);
        Object[] params = msg.getParameters();

        Object[] args = new Object[params.length - 2];
        int j = 0;

        for (int i = 2; i < params.length; i++) {
            args[j] = params[i];
            j++;
        }

        gatewayManager.raiseEvent(params[1].toString(), (params[0].toString()), args);
    }

    @Override
    public Object processCommandWithResult(Object command) {
        // Extracts arguments exactly as processCommand does; the IMessage returned by the gateway
        // is encoded with composeMessage, so its message type has to be a key of _commands.
        IResultMessage msg = parseByteStreamToMessage((byte[]) command);
        Object[] params = msg.getParameters();

        Object[] args = new Object[params.length - 2];
        int j = 0;

        for (int i = 2; i < params.length; i++) {
            args[j] = params[i];
            j++;
        }
        IMessage result = gatewayManager.raiseEventWithResult(params[1].toString(), (params[0].toString()), args);
        return composeMessage(result.getMessageType(), result.getParameters(), result.getGenericParameters());
    }

    /**
     * Picks the Java element type from the "Array::X[]" prefix, the type that convertCSharpType
     * gives one element. Any other array type gets a plain Object[].
     */
    private Object[] convertCSharpValueTypeArray(String dataType, int dataSize) {
        Object[] array = null;
        if (dataType.startsWith("Array::String[]")) {
            array = new String[dataSize];
        } else if (dataType.startsWith("Array::Int32[]")) {
            array = new Integer[dataSize];
        } else if (dataType.startsWith("Array::Boolean[]")) {
            array = new Boolean[dataSize];
        } else if (dataType.startsWith("Array::Byte[]")) {
            array = new Byte[dataSize];
        } else if (dataType.startsWith("Array::Char[]")) {
            array = new Character[dataSize];
        } else if (dataType.startsWith("Array::Double[]")) {
            array = new Double[dataSize];
        } else if (dataType.startsWith("Array::Single[]")) {
            array = new Float[dataSize];
        } else if (dataType.startsWith("Array::Int64[]")) {
            array = new Long[dataSize];
        } else if (dataType.startsWith("Array::SByte[]")) {
            array = new Byte[dataSize];
        } else if (dataType.startsWith("Array::Decimal[]")) {
            array = new BigDecimal[dataSize];
        } else if (dataType.startsWith("Array::Int16[]")) {
            array = new Short[dataSize];
        } else if (dataType.startsWith("Array::UInt32[]")) {
            // Unsigned types widen to the next larger Java type, UInt32 to Long, UInt64 to
            // BigInteger and UInt16 to Integer, matching the scalar results of convertCSharpType.
            array = new Long[dataSize];
        } else if (dataType.startsWith("Array::UInt64[]")) {
            array = new BigInteger[dataSize];
        } else if (dataType.startsWith("Array::UInt16[]")) {
            array = new Integer[dataSize];
        } else if (dataType.startsWith("Array::ReferenceParameter[]")) {
            array = new NObject[dataSize];
        } else {
            array = new Object[dataSize];
        }
        return array;
    }

    /**
     * Decodes one value whose type name and length prefix have already been consumed. valueLen is
     * a byte count for text-encoded types and an element count for arrays; the null code and the
     * fixed-width Int32, Int64, Int16 and Boolean codes ignore it, the last four reading 4, 8, 2
     * and 1 bytes. The buffer must end up right after this value, because the next record is read
     * from that position.
     */
    private Object convertCSharpType(ByteBuffer bf, int valueLen, String dataType) throws Exception {
        if (_types.containsKey(dataType)) {
            switch (_types.get(dataType)) {
                case 1:
                    return null;
                case 2: {
                    String value = decodeStringSection(bf, valueLen);
                    return new NObject(gatewayManager, value, true);
                }
                case 3: {
                    return bf.getInt();
                }
                case 16: {
                    return decodeStringSection(bf, valueLen);
                }
                case 14: {
                    String value = decodeStringSection(bf, valueLen);
                    return new BigInteger(value);
                }
                case 4: {
                    byte b = bf.get();
                    // Only the byte 1 means true; any other byte value, such as 2 or -1, decodes
                    // as false.
                    if (b == 1) {
                        return true;
                    }
                    return false;
                }
                case 5: {
                    String value = decodeStringSection(bf, valueLen);
                    // Byte arrives as decimal text and is narrowed after parsing as an int, so
                    // "200" becomes the Java byte -56.
                    int uB = Integer.valueOf(value);
                    return (byte) uB;
                }
                case 6: {
                    String value = decodeStringSection(bf, valueLen);
                    // Only the first character of the text is kept; an empty value throws
                    // StringIndexOutOfBoundsException.
                    return value.charAt(0);
                }
                case 7: {
                    String value = decodeStringSection(bf, valueLen);
                    return Double.parseDouble(value);
                }
                case 8: {
                    String value = decodeStringSection(bf, valueLen);
                    return Float.parseFloat(value);
                }
                case 9: {
                    return bf.getLong();
                }
                case 10: {
                    String value = decodeStringSection(bf, valueLen);
                    return Byte.parseByte(value);
                }
                case 11: {
                    String value = decodeStringSection(bf, valueLen);
                    return new BigDecimal(value);
                }
                case 12: {
                    return bf.getShort();
                }
                case 13: {
                    String value = decodeStringSection(bf, valueLen);
                    return Long.parseLong(value);
                }
                case 15: {
                    String value = decodeStringSection(bf, valueLen);
                    return Integer.parseInt(value);
                }
                default:
                    throw new Exception("Provided data type is not implemented: " + dataType);
            }
        } else if (dataType.startsWith("Array::Byte[]")) {
            // Byte and SByte arrays carry valueLen raw bytes with no per-element headers, the same
            // shape getParamCore writes for an outgoing Byte[].
            Byte[] result = new Byte[valueLen];
            for (int i = 0; i < valueLen; i++) {
                result[i] = bf.get();
            }
            return result;
        } else if (dataType.startsWith("Array::SByte[]")) {
            Byte[] result = new Byte[valueLen];
            for (int i = 0; i < valueLen; i++) {
                result[i] = bf.get();
            }
            return result;
        } else if (dataType.startsWith("Array::")) {
            // Other arrays hold valueLen complete records, each with its own type name and length,
            // decoded one by one; for example "Array::Int32[]" with valueLen 2 yields an Integer[]
            // holding two values.
            Object[] array = convertCSharpValueTypeArray(dataType, valueLen);
            for (int i = 0; i < valueLen; i++) {
                array[i] = convertCSharpType(bf);
            }
            return array;
        } else if (dataType.startsWith("Enum::")) {

            // The value text has the form "name::number" and the enum type is whatever follows
            // "Enum::", so type "Enum::Color" with value "Red::1" gives NEnum("Color", "Red", 1),
            // the same shape getParam writes for an outgoing NEnum.
            String value = decodeStringSection(bf, valueLen);
            String[] enums = value.split("\\::");
            return new NEnum(dataType.replace("Enum::", ""), enums[0], Integer.parseInt(enums[1]));
        } else {
            throw new Exception("Provided data type is not implemented: " + dataType);
        }
    }

    /**
     * Reads one complete record: a four-byte type-name length, the UTF-8 type name, a four-byte
     * value length, then the value itself.
     */
    private Object convertCSharpType(ByteBuffer bf) throws Exception {
        int dataTypeLen = bf.getInt();
        String dataType = readStr(bf, dataTypeLen);
        int valueLen = bf.getInt();
        return convertCSharpType(bf, valueLen, dataType);
    }

    /**
     * Consumes exactly len bytes from the current position; a len larger than what remains throws
     * BufferUnderflowException, and a negative len throws NegativeArraySizeException.
     */
    private String readStr(ByteBuffer bf, int len) throws UnsupportedEncodingException {
        byte[] r = new byte[len];
        bf.get(r, 0, r.length);
        return new String(r, "UTF-8");
    }

    /**
     * Any failure while reading, such as a truncated buffer or an unknown type name, is printed
     * and produces a null result instead of a thrown exception.
     */
    private IResultMessage parseByteStreamToMessage(byte[] byteStream) {
        try {
            IResultMessage msg = new Message();

            ByteBuffer bf = ByteBuffer.wrap(byteStream);
            // Big-endian matches writeInt, writeShort and writeLong, so both directions use one
            // byte order; it is also the ByteBuffer default.
            bf.order(ByteOrder.BIG_ENDIAN);

            int cmdLen = bf.getInt();
            String msgType = readStr(bf, cmdLen);

            msg.setMessageType(msgType);
            int paramsCount = bf.getInt();
            ArrayList<Object> parameters = new ArrayList<Object>();
            ArrayList<Object> byRefValues = new ArrayList<Object>();

            if (paramsCount > 0) {
                for (int i = 0; i < paramsCount; i++) {
                    parameters.add(convertCSharpType(bf));
                }
            }

            // Anything after the declared parameters carries by-ref values
            if (bf.hasRemaining()) {
                while (bf.hasRemaining()) {
                    byRefValues.add(convertCSharpType(bf));
                }
            }

            // By-ref values keep their order of appearance and are stored separately from the
            // declared parameters.
            msg.setByRefValues(byRefValues.toArray());
            msg.setParameters(parameters.toArray());
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decodeStringSection(ByteBuffer bf, int len) throws UnsupportedEncodingException {
        return readStr(bf, len);
    }

    /**
     * For example, "invokeMethod" with one Integer 7 and no generic types yields byte 5, then 00
     * 00 00 01, then a record of 00 00 00 11, the 17 bytes of "java.lang.Integer", 00 00 00 04 and
     * 00 00 00 07, which is 34 bytes in all.
     */
    private byte[] composeMessage(String command, Object[] params, Object[] genericTypes) {
        ArrayList<byte[]> bytes = new ArrayList<byte[]>();
        byte[] cmd = new byte[1];
        cmd[0] = _commands.get(command);
        // The count covers params only; generic type records are appended after them and are not
        // included in it.
        byte[] paramsCount = writeInt(params.length);
        bytes.add(cmd);
        bytes.add(paramsCount);

        for (int i = 0; i < params.length; i++) {
            bytes.add(getParam(params[i]));
        }
        if (genericTypes != null) {
            for (int i = 0; i < genericTypes.length; i++) {
                bytes.add(getParam(genericTypes[i]));
            }
        }

        // The lengths are summed first so the buffer is allocated at its exact size, then the
        // records are copied in order.
        int len = 0;
        for (byte[] byteArray : bytes) {
            len += byteArray.length;
        }
        ByteBuffer result = ByteBuffer.allocate(len);
        for (byte[] byteArray : bytes) {
            result.put(byteArray);
        }
        return result.array();
    }


    /**
     * The checks run in a fixed order and the first match decides the record. Integer, Short and
     * Long get binary big-endian values, while objects matching no earlier check fall back to
     * their class name and toString text.
     */
    private byte[] getParam(Object param) {

        if (param == null) {
            // A Java null becomes type "0" with a zero-length value.
            return getParamCore("0", (String) null);
        }

        if (param instanceof NNull) {
            NNull item = (NNull) param;
            // An NNull tied to an NType is sent by that type's oid; otherwise its type name is
            // sent as text.
            if (item.getType() != null) {
                return getParamCore("typeSpecificRefNull", item.getType().getOid().toString());
            }
            return getParamCore("typeSpecificNull", item.getTypeName());
        }

        if (param instanceof NSByte) {
            NSByte item = (NSByte) param;
            return getParamCore("sbyte", item.getByteValue().toString());
        }

        if (param instanceof NUInt) {
            NUInt item = (NUInt) param;
            return getParamCore("uint", item.getLongValue().toString());
        }

        if (param instanceof NUShort) {
            NUShort item = (NUShort) param;
            return getParamCore("ushort", item.getIntegerValue().toString());
        }

        if (param instanceof NEnum) {
            NEnum evt = (NEnum) param;
            return getParamCore("Enum::" + evt.getEnumName(), evt.getValueName() + "::" + evt.getValue().toString());
        }

        if (param instanceof NObject) {
            NObject cr = (NObject) param;
            return getParamCore("instanceReference", cr.getOid());
        }

        if (param instanceof NDelegate) {
            NDelegate cr = (NDelegate) param;
            if (cr.getDelegateTypeObj() != null) {
                return getParamCore("delegateRef::" + cr.getDelegateTypeObj().getOid().toString(), cr.getOid());
            }
            return getParamCore("delegate::" + cr.getDelegateType(), cr.getOid());
        }

        if (param instanceof NDelegateWithResult) {
            NDelegateWithResult cr = (NDelegateWithResult) param;
            if (cr.getDelegateTypeObj() != null) {
                return getParamCore("delegateWithResultRef::" + cr.getDelegateTypeObj().getOid().toString(), cr.getOid());
            }
            return getParamCore("delegateWithResult::" + cr.getDelegateType(), cr.getOid());
        }

        if (param instanceof NOut) {
            NOut cr = (NOut) param;
            Object arg = cr.getArgument();
            // The by-ref record nests a complete getParam record as its value, so an unset
            // argument goes as a typed NNull built from getDotNetType instead of the plain "0"
            // record.
            if (arg == null)
                return getParamCore("instanceReferenceByRef", getParam(new NNull(cr.getDotNetType())));
            return getParamCore("instanceReferenceByRef", getParam(cr.getArgument()));
        }

        if (param instanceof NType) {
            NType cr = (NType) param;
            return getParamCore("typeReference", cr.getOid().toString());
        }

        if (param.getClass().isArray()) {
            // A primitive array such as int[] goes as its boxes. The type name is the JVM name, for
            // example "[Ljava.lang.String;" or, for int[], "[Ljava.lang.Integer;".
            Object[] array = IProtocol.boxed(param);
            // Uses the Object[] overload of getParamCore, so the value length field holds the
            // element count instead of a byte length.
            return getParamCore(array.getClass().getName(), array);
        }

        // These are exact class comparisons: Integer, Short and Long values go as 4, 2 and 8 raw
        // big-endian bytes, while other numbers such as Double fall through to the text fallback.
        if (param.getClass() == Integer.class) {
            byte[] bytes = writeInt((Integer) param);
            return getParamCore("java.lang.Integer", bytes);
        }

        if (param.getClass() == Short.class) {
            byte[] bytes = writeShort((Short) param);
            return getParamCore("java.lang.Short", bytes);
        }

        if (param.getClass() == Long.class) {
            byte[] bytes = writeLong((Long) param);
            return getParamCore("java.lang.Long", bytes);
        }

        // When HandleAccessor.GetHandle yields an NObject for param, the value is sent as an
        // instance reference by that object's oid.
        NObject handle = HandleAccessor.GetHandle(param);
        if (handle != null) {
            return getParamCore("instanceReference", handle.getOid());
        }

        // For example a Double 1.5 becomes type "java.lang.Double" with text "1.5", and a Boolean
        // becomes "java.lang.Boolean" with "true" or "false".
        return getParamCore(param.getClass().getName(), param.toString());
    }

    /**
     * Record layout is a four-byte type length, the type bytes, a four-byte value length and the
     * value bytes; the 8 in size covers the two length fields. A null value has length 0, so ("0",
     * null) gives 4 + 1 + 4 = 9 bytes.
     */
    private byte[] getParamCore(String dataType, String value) {
        byte[] dataTypeBytes = null;
        byte[] valueBytes = null;
        try {
            dataTypeBytes = dataType.getBytes("UTF-8");
            valueBytes = (value == null) ? new byte[0] : value.getBytes("UTF-8");
            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valueBytesLen = writeInt(valueBytes.length);
            int size = dataTypeBytes.length + valueBytes.length + 8;
            return ByteBuffer.allocate(size)
                    .put(dataTypeLen)
                    .put(dataTypeBytes)
                    .put(valueBytesLen)
                    .put(valueBytes)
                    .array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Same layout with a binary value supplied by the caller, used for the fixed-width numbers and
     * for the nested record of NOut.
     */
    private byte[] getParamCore(String dataType, byte[] valueBytes) {
        byte[] dataTypeBytes = null;
        try {
            dataTypeBytes = dataType.getBytes("UTF-8");
            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valueBytesLen = writeInt(valueBytes.length);
            int size = dataTypeBytes.length + valueBytes.length + 8;
            return ByteBuffer.allocate(size)
                    .put(dataTypeLen)
                    .put(dataTypeBytes)
                    .put(valueBytesLen)
                    .put(valueBytes)
                    .array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * For arrays the second length field holds the element count, not a byte length.
     */
    private byte[] getParamCore(String dataType, Object[] values) {
        byte[] dataTypeBytes = null;
        try {
            dataTypeBytes = dataType.getBytes("UTF-8");
            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valuesCount = writeInt(values.length);
            ArrayList<byte[]> bytes = new ArrayList<byte[]>();
            bytes.add(dataTypeLen);
            bytes.add(dataTypeBytes);
            bytes.add(valuesCount);

            // Byte arrays are sent as raw bytes, other arrays element by element
            if (values.getClass() == Byte[].class) {
                Byte[] valuesArr = (Byte[]) values;
                int len = 0;

                for (byte[] byteArray : bytes) {
                    len += byteArray.length;
                }

                ByteBuffer result = ByteBuffer.allocate(len + values.length);
                for (byte[] byteArray : bytes) {
                    result.put(byteArray);
                }
                // A Byte[] is copied as raw bytes after the header, so a null element throws
                // NullPointerException when it is unboxed.
                byte[] valuesUnboxed = new byte[values.length];
                for (int i = 0; i < values.length; i++) {
                    valuesUnboxed[i] = valuesArr[i];
                }
                result.put(valuesUnboxed);
                return result.array();
            } else {
                // Every other element becomes a full nested record, so mixed types are allowed and
                // a null element becomes a "0" record.
                for (Object objItem : values) {
                    bytes.add(getParam(objItem));
                }

                int len = 0;
                for (byte[] byteArray : bytes) {
                    len += byteArray.length;
                }
                ByteBuffer result = ByteBuffer.allocate(len);
                for (byte[] byteArray : bytes) {
                    result.put(byteArray);
                }
                return result.array();
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Splits the value most significant byte first, so 300 gives 00 00 01 2C.
     */
    private byte[] writeInt(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) (value >> 24);
        result[1] = (byte) (value >> 16);
        result[2] = (byte) (value >> 8);
        result[3] = (byte) (value);
        return result;
    }

    /**
     * Long.SIZE / Byte.SIZE is 8 and Short.SIZE / Byte.SIZE is 2, and both helpers write
     * big-endian like writeInt.
     */
    private byte[] writeLong(Long value) {
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN).putLong(value).array();
    }

    private byte[] writeShort(Short value) {
        return ByteBuffer.allocate(Short.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN).putShort(value).array();
    }
}
