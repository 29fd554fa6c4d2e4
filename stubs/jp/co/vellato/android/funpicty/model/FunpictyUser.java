/*
 * Stand-in for the posting service's signed-in user: no one is ever signed in.
 */
package jp.co.vellato.android.funpicty.model;

public class FunpictyUser {
    public static FunpictyUser getCurrentUser() {
        return null;
    }

    public boolean isLoginedUser() {
        return false;
    }
}
