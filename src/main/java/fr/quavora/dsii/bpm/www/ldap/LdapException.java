package fr.quavora.dsii.bpm.www.ldap;

import java.util.Properties;

public class LdapException extends Exception {

    /**
     * Maps exception class names to user-facing messages. The lookup uses the exact class name, so
     * a subclass of one of these types gets the cause's own message.
     */
    private static final Properties props = new Properties();

    static {
        props.put( "javax.naming.AuthenticationException", "Erreur d'authentification utilisateur ( Login / Mot de passe de personne)" );
        props.put( "javax.naming.CommunicationException", "Problème de communication : Impossibilité de contacter le serveur" );
        props.put( "java.security.NoSuchAlgorithmException", "Erreur de prise en compte du provider de sécurité" );
        props.put( "javax.net.ssl.SSLHandshakeException", "Erreur de protocole d'échange clé Publique / Privée ou certificat" );
        props.put( "javax.net.ssl.SSLException", "Cause possible :Problème de négociation SSL Vérifier que les certificats ont été correcemtent importées" );
    }

    /**
     * Stays "" with the message-only constructor, so getLdapMessage then falls back to getMessage.
     */
    private String ldapMessage = "";

    public LdapException( String message ) {
        super( message );
    }

    public LdapException( Exception e ) {
        super( e );
        ldapMessage = findLdapMessage( e );
    }

    public LdapException( String message, Exception e ) {
        super( message, e );
        ldapMessage = findLdapMessage( e );
    }

    private String findLdapMessage( Exception e ) {
        String name = e.getClass().getName();
        String result;
        if ( props.getProperty(name) != null )
            result = props.getProperty( name );
        else result = e.getMessage();
        return result;
    }

    /**
     * Le but de ce message est d'être directement compréhensible par l'utilisateur
     * final. Pour une cause connue, un message spécifique est restitué ; sinon
     * le message de la cause, ou à défaut celui de cette exception.
     *
     * @return un message lisible par l'utilisateur qui rend compte du problème
     */
    public String getLdapMessage() {
        if ( !"".equals(ldapMessage) )
            return ldapMessage;
        else return getMessage();
    }

    /**
     * Cette méthode (loin d'être idéale) va permettre de distinguer les
     * AuthenticationException des autres exceptions, à partir du message.
     *
     * @return vrai si le message mentionne une AuthenticationException
     */
    public boolean isAuthenticationException() {
        System.err.println( "Cause : " + getMessage() );
        // Relies on the class name appearing in the message. Throwable(Throwable) builds the
        // message from the cause's toString, and the single-host path of getEDFLdapConnection
        // appends the exception. The message built after every listed server fails does not
        // contain it.
        if ( getMessage().contains( "javax.naming.AuthenticationException" ) )
            return true;
        else return false;
    }
}
