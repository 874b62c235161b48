/*
 * Translates calls into XML request strings for an IConnection and turns its XML replies back into
 * Java values, so callers pass Java objects and get Java objects back. executeCommand drives the
 * outbound path: composeMessage builds the request from getParam for each argument, the connection
 * runs it, and parseXmlToMessage converts each reply param with convertCSharpType. Incoming text
 * sent to processCommand goes through parseXmlToEventMessage, and only "callback" messages reach
 * the gateway as events. Both parsers share one XPathFactory and the same typed-param conversion,
 * so a wire type added in convertCSharpType is available to replies and callbacks alike.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Package-private implementation of IProtocol; the instance keeps its connection and gateway for
 * its whole life and holds no per-call state.
 */
class XmlProtocol implements IProtocol {

    private IConnection connection;
    /**
     * Shared factory; each parse makes its own XPath from it rather than keeping one XPath object
     * in a field.
     */
    private XPathFactory xpathFactory;
    private IGateway gatewayManager;

    public XmlProtocol(IConnection connection, IGateway gatewayManager) {
        this.connection = connection;
        // The protocol registers itself with the connection before xpathFactory and gatewayManager
        // are assigned, so anything the connection does with it during setProtocol sees those two
        // fields as null.
        this.connection.setProtocol(this);
        this.xpathFactory = XPathFactory.newInstance();
        this.gatewayManager = gatewayManager;
    }

    /**
     * Requests a garbage collection and then deletes the file at the path JniConnection holds;
     * File.delete reports failure through its boolean result, which is not checked here, so a file
     * that cannot be removed stays without an error.
     */
    public void Dispose() {
        String jniPath = JniConnection._connPath;
        System.gc();
        File f = new File(jniPath);
        f.delete();
    }

    @Override
    public IResultMessage executeCommand(IMessage commandMessage) throws MelritiaException {
        String xml = composeMessage(commandMessage.getMessageType(), commandMessage.getParameters());
        // The connection's reply is cast to String, so a connection returning any other object
        // type makes this throw ClassCastException rather than MelritiaException.
        String result = (String)this.connection.ExecuteCommand(xml);
        IResultMessage msg = parseXmlToMessage(result);
        // A reply whose result is "exception" becomes a MelritiaException carrying the text of its
        // first parameter.
        if (msg.getMessageType().equals("exception")) {
            throw new MelritiaException(msg.getParameters()[0].toString());
        }
        return msg;
    }

    /**
     * Picks the boxed Java array type for a wire array type name, the type that convertCSharpType
     * gives one element: an unsigned type takes the next wider one, so "Array::UInt32[]" gives
     * Long[], and "Array::Decimal[]" gives Float[]. Any other name falls back to Object[].
     */
    private Object[] convertCSharpValueTypeArray(String dataType, int dataSize) {
        if (dataType.equals("Array::String[]")) {
            return new String[dataSize];
        } else if (dataType.equals("Array::Int32[]")) {
            return new Integer[dataSize];
        } else if (dataType.equals("Array::Boolean[]")) {
            return new Boolean[dataSize];
        } else if (dataType.equals("Array::Byte[]")) {
            return new Byte[dataSize];
        } else if (dataType.equals("Array::Char[]")) {
            return new Character[dataSize];
        } else if (dataType.equals("Array::Double[]")) {
            return new Double[dataSize];
        } else if (dataType.equals("Array::Single[]")) {
            return new Float[dataSize];
        } else if (dataType.equals("Array::Int64[]")) {
            return new Long[dataSize];
        } else if (dataType.equals("Array::SByte[]")) {
            return new Byte[dataSize];
        } else if (dataType.equals("Array::Decimal[]")) {
            return new Float[dataSize];
        } else if (dataType.equals("Array::Int16[]")) {
            return new Short[dataSize];
        } else if (dataType.equals("Array::UInt32[]")) {
            return new Long[dataSize];
        } else if (dataType.equals("Array::UInt64[]")) {
            return new BigInteger[dataSize];
        } else if (dataType.equals("Array::UInt16[]")) {
            return new Integer[dataSize];
        } else {
            return new Object[dataSize];
        }
    }

    /**
     * Converts one typed param element to a Java value by its dataType attribute and recurses for
     * arrays, so nested arrays become nested Object arrays; an unknown type name ends in the
     * Exception at the bottom.
     */
    private Object convertCSharpType(String data, String dataType, NodeList dataChilds, NamedNodeMap attr) throws Exception {
        if (dataType.equals("NULL")) {
            return null;
        } else if (dataType.startsWith("Array::")) {
            // The array is sized from the dataSize attribute, not from the child count; more
            // children than dataSize throws ArrayIndexOutOfBoundsException, and fewer leave
            // trailing null slots.
            int dataSize = Integer.parseInt(attr.getNamedItem("dataSize").getTextContent());
            Object[] array = convertCSharpValueTypeArray(dataType, dataSize);
            for (int i = 0; i < dataChilds.getLength(); i++) {
                NamedNodeMap childAttr = dataChilds.item(i).getAttributes();
                String childDataType = childAttr.getNamedItem("dataType").getTextContent();
                // Each child is read as a typed param in its own right, so every child node must
                // carry a dataType attribute, and its value must fit the element type chosen
                // above: an Int64 child in an "Array::Int32[]" array throws ArrayStoreException
                // when stored into Integer[].
                array[i] = convertCSharpType(dataChilds.item(i).getTextContent(), childDataType, dataChilds.item(i).getChildNodes(), childAttr);
            }
            return array;
        } else if (dataType.equals("ReferenceParameter")) {
            return new NObject(gatewayManager, data);
        } else if (dataType.equals("Int32")) {
            return Integer.parseInt(data);
        } else if (dataType.equals("Boolean")) {
            return Boolean.parseBoolean(data);
        } else if (dataType.equals("Byte")) {
            // Parsed as int, then narrowed, so the unsigned text "200" becomes the byte -56.
            return (byte) Integer.parseInt(data);
        } else if (dataType.equals("Char")) {
            // Only the first character is kept; an empty text throws
            // StringIndexOutOfBoundsException.
            return data.charAt(0);
        } else if (dataType.equals("Double")) {
            // A decimal comma is turned into a point first, so "1,5" parses as 1.5.
            return Double.parseDouble(data.replace(',', '.'));
        } else if (dataType.equals("Single")) {
            return Float.parseFloat(data.replace(',', '.'));
        } else if (dataType.equals("Int64")) {
            return Long.parseLong(data.replace(',', '.'));
        } else if (dataType.equals("SByte")) {
            return Byte.parseByte(data);
        } else if (dataType.equals("Decimal")) {
            return Float.parseFloat(data.replace(',', '.'));
        } else if (dataType.equals("Int16")) {
            return Short.parseShort(data);
        } else if (dataType.equals("UInt32")) {
            return Long.parseLong(data);
        } else if (dataType.equals("UInt64")) {
            return new BigInteger(data.replace(',', '.'));
        } else if (dataType.equals("UInt16")) {
            return Integer.parseInt(data);
        } else if (dataType.equals("String")) {
            return data;
        } else if (dataType.startsWith("Enum::")) {
            String[] value = data.split("::");
            // For dataType "Enum::Color" and text "Red::2", the enum name is "Color", the value
            // name "Red" and the value 2; text without "::" throws ArrayIndexOutOfBoundsException.
            return new NEnum(dataType.replace("Enum::", ""), value[0], Integer.parseInt(value[1]));
        }
        throw new Exception("Provided data type is not implemented: " + dataType);
    }

    /**
     * Builds a Message whose type is the text of the first result element and whose parameters are
     * the converted params in document order; any failure along the way ends in the
     * MelritiaException below.
     */
    private IResultMessage parseXmlToMessage(String xml) throws MelritiaException {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // With this feature any DOCTYPE in the reply makes parse throw SAXException, and a
            // parser that does not support the feature makes setFeature throw
            // ParserConfigurationException; both end in MelritiaException.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            StringReader reader = new StringReader(xml);
            InputSource inputSource = new InputSource(reader);
            Document doc = docBuilder.parse(inputSource);
            IResultMessage msg = new Message();
            NodeList resultNode = doc.getElementsByTagName("result");
            // A reply with no result element gives a null item here, and the NullPointerException
            // is caught by the general handler below.
            msg.setMessageType(resultNode.item(0).getTextContent());
            XPath xpath = this.xpathFactory.newXPath();
            // The path is evaluated from the document, so params are only found when the root
            // element is message.
            NodeList params = (NodeList) xpath.evaluate("message/params/param", doc, XPathConstants.NODESET);
            ArrayList<Object> paramsList = new ArrayList<Object>();
            for (int i = 0; i < params.getLength(); i++) {
                NamedNodeMap attr = params.item(i).getAttributes();
                String dataType = attr.getNamedItem("dataType").getTextContent();
                paramsList.add(convertCSharpType(params.item(i).getTextContent(), dataType, params.item(i).getChildNodes(), attr));
            }
            msg.setParameters(paramsList.toArray());
            return msg;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any parse or conversion error is printed and reported to the caller as a
        // MelritiaException.
        throw new MelritiaException("Reply cannot be parsed: " + xml);
    }

    /**
     * Returns an EventMessage only for a "callback" reply; any other result type, or any parse or
     * conversion error, gives null, which processCommand treats as "no event".
     */
    private EventMessage parseXmlToEventMessage(String xml) {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            StringReader reader = new StringReader(xml);
            InputSource inputSource = new InputSource(reader);
            Document doc = docBuilder.parse(inputSource);

            NodeList resultNode = doc.getElementsByTagName("result");
            String messageType = resultNode.item(0).getTextContent();

            // First two params carry the source object id and the event name
            if (messageType.equals("callback")) {
                XPath xpath = this.xpathFactory.newXPath();
                NodeList params = (NodeList) xpath.evaluate("message/params/param", doc, XPathConstants.NODESET);
                ArrayList<Object> paramsList = new ArrayList<Object>();
                // These two are read as raw text without type conversion, and a callback with
                // fewer than two params throws NullPointerException here, which the handlers below
                // turn into a null return.
                String sourceOid = params.item(0).getTextContent();
                String eventName = params.item(1).getTextContent();
                // Conversion starts at index 2, so the event's parameters hold only the event
                // arguments in their wire order.
                for (int i = 2; i < params.getLength(); i++) {
                    NamedNodeMap attr = params.item(i).getAttributes();
                    String dataType = attr.getNamedItem("dataType").getTextContent();
                    paramsList.add(convertCSharpType(params.item(i).getTextContent(), dataType, params.item(i).getChildNodes(), attr));
                }
                return new EventMessage(eventName, sourceOid, paramsList.toArray());
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Produces one flat string, for example command "getValue" with the single argument 5 gives
     * <message><command>getValue</command><params><param
     * dataType="java.lang.Integer"><![CDATA[5]]></param></params></message>.
     */
    private String composeMessage(String command, Object[] params) {
        String message = "<message>";
        // The command name is inserted as is, without CDATA or escaping, so it must hold no XML
        // markup characters.
        message += "<command>" + command + "</command>";
        message += "<params>";
        for (int i = 0; i < params.length; i++) {
            message += getParam(params[i]);
        }
        message += "</params>";
        message += "</message>";
        return message;
    }

    /**
     * Encodes one argument as a param element; the checks run in this order and the first match
     * wins, so null is tested before any instanceof and a value that matches several API types
     * takes the earliest branch.
     */
    private String getParam(Object param) {
        if (param == null) {
            // A plain Java null goes as dataType NULL with no text, while NNull below sends its
            // type name so the receiver knows which type the null has.
            return "<param dataType=\"NULL\"></param>";
        } else if (param instanceof NNull) {
            NNull item = (NNull)param;
            // The type name is written without CDATA, so it must hold no XML markup characters.
            return "<param dataType=\"typeSpecificNull\">" + item.getTypeName() + "</param>";
        } else if (param instanceof NEnum) {
            NEnum evt = (NEnum)param;
            // Mirrors the "Enum::" reply format: an NEnum with enum name "Color", value name "Red"
            // and value 2 goes as dataType "Enum::Color" with text "Red::2", the same text
            // convertCSharpType splits on "::".
            return "<param dataType=\"Enum::" + evt.getEnumName() + "\"><![CDATA[" + evt.getValueName() + "::" + evt.getValue().toString() + "]]></param>";
        } else if (param instanceof NObject) {
            NObject cr = (NObject)param;
            return "<param dataType=\"instanceReference\"><![CDATA[" + cr.getOid() + "]]></param>";
        } else if (param instanceof NType) {
            NType cr = (NType)param;
            return "<param dataType=\"typeReference\"><![CDATA[" + cr.getOid() + "]]></param>";
        } else if (param.getClass().isArray()) {
            // A primitive array such as int[] goes as its boxes. The array dataType is the JVM name,
            // for example "[Ljava.lang.String;", and each element becomes a nested param.
            Object[] array = IProtocol.boxed(param);
            String result = "<param dataType=\"" + array.getClass().getName() + "\">";
            for (int i = 0; i < array.length; i++) {
                result += getParam(array[i]);
            }
            result += "</param>";
            return result;
        } else {
            // Any other object goes by its Java class name and toString text, for example an
            // Integer 5 becomes dataType "java.lang.Integer" with CDATA "5"; these names differ
            // from the reply types such as "Int32" that convertCSharpType reads.
            return "<param dataType=\"" + param.getClass().getName() + "\"><![CDATA[" + param.toString() + "]]></param>";
        }
    }

    @Override
    public void processCommand(Object command){
        // A message that is no callback, or cannot be parsed, raises no event.
        EventMessage message = parseXmlToEventMessage(command.toString());
        if (message != null) {
            gatewayManager.raiseEvent(message.getEventName(), message.getSourceOid(), message.getParameters());
        }
    }

    @Override
    public Object processCommandWithResult(Object command){
        return null;
    }

    @Override
    public IResultMessage getValueByIndexWired(String destObjectOid, Object index) throws MelritiaException {
        return null;
    }

    @Override
    public IResultMessage getFieldValueWired(String fieldName, String destObjectOid) throws MelritiaException {
        return null;
    }
}
