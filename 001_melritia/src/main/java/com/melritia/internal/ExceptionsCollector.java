/*
 * Batches exceptions from the process and sends them as one JSON-style array string to an
 * AzureLogger. Initialize builds a single instance and starts a daemon thread that checks every
 * 100 ms whether all 20 slots are full; if so, it forwards them and resets the count. Collect adds
 * entries only while an instance exists and reporting is not suspended. A shutdown hook adds a
 * session-length entry and forwards what is held. Suspend stops the polling loop and all later
 * forwarding.
 */
package com.melritia.internal;

import org.apache.commons.lang.exception.ExceptionUtils;

import java.util.UUID;

public final class ExceptionsCollector {

	/**
	 * Holds at most 20 entries; collect drops any that arrive while it is full, until the
	 * forwarder resets _collected.
	 */
	private Exception[] _exceptionsBuffer = new Exception[20];
	private static ExceptionsCollector _instance;
	private Thread _forwarder;
	private int _collected = 0;
	private static Boolean _suspended = false;

	private AzureLogger _azureLogger;
	private UUID _sessionUid = UUID.randomUUID();
	private long _sessionStartTime = System.currentTimeMillis();
	private String _implementationVersion;
	private String _version;
	/**
	 * Sent in every entry until SetLicense replaces it.
	 */
	private static String _licenseKey = "Error occurred before calling activate";

	private ExceptionsCollector() {
		_azureLogger = new AzureLogger();
		_implementationVersion = Package.getPackage("com.melritia").getImplementationVersion();
		_version = Package.getPackage("com.melritia").getSpecificationVersion();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				long totalTime = System.currentTimeMillis() - _sessionStartTime;
				// If the buffer is already full, collect drops this session entry and only the 20
				// held ones are forwarded.
				collect(new Exception("Session " + _sessionUid + " finished in: " + totalTime + " millis."));
				forward();
			}
		});
	}

	public static void SetLicense(String licenseKey) {
		_licenseKey = licenseKey;
	}

	private void start() {
		_forwarder = new Thread(new Runnable() {

			@Override
			public void run() {
				// Once Suspend sets the flag, the loop ends and this thread is not started again.
				while (!_suspended) {
					if (_collected == _exceptionsBuffer.length) {
						forward();
						// Old entries stay in the array, but forward reads only the first
						// _collected slots, so they are overwritten before being sent again.
						_collected = 0;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		_forwarder.setDaemon(true);
		_forwarder.start();
	}

	private void collect(Exception exception) {
		if (_collected < _exceptionsBuffer.length) {
			_exceptionsBuffer[_collected] = exception;
			_collected = _collected + 1;
		}
	}

	private void forward() {
		if (_suspended) {
			return;
		}
		StringBuilder exceptionString = new StringBuilder();
		exceptionString.append("[");
		for (int i = 0; i < _collected; i++) {
			if (i > 0) {
				exceptionString.append(",");
			}
			exceptionString.append("{\"Message\":\"");
			// String.valueOf turns a null message into "null"; double quotes become single quotes
			// so they cannot end the quoted value early.
			exceptionString.append(String.valueOf(_exceptionsBuffer[i].getMessage()).replace('"', '\''));
			exceptionString.append("\",");
			exceptionString.append("\"LicenseKey\":\"" + _licenseKey + "\",");
			exceptionString.append("\"SessionId\":\"" + _sessionUid + "\",");
			exceptionString.append("\"ImplementationVersion\":\"" + _implementationVersion + "\",");
			exceptionString.append("\"Version\":\"" + _version + "\",");
			exceptionString.append("\"Direction\":\"Java to .NET\",");
			exceptionString.append("\"Stacktrace\":\"" + ExceptionUtils.getFullStackTrace(_exceptionsBuffer[i]).replace('"', '\'') + "\"");
			exceptionString.append("}");
		}
		exceptionString.append("]");
		_azureLogger.pushLogsToAzure(exceptionString.toString());
	}

	public static void Initialize() {
		// Only the first call builds the instance and starts the forwarder; later calls do
		// nothing.
		if (_instance == null) {
			_instance = new ExceptionsCollector();
			_instance.start();
		}
	}

	public static void Suspend() {
		_suspended = true;
	}

	public static void Collect(Exception exception) {
		if (_instance == null || _suspended) {
			return;
		}
		_instance.collect(exception);
	}
}
