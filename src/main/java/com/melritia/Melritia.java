package com.melritia;

import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.internal.ConnectionType;
import com.melritia.internal.GatewayManager;
import com.melritia.internal.IGateway;
import com.melritia.internal.MelritiaConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Entry point for loading .NET assemblies, creating .NET objects and getting
 * .NET types from Java through the Melritia gateway.
 */
public class Melritia {

	private static final String MELRITIA_PACKAGE_NAME = "com.melritia";
	private static final String DEFAULT_USER_NAME = "Melritia User";
	private static final String DEFAULT_OEM_EMAIL_ADDRESS = "oem@vendor.example";

	/**
	 * Null until the first call that runs initialize. Every public operation except the setters,
	 * getters and showWelcomeMessage goes through initialize.
	 */
	private static IGateway gm = null;
	/**
	 * Windows-style current directory. It is used as the parent directory of the extracted
	 * hardware key file.
	 */
	private static String licDirPath = ".\\";
	private static String activationRelay;
	private static String activationRelaySignature;
	private static Boolean useHardwareKey = false;
	/**
	 * Default runtime for a gateway that is created before activate sets one.
	 */
	private static MelritiaFramework runtime = MelritiaFramework.v35;
	private static MelritiaApartmentState currentApartmentState = MelritiaApartmentState.MTA;
	private static Boolean usePrivateHandleFields = false;
	private static Boolean useLegacyExceptions = false;

	
	static {		
		// Runs once, when the class is first loaded. With a valid configuration the settings are
		// applied in a fixed order. The apartment state must be set before activate creates the
		// gateway, and references and dependency paths need that gateway to exist.
		MelritiaConfiguration config = new MelritiaConfiguration();
	    if (config.getConfigurationFoundAndValid()) {
	    	
	    	try {
                // Both strings are converted before any field changes. A null or empty value keeps
                // the current default (v35, MTA).
                MelritiaFramework dotNetRuntime = convertDotNetRuntime(config.getFramework());
                MelritiaApartmentState melritiaApartmentState = convertApartmentState(config.getApartmentState());

                // Must precede activate, which passes licDirPath to the gateway and writes the
                // hardware key file there.
                licDirPath = config.getLicenseDirectory();
                // The gateway receives these field values during activation, so they are assigned
                // before activate.
                activationRelay = config.getActivationRelay();
                activationRelaySignature = config.getActivationRelaySignature();

                Melritia.setUseLegacyExceptions(config.getUseLegacyExceptions());

                Melritia.setApartmentState(melritiaApartmentState);

                Melritia.activate(config.getEmail(),
                        config.getLicencekey(),
                        config.getProxyHost(),
                        config.getProxyUsername(),
                        config.getProxyPassword(),
                        config.getProxyDomain(),
                        dotNetRuntime,
                        activationRelay);

                // The gateway exists here because activate has already run initialize.
                for (String reference : config.getReferences()) {
                    gm.loadAssembly(reference);
                }

                for (String name : config.getDependenciesPaths().keySet()) {
                    // Each entry constructs a .NET helper object through the gateway, so this runs
                    // only after activation.
                    Melritia.setDependencyPath(name, config.getDependenciesPaths().get(name));
                }

            } catch (MelritiaException e) {
            	e.printStackTrace();
            }
	    }
	}		
	
	public static void showWelcomeMessage(){
		System.out.println("--------------------------------------------------------");
		System.out.println("Welcome to Melritia JAVA to .NET Bridge");
        System.out.println("Version: " + Package.getPackage(MELRITIA_PACKAGE_NAME).getSpecificationVersion());
        System.out.println("Implementation Version: " + Package.getPackage(MELRITIA_PACKAGE_NAME).getImplementationVersion());
		System.out.println("--------------------------------------------------------");
		MelritiaConfiguration config = new MelritiaConfiguration();
	    if (config.getConfigurationFoundAndValid()) {
	    	System.out.println("Configuration file 'melritia.xml': detected.");
	    	System.out.println("Reference libraries specified in configuration file:");
		    for (String reference : config.getReferences()) {
		    	System.out.println("> "+reference);
		    }
		    System.out.println("Dependency paths specified in configuration file:");
		    for (String name : config.getDependenciesPaths().keySet()) {
		    	System.out.println("> "+name+" ["+config.getDependenciesPaths().get(name)+"]");
		    }
	    }else {
	    	System.out.println("Configuration file 'melritia.xml': not detected.");
	    }
	    System.out.println("--------------------------------------------------------");
		// Reporting only. This method never creates the gateway.
		if(gm==null) {
			System.out.println("State: Melritia is not initialized");			
		}else {
			System.out.println("State: Melritia is initialized");
			System.out.println("Communication channel: JNI Binary Protocol");			
			System.out.println("Loaded .NET Framework: " + runtime.toString());	
			System.out.println("Use legacy exceptions: " + useLegacyExceptions );		
			System.out.println("Use private handle fields: " + usePrivateHandleFields);
			System.out.println("Activation Relay: " + activationRelay);
			System.out.println("Activation Relay Signature: " + activationRelaySignature);
			System.out.println("Loaded apartment state: " + currentApartmentState.toString());
			System.out.println("VC++ Runtime: " + getVcPlusPlusRuntime());
		}
		System.out.println("--------------------------------------------------------");
		System.out.println("Vendor: Example Vendor");
		System.out.println("Product: Melritia " + Package.getPackage(MELRITIA_PACKAGE_NAME).getSpecificationVersion());
		System.out.println("Url: http://www.vendor.example");
		System.out.println("Support: support@vendor.example");
		System.out.println("Download: http://www.vendor.example/download/");
		System.out.println("--------------------------------------------------------");
	}

    /**
     * Sets whether private handle fields are used
     *
     * @param value the new usePrivateHandleFields value
     */
    public static void setUsePrivateHandleField(boolean value) {
        Melritia.usePrivateHandleFields = value;
    }

    /**
     * Set the url and signature of the activation relay
     *
     * @param relay the relay used for activation
     * @param relaySignature the relay signature
     */
    public static void setActivationRelay(String relay, String relaySignature) {
        // Read when activating and when printing the welcome message. A change after activation
        // does not reach the gateway.
        activationRelay = relay;
        activationRelaySignature = relaySignature;
    }

    /**
     * Enable the legacy exceptions feature
     *
     * @param value When true, it will set the
     * legacyExceptionsSwitch value
     */
    public static void setUseLegacyExceptions(boolean value) {
        useLegacyExceptions = value;
    }

    /**
     * Returns useLegacyExceptionsSwitch indicator
     *
     * @return the use legacy exceptions switch. True is the legacy exceptions
     * is enable
     */
    public static boolean getUseLegacyExceptions() {
        return useLegacyExceptions;
    }

    /**
     * Returns usePrivateHandleFields indicator
     *
     * @return true if private handle fields are used
     */
    public static boolean getUsePrivateHandleField() {
        return usePrivateHandleFields;
    }

    /**
     * Activate Melritia product by registered user email address and software
     * licence key. This method has to be called before fist call of any other
     * method on Melritia class. Otherwise Melritia will throw
     * MelritiaException.
     *
     * @param email your registered email address for which the licence key was
     * created
     * @param licenceKey your licence key
     * @param runtime parameter represents the .NET Runtime version
     *
     * @return true if product got properly activated
     * @throws MelritiaException Will throw MelritiaException when activation fails
     */
    public static boolean activate(String email, String licenceKey, MelritiaFramework runtime) throws MelritiaException {
        // Every public activate overload ends in the private one, with DEFAULT_USER_NAME and the
        // current relay field.
        return activate(DEFAULT_USER_NAME, email, licenceKey, null, null, null, null, runtime, activationRelay);
    }

    /**
     * Activate Melritia OEM product by providing OEM licence key. This method
     * has to be called before fist call of any other method on Melritia class.
     * Otherwise Melritia will throw MelritiaException.
     *
     * @param oemLicenceKey your OEM licence key
     * @param runtime parameter represents the .NET Runtime version
     *
     * @return true if product got properly activated
     * @throws MelritiaException Will throw MelritiaException when activation fails
     */
    public static boolean activate(String oemLicenceKey, MelritiaFramework runtime) throws MelritiaException {
        // The OEM form uses the fixed OEM email constant in place of a user email.
        return activate(DEFAULT_USER_NAME, DEFAULT_OEM_EMAIL_ADDRESS, oemLicenceKey, null, null, null, null, runtime, activationRelay);
    }

    /**
     * Returns whether the gateway has been initialized
     *
     * @return true if the gateway has been initialized
     */
    public static boolean isActivated() {
        // True as soon as any call has run initialize, for example reference or getType, even if
        // activate was never called.
        if (Melritia.gm == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * You can use this method to activate Java host if it uses proxyHost to
     * connect to the Internet. This method has to be called before fist call of
     * any other method on Melritia class. Otherwise Melritia will throw MelritiaException.
     *
     * @param email your registered email address for which the licence key was
     * created
     * @param licenceKey your licence key
     * @param proxyHost your proxyHost host address e.g. 10.1.1.10:888
     * @param runtime parameter represents the .NET Runtime version
     *
     * @return true if product got properly activated
     * @throws MelritiaException Will throw MelritiaException when activation fails
     */
    public static boolean activate(String email, String licenceKey, String proxyHost, MelritiaFramework runtime) throws MelritiaException {
        return activate(DEFAULT_USER_NAME, email, licenceKey, proxyHost, null, null, null, runtime, activationRelay);
    }

    /**
     * You can use this method to activate Java host if it uses authenticated
     * proxyHost to connect to the Internet. This method has to be called before
     * fist call of any other method on Melritia class. Otherwise Melritia will
     * throw MelritiaException.
     *
     * @param email your registered email address for which the licence key was
     * created
     * @param licenceKey your licence key
     * @param proxyHost your proxyHost host address e.g. 10.1.1.10:888
     * @param proxyUsername proxyHost authentication username
     * @param proxyPassword proxyHost authentication password
     * @param runtime parameter represents the .NET Runtime version
     *
     * @return true if product got properly activated
     * @throws MelritiaException Will throw MelritiaException when activation fails
     */
    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, MelritiaFramework runtime) throws MelritiaException {
        return activate(DEFAULT_USER_NAME, email, licenceKey, proxyHost, proxyUsername, proxyPassword, null, runtime, activationRelay);
    }

    /**
     * You can use this method to activate Java host if it uses authenticated
     * proxyHost to connect to the Internet. This method has to be called before
     * fist call of any other method on Melritia class. Otherwise Melritia will
     * throw MelritiaException.
     *
     * @param email your registered email address for which the licence key was
     * created
     * @param licenceKey your licence key
     * @param proxyHost your proxyHost host address e.g. 10.1.1.10:888
     * @param proxyUsername proxyHost authentication username
     * @param proxyPassword proxyHost authentication password
     * @param proxyDomain proxy authentication domain
     * @param runtime parameter represents the .NET Runtime version
     * @param relay alternative activation host
     *
     * @return true if product got properly activated
     * @throws MelritiaException Will throw MelritiaException when activation
     * fails
     */
    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework runtime, String relay) throws MelritiaException {
        return activate(DEFAULT_USER_NAME, email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, runtime, relay);
    }

    /**
     * Set Apartment State of running .NET controller
     *
     * @param apartmentState the apartment state to use
     *
     * @throws MelritiaException Will throw MelritiaException when the gateway
     * has already been initialized
     */
    public static void setApartmentState(MelritiaApartmentState apartmentState) throws MelritiaException {
        // The apartment state is passed to the gateway constructor, so it cannot change once the
        // gateway exists.
        if (gm != null) {
            throw new MelritiaException("melriTia has already been initialized. You cannot modify apartment state after initializing melriTia. Call 'setApartmentState' as first reference to melriTia or if you are using melritia.xml configuration file use 'settings/apartmentState' option");
        }
        Melritia.currentApartmentState = apartmentState;

    }

    /**
     * Set directory path in which Melritia.lic license file is located
     *
     * @param licenseDirectory Directory path in which Melritia.lic license file
     * is located
     */
    public static void setLicenseDirectory(String licenseDirectory) {
        Melritia.licDirPath = licenseDirectory;
    }

    /**
     * Use this method when you want to use Hardware Key to activate Java host.
     * This method must be called before any other call to melritia and after
     * calling this function you should call activate.
     *
     * @param useHardwareKey Indicates whether you want to use Hardware Key to
     * activate Java host.
     *
     * @throws MelritiaException Will throw MelritiaException when the gateway
     * has already been initialized
     */
    public static void setUseHardwareKey(boolean useHardwareKey) throws MelritiaException {
        // Read only by activate, which itself refuses to run once the gateway exists.
        if (gm != null) {
            throw new MelritiaException("This method must be called before calling 'activate'.");
        }
        Melritia.useHardwareKey = useHardwareKey;
    }

    /**
     * Returns loaded .NET Framework version.
     *
     * @return Loaded .NET Framework version
     */
    public static MelritiaFramework getFramework() {
        // Stays v35 unless activation or the configuration set another runtime.
        return runtime;
    }

    /**
     * Load library by a path or by a .NET library signature. You can use
     * external .NET library or use some standard .NET library already available
     * on your system like: WCF, WPF, WWF, Activities assembly. In case you are
     * planning to use external .NET library you need to specify short path to
     * library file (without extension .DLL). If you are planning to load
     * Framework library you can simply pass assembly signature to this method.
     *
     * @param pathOrName path to estern .NET dll or .NET MSIL assembly name
     * @return Assembly object
     * @throws MelritiaException Will throw MelritiaException when initializing
     * the gateway or loading the library fails
     */
    public static NAssembly reference(String pathOrName) throws MelritiaException {
        initialize();
        return gm.loadAssembly(pathOrName);
    }

    /**
     * Load library by a path or by a .NET library signature. You can use
     * external .NET library or use some standard .NET library already available
     * on your system like: WCF, WPF, WWF, Activities assembly. In case you are
     * planning to use external .NET library you need to specify short path to
     * library file (without extension .DLL). If you are planning to load
     * Framework library you can simply pass assembly signature to this method.
     *
     * @param paths paths to .NET dlls or names of MSIL assemblies to add
     * reference to
     * @throws MelritiaException Will throw MelritiaException when initializing
     * the gateway or loading a library fails
     */
    public static void addReference(String... paths) throws MelritiaException {
        initialize();
        for (String path : paths) {
            gm.loadAssembly(path);
        }
    }

    /**
     * Load library from a byte array.
     *
     * @param dotNetAssemblyName name of the assembly
     * @param dotNetAssemblyByteArray byte[] array that contains raw assembly
     * file
     *
     * @throws MelritiaException Will throw MelritiaException when initializing
     * the gateway or loading the library fails
     */
    public static void addReference(String dotNetAssemblyName, byte[] dotNetAssemblyByteArray) throws MelritiaException {
        initialize();
        // The gateway overload takes boxed Byte values, so each byte is boxed one by one. An empty
        // array gives an empty Byte array. A null array throws NullPointerException, after the
        // gateway is already initialized.
        Byte[] boxedByteArray = new Byte[dotNetAssemblyByteArray.length];
        for (int i = 0; i < dotNetAssemblyByteArray.length; i++) {
            boxedByteArray[i] = dotNetAssemblyByteArray[i];
        }
        gm.loadAssembly(dotNetAssemblyName, boxedByteArray);
    }

    /**
     * Load library from a byte array.
     *
     * @param dotNetAssemblyName name of the assembly
     * @param dotNetAssemblyByteArray Byte[] array that contains raw assembly
     * file
     *
     * @throws MelritiaException Will throw MelritiaException when initializing
     * the gateway or loading the library fails
     */
    public static void addReference(String dotNetAssemblyName, Byte[] dotNetAssemblyByteArray) throws MelritiaException {
        initialize();
        gm.loadAssembly(dotNetAssemblyName, dotNetAssemblyByteArray);
    }

    /**
     * This method provides dependency paths needed for some of the .NET
     * libraries.
     *
     * @param dependencyName dependency name
     * @param path path to .NET library
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static void setDependencyPath(String dependencyName, String path) throws MelritiaException {
        // Registration happens as a side effect of constructing the helper with these three
        // arguments. The created object is discarded.
        New("SicsClrController.SupportingLibs.DependencyPathsHelper", dependencyName, path, true);
    }

    /**
     * This method frees (dispose) .NET CLR gateway.
     */
    public static void Dispose() {
        // The gm field is not cleared, so isActivated still returns true after this call. Before
        // any gateway exists there is nothing to free.
        if (gm != null) {
            gm.Dispose();
        }
    }

    /**
     * Creates an instance of a .NET class.
     *
     * @param typeName is a canonical path to .NET class including assembly name
     * e.g. System.Object, SicsCore.dll
     *
     * @return the new object
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static NObject create(String typeName) throws MelritiaException {
        // With only a type name, Java picks this fixed-arity overload over the varargs one, so the
        // no-argument createInstance is used.
        initialize();
        // The type is resolved on every call. Its oid identifies the type to the gateway.
        NType dnt = getType(typeName);
        return gm.createInstance(dnt.getOid());
    }

    /**
     * Creates an instance of a .NET class.
     *
     * @param typeName is a canonical path to .NET class including assembly name
     * e.g. System.Object, SicsCore.dll
     * @param parameters parameters for a .NET class constructor
     * @return the new object
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static NObject create(String typeName, Object... parameters) throws MelritiaException {
        initialize();
        NType dnt = getType(typeName);
        return gm.createInstance(parameters, dnt.getOid());
    }

    /**
     * Creates an instance of a .NET class.
     *
     * @param typeName is a canonical path to .NET class including assembly name
     * e.g. System.Object, SicsCore.dll
     *
     * @return the new object
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static NObject New(String typeName) throws MelritiaException {
        // Same behaviour as create(String).
        initialize();
        NType dnt = getType(typeName);
        return gm.createInstance(dnt.getOid());
    }

    /**
     * Creates an instance of a .NET class.
     *
     * @param typeName is a canonical path to .NET class including assembly name
     * e.g. System.Object, SicsCore.dll
     * @param parameters parameters for a .NET class constructor
     * @return the new object
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static NObject New(String typeName, Object... parameters) throws MelritiaException {
        // Same behaviour as create(String, Object...).
        initialize();
        NType dnt = getType(typeName);
        return gm.createInstance(parameters, dnt.getOid());
    }

    /**
     * Returns a .NET type.
     *
     * @param typeName is a canonical path to .NET class including assembly name
     * e.g. System.Object, SicsCore.dll
     *
     * @return NType object
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static NType getType(String typeName) throws MelritiaException {
        initialize();
        return gm.loadClass(typeName);
    }

    /**
     * Returns a generic .NET type.
     *
     * @param typeName is a canonical path to .NET class including assembly name
     * e.g. System.Object, SicsCore.dll
     * @param genericTypes generic type parameters
     * @return NType object
     * @throws MelritiaException Will throw MelritiaException when the call
     * through the gateway fails
     */
    public static NType getType(String typeName, Object... genericTypes) throws MelritiaException {
        initialize();
        return gm.loadClass(typeName, genericTypes);
    }

    /**
     * Returns the gateway, initializing it first if needed.
     *
     * @return gateway methods for interaction with the SicsClrController
     * (Melritia).
     * @throws MelritiaException Will throw MelritiaException when initializing
     * the gateway fails
     */
    public static IGateway getGateway() throws MelritiaException {
        initialize();
        return gm;
    }

    /**
     * Creates the gateway and loads mscorlib if the gateway does not exist yet.
     *
     * @throws MelritiaException when STA apartment state is combined with
     * .NET Framework 3.5 or the gateway fails to initialize
     */
    private static void initialize() throws MelritiaException {
        // The gateway is created at most once. The STA check comes before construction, so on
        // rejection gm stays null and a later call can retry with other settings.
        if (gm == null) {
            if (currentApartmentState == MelritiaApartmentState.STA && runtime == MelritiaFramework.v35) {
                throw new MelritiaException("STA apartment state is not supported if .NET Framework 3.5 is selected. Please use .NET Framework 4.0 or higher. Frameworks 4.0 and higher are backward compatible and will allow you to load .NET 3.5 dlls in STA mode.");
            }
            // The apartment state reaches the gateway as its enum constant name, for example
            // "MTA".
            gm = new GatewayManager(ConnectionType.JNI, currentApartmentState.toString());
            // mscorlib is loaded right after creation, so core types resolve before any user
            // assembly.
            gm.loadAssembly("mscorlib");
        }
    }

    private static MelritiaFramework convertDotNetRuntime(String dotNetRuntimeStr) {
        // A non-empty string must match a constant name exactly, case included, for example "v40".
        // Otherwise Enum.valueOf throws IllegalArgumentException.
        if ((dotNetRuntimeStr == null) || (dotNetRuntimeStr.isEmpty())) {
            return runtime;
        } else {
            return Enum.valueOf(MelritiaFramework.class, dotNetRuntimeStr);
        }
    }

    private static MelritiaApartmentState convertApartmentState(String apartmentStateStr) {
        if ((apartmentStateStr == null) || (apartmentStateStr.isEmpty())) {
            return currentApartmentState;
        } else {
            return Enum.valueOf(MelritiaApartmentState.class, apartmentStateStr);
        }
    }

    /**
     * Initializes the gateway with the given runtime, prepares the hardware
     * key file and activates the licence through the gateway.
     *
     * @return result of the gateway activation
     *
     * @throws MelritiaException the Melritia exception
     */
    private static boolean activate(String userName, String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework runtime, String relay) throws MelritiaException {
        // Allowed only while no gateway exists. A reference, create or getType call made earlier
        // also creates it and so blocks activation.
        if (gm != null) {
            throw new MelritiaException("melriTia has already been initialized. Activate method can be called only once. If you are using melritia.xml configuration file you should not call the activate method.");
        }
        // Assigned before initialize, because the STA check there reads this field.
        Melritia.runtime = runtime;
        initialize();

        if (useHardwareKey) {
            try {
                // An architecture such as "amd64" selects the 64-bit key resource and "x86"
                // selects the other. Both are written under the same target name.
                if (System.getProperty("os.arch").contains("64")) {
                    extractFileFromJar("melritia_hk64.lic", "melritia_hk.lic");
                } else {
                    extractFileFromJar("melritia_hk86.lic", "melritia_hk.lic");
                }
            } catch (IOException e) {
                throw new MelritiaException("Error occurred while trying to extract hardware key module.");
            }
        } else {
            // With the hardware key off, any melritia_hk.lic left in the working directory is
            // removed before activation.
            File f = new File("melritia_hk.lic");
            if (f.exists()) {
                f.delete();
            }
        }
        // The relay and signature come from the fields, set either by setActivationRelay or by the
        // configuration.
        return gm.activate(userName, email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, licDirPath, Melritia.activationRelay, Melritia.activationRelaySignature);
    }

    /**
     * Returns vc++ runtime version for the given .NET runtime version
     *
     * @return vs++ runtime version
     */
    private static String getVcPlusPlusRuntime() {
        // Any runtime constant without a case here falls through to "Runtime Unknown".
        switch (runtime) {
            case v35:
                return "vc90 (Visual Studio 2008 C++ Runtime)";
            case v40:
                return "vc100 (Visual Studio 2010 C++ Runtime)";
            case v45:
                return "vc120_XP (Visual Studio 2013 C++ Runtime - XP Compatible)";
        }
        return "Runtime Unknown";
    }

    /**
     * Extract file from jar to the licence directory
     *
     * @param filename a string which contains file to extract.
     * @param targetFileName name of the extracted file
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static void extractFileFromJar(String filename, String targetFileName) throws IOException {
        // The leading slash makes the lookup start at the classpath root rather than the
        // com/melritia package.
        InputStream in = Melritia.class.getResourceAsStream("/" + filename);
        // With the default licDirPath this resolves to the working directory plus targetFileName.
        String path = new File(licDirPath, targetFileName).getAbsolutePath().toString();

        File f = new File(path);
        WeakReference<File> fRef = new WeakReference<File>(f);
        f = null;

        // FileOutputStream truncates an existing file, so an earlier key file is overwritten.
        FileOutputStream out = new FileOutputStream(fRef.get());
        WeakReference<FileOutputStream> outRef = new WeakReference<FileOutputStream>(out);
        out = null;

        // The file is copied in 1024-byte chunks until read returns -1 at end of stream.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            outRef.get().write(buf, 0, len);
        }
        in.close();
        outRef.get().close();
    }
}
