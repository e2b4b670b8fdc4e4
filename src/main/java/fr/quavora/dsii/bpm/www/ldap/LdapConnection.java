package fr.quavora.dsii.bpm.www.ldap;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

/**
 * Directory connection abstraction. EDFLdapConnection wraps any implementation, and
 * SimpleLdapConnection talks to the server.
 */
public interface LdapConnection {

    /**
     * SimpleLdapConnection tests only SEARCH_ONE_LEVEL; any other value gives a subtree search.
     */
    public static final int SEARCH_SUBTREE = 1;
    public static final int SEARCH_ONE_LEVEL = 2;

    /**
     * @return les paramètres propres à la connexion
     */
    public LdapParameters getParameters();

    /**
     * @return vrai si la connexion aux sources LDAP a eu lieu. Faux sinon.
     */
    public boolean isConnected();

    /**
     * Récupère tous les éléments correspondantes aux paramètres indiqués.
     *
     * @param filter spécification de recherche
     * @param base point d'entée dans l'arbre LDAP
     * @param attributsRetournes spécifie les attributs retournés dans les
     *        entrées. Si null, tous les attributs
     *        seront retournés
     * @param scope spécifie le scope de la recherche. Valeurs possibles
     *        {@link LdapConnection#SEARCH_ONE_LEVEL} et
     *        {@link LdapConnection#SEARCH_SUBTREE}
     * @param countLimit nombre maximal d'entrées retournées, sans limite si
     *        inférieur ou égal à 0
     * @param controls contrôles de requête, ignorés si null
     * @return l'ensemble des entrées correspondantes
     * @throws NamingException si la recherche échoue
     */
    public LdapEntry[] search( final String filter, final String base, final String[] attributsRetournes,
                               final int scope, final int countLimit, final Control[] controls ) throws NamingException;

    /**
     * Récupère tous les éléments correspondantes aux paramètres indiqués par
     * tous les filtres.
     *
     * @see LdapConnection#search(String, String, String[], int, int, Control[])
     *
     * @param filters spécifications de recherche. L'ensemble des éléments
     *        retourés sont tels que tous les filtres sont remplis. Dans le cas
     *        où le tableau est vide, aucun élément n'est retourné.
     *
     * @return l'ensemble des enregistrements correspondants
     */
    public LdapEntry[] searchWithAll( final String[] filters, final String base, final String[] attributsRetournes,
                                      final int scope, final int countLimit ) throws NamingException;

    /**
     * Ferme la connexion en cours.
     */
    public void close();
}
