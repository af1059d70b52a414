/*
 * Keeps the panel endpoints as public static fields that are not final, so they can be reassigned
 * at run time.
 */
package com.milerix.ultra.apps;

public class Constants {
    /**
     * The panel's list and delete endpoints (PanelCanonicalApi accepts only these).
     */
    public static String second_response_url = "https://panel-host.example/api/Getappuser.php";
    public static String second_delete_url = "https://panel-host.example/api/delete_playlist.php";
}
