package com.melritia;

import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.internal.ConnectionType;
import com.melritia.internal.GatewayManager;
import com.melritia.internal.IGateway;
import com.melritia.internal.MelritiaConfiguration;

/**
 * Static class responsible for hosting Melritia Framework
 */
public class Melritia {

    /**
     * A null value means not initialized. Once set, it is never reset here, so the apartment state
     * and framework are fixed from then on.
     */
    private static IGateway gm = null;

    /**
     * The default is v35. Only the private activate changes it, so the value in effect when the
     * gateway is created is the one that stays.
     */
    private static MelritiaFramework runtime = MelritiaFramework.v35;

    /**
     * This is read only when the gateway is created, and is passed to it by its enum name.
     */
    private static MelritiaApartmentState currentApartmentState = MelritiaApartmentState.MTA; // default apartment state is MTA, both MTA and STA work for .NET Framework 4.0

    static {
        // This runs once, on first use of the class, and only when the configuration file is found
        // and valid. The apartment state must be set before activate, because activate creates the
        // gateway and setApartmentState throws once it exists. An unrecognised framework or
        // apartment name throws IllegalArgumentException from Enum.valueOf, which the catch below
        // does not handle.
        MelritiaConfiguration config = new MelritiaConfiguration();
        if (config.getConfigurationFoundAndValid()) {
            try {
                MelritiaFramework dotNetRuntime = convertDotNetRuntime(config.getFramework());
                MelritiaApartmentState melritiaApartmentState = convertApartmentState(config.getApartmentState());
                setApartmentState(melritiaApartmentState);
                activate(config.getEmail(), config.getLicencekey(), config.getProxyHost(), config.getProxyUsername(), config.getProxyPassword(), config.getProxyDomain(), dotNetRuntime);
                for (String reference : config.getReferences()) {
                    // gm is non-null here, because activate has just run initialize. References
                    // load in file order, and the first failure skips the rest.
                    gm.loadAssembly(reference);
                }
            } catch (MelritiaException e) {
                // The exception is printed and not rethrown, so class loading finishes. If the
                // gateway was never created, the next public call tries to initialize again.
                e.printStackTrace();
            }
        }
    }

    public static int callsCount = 0;

    public static void showWelcomeMessage() {
        System.out.println("--------------------------------------------------------");
        System.out.println("Welcome to Melritia JAVA to .NET Bridge");
        System.out.println("Version: " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Implementation Version: " + Package.getPackage("com.melritia").getImplementationVersion());
        System.out.println("--------------------------------------------------------");
        MelritiaConfiguration config = new MelritiaConfiguration();
        if (config.getConfigurationFoundAndValid()) {
            System.out.println("Configuration file 'melritia.xml': detected.");
            System.out.println("Reference libraries specified in configuration file:");
            for (String reference : config.getReferences()) {
                System.out.println(reference);
            }
        } else {
            System.out.println("Configuration file 'melritia.xml': not detected.");
        }
        System.out.println("--------------------------------------------------------");
        // This only reports state; unlike the other public methods, it never creates the gateway.
        if (gm == null) {
            System.out.println("State: Melritia is not initialized");
        } else {
            System.out.println("State: Melritia is initialized");
            System.out.println("Communication channel: JNI Binary Protocol");
            System.out.println("Loaded .NET Framework: " + runtime.toString());
            System.out.println("Loaded apartment state: " + currentApartmentState.toString());
            System.out.println("VC++ Runtime: " + getVcPlusPlusRuntime());
        }
        System.out.println("--------------------------------------------------------");
        System.out.println("Vendor: Sample Vendor");
        System.out.println("Product: Melritia " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Url: http://www.vendor.example");
        System.out.println("Support: support@vendor.example");
        System.out.println("Download: http://www.vendor.example/download/");
        System.out.println("--------------------------------------------------------");
    }

    /**
     * Activates Melritia Framework
     *
     * @param email      Specifies email used for product registration
     * @param licenceKey Specifies licensing key used for product registration
     * @param framework  Specifies FrameworkVersion to be loaded
     * @return True if activation succeeded, otherwise false
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static boolean activate(String email, String licenceKey, MelritiaFramework framework) throws MelritiaException {
        // The public overloads supply a fixed user name and null for the proxy settings they do
        // not take.
        return activate("Melritia User", email, licenceKey, null, null, null, null, framework);
    }

    /**
     * Activates Melritia Framework
     *
     * @param email      Specifies email used for product registration
     * @param licenceKey Specifies licensing key used for product registration
     * @param proxyHost  If your organization connects to the Internet by using a proxy server, you can specify the Uri of the proxy.
     * @param framework  Specifies FrameworkVersion to be loaded
     * @return True if activation succeeded, otherwise false
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static boolean activate(String email, String licenceKey, String proxyHost, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, null, null, null, framework);
    }

    /**
     * Activates Melritia Framework
     *
     * @param email         Specifies email used for product registration
     * @param licenceKey    Specifies licensing key used for product registration
     * @param proxyHost     If your organization connects to the Internet by using a proxy server, you can specify the Uri of the proxy.
     * @param proxyUsername If your organization connects to the Internet by using a proxy server which requires authentication, you can specify the username for the proxy server.
     * @param proxyPassword If your organization connects to the Internet by using a proxy server which requires authentication, you can specify the password for the proxy server.
     * @param framework     Specifies FrameworkVersion to be loaded
     * @return True if activation succeeded, otherwise false
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, proxyUsername, proxyPassword, null, framework);
    }

    /**
     * Activates Melritia Framework
     *
     * @param email         Specifies email used for product registration
     * @param licenceKey    Specifies licensing key used for product registration
     * @param proxyHost     If your organization connects to the Internet by using a proxy server, you can specify the Uri of the proxy.
     * @param proxyUsername If your organization connects to the Internet by using a proxy server which requires authentication, you can specify the username for the proxy server.
     * @param proxyPassword If your organization connects to the Internet by using a proxy server which requires authentication, you can specify the password for the proxy server.
     * @param proxyDomain   If your organization connects to the Internet by using a proxy server which requires authentication, you can specify the domain for the proxy server.
     * @param framework     Specifies FrameworkVersion to be loaded
     * @return True if activation succeeded, otherwise false
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, framework);
    }

    /**
     * Sets apartment state for .NET application
     *
     * @param apartmentState It's either Single Thread Apartment (STA) - MelritiaApartmentState.STA or MultiThread Apartment (MTA) - MelritiaApartmentState.MTA
     *                       If not set, MTA is the default apartment mode
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static void setApartmentState(MelritiaApartmentState apartmentState) throws MelritiaException {
        // The apartment state is consumed only when the gateway is built, so it is rejected once
        // the gateway exists.
        if (gm != null) {
            throw new MelritiaException("melriTia has already been initialized. "
                    + "You cannot modify apartment state after initializing melriTia. "
                    + "Call 'setApartmentState' as first reference to melriTia or if you are using melritia.xml configuration file use 'settings/apartmentState' option");
        }
        currentApartmentState = apartmentState;

    }

    /**
     * Returns currently loaded MelritiaFramework version/runtime.
     *
     * @return Currently loaded Melritia Framework version/runtime
     */
    public static MelritiaFramework getFramework() {
        return runtime;
    }

    /**
     * Adds reference to the .NET library
     *
     * @param pathOrName A full path or a DLL name relative to the working directory.
     * @return Reference to .NET assembly information
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NAssembly reference(String pathOrName) throws MelritiaException {
        initialize();
        return gm.loadAssembly(pathOrName);
    }
    /**
     * Adds reference to the .NET library
     *
     * @param pathOrName A full path or a DLL name relative to the working directory.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static void addReference(String... pathOrName) throws MelritiaException {
        initialize();
        // With no arguments, this still initializes. Paths load in order, and those loaded before
        // a failure stay loaded.
        for (String path : pathOrName){
            gm.loadAssembly(path);
        }
    }

    /**
     * Disposes all objects references to the .NET runtimes
     *
     */
    public static void Dispose()
    {
        if (gm != null) {
            ((GatewayManager)gm).Dispose();
        }
    }

    /**
     * Creates instance of the .NET Object
     *
     * @param typeName Type Name which will be then instantiated.
     * @return NObject which substitutes .NET Object which has created instance type.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NObject create(String typeName) throws MelritiaException {
        initialize();
        // The name is resolved to an NType first, and its oid identifies the type to instantiate.
        // create and New behave identically.
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(dnt.getOid());
    }

    /**
     * Creates instance of the .NET Object
     *
     * @param typeName   Type Name which will be then instantiated.
     * @param parameters Parameters which will be passed to the constructor.
     * @return NObject which substitutes .NET Object which has created instance type.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NObject create(String typeName, Object... parameters) throws MelritiaException {
        initialize();
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(parameters, dnt.getOid());
    }

    /**
     * Creates instance of the .NET Object
     *
     * @param typeName Type Name which will be then instantiated.
     * @return NObject which substitutes .NET Object which has created instance type.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NObject New(String typeName) throws MelritiaException {
        initialize();
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(dnt.getOid());
    }

    /**
     * Creates instance of the .NET Object.
     *
     * @param typeName   Type Name which will be then instantiated.
     * @param parameters Parameters which will be passed to the constructor.
     * @return NObject which substitutes .NET Object which has created instance type.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NObject New(String typeName, Object... parameters) throws MelritiaException {
        initialize();
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(parameters, dnt.getOid());
    }

    /**
     * Returns NType object, which is .NET Type reference
     *
     * @param typeName Type Name which will be then accessed.
     * @return NType object.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NType getType(String typeName) throws MelritiaException {
        initialize();
        return gm.loadClass(typeName);
    }

    /**
     * Returns NType object, which is .NET Type reference
     * Use this method to access generic types.
     *
     * @param typeName     Type Name which will be then accessed.
     * @param genericTypes List of generic type arguments.
     * @return NType object.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static NType getType(String typeName, Object... genericTypes) throws MelritiaException {
        initialize();
        return gm.loadClass(typeName, genericTypes);
    }

    /**
     * Returns active Gateway instance, which can be used for calling static methods, fields and also creation of typed interface.
     *
     * @return IGateway interface.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public static IGateway getGateway() throws MelritiaException {
        initialize();
        return gm;
    }

    /**
     * Creates the gateway on first need and does nothing afterwards. An STA and v35 pair is
     * rejected before construction, so gm stays null and a later call can retry after the state or
     * framework has been changed.
     */
    private static void initialize() throws MelritiaException {
        if (gm == null) {
            if (currentApartmentState == MelritiaApartmentState.STA && runtime == MelritiaFramework.v35) {
                throw new MelritiaException("STA apartment state "
                        + "is not supported if .NET Framework 3.5 is selected. "
                        + "Please use .NET Framework 4.0 or higher. "
                        + "Frameworks 4.0 and higher are backward compatible and will allow you "
                        + "to load .NET 3.5 dlls in STA mode.");
            }
            gm = new GatewayManager(ConnectionType.JNI, currentApartmentState.toString());
            // Every new gateway has mscorlib loaded before any reference requested by the caller
            // or the configuration file.
            gm.loadAssembly("mscorlib");
        }
    }

    /**
     * Null or empty keeps the current runtime. Otherwise the text must match a constant name
     * exactly, e.g. "v40", including case.
     */
    private static MelritiaFramework convertDotNetRuntime(String dotNetRuntimeStr) {
        if (dotNetRuntimeStr == null || dotNetRuntimeStr.isEmpty()) {
            return runtime;
        }
        return Enum.valueOf(MelritiaFramework.class, dotNetRuntimeStr);
    }

    /**
     * Null or empty keeps the current state. Otherwise the text must be exactly "STA" or "MTA".
     */
    private static MelritiaApartmentState convertApartmentState(String apartmentStateStr) {
        if (apartmentStateStr == null || apartmentStateStr.isEmpty()) {
            return currentApartmentState;
        }
        return Enum.valueOf(MelritiaApartmentState.class, apartmentStateStr);
    }
        
    /**
     * Every public activate overload ends here. It may run only while no gateway exists. The
     * runtime is assigned before initialize because initialize checks it against STA. If
     * initialize throws, the new runtime value stays assigned.
     */
    private static boolean activate(String userName, String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework framework) throws MelritiaException {
        if (gm != null) {
            throw new MelritiaException("melriTia has already been initialized. "
                    + "Activate method can be called only once. "
                    + "If you are using melritia.xml configuration file "
                    + "you should not call the activate method.");
        }
        runtime = framework;
        initialize();
        return gm.activate(userName, email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain);
    }
    
    private static String getVcPlusPlusRuntime() {
        // Any constant not listed here reports "Runtime Unknown".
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
}
