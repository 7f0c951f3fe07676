/*
 * Stores proxy setup metadata as a JSON string under the SETUP_PROXY_METADATA key of the current
 * configuration. read parses the string back, save serializes the object, and delete puts null
 * under the key.
 */
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

/**
 * Saves {@link ProxySetupMetaData} in server configuration instead of a proprietary file.
 *
 */
public class ProxySetupMetaDataInConfigurationIO implements ProxySetupMetaDataReader {

    /**
     * {@inheritDoc}
     *
     * @see ProxySetupMetaData
     */
    @Override
    public ProxySetupMetaData read() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String json = config.get( ConfigKey.SETUP_PROXY_METADATA.getKey() );
        // A missing or empty value means no metadata is stored, so null is returned without
        // parsing.
        if( json == null || json.isEmpty() ) {
            return null;
        }

        try {
            Json jsonParser = new Json();
            ProxySetupMetaData metaData = jsonParser.fromJson( json, ProxySetupMetaData.class );
            // The parsed object is rebuilt through the validating constructor. An invalid type,
            // context or protocol, or a blank version, therefore throws IllegalArgumentException
            // rather than returning null; for example, a stored proxyType of nginx throws. Only
            // JsonException is mapped to null.
            return new ProxySetupMetaData( metaData.getProxyType(), metaData.getContext(), metaData.getProtocol(), metaData.getVersion() );
        } catch( JsonException ex ) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * @throws IllegalArgumentException if {@code data} is {@code null}
     */
    @Override
    public void save( ProxySetupMetaData data ) {
        if( data == null ) {
            throw new IllegalArgumentException( "data must not be null" );
        }

        Json jsonParser = new Json();
        String json = jsonParser.toJson( data );

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // put replaces any earlier value under the key, so at most one setup is stored.
        config.put( ConfigKey.SETUP_PROXY_METADATA.getKey(), json );
    }

    @Override
    public void delete() {
        // Afterwards read returns null, because it treats a null or empty value as no data.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SETUP_PROXY_METADATA.getKey(), null );
    }
}
