/*
 * Checks LDAPS connections on port 636 against an in-memory directory started in a child JVM with
 * a freshly generated key store. Setup runs keytool to make a self-signed key for localhost,
 * starts the directory tool with that store and waits for its startup line. The client gets the
 * same store as its trust store through the key store path parameter. Teardown stops the child
 * process.
 */
package fr.quavora.dsii.bpm.www.ldap;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAPS sur le port 636. L'annuaire tourne dans une autre JVM : dans celle-ci,
 * les classes SSL d'UnboundID figeraient le contexte SSL par défaut avant que
 * SimpleLdapConnection n'indique son magasin de confiance.
 */
public class LdapsTest {

    private static Process annuaire;
    private static String magasin;

    @BeforeClass
    public static void demarrerAnnuaire() throws Exception {
        final File fichier = File.createTempFile( "annuaire", ".jks" );
        // Deleting the empty temporary file lets keytool create the key store itself instead of
        // finding an empty file at that path.
        fichier.delete();
        fichier.deleteOnExit();
        magasin = fichier.getPath();
        final String bin = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator;
        // CN and SAN name localhost so the host name check passes when clients connect to
        // localhost; the store serves as the server key store and as the client trust store.
        final Process keytool = new ProcessBuilder( bin + "keytool", "-genkeypair", "-keystore", magasin, "-storetype", "JKS",
                "-storepass", "secret", "-keypass", "secret", "-alias", "annuaire", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2" ).inheritIO().start();
        // A non-zero exit code means no key store, so setup stops here.
        assertEquals( 0, keytool.waitFor() );

        // The child gets this JVM's class path so the UnboundID tool class can be found.
        annuaire = new ProcessBuilder( bin + "java", "-cp", System.getProperty( "java.class.path" ),
                "com.unboundid.ldap.listener.InMemoryDirectoryServerTool", "--baseDN", "dc=gardiansesame", "--port", "636",
                "--ldifFile", "src/test/resources/directory.ldif", "--useSSL", "--keyStorePath", magasin,
                "--keyStorePassword", "secret", "--keyStoreType", "JKS" ).redirectErrorStream( true ).start();
        final BufferedReader sortie = new BufferedReader( new InputStreamReader( annuaire.getInputStream() ) );
        String ligne;
        // Blocks until the tool prints its Listening line, echoing earlier output; error output is
        // merged into the same stream.
        while ( ( ligne = sortie.readLine() ) != null && !ligne.startsWith( "Listening" ) )
            System.out.println( ligne );
        // A null line means the output ended before the server started listening.
        if ( ligne == null )
            throw new IllegalStateException( "l'annuaire LDAPS n'a pas démarré" );
    }

    @AfterClass
    public static void arreterAnnuaire() {
        annuaire.destroy();
    }

    /**
     * Returns the number of entries found for uid=jdoe and always closes the connection.
     */
    private static int rechercher( final LdapParameters params ) throws Exception {
        final EDFLdapConnection connexion = EDFLdapConnectionSource.getEDFLdapConnection( params );
        try {
            return connexion.search( "uid=jdoe", "", null, LdapConnection.SEARCH_SUBTREE, 0, null ).length;
        } finally {
            connexion.close();
        }
    }

    @Test
    public void testLdaps() throws Exception {
        // Direct connection with SSL on, trusting the generated store.
        assertEquals( 1, rechercher( new EDFLdapParameters( "dc=gardiansesame", "uid=service,ou=People", "service-secret",
                                                            "localhost", 636, magasin, null, true ) ) );
    }

    @Test
    public void testPort636ImposeSslDansUneListe() throws Exception {
        // SSL is off and no host is set; the one host comes from a server list, and the search is
        // expected to succeed over LDAPS because the port is 636.
        assertEquals( 1, rechercher( new EDFLdapParameters( "dc=gardiansesame", "uid=service,ou=People", "service-secret",
                null, 636, magasin, EDFLdapConnectionTest.listeDeServeurs( "localhost" ), false ) ) );
    }
}
