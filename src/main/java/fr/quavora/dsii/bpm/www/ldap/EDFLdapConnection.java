package fr.quavora.dsii.bpm.www.ldap;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

/**
 * Wraps a connection and adds user authentication and group checks; search, close and the other
 * methods are forwarded unchanged. The state left by the last isUserAuthenticated call is held in
 * groups and lastAuthenticated.
 */
public class EDFLdapConnection implements LdapConnection {

    private LdapConnection connection;
    private LdapEntry[] groups;

    private LdapEntry lastAuthenticated;

    /**
     * Only uid is requested, because the lookup needs just the entry name and none of its
     * attributes.
     */
    private final static String[] DEFAULT_RETURNED_ATTRIBUTS_USER = { "uid" };

    public EDFLdapConnection( LdapConnection connection ) {
        this.connection = connection;
    }

    /**
     * Vérifie que l'idUser associé au password est un nom valide dans la base LDAP
     *
     * @param idUser nom à vérifier
     * @param password mot de passe de l'utilisateur
     * @return vrai si l'utilisateur est authentifié par rapport à la base LDAP
     * @throws LdapException quand un problème autre qu'un échec d'authentification
     * empêche le bon déroulement du test
     */
    public boolean isUserAuthenticated( final String idUser, final String password ) throws LdapException {
        // Both fields are cleared first, so after a failed or throwing call isUserMemberOf returns
        // false.
        boolean result = false;
        lastAuthenticated = null;
        groups = null;

        // Un mot de passe vide donnerait une connexion anonyme
        if ( "".equals( password ) )
            return false;

        // Example: idUser "a*" gives "(&(objectclass=inetOrgPerson)(uid=a\2a))", so the value
        // cannot widen the match.
        final String[] filter = { "objectclass=inetOrgPerson", "uid=" + escapeFilterValue( idUser ) };
        LdapEntry[] users;
        try {
            users = connection.searchWithAll( filter, "", DEFAULT_RETURNED_ATTRIBUTS_USER, LdapConnection.SEARCH_SUBTREE, 0 );
        } catch ( NamingException e ) {
            throw new LdapException( e );
        }

        // L'utilisateur doit être unique
        if ( users.length == 1 ) {
            // Zero or several matches end the method here with false, and the password is then
            // never tried.
            final String fullPathName = users[0].getFullPathName();

            // The password is checked by binding a separate connection as the user's DN. The copy
            // keeps the parameters of the shared connection unchanged.
            LdapParameters params = connection.getParameters().quickCopy();
            params.setSecurityDN( fullPathName );
            params.setSecurityDNPassword( password );

            EDFLdapConnection testConnection;
            try {
                testConnection = EDFLdapConnectionSource.getEDFLdapConnection( params );
            } catch ( LdapException e ) {
                // Only a bind refused for bad credentials gives false; any other failure
                // propagates.
                if ( e.isAuthenticationException() )
                    return false;
                else
                    throw e;
            }

            // La connexion de test est refermée aussitôt
            result = testConnection.isConnected();
            testConnection.close();

            // setter le résultat
            if (result) {
                // groupes dont l'utilisateur est membre
                final String member = "member=" + escapeFilterValue( fullPathName + "," + connection.getParameters().getRoot() );
                try {
                    groups = connection.search( member, "", new String[] { "cn" }, LdapConnection.SEARCH_SUBTREE, 0, null );
                } catch ( NamingException e ) {
                    throw new LdapException( e );
                }
                lastAuthenticated = users[0];
            }
        }
        return result;
    }

    // Échappe les caractères spéciaux d'une valeur de filtre LDAP (RFC 4515)
    private static String escapeFilterValue( final String value ) {
        if ( value == null )
            return null;
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch ( c ) {
                case '\\':
                    sb.append( "\\5c" );
                    break;
                case '*':
                    sb.append( "\\2a" );
                    break;
                case '(':
                    sb.append( "\\28" );
                    break;
                case ')':
                    sb.append( "\\29" );
                    break;
                case '\0':
                    sb.append( "\\00" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Indique si l'un des groupes connus porte le nom (cn) indiqué,
     * sans tenir compte de la casse.
     *
     * @param group nom du groupe recherché
     * @return vrai si le groupe fait partie des groupes connus
     * @throws NamingException en cas de problème de parcours/observation de la
     * base LDAP
     */
    public boolean isUserMemberOf( final String group ) throws NamingException {
        // Works only on the groups loaded at the last successful authentication. A group with zero
        // or several cn values never matches.
        boolean result = false;

        if (lastAuthenticated == null)
            return result;

        for (int i = 0; i < groups.length; i++) {
            if (groups[i].getAttributValues("cn").length == 1 && group.toLowerCase().compareTo( groups[i].getAttributValues("cn")[0].toLowerCase() ) == 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Uses group as a filter under the base parentGroup, then checks whether its member values
     * contain the user's full DN, ignoring case. Throws unless exactly one entry matches and that
     * entry has member values.
     */
    public boolean isUserMemberOf( final String group, final String parentGroup ) throws NamingException {
        boolean result = false;

        if (lastAuthenticated == null)
            return result;

        LdapEntry[] results = connection.search( group, parentGroup, null, LdapConnection.SEARCH_SUBTREE, 0, null );
        if (results.length == 1) {
            String[] users = results[0].getAttributValues("member");
            if (users != null) {
                final String fullPathName = (lastAuthenticated.getFullPathName() + "," + connection.getParameters().getRoot()).toLowerCase();
                for (int i = 0; i < users.length; i++) {
                    if (fullPathName.compareTo(users[i].toLowerCase()) == 0) {
                        result = true;
                        break;
                    }
                }
            } else throw new NamingException( "*" + group + "," + parentGroup + "* isn't a group" );

        } else throw new NamingException( "Group *" + group + "," + parentGroup + "* doesn't exist" );
        return result;
    }

    public LdapParameters getParameters() {
        return connection.getParameters();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public LdapEntry[] search( String filter, String base, String[] returnedAttributes, int scope, int countLimit, Control[] controls ) throws NamingException {
        return connection.search( filter, base, returnedAttributes, scope, countLimit, controls );
    }

    public LdapEntry[] searchWithAll( String[] filter, String base, String[] returnedAttributes, int scope, int countLimit ) throws NamingException {
        return connection.searchWithAll(filter, base, returnedAttributes, scope, countLimit);
    }

    public void close() {
        connection.close();
    }
}
