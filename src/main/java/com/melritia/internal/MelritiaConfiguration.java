/*
 * Reads activation, proxy, threading, license-directory, framework, reference and dependency
 * settings from melritia.xml in the working directory, using Apache Commons Configuration. When
 * the file is missing or fails to parse, getConfigurationFoundAndValid returns false and the list
 * and map getters return null. The apartment state still falls back to MTA and the license
 * directory to .\\ in that case.
 */
package com.melritia.internal;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings are read once, in the constructor, from melritia.xml; the getters only return what was
 * read then.
 */
public class MelritiaConfiguration {

    private String _activationUsername;
    private String _activationLicencekey;
    private String _activationEmail;
    private boolean _configurationFound;
    private List<String> _references;
    private Map<String,String> _dependenciesPaths;
    private String _apartmentState;
    private String _framework;

    public String getLicenseDirectory() {
        return _licDirPath;
    }

    private String _licDirPath ;

    public String getActivationRelay() {
        return _activationRelay;
    }

    public String getActivationRelaySignature() {
        return _activationRelaySignature;
    }

    private String _activationRelay;
    private String _activationRelaySignature;

    public boolean getUseLegacyExceptions() {
        return _useLegacyExceptions;
    }

    private boolean _useLegacyExceptions;
    

    private  String _proxyHost;
    private  String _proxyUsername;
    private  String _proxyPassword;
    private  String _proxyDomain;

    public MelritiaConfiguration() {
        // This default is kept when the file is missing or settings.licenseDirectory is absent or
        // empty.
        _licDirPath = ".\\";

        File configFile = new File("melritia.xml");

        if (configFile.exists()) {
            try {
                // Keys are dot-separated element paths, so activation.proxy.host reads the host
                // element inside proxy inside activation; getString gives null for a missing key.
                XMLConfiguration config = new XMLConfiguration("melritia.xml");
                this._activationLicencekey = config.getString("activation.licencekey");
                this._activationEmail = config.getString("activation.email");
                this._activationRelay = config.getString("activation.relay");
                this._activationRelaySignature = config.getString("activation.relaySignature");
                this._proxyHost= config.getString("activation.proxy.host");
                this._proxyUsername = config.getString("activation.proxy.username");
                this._proxyPassword= config.getString("activation.proxy.password");
                this._proxyDomain=config.getString("activation.proxy.domain");
                this._apartmentState = config.getString("settings.apartmentState");
                String licDir = config.getString("settings.licenseDirectory");
                if (licDir != null && !licDir.isEmpty()) {
                    this._licDirPath = licDir;
                }
                // An absent element gives false.
                this._useLegacyExceptions = config.getBoolean("settings.useLegacyExceptions",false);


                this._framework = config.getString("settings.framework");
                // Set once the file has parsed and the scalar settings are read.
                this._configurationFound = true;


                this._references = new ArrayList<String>();
                // getProperty gives a Collection when the element repeats and a single value
                // otherwise: two reference elements yield a two-item list, one element a one-item
                // list, and none an empty list.
                Object prop = config.getProperty("references.reference");
                if (prop != null) {
                    if (prop instanceof Collection) {
                        for (Object reference : (Collection<Object>)prop) {
                            this._references.add(reference.toString());
                        }
                    }
                    else {
                        this._references.add(prop.toString());
                    }
                }

                this._dependenciesPaths = new HashMap<String, String>();
                // Each dependency element contributes its name and path children; a repeated name
                // keeps the last path, because HashMap.put replaces the earlier entry.
                List<HierarchicalConfiguration> dependencies = config.configurationsAt("dependencies.dependency");
                for (HierarchicalConfiguration dependency : dependencies) {
                    this._dependenciesPaths.put(dependency.getString("name"), dependency.getString("path"));
                }
            } catch (ConfigurationException e) {
                // The list and map are then left null, as when the file is missing.
                this._configurationFound = false;
                e.printStackTrace();
                System.out.println("Structure of XML configuration file is incorrect.");
            }

        } else {
            this._configurationFound = false;
        }

    }

    /**
     * Same MTA default as JniConnection uses when given null or empty.
     */
    public String getApartmentState() {
        if (this._apartmentState == null || this._apartmentState.isEmpty()) return "MTA";
        return this._apartmentState;
    }

    public boolean getConfigurationFoundAndValid() {
        return this._configurationFound;
    }

    public String getUsername() {
        return this._activationUsername;
    }

    public String getLicencekey() {
        return this._activationLicencekey;
    }

    public String getEmail() {
        return this._activationEmail;
    }

    public String getProxyHost(){
        return this._proxyHost;
    }

    public String getProxyUsername(){
        return this._proxyUsername;
    }

    public String getProxyPassword(){
        return this._proxyPassword;
    }

    public String getProxyDomain(){
        return this._proxyDomain;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in later calls.
     */
    public List<String> getReferences() {
        return this._references;
    }

    public Map<String,String> getDependenciesPaths() {
        return this._dependenciesPaths;
    }

    public String getFramework() {
        return this._framework;
    }

}
