/*
 * Connects to a native CLR engine through JNI. Loading the class extracts the threads-manager and
 * connection libraries from the jar into temp files and loads the connection library. The first
 * command sent through an instance extracts the engine if no path is known, calls native init,
 * deletes old temp copies and marks the instance initialized. The string and binary commands and
 * the two wired reads each go through that same lazy setup before calling their native method.
 * Callbacks from the engine go to the IProtocol set by setProtocol.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

class JniConnection implements IConnection {

    private boolean _initialized = false;

    /**
     * Path of the engine file passed to init; set by ExtractClrEngine or, in the static fallback,
     * to the library name. Because it is static, one extraction serves every instance.
     */
    public static String _clrEngine;

    public static String _connPath;

    /**
     * Set as a side effect of extractFileFromJar; it stays null if the threads-manager extraction
     * failed, and init then receives null.
     */
    public static String _threadsManPath;

    private String _apartmentState = "MTA";

    public  native String sendCommand(String command);
    public  native byte[]  sendCommandBinary(byte[] command);
    public  native byte[] getValueByIndexWiredNative(byte[] destObjOid, byte[] index);
    public  native byte[] getFieldValueWiredNative(byte[] fieldName, byte[] destObjectOid);
    public native String init(String clrPath,String apartmentState, String threadsmanPath);
    public native void unload();

    /**
     * A null or empty argument keeps the MTA default. Each instance registers its own shutdown
     * hook, so unload runs once per constructed instance at JVM exit.
     */
    public JniConnection(String apartmentState) {

        if (apartmentState != null && ! apartmentState.isEmpty()){
            _apartmentState = apartmentState;
        }

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                unload();
            }
        });
    }

    @Override
    public Object ExecuteCommand(Object command) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    this.ExtractClrEngine();
                }
                this.init(_clrEngine, _apartmentState, _threadsManPath);
                // Must come after init, because it deletes every .melritia.tmp file in the engine's
                // folder, including the engine file just extracted.
                this.ClearOldTempFiles();
                _initialized = true;
            }

            return this.sendCommand((String) command);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Same lazy setup as ExecuteCommand, but sends a byte[] through sendCommandBinary; a command
     * that is not a byte[] fails the cast and is reported as the initiation error.
     */
    public Object ExecuteCommandBinary(Object command) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    this.ExtractClrEngine();
                }
                this.init(_clrEngine, _apartmentState, _threadsManPath);
                this.ClearOldTempFiles();
                _initialized = true;
            }

            return this.sendCommandBinary((byte[])command);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    public Object GetValueByIndexWired (byte[] destObjOid, byte[] index) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    this.ExtractClrEngine();
                }
                this.init(_clrEngine, _apartmentState, _threadsManPath);
                this.ClearOldTempFiles();
                _initialized = true;
            }

            return this.getValueByIndexWiredNative(destObjOid, index);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    public Object GetFieldValueWired (byte[] fieldName, byte[] destObjectOid) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    this.ExtractClrEngine();
                }
                this.init(_clrEngine, _apartmentState, _threadsManPath);
                this.ClearOldTempFiles();
                _initialized = true;
            }

            return this.getFieldValueWiredNative(fieldName, destObjectOid);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    @Override
    public Object ProcessCommand(Object command) {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Requires setProtocol to have been called first; with no protocol set, _protocol is null and
     * the call throws.
     */
    public void ExecuteCallBack(Object command) {
        _protocol.processCommand(command);
    }

    private void ClearOldTempFiles() {
        try {
            // The folder is everything before the last separator of the engine path. When the
            // engine came from createTempFile, this is the default temp directory, so copies left
            // there by earlier runs, and the threads-manager copy extracted at class load, share
            // the suffix and are deleted too.
            String tempFilePath = _clrEngine.substring(0, _clrEngine.lastIndexOf(File.separator));
            File tmpFolder = new File(tempFilePath);

            File[] files = tmpFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matched case-insensitively, so both ".melritia.tmp" and ".MELRITIA.TMP" are
                    // removed.
                    return name.toUpperCase().endsWith(".MELRITIA.TMP");
                }
            });

            // If the folder can't be listed, files is null and the resulting exception is
            // swallowed by the outer catch.
            for (File file : files) {
                try {
                    file.delete();
                } catch (Exception ex) {
                    //Could be open by other application... just try to delete
                }
            }

        } catch (Exception ex) {
            //Dont throw any exception during cleaning old version of engine
        }
    }

    /**
     * Copies the jar resource /scc.melritia. plus the framework name to a new temp file in 1 KB
     * chunks, stopping when read returns -1. If the resource is missing, the stream is null and
     * read throws, which the caller reports as the initiation error.
     */
    private void ExtractClrEngine() throws IOException {
        File fClr = File.createTempFile("TMP-", ".melritia.tmp");
        try (InputStream inClr = this.getClass().getResourceAsStream("/scc.melritia." + _dotNetRuntime);
                FileOutputStream outClr = new FileOutputStream(fClr)) {
            byte[] bufClr = new byte[1024];
            int lenClr;

            while ((lenClr = inClr.read(bufClr)) > 0) {
                outClr.write(bufClr, 0, lenClr);
            }
        }
        _clrEngine = fClr.getAbsolutePath();
    }

    /**
     * Declared before the static block, so it is already set when that block builds resource and
     * file names from it.
     */
    private static String _dotNetRuntime = Melritia.getFramework().toString();

    public IProtocol _protocol;

    static {
        // The threads manager is extracted first. A library with the platform name in the working
        // directory is loaded in preference to the jar copy, and only when loadLibraryFromJar
        // returns false is the bare name passed to System.load and recorded as the engine path.
        loadThreadsManFromJar();
        String jniFileName = getTargetPlatformJni();
        File jniConn = new File(jniFileName);
        if (jniConn.exists()) {
                    System.load(jniConn.getAbsolutePath());
            _connPath = jniConn.getAbsolutePath();
        } else {

            if (!loadLibraryFromJar()) {
                System.load(jniFileName);
                _clrEngine = jniFileName;
            }
        }
    }

    static boolean loadThreadsManFromJar(){
        try {
            // Any os.arch containing 64, such as amd64 or aarch64, selects the 64-bit file; a
            // failure is only printed, and the static block goes on.
            if (System.getProperty("os.arch").contains("64")) {
                extractFileFromJar("sjtm64.melritia."+_dotNetRuntime,".melritia.tmp");
            } else {
                extractFileFromJar("sjtm.melritia."+_dotNetRuntime,".melritia.tmp");
            }
            return true;
        } catch (Exception ex) {
            System.out.println("Loading Threads Manager Failed");
            return false;
        }
    }

    static String extractFileFromJar(String filename, String targetName) throws IOException{
        File f = File.createTempFile("TMP-", targetName);
        try (InputStream in = JniConnection.class.getResourceAsStream("/" + filename);
                FileOutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }

        String path = f.getAbsolutePath();
        _threadsManPath = path;
        return path;
    }

    /**
     * Extracts the platform library to a temp file and loads it; the finally block then deletes
     * the file at _connPath, so on success the loaded copy is removed from disk.
     */
    static boolean loadLibraryFromJar() {
        try {
            File f = File.createTempFile("TMP-", ".melritia.tmp");
            try (InputStream in = JniConnection.class.getResourceAsStream("/" + getTargetPlatformJni());
                    FileOutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            String path = f.getAbsolutePath();
            System.load(path);
            _connPath = path;
            return true;

        } catch (Exception ex) {
            File f1= new File(_connPath);
            f1.delete();
            return false;
        } finally{
            File f1= new File(_connPath);
            f1.delete();
        }

    }

    /**
     * The name is, for example, "sjc64.melritia." plus the framework; the same name is used for the
     * working-directory file and for the jar resource.
     */
    private static String getTargetPlatformJni() {
        String architecture = System.getProperty("os.arch");

        if (architecture.contains("64")) {
            return "sjc64.melritia." + _dotNetRuntime;
        }
        return "sjc.melritia." + _dotNetRuntime;
    }

    @Override
    public void setProtocol(IProtocol protocol) {
        _protocol = protocol;
    }

    @Override
    public Object ExecuteCallBackWithResult(Object command) {
        return _protocol.processCommandWithResult(command);
    }
}
