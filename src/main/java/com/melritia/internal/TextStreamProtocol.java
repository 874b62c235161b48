/*
 * Translates between Java calls and a pipe-delimited text protocol. executeCommand encodes a
 * command and its arguments, sends the text through the connection and parses the reply into an
 * IResultMessage, while processCommand parses incoming callback text into events raised on the
 * gateway. Each value travels as a brace group '{type$value}' in which type and value are UTF-8
 * bytes written as comma-separated decimals, so protocol delimiters cannot appear inside them;
 * arrays differ by nesting their element groups unencoded. Encoding runs through getParam and the
 * two getParamCore overloads, and decoding through extractParams and the convertCSharpType
 * overloads, with byteArrayToString and stringToByteArray shared by both sides.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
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
import java.util.ArrayList;

class TextStreamProtocol implements IProtocol {

    /**
     * Calls setProtocol on the connection with this instance before the gateway is stored, so the
     * connection holds a reference back to this object.
     */
    public TextStreamProtocol(IConnection connection, IGateway gatewayManager) {
        this.connection = connection;
        this.connection.setProtocol(this);
        this.gatewayManager = gatewayManager;
    }

    private IConnection connection;
    /**
     * Receives raised callback events and is handed to each NObject built while decoding a
     * ReferenceParameter.
     */
    private IGateway gatewayManager;

    /**
     * Requests a garbage collection and then deletes the file at the JniConnection path; the
     * boolean result of delete is ignored, so a file that cannot be removed is left without
     * notice.
     */
    public void Dispose() {
        String jniPath = JniConnection._connPath;
        System.gc();
        File f = new File(jniPath);
        f.delete();
    }

    public IResultMessage executeCommand(IMessage commandMessage) throws MelritiaException {

        String textStream = composeMessage(commandMessage.getMessageType(), commandMessage.getParameters(), commandMessage.getGenericParameters());
        // The connection's reply is cast to String, so it must return the text form.
        String resultTextStream = (String) connection.ExecuteCommand(textStream);

        IResultMessage msg = parseTextStreamToMessage(resultTextStream);
        // A reply typed 'exception' becomes a MelritiaException carrying the first decoded
        // parameter's text; a reply that cannot be parsed has already thrown from
        // parseTextStreamToMessage.
        if (msg.getMessageType().equals("exception")) {
            throw new MelritiaException(msg.getParameters()[0].toString());
        }
        return msg;
    }

    public void processCommand(Object command) {
        // A message that is no callback, or cannot be parsed, raises no event.
        EventMessage message = parseTextStreamToEventMessage(command.toString());
        if (message != null) {
            gatewayManager.raiseEvent(message.getEventName(), message.getSourceOid(), message.getParameters());
        }

    }

    /**
     * Picks the Java element type from the type prefix, widening unsigned types: UInt16 becomes
     * Integer, UInt32 Long and UInt64 BigInteger, while Byte and SByte both map to Byte. An
     * unrecognised prefix yields a plain Object array.
     */
    private Object[] convertCSharpValueTypeArray(String dataType, int dataSize) {
        if (dataType.startsWith("Array::String[]")) {
            return new String[dataSize];
        } else if (dataType.startsWith("Array::Int32[]")) {
            return new Integer[dataSize];
        } else if (dataType.startsWith("Array::Boolean[]")) {
            return new Boolean[dataSize];
        } else if (dataType.startsWith("Array::Byte[]")) {
            return new Byte[dataSize];
        } else if (dataType.startsWith("Array::Char[]")) {
            return new Character[dataSize];
        } else if (dataType.startsWith("Array::Double[]")) {
            return new Double[dataSize];
        } else if (dataType.startsWith("Array::Single[]")) {
            return new Float[dataSize];
        } else if (dataType.startsWith("Array::Int64[]")) {
            return new Long[dataSize];
        } else if (dataType.startsWith("Array::SByte[]")) {
            return new Byte[dataSize];
        } else if (dataType.startsWith("Array::Decimal[]")) {
            return new BigDecimal[dataSize];
        } else if (dataType.startsWith("Array::Int16[]")) {
            return new Short[dataSize];
        } else if (dataType.startsWith("Array::UInt32[]")) {
            return new Long[dataSize];
        } else if (dataType.startsWith("Array::UInt64[]")) {
            return new BigInteger[dataSize];
        } else if (dataType.startsWith("Array::UInt16[]")) {
            return new Integer[dataSize];
        } else if (dataType.startsWith("Array::ReferenceParameter[]")) {
            return new NObject[dataSize];
        }
        return new Object[dataSize];
    }

    private Object convertCSharpType(String data, String dataType) throws Exception {
        // Type '0' is the null marker that getParam writes for a Java null, and its value part is
        // ignored.
        if (dataType.equals("0"))
            return null;
        else if (dataType.startsWith("Array::")) {
            // The fourth '::'-separated field of the array type is the declared length, which
            // sizes the result.
            String[] arrayDetails = dataType.split("\\::");
            int dataSize = Integer.parseInt(arrayDetails[3]);

            Object[] array = convertCSharpValueTypeArray(dataType, dataSize);
            // Array data is raw nested groups, not a byte list, so it is split by brace depth and
            // each element decoded by the single-argument overload.
            String[] dataChilds = extractParams(data);

            for (int i = 0; i < dataChilds.length; i++) {
                array[i] = convertCSharpType(dataChilds[i]);
            }
            return array;
        } else if (dataType.equals("ReferenceParameter")) {
            return new NObject(gatewayManager, decodeStringSection(data));
        } else if (dataType.equals("Int32")) {
            // Each scalar value is first turned from its comma-separated bytes back into UTF-8
            // text and then parsed by the Java type matching the name; parse failures propagate as
            // exceptions.
            return Integer.parseInt(decodeStringSection(data));
        } else if (dataType.equals("Boolean")) {
            return Boolean.parseBoolean(decodeStringSection(data));
        } else if (dataType.equals("Byte")) {
            // The value arrives as 0 to 255 and is narrowed, so 200 becomes the byte -56.
            int value = Integer.valueOf(decodeStringSection(data));
            return (byte) value;
        } else if (dataType.equals("Char")) {
            // Only the first character is kept; an empty value throws
            // StringIndexOutOfBoundsException.
            return decodeStringSection(data).charAt(0);
        } else if (dataType.equals("Double")) {
            return Double.parseDouble(decodeStringSection(data));
        } else if (dataType.equals("Single")) {
            return Float.parseFloat(decodeStringSection(data));
        } else if (dataType.equals("Int64")) {
            return Long.parseLong(decodeStringSection(data));
        } else if (dataType.equals("SByte")) {
            return Byte.parseByte(decodeStringSection(data));
        } else if (dataType.equals("Decimal")) {
            return new BigDecimal(decodeStringSection(data));
        } else if (dataType.equals("Int16")) {
            return Short.parseShort(decodeStringSection(data));
        } else if (dataType.equals("UInt32")) {
            return Long.parseLong(decodeStringSection(data));
        } else if (dataType.equals("UInt64")) {
            return new BigInteger(decodeStringSection(data));
        } else if (dataType.equals("UInt16")) {
            return Integer.parseInt(decodeStringSection(data));
        } else if (dataType.equals("String")) {
            return decodeStringSection(data);
        } else if (dataType.startsWith("Enum::")) {
            // An enum value is 'Name::number': for type 'Enum::Color' and value 'Red::2' the
            // result is NEnum with name Color, value name Red and value 2.
            String[] value = decodeStringSection(data).split("\\::");
            return new NEnum(dataType.replace("Enum::", ""), value[0], Integer.valueOf(value[1]));
        } else {
            // Unknown type names throw here, and the parse methods catch and report that.
            throw new Exception("Provided data type is not implemented: " + dataType);
        }
    }

    /**
     * Decodes one whole brace group: drops the first and last characters as the braces, splits at
     * the first '$' only into type bytes and value, and decodes the type name. A group with no '$'
     * passes a null value.
     */
    private Object convertCSharpType(String param) throws Exception {
        String p = param.substring(1, param.length() - 1);
        String[] pArr = p.split("\\$", 2);
        String dataType = decodeStringSection(pArr[0]);
        return convertCSharpType(pArr.length == 2 ? pArr[1] : null, dataType);
    }

    /**
     * After splitting on '|', a reply holds an empty leading section, the type, the declared
     * count, the parameter groups and, optionally, by-ref groups. The count only decides whether
     * section 3 is read; the number of groups found sets how many parameters there are.
     */
    private IResultMessage parseTextStreamToMessage(String textStream) throws MelritiaException {
        try {
            IResultMessage msg = new Message();
            String[] messageSections = textStream.split("\\|");

            msg.setMessageType(messageSections[1]);
            Integer paramsCount = Integer.valueOf(messageSections[2]);

            ArrayList<Object> parameters = new ArrayList<Object>();
            ArrayList<Object> byRefValues = new ArrayList<Object>();

            if (paramsCount > 0) {
                String[] parametersSections = extractParams(messageSections[3]);
                for (int i = 0; i < parametersSections.length; i++) {
                    parameters.add(convertCSharpType(parametersSections[i]));
                }
            }

            // String.split drops trailing empty sections, so a reply without by-ref values has
            // four sections or an empty fifth; either way byRefValues stays empty.
            if (messageSections.length == 5 && messageSections[4].length() > 0) {
                String[] byRefValuesSections = extractParams(messageSections[4]);

                for (int i = 0; i < byRefValuesSections.length; i++) {
                    byRefValues.add(convertCSharpType(byRefValuesSections[i]));
                }
            }

            // Both arrays are set on every successful parse, empty when nothing was found.
            msg.setByRefValues(byRefValues.toArray());
            msg.setParameters(parameters.toArray());

            return msg;
        } catch (Exception e) {
            // Any failure, such as a missing section or a bad number, is printed and then reported
            // as a MelritiaException holding the whole reply text.
            e.printStackTrace();
        }
        throw new MelritiaException("Reply cannot be parsed: " + textStream);
    }

    /**
     * Accepts only type 'callback', whose groups are source oid, event name and then event
     * arguments; the first two are decoded and used as text. Any other type or any parse failure
     * yields null.
     */
    private EventMessage parseTextStreamToEventMessage(String textStream) {
        try {
            String[] messageSections = textStream.split("\\|");
            // Section 3 is split before the type is checked, so text with fewer than four sections
            // fails here and ends in the null return.
            String[] parametersSections = extractParams(messageSections[3]);

            String messageType = messageSections[1];
            if (messageType.equals("callback")) {
                String sourceOid = convertCSharpType(parametersSections[0]).toString();
                String eventName = convertCSharpType(parametersSections[1]).toString();
                ArrayList<Object> paramsList = new ArrayList<Object>();
                for (int i = 2; i < parametersSections.length; i++) {
                    paramsList.add(convertCSharpType(parametersSections[i]));
                }

                return new EventMessage(eventName, sourceOid, paramsList.toArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns each top-level brace group, braces included, by tracking nesting depth; text outside
     * groups, such as the '*' separators, is skipped. For '{a}*{b{c}}*' it returns '{a}' and
     * '{b{c}}'. An empty section gives an empty array, and a group still open at the end is
     * dropped.
     */
    private String[] extractParams(String section) {
        ArrayList<String> parms = new ArrayList<String>();
        int start = 0;
        int openCount = 0;
        for (int i = 0; i < section.length(); i++) {
            if (section.charAt(i) == '{')
                if (++openCount == 1)
                    start = i;
            if (section.charAt(i) == '}')
                if (--openCount == 0)
                    parms.add(section.substring(start, i + 1));
        }

        return parms.toArray(new String[parms.size()]);
    }

    /**
     * Turns a comma-separated byte list back into text as UTF-8; null comes back only if UTF-8
     * were unsupported, which the Java platform requires it to be.
     */
    private String decodeStringSection(String section) {
        byte[] bytes = stringToByteArray(section);
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public Object processCommandWithResult(Object command) {
        return null;
    }

    /**
     * Builds '|command|count|', each encoded parameter followed by '*', then '|', so two
     * parameters give '|call|2|{…}*{…}*|'. Given generic types, their groups follow the same way
     * with a closing '|', so an empty generic array adds just '|'.
     */
    private String composeMessage(String command, Object[] params, Object[] genericTypes) {
        String message = "|";
        message += command;
        message += "|" + params.length + "|";
        for (int i = 0; i < params.length; i++) {
            message += getParam(params[i]) + "*";
        }
        message += "|";
        if (genericTypes != null) {
            for (int i = 0; i < genericTypes.length; i++) {
                message += getParam(genericTypes[i]) + "*";
            }
            message += "|";
        }
        return message;
    }

    /**
     * Tests the cases in order and the first match decides; a Java null goes out as type '0' with
     * an empty value, which is '{48$}'.
     */
    private String getParam(Object param) {
        if (param == null) {
            return getParamCore("0", (String) null);
        } else if (param instanceof NNull) {
            NNull item = (NNull) param;
            return getParamCore("typeSpecificNull", item.getTypeName());
        } else if (param instanceof NSByte) {
            NSByte item = (NSByte) param;
            return getParamCore("sbyte", item.getByteValue().toString());
        } else if (param instanceof NUInt) {
            NUInt item = (NUInt) param;
            return getParamCore("uint", item.getLongValue().toString());
        } else if (param instanceof NUShort) {
            NUShort item = (NUShort) param;
            return getParamCore("ushort", item.getIntegerValue().toString());
        } else if (param instanceof NEnum) {
            NEnum evt = (NEnum) param;
            return getParamCore("Enum::" + evt.getEnumName(), evt.getValueName() + "::" + evt.getValue().toString());
        } else if (param instanceof NObject) {
            NObject ref = (NObject) param;
            return getParamCore("instanceReference", ref.getOid());
        } else if (param instanceof NOut) {
            NOut ref = (NOut) param;
            Object arg = ref.getArgument();
            if (arg == null) {
                // The value part of an out argument is the whole encoded group of its argument,
                // byte-encoded once more; a null argument is sent as a typed null of its declared
                // type.
                return getParamCore("instanceReferenceByRef", getParam(new NNull(ref.getDotNetType())));
            }
            return getParamCore("instanceReferenceByRef", getParam(ref.getArgument()));
        } else if (param instanceof NType) {
            NType ref = (NType) param;
            return getParamCore("typeReference", ref.getOid().toString());
        } else if (param.getClass().isArray()) {
            // Array elements are not byte-encoded but nested raw, which is why extractParams
            // counts braces. A primitive array such as int[] goes as its boxes.
            Object[] array = IProtocol.boxed(param);
            // The type sent is the JVM name of the boxed array class, such as
            // '[Ljava.lang.Integer;' for an Integer array.
            return getParamCore(array.getClass().getName(), array);
        } else {
            // Any other object goes out with its Java class name as type and its toString text as
            // value.
            return getParamCore(param.getClass().getName(), param.toString());
        }
    }

    /**
     * A null value and an empty string give the same empty value part, and both decode back to an
     * empty string.
     */
    private String getParamCore(String dataType, String value) {
        try {

            byte[] dataTypeBytes = dataType.getBytes("UTF-8");
            String valuePart = value == null ? "" : byteArrayToString(value.getBytes("UTF-8"));
            return "{" + byteArrayToString(dataTypeBytes) + "$" + valuePart + "}";

        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Each element is written as its own group from getParam plus '*', not byte-encoded, so nested
     * arrays nest their braces; extractParams depends on that balance when decoding.
     */
    private String getParamCore(String dataType, Object[] values) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{" + byteArrayToString(dataType.getBytes("UTF-8")) + "$");

            for (Object objItem : values) {
                sb.append(getParam(objItem) + "*");
            }
            sb.append("}");

            return sb.toString();

        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Writes each byte as an unsigned decimal joined by commas; masking with 0xff turns the byte
     * -1 into 255, so the bytes 65 and -1 become '65,255'. An empty array gives an empty string.
     */
    private String byteArrayToString(byte[] arr) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (byte b : arr) {
            if (first)
                first = false;
            else
                sb.append(',');
            sb.append(0xff & b);
        }
        return sb.toString();
    }

    public IResultMessage getValueByIndexWired(String destObjectOid, Object index) throws MelritiaException {
        return null;
    }

    public IResultMessage getFieldValueWired(String fieldName, String destObjectOid) throws MelritiaException {
        return null;
    }

    /**
     * Reverses byteArrayToString: '65,255' gives the bytes 65 and -1, because values above 127
     * wrap when narrowed. An empty string gives no bytes; a non-numeric entry throws
     * NumberFormatException.
     */
    private byte[] stringToByteArray(String arrayString) {
        if (arrayString.length() == 0) {
            return new byte[0];
        }
        String[] bytes = arrayString.split("\\,");
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int value = Integer.valueOf(bytes[i]);
            result[i] = (byte) value;
        }
        return result;
    }
}
