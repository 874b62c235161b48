/*
 * Loads a platform-specific native library, taken from disk or copied out of the jar's resources
 * into a temporary file, and forwards string, byte and double-array requests to it through native
 * methods. The String constructor builds 32- or 64-bit resource names from os.arch and the
 * framework name, extracts the threads-manager file, loads the library and registers a shutdown
 * hook that calls unload. Each Execute and Get method lazily extracts the engine file if no engine
 * path is set, calls native init, deletes stale temp files and only then sends its request. The
 * path fields are static, so all instances share them. Calls coming back from native code are
 * handed to the IProtocol given to the other constructor or to setProtocol.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class JniConnection implements IConnection {
    /**
     * Per instance. It becomes true only after init and the temp-file cleanup both finish, so a
     * failed initialization is retried on the next call.
     */
    private boolean _initialized = false;
    /**
     * Path of the engine file passed to init. It also decides which folder ClearOldTempFiles
     * scans.
     */
    public static String _clrEngine;
    public static String _connPath;
    public static String _threadsManPath;
    /**
     * Passed to init. It stays "MTA" unless the constructor is given a non-empty value.
     */
    private String _apartmentState = "MTA";
    /**
     * Suffix for every resource name built here. It is set only by the String constructor, so
     * names built before that end in "null".
     */
    private static String _dotNetRuntime;
    public IProtocol _protocol;

    public native String sendCommand(String request);

    public native byte[] sendCommandBinary(byte[] request);

    public native double[] sendDoubleArrayCommandNoArgs(int cacheSize, String executionContextId);

    public native double[] sendDoubleArrayCommand(int cacheSize, String executionContextId, byte[] input);

    public native byte[] getValueByIndexWiredNative(byte[] objectIn, byte[] indexToGetIn);

    public native byte[] getFieldValueWiredNative(byte[] objectIn, byte[] fieldNameIn);

    /**
     * The three paths are those resolved by the lazy initialization. Callers here ignore the
     * returned string.
     */
    public native String init(String clrEngine, String apartmentState, String threadsManPath);

    public native void unload();

    /**
     * Creates new object of JniConnection class.
     */
    public JniConnection(IProtocol protocol) {
        // This constructor loads no native library and resolves no paths; it relies on the static
        // paths already set.
        this._protocol = protocol;
        // Registers this connection with the protocol so that the protocol can send through it.
        this._protocol.setConnection(this);
    }

    /**
     * Creates new object of JniConnection class.
     * @param apartmentState apartment state of .NET runtime: MTA or STA
     */
    public JniConnection(String apartmentState) {
        // This must come first because loadThreadsManFromJar and getTargetPlatformJni both append
        // _dotNetRuntime to their resource names.
        _dotNetRuntime = Melritia.getFramework().toString();
        // The boolean result is ignored. On failure _threadsManPath keeps its previous value,
        // which is later passed to init.
        loadThreadsManFromJar();
        String targetPlatformJni = getTargetPlatformJni();
        File _file = new File(targetPlatformJni);
       // A file with this relative name in the working directory wins, for example
       // "sjc64.melritia.<framework>" on a 64-bit JVM.
       if (_file.exists()) {
    		System.load(_file.getAbsolutePath());
            _connPath = _file.getAbsolutePath();
       }else{
           // Otherwise the library is extracted from the jar and loaded; this branch runs only
           // when that fails.
           if (!loadLibraryFromJar()) {
                System.load(targetPlatformJni);
                _clrEngine = targetPlatformJni;
           }
       }
        if (apartmentState != null && !apartmentState.isEmpty()) {
            this._apartmentState = apartmentState;
        }

        // The hook runs when the JVM shuts down, whether or not init was ever called on this
        // connection.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
               unload();
            }
        });
    }

    /**
     * Any exception from extraction, init, the String cast or the native call is printed and
     * replaced by the same MelritiaException, so callers never see the original type.
     */
    public Object ExecuteCommand(Object command) throws MelritiaException {
        try {
            if (!_initialized) {
                // The engine file is extracted only when no engine path has been set yet.
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                // The cleanup runs after init, when _clrEngine and _threadsManPath are final, so
                // neither file in use is deleted.
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendCommand((String) command);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Uses the same lazy initialization as ExecuteCommand. A command that is not a byte[] fails
     * the cast and is reported as the init error.
     */
    public Object ExecuteCommandBinary(Object command) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendCommandBinary((byte[]) command);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * The native call gets only the cache size and context id, after the same lazy initialization.
     */
    public double[] ExecuteDoubleArrayCommandNoArgs(int cacheSize, String executionContextId) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendDoubleArrayCommandNoArgs(cacheSize, executionContextId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Like ExecuteDoubleArrayCommandNoArgs, but it also passes the input bytes to the native side.
     */
    public double[] ExecuteDoubleArrayCommand(int cacheSize, String executionContextId, byte[] input) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendDoubleArrayCommand(cacheSize, executionContextId, input);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Both byte arrays go to the native side unchanged. The returned bytes are passed back as an
     * Object.
     */
    public Object GetValueByIndexWired(byte[] objectIn, byte[] indexToGetIn) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return getValueByIndexWiredNative(objectIn, indexToGetIn);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Works the same way as GetValueByIndexWired but uses the native field-value call.
     */
    public Object GetFieldValueWired(byte[] objectIn, byte[] fieldNameIn) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return getFieldValueWiredNative(objectIn, fieldNameIn);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Returns the protocol's result. ExecuteCallBack runs the same call but drops its result.
     */
    public Object ProcessCommand(Object message) {
        return _protocol.processCommand(message);
    }

    @Override
    public void ExecuteCallBack(Object message) {
        _protocol.processCommand(message);
    }

    @Override
    public void setProtocol(IProtocol protocol) {
        this._protocol = protocol;
    }

    /**
     * This deletes every file whose name ends in ".melritia.tmp" (in any letter case) in the folder
     * holding _clrEngine, but the engine and the threads manager that this process uses. Every
     * error is swallowed, including a path with no separator or a null listing, so cleanup never
     * fails initialization.
     */
    private void ClearOldTempFiles() {
        try {
            //remove all old junk if possible
            File _dir = new File(_clrEngine.substring(0, _clrEngine.lastIndexOf(File.separator)));
            File[] _listOfFiles = _dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    String path = new File(dir, name).getAbsolutePath();
                    // Matching uses absolute paths, which extractFileFromJar always returns, so
                    // the two files in use survive even though they carry the same suffix.
                    return name.toUpperCase().endsWith(".MELRITIA.TMP") && !path.equals(_clrEngine) && !path.equals(_threadsManPath);
                }
            });
            for (File _f : _listOfFiles) {
                try {
                    _f.delete();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    private void ExtractClrEngine() throws MelritiaException, IOException {
        // The ".melritia.tmp" suffix makes this copy match the ClearOldTempFiles filter on later
        // runs.
        _clrEngine = extractFileFromJar("scc.melritia." + _dotNetRuntime, ".melritia.tmp");
    }

    /**
     * A 64-bit os.arch such as "amd64" selects "sjtm64.melritia.<framework>", and any other value
     * selects "sjtm.melritia.<framework>". Failures are printed and reported as false, not thrown.
     */
    static boolean loadThreadsManFromJar() {
        try {
            String threadsManName;
            if (System.getProperty("os.arch").contains("64")) {
                threadsManName = "sjtm64.melritia."+_dotNetRuntime;
            } else {
                threadsManName = "sjtm.melritia."+_dotNetRuntime;
            }
            _threadsManPath = extractFileFromJar(threadsManName,".melritia.tmp");

            return true;
        } catch (Exception e) {
            System.out.println("Loading Threads Manager Failed");
            return false;
        }
    }

    /**
     * A file with this name relative to the working directory is used in place. Otherwise the
     * classpath resource "/"+fileName is copied to a new temp file. The return value is always an
     * absolute path.
     */
    static String extractFileFromJar(String fileName,String ending) throws MelritiaException, IOException {
        File file;
        String jarPath;
        try {
            file = new File(fileName);
        } catch (NullPointerException e) {
            e.printStackTrace();
            if(e.getCause()==null){
                throw new MelritiaException("new File("+fileName+") NullPointerException occurred: " + e.getMessage());
            }else{
                throw new MelritiaException("new File("+fileName+") NullPointerException occurred: " + e.getCause().getMessage());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new MelritiaException("new File("+fileName+") Exception occurred: " + e.getMessage());
        }
        if (file.exists()) {
            return file.getAbsolutePath();
        } else { // run    with jar
            InputStream is = null;
            try {
                is = JniConnection.class.getResourceAsStream("/" + fileName);
            } catch (NullPointerException e) {
                e.printStackTrace();
                if(e.getCause()==null){
                    throw new MelritiaException("JniConnection.class.getResourceAsStream(/"+fileName+") NullPointerException occurred: " + e.getMessage());
                }else{
                    throw new MelritiaException("JniConnection.class.getResourceAsStream(/"+fileName+") NullPointerException occurred: " + e.getCause().getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new MelritiaException("JniConnection.class.getResourceAsStream(/"+fileName+") Exception occurred: " + e.getMessage());
            }
            // A configured temporary folder gets a UUID-named copy. Otherwise the system default
            // temp folder is used.
            if (MelritiaConfiguration.getInstance().getTemporaryPath() != null) {
                UUID uuid = UUID.randomUUID();
                // For example, ending ".melritia.tmp" gives "TMP-<random uuid>.melritia.tmp".
                String fileNamePart = "TMP-" + uuid.toString() + ending;
                File tempFile;
                try {
                    tempFile = new File(MelritiaConfiguration.getInstance().getTemporaryPath(), fileNamePart);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    if(e.getCause()==null){
                        throw new MelritiaException("new File("+MelritiaConfiguration.getInstance().getTemporaryPath()+", "+fileNamePart+") NullPointerException occurred: " + e.getMessage());
                    }else{
                        throw new MelritiaException("new File("+MelritiaConfiguration.getInstance().getTemporaryPath()+", "+fileNamePart+") NullPointerException occurred: " + e.getCause().getMessage());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new MelritiaException("new File("+MelritiaConfiguration.getInstance().getTemporaryPath()+", "+fileNamePart+") Exception occurred: " + e.getMessage());
                }
                if (file.exists()) {
                    return file.getAbsolutePath();
                }
                // writeStreamToFile also closes the resource stream.
                writeStreamToFile(is, tempFile);
                jarPath = tempFile.getAbsolutePath();
                return jarPath;
            } else {
                // createTempFile puts a random part between "TMP-" and the ending, so repeated
                // runs never overwrite each other's copies.
                file = File.createTempFile("TMP-", ending);
                writeStreamToFile(is, file);
                jarPath = file.getAbsolutePath();
                return jarPath;
            }
        }
    }

    /**
     * This copies in 1 KB chunks until read returns no more bytes. It then closes the input stream
     * as well, also when the copy fails, so callers must not reuse it.
     */
    private static void writeStreamToFile(InputStream is, File file) throws IOException {
        // Try-with-resources closes both streams even when a read or write throws.
        try (InputStream input = is; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = input.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Extracts the JNI library, loads it and records its path in _connPath. Any exception gives
     * false.
     */
    static boolean loadLibraryFromJar() {
        try {
            String name = getTargetPlatformJni();

            String temp = extractFileFromJar(name,".melritia.tmp");

            System.load(temp);
            _connPath = temp;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // After the load attempt, whichever way it ended, this deletes the file that _connPath
            // names at that moment.
            if (_connPath != null) {
                File conn = new File(_connPath);
                conn.delete();
            }
        }
    }

    private static String getTargetPlatformJni() {
    	 // Chooses "sjc64.melritia.<framework>" when os.arch contains "64", for example "amd64" or
    	 // "aarch64", and "sjc.melritia.<framework>" otherwise.
    	 if (System.getProperty("os.arch").contains("64")) {
    		 return "sjc64.melritia."+_dotNetRuntime;
         }else{
        	 return "sjc.melritia."+_dotNetRuntime;
         }
	}

    /**
     * Unlike ExecuteCallBack, this uses the protocol's with-result handler and returns its reply.
     */
    @Override
    public Object ExecuteCallBackWithResult(Object message) {
        return _protocol.processCommandWithResult(message);
    }
}
