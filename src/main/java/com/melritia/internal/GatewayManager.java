/*
 * Turns IGateway calls into named Message commands, sends each through the IProtocol held in
 * protocol, and converts the replies into NAssembly, NType or NObject wrappers or plain values.
 * Remote instances are addressed by string oids, and types and libraries by integer ids. The
 * field, indexer, method and event commands put that target id first, then a name or index, then
 * any caller arguments. The JNI constructor builds a BinaryStreamProtocol over a JniConnection,
 * first checking that the chosen .NET framework is installed and throwing a MelritiaException that
 * lists what to install when it is not. Callbacks from the other side enter through raiseEvent and
 * raiseEventWithResult, and object releases can be queued and sent in batches on background
 * threads.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;
import com.melritia.api.NAssembly;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GatewayManager implements IGateway {

    /**
     * Every command goes through this protocol; it is set by the IProtocol constructor, by the JNI
     * path of the ConnectionType constructor, or by setProtocol.
     */
    private IProtocol protocol;
    /**
     * Oids waiting for a batched release. Single adds are synchronized by the wrapper, and each
     * snapshot-and-clear also locks the list so no add lands between copying and clearing.
     */
    private List<String> _delayDispose = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Start of the current 30-second batching window; because it is set at construction, no timed
     * flush can run within 30 seconds of creation.
     */
    private long _lastDispose = System.currentTimeMillis();

    public GatewayManager(IProtocol protocol) {
	this.protocol = protocol;
    }

    /**
     * Returns true only when the selected framework is v35 or v40 and no subfolder of the
     * framework folder under WINDIR starts with the matching version; v45 and any other value
     * never count as missing. A folder that can't be listed gives a null array, and the exception
     * that follows also yields false.
     */
    private boolean detectMissingFramework() {
	try {
	    String windir = System.getenv("WINDIR");
	    File file = new File(windir + "\\Microsoft.Net\\Framework\\");
	    String[] directories = file.list(new FilenameFilter() {
		@Override
		public boolean accept(File current, String name) {
		    return new File(current, name).isDirectory();
		}
	    });
	    switch (Melritia.getFramework()) {
	    case v35:
		return !anyStartsWith(directories, "v3.5");
	    case v40:
		return !anyStartsWith(directories, "v4.0");
	    case v45:
		return false;
	    default:
		return false;
	    }

	} catch (Exception ex) {
	    return false;
	}

    }

    /**
     * Case-insensitive prefix test, so a folder named "V4.0.30319" matches prefix "v4.0".
     */
    private boolean anyStartsWith(String[] arr, String prefix) {
	for (String item : arr) {
	    if (item.toUpperCase().startsWith(prefix.toUpperCase())) {
		return true;
	    }
	}
	return false;
    }

    /**
     * For a connection type other than JNI no protocol is created, so setProtocol must be called
     * before any command is sent.
     */
    public GatewayManager(ConnectionType connectionType, String apartmentState) throws MelritiaException {
	if (connectionType == ConnectionType.JNI) {
	    try {
		// A missing framework throws MelritiaException before the native connection is created.
		if (detectMissingFramework()) {
		    showMissingDependenciesError(null);
		}
		this.protocol = new BinaryStreamProtocol(new JniConnection(apartmentState), this);
	    } catch (ExceptionInInitializerError exception) {
		// Only an initializer failure caused by a NullPointerException is treated as a missing
		// native dependency; showMissingDependenciesError then throws, so the rethrow below is
		// reached only for other causes.
		if (exception.getCause() instanceof NullPointerException) {
		    showMissingDependenciesError(exception);
		}
		throw exception;
	    }
	}
    }

    /**
     * Always throws MelritiaException, wrapping exception, which may be null. The text depends on
     * the selected framework and the architecture. A framework other than v35, v40 or v45 gets
     * only the generic header.
     */
    private void showMissingDependenciesError(Throwable exception) throws MelritiaException {
	String msg = "Error occurred while trying to initialize Melritia. Please make sure if you have all dependencies installed. To check list of mandatory prerequisites please visit http://www.vendor.example/download/.\n\n";

	String architecture = System.getProperty("os.arch");
	String arch = "x86";
	boolean isX86 = true;
	// Any os.arch containing "64", such as "amd64", selects the x64 text; anything else, such as
	// "x86", keeps the x86 text.
	if (architecture.contains("64")) {
	    arch = "x64";
	    isX86 = false;
	}
	switch (Melritia.getFramework()) {
	case v35:
	    msg += "You are running Melritia in .NET 3.5 mode with JAVA (" + arch + "). \n" +
		    "Make sure if you have following items installed:\n\n";
	    if (isX86) {
		msg += "Visual C++ Runtime x86 (Visual Studio C++ 2008 SP1 MFC Redistributable x86): \n\t" +
			"http://www.microsoft.com/en-us/download/details.aspx?id=26368\n\n";
	    } else {
		msg += "Visual C++ Runtime x64 (Visual Studio C++ 2008 SP1 Redistributable x64): \n\t" +
			"http://www.microsoft.com/en-us/download/details.aspx?id=2092\n";
	    }
	    msg += ".NET Framework 3.5: \n\t" +
		    "http://www.microsoft.com/en-us/download/details.aspx?id=22\n\n";
	    break;
	case v40:
	    msg += "You are running Melritia in .NET 4.0 mode with JAVA (" + arch + "). \n" +
		    "Make sure if you have following items installed:\n\n";
	    if (isX86) {
		msg += "Visual C++ Runtime x86 (Visual Studio C++ 2010 SP1 MFC Redistributable x86): \n\t" +
			"http://www.microsoft.com/en-us/download/details.aspx?id=26999\n\n";
	    } else {
		msg += "Visual C++ Runtime x64 (Visual Studio C++ 2010 SP1 Redistributable x64): \n\t" +
			"http://www.microsoft.com/en-us/download/details.aspx?id=13523\n";
	    }
	    msg += ".NET Framework 4.0: \n\t" +
		    "http://www.microsoft.com/en-us/download/details.aspx?id=17718\n\n";
	    break;
	case v45:
	    msg += "You are running Melritia in .NET 4.5 mode with JAVA (" + arch + "). \n" +
		    "Make sure if you have following items installed:\n\n";
	    if (isX86) {
		msg += "Visual C++ Runtime x86 (Visual Studio C++ 2013 Redistributable x86): \n\t" +
			"http://www.microsoft.com/en-us/download/details.aspx?id=40784\n\n";
	    } else {
		msg += "Visual C++ Runtime x64 (Visual Studio C++ 2013 Redistributable x64): \n\t" +
			"http://www.microsoft.com/en-us/download/details.aspx?id=40784\n";
	    }
	    msg += ".NET Framework 4.5: \n\t" +
		    "http://www.microsoft.com/en-us/download/details.aspx?id=30653\n\n";
	    break;
	}
	throw new MelritiaException(msg, exception);
    }

    public GatewayManager(ConnectionType connectionType) throws MelritiaException {
	// A null apartmentState is passed on unchanged to JniConnection.
	this(connectionType, null);
    }

    /**
     * Requires the protocol to be a BinaryStreamProtocol, as the JNI constructor sets; any other
     * IProtocol fails the cast.
     */
    public void Dispose() {
	((BinaryStreamProtocol) protocol).Dispose();
    }

    public void setProtocol(IProtocol protocol) {
	this.protocol = protocol;
    }

    @Override
    public NAssembly loadAssembly(String path) throws MelritiaException {
	// A "libraryReference" reply carries the Integer library id as its first parameter; the path
	// is kept as the assembly's name.
	Message msg = new Message("loadLibrary", new Object[] { path });
	IMessage response = this.protocol.executeCommand(msg);
	if (response.getMessageType().equals("libraryReference")) {
	    return new NAssembly(this, (Integer) response.getParameters()[0], path);
	} else {
	    throw (new MelritiaException("Result is incorrect"));
	}
    }

    @Override
    public NAssembly loadAssembly(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException {
	// Same reply handling as the path variant, but the name and the raw assembly bytes are both
	// sent.
	Message msg = new Message("loadLibrary", new Object[] { name, dotNetAssemblyByteArray });
	IMessage response = this.protocol.executeCommand(msg);
	if (response.getMessageType().equals("libraryReference")) {
	    return new NAssembly(this, (Integer) response.getParameters()[0], name);
	} else {
	    throw (new MelritiaException("Result is incorrect"));
	}
    }

    @Override
    public NType loadClass(String className, int destLibraryId) throws MelritiaException {
	// The library id comes before the class name; a reply id given as a number or as numeric text
	// both parse, through toString.
	Message msg = new Message("loadClass", new Object[] { destLibraryId, className });
	IMessage response = this.protocol.executeCommand(msg);
	if (response.getMessageType().equals("classReference")) {
	    return new NType(this, Integer.parseInt(response.getParameters()[0].toString()), className);
	} else {
	    throw (new MelritiaException("Result is incorrect"));
	}
    }

    @Override
    public NType loadClass(String className) throws MelritiaException {
	// An empty string takes the library-id slot when no library is named.
	Message msg = new Message("loadClass", new Object[] { "", className });
	IMessage response = this.protocol.executeCommand(msg);
	if (response.getMessageType().equals("classReference")) {
	    return new NType(this, Integer.parseInt(response.getParameters()[0].toString()), className);
	} else {
	    throw (new MelritiaException("Result is incorrect"));
	}
    }

    @Override
    public NType loadClass(String className, Object[] genericTypes) throws MelritiaException {
	// The generic type arguments travel as a separate Message argument, not inside the parameter
	// array.
	Message msg = new Message("loadClass", new Object[] { "", className }, genericTypes);
	IMessage response = this.protocol.executeCommand(msg);
	if (response.getMessageType().equals("classReference")) {
	    return new NType(this, Integer.parseInt(response.getParameters()[0].toString()), className);
	} else {
	    throw (new MelritiaException("Result is incorrect"));
	}
    }

    public NObject createInstance(Integer destTypeOid) throws MelritiaException {
	// A null argument list sends only the type oid, with no constructor arguments.
	return this.createInstance(null, destTypeOid);

    }

    @Override
    public boolean activate(String userName, String email, String licenceKey, String proxyHost,
	    String proxyUsername, String proxyPassword, String proxyDomain, String licDirPath, String relay,
	    String relaySignature) throws MelritiaException {
	// If the canonical path can't be resolved it stays empty, so the value sent starts with "|".
	String path = "";
	try {
	    path = new File(".").getCanonicalPath();
	} catch (IOException e) {
	}
	// The working directory and licDirPath travel as one field, e.g. "C:\app|C:\lic"; a null
	// licDirPath becomes the text "null".
	path = path + "|" + licDirPath;
	Object[] param = null;

	param = new Object[] { userName, email, licenceKey, path, proxyHost, proxyUsername, proxyPassword,
		proxyDomain, relay, relaySignature };

	Message msg = new Message("activate", param);
	IMessage response = this.protocol.executeCommand(msg);
	// The reply's first parameter is a Boolean verdict; on false the second parameter carries the
	// error text thrown to the caller.
	Boolean isCorrect = (Boolean) response.getParameters()[0];
	if (isCorrect == true) {
	    return true;
	} else {
	    throw (new MelritiaException(response.getParameters()[1].toString()));
	}
    }

    @Override
    public NObject createInstance(Object[] parameters, Integer destTypeOid) throws MelritiaException {
	// The type oid leads and the constructor arguments follow, e.g. oid 7 with {"a", 5} becomes
	// {7, "a", 5}.
	Object[] param = { destTypeOid };
	if (parameters != null) {
	    param = Arrays.copyOf(param, 1 + parameters.length);
	    System.arraycopy(parameters, 0, param, 1, parameters.length);
	}
	Message msg = new Message("createInstance", param);
	IMessage response = this.protocol.executeCommand(msg);
	return new NObject(this, response.getParameters()[0].toString());
    }

    @Override
    public String createInstanceInternal(Object[] parameters, Integer destTypeOid) throws MelritiaException {
	Object[] param = { destTypeOid };
	if (parameters != null) {
	    param = Arrays.copyOf(param, 1 + parameters.length);
	    System.arraycopy(parameters, 0, param, 1, parameters.length);
	}
	Message msg = new Message("createInstance", param);
	IMessage response = this.protocol.executeCommand(msg);
	return response.getParameters()[0].toString();
    }

    @Override
    public Object invokeMethod(String methodName, String destObjectOid) throws MelritiaException {
	return this.invokeMethod(methodName, null, destObjectOid);
    }

    @Override
    public Object getStaticFieldValue(String fieldName, int destTypeOid) throws MelritiaException {
	Message msg = new Message("getStaticFieldValue", new Object[] { destTypeOid, fieldName });
	IMessage response = this.protocol.executeCommand(msg);

	// The reply's type picks the result shape in convertMessageToResultObj.
	return convertMessageToResultObj(response);
    }

    @Override
    public Object getFieldValue(String fieldName, String destObjectOid) throws MelritiaException {
	Message msg = new Message("getFieldValue", new Object[] { destObjectOid, fieldName });
	IMessage response = this.protocol.executeCommand(msg);

	return convertMessageToResultObj(response);
    }

    @Override
    public Object getFieldValueWiredCall(String fieldName, String destObjectOid) throws MelritiaException {
	// Fetched through the protocol's wired path instead of a generic Message; here the field name
	// is passed before the oid.
	IMessage msg = protocol.getFieldValueWired(fieldName, destObjectOid);
	return convertMessageToResultObj(msg);
    }

    @Override
    public Object getValueByIndex(Object index, String destObjectOid) throws MelritiaException {
	Message msg = new Message("getValueByIndex", new Object[] { destObjectOid, index });
	IMessage response = this.protocol.executeCommand(msg);

	return convertMessageToResultObj(response);
    }

    @Override
    public Object getValueByIndexWiredCall(Object index, String destObjectOid) throws MelritiaException {
	// The wired indexer call takes the oid first, then the index, the reverse of the wired field
	// call.
	IMessage msg = protocol.getValueByIndexWired(destObjectOid, index);
	return convertMessageToResultObj(msg);
    }

    @Override
    public Object setValueByIndex(Object index, Object fieldValue, String destObjectOid) throws MelritiaException {
	Message msg = new Message("setValueByIndex", new Object[] { destObjectOid, index, fieldValue });
	IMessage response = this.protocol.executeCommand(msg);

	// Returns the reply's first parameter as text rather than a converted object.
	return response.getParameters()[0].toString();
    }

    @Override
    public Object setFieldValue(String fieldName, Object fieldValue, String destObjectOid) throws MelritiaException {
	Message msg = new Message("setFieldValue", new Object[] { destObjectOid, fieldName, fieldValue });
	IMessage response = this.protocol.executeCommand(msg);

	return response.getParameters()[0].toString();
    }

    @Override
    public Object setStaticFieldValue(String fieldName, Object fieldValue, Integer destTypeOid) throws MelritiaException {
	Message msg = new Message("setStaticFieldValue", new Object[] { destTypeOid, fieldName, fieldValue });
	IMessage response = this.protocol.executeCommand(msg);

	return response.getParameters()[0].toString();
    }

    @Override
    public Object invokeMethod(String methodName, Object[] parameters, String destObjectOid) throws MelritiaException {
	// Layout is oid, method name, then the arguments, e.g. "Add" with {2, x} becomes {oid, "Add",
	// 2, x}.
	Object[] param = { destObjectOid, methodName };
	if (parameters != null) {
	    param = Arrays.copyOf(param, 2 + parameters.length);
	    System.arraycopy(parameters, 0, param, 2, parameters.length);
	}
	Message msg = new Message("invokeMethod", param);
	IResultMessage response = this.protocol.executeCommand(msg);

	Object[] byRefValues = response.getByRefValues();
	// Out values are written back only when the reply carries them and the caller passed an
	// argument array to receive them.
	if (byRefValues != null && parameters != null) {
	    substituteByRefArgumentsValues(parameters, byRefValues);
	}
	return convertMessageToResultObj(response);
    }

    @Override
    public Object invokeStaticMethod(String methodName, Object[] parameters, Integer destTypeId)
	    throws MelritiaException {
	// Same layout as invokeMethod, with the integer type id in the first slot.
	Object[] param = { destTypeId, methodName };
	if (parameters != null) {
	    param = Arrays.copyOf(param, 2 + parameters.length);
	    System.arraycopy(parameters, 0, param, 2, parameters.length);
	}
	Message msg = new Message("invokeStaticMethod", param);
	IResultMessage response = this.protocol.executeCommand(msg);

	Object[] byRefValues = response.getByRefValues();
	if (byRefValues != null && parameters != null) {
	    substituteByRefArgumentsValues(parameters, byRefValues);
	}
	return convertMessageToResultObj(response);
    }

    @Override
    public Object invokeStaticMethod(String methodName, Integer destTypeId) throws MelritiaException {
	return this.invokeStaticMethod(methodName, null, destTypeId);
    }

    @Override
    public Object subscribeInstanceEvent(String eventName, String destObjectOid, NObject source)
	    throws MelritiaException {
	// Sends only the oid and event name; events later raised on that object return through
	// raiseEvent.
	Object[] param = { destObjectOid, eventName };
	Message msg = new Message("subscribeInstanceEvent", param);
	IMessage response = this.protocol.executeCommand(msg);

	return convertMessageToResultObj(response);
    }

    @Override
    public Object subscribeInstanceEventWithResult(String eventName, String destObjectOid, NObject source)
	    throws MelritiaException {
	Object[] param = new Object[] { destObjectOid, eventName };
	Message msg = new Message("subscribeInstanceEventWithResult", param);
	IMessage response = this.protocol.executeCommand(msg);

	return convertMessageToResultObj(response);
    }

    @Override
    public void disposeObject(String destObjectOid) throws MelritiaException {
	// Sends one release, then gives the queued batch a chance to flush. Any failure, including a
	// MelritiaException, is printed to standard output and never reaches the caller.
	Object[] param = { destObjectOid };
	try {
	    Message msg = new Message("disposeObject", param);
	    this.protocol.executeCommand(msg);
	    flushDelayedDispose();
	} catch (Exception ex) {
	    System.out.println(ex);
	}
    }

    /**
     * Flushes only when more than 30000 ms have passed since the last batch and the queue is not
     * empty. For example, with the last batch at t=0 and three queued oids, a call at t=30001
     * sends all three, while a call at exactly t=30000 sends nothing.
     */
    private void flushDelayedDispose() {
	long currentTime = System.currentTimeMillis();
	long elapsed = currentTime - _lastDispose;
	if (elapsed > 30000 && _delayDispose.size() > 0) {
	    Object[] toDisposeArray = null;
	    synchronized (_delayDispose) {
		toDisposeArray = _delayDispose.toArray();
		_delayDispose.clear();
		_lastDispose = System.currentTimeMillis();
	    }
	    final Object[] toDispose = toDisposeArray;
	    // The batch goes out as one disposeObject message, whose parameters are all the queued
	    // oids, on a new thread, so the caller does not wait for it; failures are only printed.
	    new Thread() {
		public void run() {
		    try {
			Message msg = new Message("disposeObject", toDispose);
			GatewayManager.this.protocol.executeCommand(msg);
		    } catch (Exception ex) {
			System.out.println(ex);
		    }
		};
	    }.start();
	}
    }

    @Override
    public void delayDisposeObject(String destObjectOid) throws MelritiaException {
	// Below 100000 queued oids the timed flush rule applies; at 100000 or more the queue is sent
	// at once regardless of elapsed time, so the 100001st call sends 100001 oids.
	if (_delayDispose.size() < 100000) {
	    _delayDispose.add(destObjectOid);
	    flushDelayedDispose();
	} else {
	    _delayDispose.add(destObjectOid);
	    Object[] toDisposeArray = null;
	    synchronized (_delayDispose) {
		toDisposeArray = _delayDispose.toArray();
		_delayDispose.clear();
		_lastDispose = System.currentTimeMillis();
	    }
	    final Object[] toDispose = toDisposeArray;
	    new Thread() {
		public void run() {
		    try {
			Message msg = new Message("disposeObject", toDispose);
			GatewayManager.this.protocol.executeCommand(msg);
		    } catch (Exception ex) {
			System.out.println(ex);
		    }
		};
	    }.start();
	}
    }

    /**
     * Picks the result shape from the message type. "instanceReference" gives one NObject,
     * "instanceReferenceArray" gives an NObject[], "mixedArray" gives an Object[] of the
     * parameters, and any other type returns the first parameter as it is.
     */
    private Object convertMessageToResultObj(IMessage msg) {

	if (msg.getMessageType().equals("instanceReference")) {
	    return new NObject(this, msg.getParameters()[0].toString());
	} else if (msg.getMessageType().equals("instanceReferenceArray")) {
	    NObject[] result = new NObject[msg.getParameters().length];
	    for (int i = 0; i < msg.getParameters().length; i++) {
		Object item = msg.getParameters()[i];
		// Elements already deserialized as NObject are kept; any other element is taken as an oid
		// and wrapped.
		if (item instanceof NObject) {
		    result[i] = (NObject) item;
		} else {
		    result[i] = new NObject(this, msg.getParameters()[i].toString());
		}
	    }
	    return result;
	} else if (msg.getMessageType().equals("mixedArray")) {
	    Object[] result = new Object[msg.getParameters().length];
	    for (int i = 0; i < msg.getParameters().length; i++) {
		Object item = msg.getParameters()[i];
		if (item instanceof NObject) {
		    result[i] = item;
		} else {
		    result[i] = msg.getParameters()[i];
		}
	    }
	    return result;
	}

	return msg.getParameters()[0];
    }

    @Override
    public void raiseEvent(String eventName, String sourceOid, Object[] arguments) {
	// A source oid with registered events is dispatched as an event; otherwise the oid is treated
	// as a delegate and called with the arguments.
	if (NObject.hasEvents(sourceOid)) {
	    NObject.raiseEvent(sourceOid, eventName, arguments);
	} else {
	    NDelegate.CallDelegate(sourceOid, arguments);
	}
    }

    @Override
    public IMessage raiseEventWithResult(String eventName, String sourceOid, Object[] arguments) {
	if (NObject.hasEvents(sourceOid)) {
	    Object result = NObject.raiseEventWithResult(sourceOid, eventName, arguments);
	    Object[] param = new Object[] { result };
	    // The handler's return value, which may be null, goes back to the caller as the single
	    // parameter of a "callBackResult" message.
	    return new Message("callBackResult", param);
	}
	Object result = NDelegateWithResult.CallDelegate(sourceOid, arguments);
	Object[] param = new Object[] { result };
	return new Message("callBackResult", param);
    }

    @Override
    public Object invokeGenericMethod(String methodName, NType[] genericTypes, String destObjectOid)
	    throws MelritiaException {
	return this.invokeGenericMethod(methodName, genericTypes, null, destObjectOid);
    }

    @Override
    public Object invokeGenericMethod(String methodName, NType[] genericTypes, Object[] parameters,
	    String destObjectOid) throws MelritiaException {
	Object[] param = { destObjectOid, methodName };
	if (parameters != null) {
	    param = Arrays.copyOf(param, 2 + parameters.length);
	    System.arraycopy(parameters, 0, param, 2, parameters.length);
	}
	// Uses the plain invokeMethod command; only the attached generic types mark it as generic.
	Message msg = new Message("invokeMethod", param, genericTypes);
	IResultMessage response = this.protocol.executeCommand(msg);

	Object[] byRefValues = response.getByRefValues();
	if (byRefValues != null && parameters != null) {
	    substituteByRefArgumentsValues(parameters, byRefValues);
	}
	return convertMessageToResultObj(response);
    }

    @Override
    public Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Object[] parameters,
	    Integer destTypeId) throws MelritiaException {
	Object[] param = { destTypeId, methodName };
	if (parameters != null) {
	    param = Arrays.copyOf(param, 2 + parameters.length);
	    System.arraycopy(parameters, 0, param, 2, parameters.length);
	}
	// Static counterpart, with the type id first and the generic types attached to the message.
	Message msg = new Message("invokeStaticMethod", param, genericTypes);
	IResultMessage response = this.protocol.executeCommand(msg);

	Object[] byRefValues = response.getByRefValues();
	if (byRefValues != null && parameters != null) {
	    substituteByRefArgumentsValues(parameters, byRefValues);
	}
	return convertMessageToResultObj(response);
    }

    @Override
    public Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Integer destTypeId)
	    throws MelritiaException {
	return this.invokeGenericStaticMethod(methodName, genericTypes, null, destTypeId);
    }

    /**
     * byRefValues holds one value for each NOut argument, in argument order; other arguments take
     * no slot. For example, {1, out A, "x", out B} sends value 0 to A and value 1 to B.
     */
    private void substituteByRefArgumentsValues(Object[] arguments, Object[] byRefValues) {
	int byRefIndx = 0;
	for (int i = 0; i < arguments.length; i++) {
	    if (arguments[i] instanceof NOut) {
		NOut byRef = (NOut) arguments[i];
		// An NEnum is updated in place from the returned NEnum's name and value, so the caller's
		// own instance sees the change.
		if (byRef.getArgument() instanceof NEnum) {
		    NEnum e = (NEnum) byRef.getArgument();
		    NEnum newE = (NEnum) byRefValues[byRefIndx];
		    e.setValue(newE.getValueName(), newE.getValue());
		} else {
		    // An NObject argument keeps its existing reference; any other argument is replaced by
		    // the returned value.
		    if (!(byRef.getArgument() instanceof NObject)) {
			byRef.setArgument(byRefValues[byRefIndx]);
		    }
		}
		// Advances for every NOut, including those left unchanged, so later out arguments line up
		// with their values.
		byRefIndx++;
	    }
	}
    }
}
