package fr.quavora.dsii.bpm.www.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * One search result: the name as returned by the search, relative to the connection's root, plus
 * its attributes.
 */
public class LdapEntry {

    private String name;
    private String[] attributNames;
    private Attributes attrs;
    private String keyStorePath;

    /**
     * @param name nom de l'entrée
     * @param attributs attributs de l'entrée
     * @throws NamingException dans le cas où {@link Attributes#getAll()}
     *         déclenche une exception {@link NamingException}
     */
    public LdapEntry( final String name, final Attributes attributs ) throws NamingException {
        this.name = name;
        this.attrs = attributs;

        final List<String> names = new ArrayList<String>();
        final NamingEnumeration<? extends Attribute> attrs = attributs.getAll();
        while ( attrs.hasMore() ) {
            Attribute att = attrs.next();
            names.add( att.getID() );
        }

        // The names are captured once, at construction.
        attributNames = new String[names.size()];
        names.toArray( attributNames );
    }

    /**
     * @param resultat élément du résultat de la recherche
     * @throws NamingException dans le cas où {@link SearchResult#getName()} ou
     *         {@link SearchResult#getAttributes()} déclenche une exception
     *         {@link NamingException}
     */
    public LdapEntry( SearchResult resultat ) throws NamingException {
        this( resultat.getName(), resultat.getAttributes() );
    }

    /**
     * @param attributName nom de l'attribut dont on cherche la ou les valeurs
     *        correspondantes
     * @return l'ensemble des valeurs de l'attribut recherché
     * @throws NamingException dans le cas où {@link Attributes#getAll()}
     *         déclenche une exception de type {@link NamingException}, ou dans
     *         le cas où l'attribut correspondant à attributName existe mais
     *         pose des difficultés lors de la récupération de son contenu
     */
    public String[] getAttributValues( final String attributName ) throws NamingException {
        // Returns null when the entry has no attribute with exactly this ID; the ID comparison is
        // case-sensitive. A multi-valued attribute returns all of its values.
        String result[] = null;

        final NamingEnumeration<? extends Attribute> attrs = this.attrs.getAll();
        while ( attrs.hasMore() ) {
            Attribute att = attrs.next();
            if ( att.getID().equals( attributName ) ) {
                List<Object> resultat = new ArrayList<Object>();
                if ( att.size() > 1 ) {
                    NamingEnumeration<?> ve = att.getAll();
                    while ( ve.hasMore() ) {
                        resultat.add( ve.next() );
                    }
                } else resultat.add( att.get() );
                result = new String[resultat.size()];
                for ( int j = 0; j < resultat.size(); j++ ) {
                    // Binary values are decoded with the platform default charset.
                    if ( resultat.get( j ) instanceof byte[] )
                        result[j] = new String( (byte[])resultat.get( j ) );
                    else result[j] = new String( (String)resultat.get( j ) );
                }
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Name=" + name + " Attributes=" + attrs.toString();
    }

    /**
     * @return renvoit la liste des attributs conservés
     */
    public String[] getAttributNames() {
        return attributNames;
    }

    /**
     * @return renvoit le nom de l'entrée
     */
    public String getFullPathName() {
        return name;
    }

    public void setKeyStorePath( final String keyStorePath ) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePath() {
        return this.keyStorePath;
    }
}
