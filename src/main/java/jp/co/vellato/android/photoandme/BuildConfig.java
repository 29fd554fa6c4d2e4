package jp.co.vellato.android.photoandme;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
