package com.inet.setupwizard.basicsteps.webserver;

import com.inet.annotations.JsonData;

/**
 * Entity class describing the proxy setup.
 * Reading or writing of this entity is done in {@link ProxySetupMetaDataInConfigurationIO} or
 * {@link ProxySetupMetaDataInFileIO} if the deprecated file is found.
 */
@JsonData()
public class ProxySetupMetaData {

    /**
     * Proxy type of the former Apache setup.
     */
    public static final String DEPRECATED_APACHE = "apache";

    /**
     * The no-argument constructor and deserialization fill these fields without the setters'
     * checks; both readers rebuild the object through the validating constructor.
     */
    private String context;
    @Deprecated
    private transient String apacheConfigPath;
    private String protocol;
    private String proxyType;
    private String version;


    /**
     * Only for deserialization purpose.
     */
    public ProxySetupMetaData() {
    }

    /**
     * Constructs the {@link ProxySetupMetaData} with all necessary information.
     *
     * This information will then be returned by {@link ProxySetupMetaDataInConfigurationIO#read()} and
     * {@link ProxySetupMetaDataInFileIO#read()}
     *
     * @param type the type of proxy that will be used to setup the webserver
     * @param context the webcontext of the server
     * @param protocol the protocol that will be used to access the server
     * @param serverVersion the current server version
     */
    public ProxySetupMetaData( String type, String context, String protocol, String serverVersion ) {
        // The constructor goes through the setters, so every value is validated: type and version
        // reject null, while context and protocol accept it.
        setProxyType( type );
        setContext( context );
        setProtocol( protocol );
        setVersion( serverVersion );
    }

    /**
     * Sets the server version.
     * @param version the server version
     * @throws IllegalArgumentException If version is null or empty
     */
    public void setVersion( String version ) {
        // Blank values such as "  " are rejected, but an accepted version is stored untrimmed.
        if( version == null || version.trim().isEmpty() ) {
            throw new IllegalArgumentException( "Invalid version: " + version );
        }
        this.version = version;
    }

    /**
     * @return the server version, or {@code null}, if not set
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the context of this setup
     */
    public String getContext() {
        return context;
    }

    /**
     * Sets the webserver context that will be configured in the proxy.
     *
     * @param context The context to set.
     * @throws IllegalArgumentException if {@code context} is invalid
     */
    public void setContext( String context ) {
        checkContext( context );
        this.context = context;
    }

    private void checkContext( String context ) {
        // A null context is allowed and leaves the context unset.
        if( context == null ) {
            return;
        }

        // Rejects any slash, backslash or percent sign, e.g. "app/sub" or "a%20b". An empty
        // context passes.
        if( context.matches( ".*[/\\\\%].*" ) ) {
            throw new IllegalArgumentException( "Invalid context: " + context );
        }
    }

    /**
     * @return the protocol that is used in this setup
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets the protocol that will be used by the proxy.
     *
     * @param protocol The protocol to set.
     * @throws IllegalArgumentException if {@code protocol} is invalid
     */
    public void setProtocol( String protocol ) {
        checkProtocol( protocol );
        this.protocol = protocol;
    }

    private void checkProtocol( String protocol ) {
        // Null and empty both pass and are stored as given, so an empty protocol does not equal a
        // null one.
        if( protocol == null || protocol.isEmpty() ) {
            return;
        }

        // The comparison is case sensitive, so "HTTP" is rejected.
        if( !protocol.equals( "http" ) && !protocol.equals( "https" ) ) {
            throw new IllegalArgumentException( "Invalid protocol: " + protocol );
        }
    }

    /**
     * @return the type of proxy that is in use
     */
    public String getProxyType() {
        return proxyType;
    }

    /**
     * Sets the type of the proxy that is going to be configured
     *
     * @param type The type to set.
     * @throws IllegalArgumentException if {@code type} is invalid
     */
    public void setProxyType( String type ) {
        type = checkType( type );
        this.proxyType = type;
    }

    private String checkType( String type ) {
        if( type == null ) {
            // Unlike context and protocol, a null type is rejected.
            throw new IllegalArgumentException( "Invalid type: " + type );
        }

        // Exactly "iis", "standalone" and "apache" are accepted; matching is case sensitive, so
        // "IIS" fails.
        switch( type ) {
            case "iis":
            case "standalone":
            case DEPRECATED_APACHE:
                return type;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals; apacheConfigPath takes part in neither.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((context == null) ? 0 : context.hashCode());
        result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
        result = prime * result + ((proxyType == null) ? 0 : proxyType.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Because getClass is compared, an instance of a subclass never equals an instance of this
        // class.
        if( getClass() != obj.getClass() )
            return false;
        ProxySetupMetaData other = (ProxySetupMetaData)obj;
        if( context == null ) {
            if( other.context != null )
                return false;
        } else if( !context.equals( other.context ) )
            return false;
        if( protocol == null ) {
            if( other.protocol != null )
                return false;
        } else if( !protocol.equals( other.protocol ) )
            return false;
        if( proxyType == null ) {
            if( other.proxyType != null )
                return false;
        } else if( !proxyType.equals( other.proxyType ) )
            return false;
        if( version == null ) {
            if( other.version != null )
                return false;
        } else if( !version.equals( other.version ) )
            return false;
        return true;
    }
}
