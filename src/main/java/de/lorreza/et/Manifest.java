package de.lorreza.et;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Package-scoped permission, so only this app can receive its GCM messages.
         */
        public static final String C2D_MESSAGE="de.lorreza.et.permission.C2D_MESSAGE";
    }
}
