/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package net.renroria.toonblast;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.renroria.toonblast.permission.C2D_MESSAGE";
    }
}
