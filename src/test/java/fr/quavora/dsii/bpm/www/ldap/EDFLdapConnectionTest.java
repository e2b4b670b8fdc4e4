package fr.quavora.dsii.bpm.www.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Connexion, recherche, authentification et appartenance aux groupes, sur un
 * annuaire en mémoire qui écoute sur 127.0.0.1 ; 127.0.0.2 (même port) n'écoute
 * que lorsqu'un test démarre l'écouteur "secours".
 */
public class EDFLdapConnectionTest {

    /**
     * Started once for the whole class and shut down in arreterAnnuaire.
     */
    private static InMemoryDirectoryServer annuaire;
    /**
     * Chosen at setup; both listeners and every parameter set built here use it.
     */
    private static int port;

    @BeforeClass
    public static void demarrerAnnuaire() throws Exception {
        // Binding to port 0 makes the system pick a free port; the socket is closed at once so the
        // directory can bind that port.
        try ( ServerSocket libre = new ServerSocket( 0 ) ) {
            port = libre.getLocalPort();
        }
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "dc=gardiansesame" );
        // The two listeners share the port but bind different loopback addresses, so they do not
        // conflict.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig( "principal", InetAddress.getByName( "127.0.0.1" ), port, null ),
                InMemoryListenerConfig.createLDAPConfig( "secours", InetAddress.getByName( "127.0.0.2" ), port, null ) );
        annuaire = new InMemoryDirectoryServer( config );
        // The true flag clears any existing entries before import; the path is relative to the
        // working directory, so tests must run from the project root.
        annuaire.importFromLDIF( true, "src/test/resources/directory.ldif" );
        annuaire.startListening( "principal" );
    }

    @AfterClass
    public static void arreterAnnuaire() {
        // The true flag also closes client connections that are still open.
        annuaire.shutDown( true );
    }

    /**
     * Arguments in order are root, bind DN, bind password, host, port, key store path (none),
     * server-list path and SSL off.
     */
    private static LdapParameters parametres( final String serverHostName, final String serverListPath ) {
        return new EDFLdapParameters( "dc=gardiansesame", "uid=service,ou=People", "service-secret",
                                      serverHostName, port, null, serverListPath, false );
    }

    /** liste de serveurs plus récente que la dernière lue, pour qu'elle soit relue */
    static String listeDeServeurs( final String... serveurs ) throws IOException {
        final File fichier = File.createTempFile( "serveurs", ".txt" );
        fichier.deleteOnExit();
        try ( FileWriter writer = new FileWriter( fichier ) ) {
            writer.write( String.join( "\n", serveurs ) + "\n" );
        }
        // Example: if the source last read a list at 5000 ms, the file is stamped 6000 ms, so a
        // file written in the same second as that read still counts as newer.
        fichier.setLastModified( EDFLdapConnectionSource.date_derniere_serverList + 1000 );
        return fichier.getPath();
    }

    /**
     * Single server, no list file: the plain path that most tests use.
     */
    private static EDFLdapConnection connexion() throws LdapException {
        return EDFLdapConnectionSource.getEDFLdapConnection( parametres( "127.0.0.1", null ) );
    }

    @Test
    public void testConnexionServeurUnique() throws Exception {
        final EDFLdapConnection connexion = connexion();
        assertTrue( connexion.isConnected() );
        // An empty base searches from the root; a limit of 0 is used wherever every match is
        // wanted.
        assertEquals( 1, connexion.search( "uid=jdoe", "", null, LdapConnection.SEARCH_SUBTREE, 0, null ).length );
        connexion.close();
        // fichier de liste absent, aucune liste encore lue : le serveur unique est pris
        EDFLdapConnectionSource.derniere_serverList_connue = null;
        assertTrue( EDFLdapConnectionSource.getEDFLdapConnection( parametres( "127.0.0.1", "absent.txt" ) ).isConnected() );
    }

    @Test
    public void testConnexionSansServeurOuInjoignable() {
        try {
            // With neither a host nor a list path, the source reports a configuration error before
            // any connection attempt.
            EDFLdapConnectionSource.getEDFLdapConnection( parametres( "", "" ) );
            fail();
        } catch ( LdapException e ) {
            assertTrue( e.getMessage().startsWith( "Veuillez paramétrer" ) );
        }
        try {
            EDFLdapConnectionSource.getEDFLdapConnection( parametres( "127.0.0.2", null ) );
            fail();
        } catch ( LdapException e ) {
            assertTrue( e.getMessage().startsWith( "Connexion impossible" ) );
        }
    }

    @Test
    public void testListeDeServeursEtServeurPrefere() throws Exception {
        final LdapParameters params = parametres( null, listeDeServeurs( "127.0.0.2", "127.0.0.1" ) );
        // 127.0.0.2 ne répond pas : le suivant est pris
        EDFLdapConnection connexion = EDFLdapConnectionSource.getEDFLdapConnection( params );
        // getParameters reports the server actually reached, not the first entry of the list.
        assertEquals( "127.0.0.1", connexion.getParameters().getServerHostName() );
        connexion.close();
        // 127.0.0.2 répond désormais, mais la connexion suivante part du serveur préféré
        annuaire.startListening( "secours" );
        try {
            connexion = EDFLdapConnectionSource.getEDFLdapConnection( params );
            // The source starts from the host that last succeeded, so the order of the list does
            // not send it back to the first entry.
            assertEquals( "127.0.0.1", connexion.getParameters().getServerHostName() );
            connexion.close();
        } finally {
            annuaire.shutDown( "secours", true );
        }
    }

    @Test
    public void testListeDeServeursSansReponse() throws Exception {
        try {
            EDFLdapConnectionSource.getEDFLdapConnection( parametres( null, listeDeServeurs( "127.0.0.2" ) ) );
            fail();
        } catch ( LdapException e ) {
            // A list in which no host answers gives a message distinct from the single-server
            // failure.
            assertTrue( e.getMessage().startsWith( "Connexion possible sur aucun" ) );
        }
    }

    @Test
    public void testRecherche() throws Exception {
        final EDFLdapConnection connexion = connexion();
        // niveau unique sous la racine : ou=People et ou=Groups ; sous-arbre : les 9 entrées
        assertEquals( 2, connexion.search( "objectclass=*", "", null, LdapConnection.SEARCH_ONE_LEVEL, 0, null ).length );
        // These counts follow the content of directory.ldif and change if that file changes.
        assertEquals( 9, connexion.search( "objectclass=*", "", null, LdapConnection.SEARCH_SUBTREE, 0, null ).length );
        // With a limit of 2, two entries come back.
        assertEquals( 2, connexion.search( "objectclass=inetOrgPerson", "", null, LdapConnection.SEARCH_SUBTREE, 2, null ).length );

        final LdapEntry[] groupes = connexion.search( "cn=Users", "ou=Groups", new String[] { "member" }, LdapConnection.SEARCH_SUBTREE, 0, null );
        assertEquals( 1, groupes.length );
        // The entry's name is given relative to the search base.
        assertEquals( "cn=Users", groupes[0].getFullPathName() );
        // Only the requested attribute is returned.
        assertArrayEquals( new String[] { "member" }, groupes[0].getAttributNames() );
        assertArrayEquals( new String[] { "uid=jdoe,ou=People,dc=gardiansesame", "uid=asmith,ou=People,dc=gardiansesame" },
                           groupes[0].getAttributValues( "member" ) );
        try {
            // A base that does not exist raises NameNotFoundException instead of giving an empty
            // array.
            connexion.search( "uid=jdoe", "ou=Absents", null, LdapConnection.SEARCH_SUBTREE, 0, null );
            fail();
        } catch ( NameNotFoundException e ) {
            // base inexistante : l'erreur n'est pas confondue avec une recherche vide
        }
        connexion.close();
    }

    @Test
    public void testRechercheAvecTousLesFiltres() throws Exception {
        final EDFLdapConnection connexion = connexion();
        // All filters must match together: uid=jdoe with sn=Doe finds one entry, with sn=Smith
        // none.
        assertEquals( 1, connexion.searchWithAll( new String[] { "objectclass=inetOrgPerson", "uid=jdoe", "sn=Doe" }, "", null, LdapConnection.SEARCH_SUBTREE, 0 ).length );
        assertEquals( 0, connexion.searchWithAll( new String[] { "objectclass=inetOrgPerson", "uid=jdoe", "sn=Smith" }, "", null, LdapConnection.SEARCH_SUBTREE, 0 ).length );
        // An empty filter array finds nothing rather than every entry.
        assertEquals( 0, connexion.searchWithAll( new String[0], "", null, LdapConnection.SEARCH_SUBTREE, 0 ).length );
        connexion.close();
    }

    @Test
    public void testAuthentification() throws Exception {
        final EDFLdapConnection connexion = connexion();
        assertTrue( connexion.isUserAuthenticated( "jdoe", "jdoe-secret" ) );
        assertFalse( connexion.isUserAuthenticated( "jdoe", "faux" ) );
        // An empty password must fail even though an LDAP simple bind with a DN and no password
        // counts as an unauthenticated bind.
        assertFalse( connexion.isUserAuthenticated( "jdoe", "" ) );
        assertFalse( connexion.isUserAuthenticated( "inconnu", "jdoe-secret" ) );
        // non échappé, "jdo*" désignerait jdoe
        assertFalse( connexion.isUserAuthenticated( "jdo*", "jdoe-secret" ) );
        connexion.close();
    }

    @Test
    public void testAppartenanceAUnGroupe() throws Exception {
        final EDFLdapConnection connexion = connexion();
        // Membership refers to the last authenticated user, so it is false before any
        // authentication.
        assertFalse( connexion.isUserMemberOf( "cn=Admins", "ou=Groups" ) );
        assertTrue( connexion.isUserAuthenticated( "jdoe", "jdoe-secret" ) );
        assertTrue( connexion.isUserMemberOf( "cn=Admins", "ou=Groups" ) );
        try {
            // A group that does not exist raises a NamingException rather than returning false.
            connexion.isUserMemberOf( "cn=Absents", "ou=Groups" );
            fail();
        } catch ( NamingException e ) {
            // groupe inexistant
        }
        assertTrue( connexion.isUserAuthenticated( "asmith", "asmith-secret" ) );
        // After asmith authenticates, the check applies to asmith and no longer to jdoe.
        assertFalse( connexion.isUserMemberOf( "cn=Admins", "ou=Groups" ) );
        connexion.close();
    }

    @Test
    public void testAppartenanceAUnGroupeConnu() throws Exception {
        final EDFLdapConnection connexion = connexion();
        // The one-argument form takes a known group name with no base.
        assertFalse( connexion.isUserMemberOf( "admins" ) );
        assertTrue( connexion.isUserAuthenticated( "jdoe", "jdoe-secret" ) );
        // Group names match regardless of case: admins and ADMINS give the same answer.
        assertTrue( connexion.isUserMemberOf( "ADMINS" ) );
        assertTrue( connexion.isUserMemberOf( "users" ) );
        assertFalse( connexion.isUserMemberOf( "Guests" ) );
        assertFalse( connexion.isUserAuthenticated( "jdoe", "faux" ) );
        // A failed authentication drops the previously authenticated user, so membership is false
        // again.
        assertFalse( connexion.isUserMemberOf( "admins" ) );
        connexion.close();
    }
}
