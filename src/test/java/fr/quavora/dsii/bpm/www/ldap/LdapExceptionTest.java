/*
 * Checks how LdapException turns its cause or message into a user-facing message, and how it
 * recognises an authentication failure from its message text.
 */
package fr.quavora.dsii.bpm.www.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class LdapExceptionTest {

    @Test
    public void testMessagePourLUtilisateur() {
        // A CommunicationException cause gives a fixed message whatever text the cause carries.
        assertEquals( "Problème de communication : Impossibilité de contacter le serveur",
                      new LdapException( new CommunicationException( "refus" ) ).getLdapMessage() );
        // For another naming cause, the message is the cause's own text and the leading label is
        // dropped.
        assertEquals( "introuvable", new LdapException( "Recherche", new NameNotFoundException( "introuvable" ) ).getLdapMessage() );
        assertEquals( "Connexion impossible", new LdapException( "Connexion impossible" ).getLdapMessage() );
    }

    @Test
    public void testExceptionDAuthentification() {
        // Both messages share the same prefix; only the exception class named in the text decides
        // the result.
        assertTrue( new LdapException( "Connexion impossible javax.naming.AuthenticationException: [LDAP: error code 49]" ).isAuthenticationException() );
        assertFalse( new LdapException( "Connexion impossible javax.naming.CommunicationException: localhost:389" ).isAuthenticationException() );
    }
}
