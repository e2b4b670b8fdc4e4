package fr.quavora.dsii.bpm.www.ldap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cette classe est une classe utilitaire qui retourne une connexion à un
 * annuaire via la méthode statique {@link EDFLdapConnectionSource#getEDFLdapConnection(LdapParameters)}
 * Les LdapConnection retournées ne proviennent
 * pas de la classe SimpleLdapConnection directement.
 */
public class EDFLdapConnectionSource {

    /**
     * nombre maximal de passages en échec sur l'ensemble de la liste des
     * serveurs
     */
    public final static int nombre_max_de_tentatives_en_echec = 3;

    /**
     * Index in the server list where the next attempt starts. It is set to the server that last
     * succeeded and reset to 0 whenever the list file is reread.
     */
    private static int dernier_serveur_prefere = 0;

    private EDFLdapConnectionSource() {
    }

    /**
     * @param params spécificité de la connexion
     * @return la connexion construite
     * @throws LdapException si la connexion échoue
     */
    public static EDFLdapConnection getEDFLdapConnection( LdapParameters params ) throws LdapException {
        String serverHostName = params.getServerHostName();
        String serverListPath = params.getServerListPath();

        boolean serverListProcessed = false;
        List<String> servers = extractServerList( serverListPath );
        // The list file takes precedence over serverHostName whenever it yields at least one
        // server.
        if ( serverListPath != null && !"".equals(serverListPath) && servers.size() != 0 ) {
            serverListProcessed = true;
            SimpleLdapConnection ldapconnection = null;

            long date = 0;
            LdapParameters newParams;

            // Attempts rotate from the preferred server. Example: 3 servers with decalage 2 are
            // tried in the order 2, 0, 1.
            int decalage = dernier_serveur_prefere;
            int nombre_tentatives_en_echec = 0;
            for ( int i = 0; i < servers.size(); i++ ) {
                newParams = params.quickCopy();

                newParams.setServerHostName( servers.get( ( i + decalage ) % servers.size() ) );
                if ( newParams.getPort() == 636 ) // le port 636 impose SSL
                    newParams.setSsl( true );
                // Cleared so that the copy describes a single host.
                newParams.setServerListPath( "" );

                try {
                    // The time is taken at the start of every pass, since i returns to 0 after a
                    // failed pass.
                    if ( i == 0 )
                        date = new Date().getTime();
                    ldapconnection = new SimpleLdapConnection( newParams );
                    dernier_serveur_prefere = ( i + decalage ) % servers.size();
                    return new EDFLdapConnection( ldapconnection );
                } catch ( Exception e ) {
                    nombre_tentatives_en_echec++;
                    if (i == servers.size() - 1) {
                        // Allows up to nombre_max_de_tentatives_en_echec full passes. With 2
                        // servers that is at most 6 attempts before falling through to the
                        // exception below.
                        if (nombre_tentatives_en_echec < nombre_max_de_tentatives_en_echec * servers.size())
                            i = -1;// on va incrémenter ce i à la fin de la boucle

                        if ( new Date().getTime() - date < 1000 ) { // pause si le tour complet a échoué en moins d'une seconde
                            try {
                                Thread.sleep( 3000 );
                            } catch ( InterruptedException e1 ) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else if ( serverHostName != null && !"".equals(serverHostName) && ( serverListPath == null || "".equals(serverListPath) || servers.size() == 0 ) ) {
            SimpleLdapConnection ldapconnection;
            try {
                ldapconnection = new SimpleLdapConnection( params );
                return new EDFLdapConnection( ldapconnection );
            } catch ( Exception e ) {
                throw new LdapException( "Connexion impossible " + e );
            }
        }
        // The message depends on whether a non-empty list was tried, not on serverHostName.
        if ( serverListProcessed )
            throw new LdapException( "Connexion possible sur aucun des serveurs indiqués dans le serverListPath." );
        else
            throw new LdapException( "Veuillez paramétrer un serverHostName ou un serverListPath" );
    }


    /** dernière valeur récupérée, voir {@link EDFLdapConnectionSource#extractServerList(String)}. */
    static List<String> derniere_serverList_connue = null;
    /** date de dernière mise à jour du fichier lors de la dernière lecture de la liste des annuaires (voir {@link EDFLdapConnectionSource#extractServerList(String)}).*/
    static long        date_derniere_serverList      = 0;

    /**
     * Lit la liste des serveurs dans le fichier indiqué s'il a été modifié
     * depuis la dernière lecture, sinon renvoie la dernière liste connue.
     *
     * @param serverListPath chemin du fichier contenant la liste des serveurs à
     *        utiliser en tant qu'annuaire
     * @return la liste des serveurs cible pour les requêtes LDAP
     */
    private static List<String> extractServerList( String serverListPath ) {
        // Each line of the file is one host name, kept as read, blank lines included. A file that
        // no longer exists reports lastModified 0, so the cached list stays in use.
        List<String> result = new ArrayList<String>();

        BufferedReader in = null;
        try {
            File serverList = new File(serverListPath);
            long derniereMaj = serverList.lastModified();

            // The cached list object itself is returned, not a copy.
            if (derniereMaj > date_derniere_serverList || derniere_serverList_connue == null) {
                in = new BufferedReader( new FileReader( serverList ) );
                String ligne = in.readLine();
                while ( ligne != null ) {
                    result.add( ligne );
                    ligne = in.readLine();
                }
                // The date changes only after a full read. After an IOException the partial list
                // is cached, but the file is reread on the next call. A null path leaves an empty
                // list cached.
                date_derniere_serverList = derniereMaj;
                dernier_serveur_prefere = 0;
            } else {
                return derniere_serverList_connue;
            }
        } catch ( IOException e ) {
            // les lignes déjà lues sont conservées
        } catch (NullPointerException npe) {
            // chemin absent : liste vide
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        derniere_serverList_connue = result;
        return result;
    }
}
