/*
 * Writes parameter text to temporary files and reads it back through the path constructor of
 * EDFLdapParameters, checking each getter. Covers explicit values, trimming of surrounding spaces,
 * defaults for empty keys and how the SSL flag is read.
 */
package fr.quavora.dsii.bpm.www.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class EDFLdapParametersTest {

    /**
     * The content is written verbatim in key=value properties form; the file is deleted when the
     * JVM exits.
     */
    private static EDFLdapParameters lire( final String contenu ) throws IOException {
        final File fichier = File.createTempFile( "ldap", ".properties" );
        fichier.deleteOnExit();
        try ( FileWriter writer = new FileWriter( fichier ) ) {
            writer.write( contenu );
        }
        return new EDFLdapParameters( fichier.getPath() );
    }

    @Test
    public void testFichierDeParametres() throws Exception {
        final EDFLdapParameters params = lire( "root=dc=exemple\nsecuritydn=uid=service,ou=People\nsecuritydnpassword=secret\n"
                + "serverhostname= annuaire \nport=636\nkeystorepath=/tmp/confiance.jks\nserverlistpath=/tmp/serveurs.txt\nssl=OUI\n" );
        assertEquals( "dc=exemple", params.getRoot() );
        assertEquals( "uid=service,ou=People", params.getSecurityDN() );
        assertEquals( "secret", params.getSecurityDNPassword() );
        // Spaces around the host value are trimmed.
        assertEquals( "annuaire", params.getServerHostName() );
        assertEquals( 636, params.getPort() );
        assertEquals( "/tmp/confiance.jks", params.getKeyStorePath() );
        assertEquals( "/tmp/serveurs.txt", params.getServerListPath() );
        // The value OUI turns SSL on; non turns it off.
        assertTrue( params.getSsl() );
    }

    @Test
    public void testValeursParDefaut() throws Exception {
        final EDFLdapParameters params = lire( "serverhostname=annuaire\nroot=\nport=\nssl=non\n" );
        // An empty root falls back to dc=gardiansesame, and an empty port falls back to 389.
        assertEquals( "dc=gardiansesame", params.getRoot() );
        assertEquals( 389, params.getPort() );
        // With no serverlistpath key the getter returns null.
        assertNull( params.getServerListPath() );
        assertFalse( params.getSsl() );
        // serverhostname et ssl absents : une liste de serveurs, sans SSL
        assertFalse( lire( "serverlistpath=/tmp/serveurs.txt\n" ).getSsl() );
    }
}
