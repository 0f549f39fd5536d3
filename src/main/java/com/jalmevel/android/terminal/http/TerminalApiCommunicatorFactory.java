/*
 * Builds TerminalApiCommunicatorImpl instances. Each call creates a new response resolver, a new
 * HTTP connector factory and a connection helper that reads settings through a
 * SettingsStorageFactory for the given context. No instance is cached between calls.
 */
package com.jalmevel.android.terminal.http;

import android.content.Context;

import com.jalmevel.android.common.http.HttpConnectorFactoryImpl;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

public class TerminalApiCommunicatorFactory {
    
    // Builds the TerminalApiCommunicator used to send requests to the API.
    public TerminalApiCommunicator getTerminalApiCommunicator(Context context) 
            throws Exception {
        TerminalApiResponseResolver responseResolver = 
                new TerminalApiResponseResolver();
        
        return new TerminalApiCommunicatorImpl(
                getTerminalApiConnectionHelper(context), responseResolver);
    }
    
    
    // Builds the TerminalApiConnectionHelper from the stored settings and
    //  an HTTP connector factory.
    private TerminalApiConnectionHelper getTerminalApiConnectionHelper(Context context) 
            throws Exception {
        // A new SettingsStorageFactory per call ties the settings storage to the context passed
        // in, and any exception it raises reaches the caller.
        SettingsStorageFactory settingsStorageFactory = 
                new SettingsStorageFactory(context);
        SettingsStorage settingsStorage = 
                settingsStorageFactory.getSettingsStorage();
        
        HttpConnectorFactoryImpl connectorFactory = new HttpConnectorFactoryImpl();
        
        return new TerminalApiConnectionHelper(connectorFactory, settingsStorage);
    }
}
