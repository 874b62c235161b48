/*
 * Lists the command codes, 1 through 41, each stored as one byte through getValue. Commands cover
 * requests such as loading, invoking and field access, and result kinds such as references,
 * values, arrays and exceptions.
 */
package com.melritia.internal;

public enum Commands {
	loadLibrary(1), 
	activate(2), 
	loadClass(3), 
	createInstance(4),
	invokeMethod(5),
	getFieldValue(6),
	getValueByIndex(7),
	getStaticFieldValue(8),
	setFieldValue(9),
	invokeStaticMethod(10),
	setStaticFieldValue(11),
	disposeObject(12),
	subscribeInstanceEvent(13),
	setValueByIndex(14),
	subscribeInstanceEventWithResult(15),
	callBackResult(16),
	libraryReference(17),
	classReference(18),
	instanceReference(19),
	instanceReferenceArray(20),
	exception(21),
	value(22),
	array(23),
	mixedArray(24),
	commandUnknown(25),
	text(26),
	objectDisposed(27),
	eventSubscribed(28),
	activationResult(29),
	callBack(30),
	callBackWithResult(31),
	cachedInvokeMethod(32),
	instanceReferenceWithCacheId(33),
	instanceReferenceArrayWithCacheId(34),
	valueWithCacheId(35),
	mixedArrayWithCacheId(36),
	exceptionReference(37),
	arrayWithCacheId(38),
	createEnum(39),
	invokeExplicitInterfaceMethod(40),
	invokeMethodAndCache(41);

	private byte commandValue;

	public byte getValue() {
		return commandValue;
	}

	private Commands(int value) {
		// The int is narrowed to a byte, which keeps 1–41 unchanged; a code above 127 would become
		// negative.
		this.commandValue = (byte) value;
	}
}
