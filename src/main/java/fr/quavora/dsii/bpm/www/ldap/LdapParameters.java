/*
 * Contract for the settings an LDAP connection is opened with: root, bind DN and password, host or
 * server-list path, port, truststore path and SSL flag. quickCopy returns a separate copy that
 * callers edit to reach another host or bind as another identity.
 */
package fr.quavora.dsii.bpm.www.ldap;

public interface LdapParameters {

    public String getRoot();

    public void setRoot( final String root );

    public String getSecurityDN();

    public void setSecurityDN( final String securityDN );

    public String getSecurityDNPassword();

    public void setSecurityDNPassword( final String securityDNPassword ); // mot de passe en Clair

    public String getServerHostName();

    public void setServerHostName( final String serverHostName );

    public int getPort();

    public void setPort( final int port );

    public String getKeyStorePath();

    public void setKeyStorePath( final String keyStorePath );

    public String getServerListPath();

    public void setServerListPath( final String serverListPath );

    public boolean getSsl();

    public void setSsl( final boolean ssl );

    /**
     * When true, SimpleLdapConnection binds with getSecurityDN and getSecurityDNPassword.
     */
    public boolean useDNtoConnect();

    /**
     * @return une copie des éléments utilisés pour la connexion
     */
    public LdapParameters quickCopy();
}
