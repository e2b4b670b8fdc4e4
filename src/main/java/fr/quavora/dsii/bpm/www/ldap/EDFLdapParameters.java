/*
 * Holds the settings used to open an LDAP connection: root, bind DN and password, host or
 * server-list file, port, truststore path and SSL flag. Values come from the full constructor,
 * from a properties file, or from the setters. quickCopy returns a field-by-field clone, so a
 * caller can change host, DN or password on the copy without touching the original.
 */
package fr.quavora.dsii.bpm.www.ldap;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class EDFLdapParameters implements LdapParameters, Cloneable {

    /**
     * Default root, kept unless the full constructor or a non-empty "root" property replaces it.
     */
    private String root = "dc=gardiansesame"; 
    private String securityDN;
    private String securityDNPassword;
    private String serverHostName;

    /**
     * Default port, kept when the properties file has no "port" key or an empty one.
     */
    private int port = 389;
    private String keyStorePath;
    private String serverListPath;
    private boolean ssl = false;

    public EDFLdapParameters() {
    }

    /**
     * Stores every argument as given, with no trimming or defaults, so a null root here replaces
     * the default.
     */
    public EDFLdapParameters( final String root, final String securityDN, final String password, // mot de passe en Clair
                              final String serverHostName, final int port, final String keyStorePath, final String serverListPath,
                              final boolean ssl ) {
        this.root = root;
        this.securityDN = securityDN;
        this.securityDNPassword = password;
        this.serverHostName = serverHostName;
        this.port = port;
        this.keyStorePath = keyStorePath;
        this.serverListPath = serverListPath;
        this.ssl = ssl;
    }

    /**
     * Reads lowercase keys from a properties file; an IOException from opening or loading
     * propagates, and the stream is closed in the finally block either way.
     */
    public EDFLdapParameters( final String filePath ) throws IOException {
        super();

        final Properties p = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream( filePath );
            p.load( fis );

            String temp;
            if ( ( temp = p.getProperty( "root" ) ) != null && !"".equals(temp) )
                root = temp;

            securityDN = p.getProperty( "securitydn" );
            securityDNPassword = p.getProperty( "securitydnpassword" );
            // A missing key gives "" rather than null, and surrounding spaces are trimmed.
            serverHostName = p.getProperty( "serverhostname", "" ).trim();
            if ( ( temp = p.getProperty( "port" ) ) != null && !"".equals(temp) )
                port = Integer.parseInt( temp );
            keyStorePath = p.getProperty( "keystorepath" );
            serverListPath = p.getProperty( "serverlistpath" );
            // Case is ignored, so "TRUE" becomes "true" and enables SSL, while "on" or an absent
            // key leaves it false.
            temp = p.getProperty( "ssl", "" ).toLowerCase();
            if ( "1".equals(temp) || "true".equals(temp) || "yes".equals(temp) || "oui".equals(temp) )
                ssl = true;
        } finally {
            if ( fis != null )
                fis.close();
        }
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public void setRoot( final String root ) {
        this.root = root;
    }

    @Override
    public String getSecurityDN() {
        return securityDN;
    }

    @Override
    public void setSecurityDN( final String securityDN ) {
        this.securityDN = securityDN;
    }

    @Override
    public String getSecurityDNPassword() {
        return securityDNPassword;
    }

    @Override
    public void setSecurityDNPassword( final String securityDNPassword ) {
        this.securityDNPassword = securityDNPassword;
    }

    @Override
    public String getServerHostName() {
        return serverHostName;
    }

    @Override
    public void setServerHostName( final String serverHostName ) {
        // The argument must not be null, since trim is called on it; spaces around a host name are
        // removed.
        this.serverHostName = serverHostName.trim();
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort( final int port ) {
        this.port = port;
    }

    @Override
    public String getKeyStorePath() {
        return this.keyStorePath;
    }

    @Override
    public void setKeyStorePath( final String keyStorePath ) {
        this.keyStorePath = keyStorePath;
    }

    @Override
    public String getServerListPath() {
        return serverListPath;
    }

    @Override
    public void setServerListPath( final String serverListPath ) {
        this.serverListPath = serverListPath;
    }

    @Override
    public boolean getSsl() {
        return ssl;
    }

    @Override
    public void setSsl( final boolean ssl ) {
        this.ssl = ssl;
    }

    @Override
    public boolean useDNtoConnect() {
        // Always true, so SimpleLdapConnection always binds with securityDN and its password.
        return true;
    }

    /**
     * Cloneable is implemented, so clone() does not throw here and the copy shares no mutable
     * state, as every field is a String, int or boolean.
     */
    @Override
    public LdapParameters quickCopy() {
        LdapParameters result = null;
        try {
            result = (LdapParameters) clone();
        } catch ( CloneNotSupportedException e ) {
            System.out.println( "Cette erreur ne devrait jamais se produire." );
            System.out.println( "Erreur d'implémentation. Contactez de toute urgence l'équipe de développeurs." );
            e.printStackTrace(); // Acceptable, cette erreur ne devrait pas arriver.
        }

        return result;
    }

    @Override
    public String toString() {
        // Host and port are joined with no separator, e.g. "ldap1" and 389 give "ldap1389".
        return getServerHostName() + getPort();
    }

}
