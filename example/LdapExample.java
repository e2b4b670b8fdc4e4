import fr.quavora.dsii.bpm.www.ldap.EDFLdapConnection;
import fr.quavora.dsii.bpm.www.ldap.EDFLdapConnectionSource;
import fr.quavora.dsii.bpm.www.ldap.EDFLdapParameters;

/**
 * Exemple : ce que fait le portail BPM.
 * Arguments : fichier de paramètres, uid, mot de passe, groupe, groupe parent.
 */
public class LdapExample {

    public static void main( final String[] args ) throws Exception {
        // args[0] is the parameters file path; args[1] to args[4] are uid, password, group and
        // parent group.
        final EDFLdapParameters params = new EDFLdapParameters( args[0] );
        final EDFLdapConnection connection = EDFLdapConnectionSource.getEDFLdapConnection( params );
        try {
            System.out.println( "Authentifié : " + connection.isUserAuthenticated( args[1], args[2] ) );
            // Membership is checked for the user last authenticated on this connection, so it must
            // come after the authentication call.
            System.out.println( "Membre de " + args[3] + "," + args[4] + " : " + connection.isUserMemberOf( args[3], args[4] ) );
        } finally {
            connection.close();
        }
    }
}
