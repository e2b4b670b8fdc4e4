/*
 * Remplaçant (stand-in) de com.sun.net.ssl.internal.ssl.Provider, ancien nom
 * du fournisseur JSSE des JDK 8, absent des JDK 11 et suivants et servi par
 * aucun dépôt. Il ne fait aucun travail TLS : il porte le nom SunJSSE, si bien
 * que Security.addProvider laisse en place le fournisseur SunJSSE du JDK,
 * qui fait le vrai travail.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        // Registers no TLS services, unlike the JDK 8 class.
        super( "SunJSSE", "1.0", "Remplaçant du fournisseur JSSE historique" );
    }
}
