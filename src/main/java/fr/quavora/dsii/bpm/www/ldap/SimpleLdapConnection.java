/*
 * Opens a JNDI LDAP context in the constructor and runs searches on it, returning LdapEntry
 * arrays. The constructor builds the environment (URL, bind mode, timeouts, credentials, optional
 * SSL) and sets connected according to whether the context was created. searchWithAll folds
 * several filters into one AND filter and delegates to search; storeSearchResults turns each
 * result into an LdapEntry. close and finalize both close the same context.
 */
package fr.quavora.dsii.bpm.www.ldap;

import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public class SimpleLdapConnection implements LdapConnection {

    private InitialLdapContext initialDirContext;
    private boolean cramMd5Supported = false;

    private boolean connected = false;

    private static final String AND = "&";
    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSE_PARENTHESIS = ")";

    private LdapParameters params ;

    /**
     * @param params Paramètres de la connexion
     * @throws NamingException si la fermeture ou la création de la connexion lèvent une exception
     */
    public SimpleLdapConnection( final LdapParameters params ) throws NamingException {

        super();
        // Null parameters are rejected before any environment is built.
        if ( params == null )
            throw new IllegalArgumentException( "The argument LdapParameters params is null" );

        // Connexion à l'annuaire
        final Hashtable<String, String> env = new Hashtable<String, String>();
        this.params = params;

        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );

        // url de l'annuaire
        env.put( Context.PROVIDER_URL, "ldap://" + params.getServerHostName() + ":" + params.getPort() + "/" + params.getRoot() );
        System.err.println( "ldap://" + params.getServerHostName() + ":" + params.getPort() + "/" + params.getRoot() );
        // cramMd5Supported is false, so a simple bind is used.
        env.put( Context.SECURITY_AUTHENTICATION, cramMd5Supported?"CRAM-MD5":"simple" );

        // A server that does not answer fails the connect within about one second, and a read
        // waits at most five seconds.
        String connectTimeout = "1000";
        String readTimeout = "5000";
        env.put( "com.sun.jndi.ldap.connect.timeout", connectTimeout ); // connect timeout en ms
        env.put( "com.sun.jndi.ldap.read.timeout", readTimeout ); // read response timeout en ms

        if ( params.useDNtoConnect() ) {
            final String root = params.getRoot();
            String securityDN = params.getSecurityDN();
            // securityDN must not be null here; a DN containing "People" gets the root appended,
            // e.g. "uid=a,ou=People" becomes "uid=a,ou=People,dc=gardiansesame", others are used
            // as given.
            if ( securityDN.contains( "People")) // DN relatif d'une personne : complété par la racine
                securityDN = securityDN + "," + root;
            env.put( Context.SECURITY_PRINCIPAL, securityDN ); 
            env.put( Context.SECURITY_CREDENTIALS, params.getSecurityDNPassword() ); 
         }

        // SSL : magasin de certificats de confiance et protocole ssl
        if ( params.getSsl() ) {
            // System-wide setting: it applies to every SSL connection in the JVM, and the last
            // connection opened sets it.
            System.setProperty( "javax.net.ssl.trustStore", params.getKeyStorePath() );
            Security.addProvider( new com.sun.net.ssl.internal.ssl.Provider() );
            env.put( Context.SECURITY_PROTOCOL, "ssl" );
        }
        
        try {
            initialDirContext = new InitialLdapContext( env, null );
        } catch ( NamingException e ) {
            connected = false;
            // referme le contexte s'il a malgré tout été créé
            try {
                if ( initialDirContext != null )
                    initialDirContext.close();
            } catch ( NamingException e1 ) {}

            // Rethrowing means the caller gets no object, so any constructed instance holds a
            // non-null context.
            throw e;
        } finally {
            // si la variable n'a jamais été initialisée, cela renverra un false.
            connected = ( initialDirContext != null );
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            initialDirContext.close();
        } catch ( NamingException e ) {
            // échec de fermeture ignoré
        } finally {
            super.finalize();
        }
    }

    public void close() {
        try {
            // Closing errors are ignored; the context is non-null for any constructed instance.
            initialDirContext.close();
        } catch ( NamingException e ) {
        }
    }

    public LdapParameters getParameters() {
        return params;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Controls set on the context stay in effect for later requests on it, including ones that
     * pass null.
     */
    public LdapEntry[] search( String filter, String base, String[] returnedAttributes, int scope, int countLimit, Control[] controls ) throws NamingException {
        if ( controls != null )
            initialDirContext.setRequestControls( controls );

        SearchControls searchControl = new SearchControls();
        // Any scope other than SEARCH_ONE_LEVEL, unknown values included, searches the whole
        // subtree; a count limit of 0 means no limit.
        searchControl.setSearchScope( SearchControls.SUBTREE_SCOPE );
        searchControl.setCountLimit( 0L );
        if ( returnedAttributes != null )
            searchControl.setReturningAttributes( returnedAttributes );
        if ( scope == LdapConnection.SEARCH_ONE_LEVEL )
            searchControl.setSearchScope( SearchControls.ONELEVEL_SCOPE );
        if ( countLimit > 0 )
            searchControl.setCountLimit( countLimit );

        final NamingEnumeration<SearchResult> results = initialDirContext.search( base, filter, searchControl );

        return storeSearchResults( results );
    }

    public LdapEntry[] searchWithAll( String[] filter, String base, String[] returnedAttributes, int scope, int countLimit ) throws NamingException {

        StringBuffer buffer = new StringBuffer();
        // Each pass wraps the running filter and the next one in an AND and writes it back into
        // the caller's array, e.g. {"objectclass=inetOrgPerson","uid=x"} gives
        // "(&(objectclass=inetOrgPerson)(uid=x))"; one filter is used as given, and an empty array
        // returns no entries without a query.
        if ( filter.length > 1 ) {
            for ( int i = 0; i < filter.length - 1; i++ ) {
                buffer = new StringBuffer( OPEN_PARENTHESIS + AND + OPEN_PARENTHESIS + filter[i] + CLOSE_PARENTHESIS + OPEN_PARENTHESIS + filter[i + 1] + CLOSE_PARENTHESIS + CLOSE_PARENTHESIS );
                filter[i + 1] = buffer.toString();
            }
        } else if (filter.length == 1) {
            buffer = new StringBuffer( filter[0] );
        } else return new LdapEntry[0];

        return search( buffer.toString(), base, returnedAttributes, scope, countLimit, null );
    }

    /**
     * Drains the enumeration in server order, one LdapEntry per result; no results give an empty
     * array.
     */
    private LdapEntry[] storeSearchResults( NamingEnumeration<SearchResult> results ) throws NamingException {
        List<LdapEntry> result = new ArrayList<LdapEntry>();
        SearchResult searchResult = null;

        while ( results.hasMoreElements() ) {
            searchResult = results.next();
            result.add( new LdapEntry( searchResult ) );
        }

        LdapEntry[] array = new LdapEntry[result.size()];
        result.toArray( array );

        return array;
    }
}
