/*
 * Holds analytics event names as string constants in the nested class TYPES; the outer class has
 * no members of its own.
 */
package fr.belmevan.commons;

public final class Tracking {
    /**
     * Non-static inner class, but its compile-time String constants are still reachable as
     * Tracking.TYPES.NAME without any instance.
     */
    public final class TYPES {
        public static final String DEBUT_PARTIE = "debut_partie";
        public static final String ABANDON_PARTIE = "abandon_partie";
        public static final String RESTORE_PARTIE = "restore_partie";
        public static final String SUPPRESSION_PARTIE = "suppression_partie";
        public static final String FIN_PARTIE = "fin_partie";
        public static final String DETAIL_PARTIE = "detail_partie";
        /**
         * Some values differ from their constant names, here and in the OFFLINE_ entries, e.g.
         * offline_click for OFFLINE_REQUEST; the string value is what a caller passes as the event
         * name.
         */
        public static final String QUESTIONS_POINTS = "question_points";
        public static final String REPONSE_TWIST = "reponse_twist";
        public static final String AFFICHAGE_TWIST = "affichage_twist";
        public static final String AFFICHAGE_INDICE = "affichage_indice";
        public static final String AFFICHAGE_REPONSE = "affichage_reponse";
        public static final String SCAN_QR = "scan_qr";
        public static final String FLASH_CAMERA = "flash_camera";
        public static final String CHANGEMENT_CAMERA = "changement_camera";
        public static final String CLICK_RESEAU_SOCIAL = "click_reseau_social";
        public static final String VIDEO_REGLES = "video_regles";
        public static final String OFFLINE_REQUEST = "offline_click";
        public static final String OFFLINE_START = "offline_start";
        public static final String OFFLINE_DONE = "offline_telecharge";
        public static final String DUREE_PARTIE = "duree_partie";

    }
}
