package de.eltarix.coreapk;

/**
 * Class to initialize the JNI library
 * Call in Service or Activity always before any others
 */
@SuppressWarnings("JniMissingFunction")
public class LibInit
{

    public enum Packages
    {
        GNSSCommander
    }

    private static native void jniSetPackage(String packageName);

    static public void initialize(Packages prod)
    {
        // Must run before any native method of this package is called, or those calls fail to
        // link.
        System.loadLibrary("PbcCoreApk-1.3.6.2");

        // The enum constant's name is the string handed to the native side.
        jniSetPackage(prod.toString());
    }
}
