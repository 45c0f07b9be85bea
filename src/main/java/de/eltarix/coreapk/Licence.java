package de.eltarix.coreapk;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

/**
 * JNI-class to read out the machine-ID of an android device
 * and methods to handle the data communication
 * with the sign-up/free-trial server
 */
public class Licence extends JniBase
{

    public static final int APP_GNSS_COMMANDER = 1;

    /**
     * Static, so one result is shared by every Licence object; it starts unlicensed until a check
     * succeeds.
     */
    private static boolean m_IsUnlicenced = true;

    public static boolean isUnlicenced()
    {
        return m_IsUnlicenced;
    }

    private ContentResolver m_Resolver;


    /**
     * @param resolver - content resolver used to read the Android ID
     */
    public Licence(ContentResolver resolver)
    {
        m_Resolver = resolver;
    }


    @Override
    protected long implCreateJNI()
    {
        return jniCreate();
    }


    @Override
    protected long implCloneJNI()
    {
        // Returning 0 makes cloneJNI leave this object with no native instance.
        return 0;   // cloning no needed
    }


    @Override
    protected void implDestroyJNI(long addr)
    {
        jniDestroy(addr);
    }


    /**
     * Generates the machine-ID from the device
     * @return hex-digits (upper-case) divided
     *         into four groups by hyphen
     */
    @SuppressLint("HardwareIds")
    public final String readMachineId()
    {
        // Used unchanged when the Android ID is null or reading it throws.
        String prefix = "12345678-BAADBEEF-";
        try
        {
            String id = Settings.Secure.getString(m_Resolver, Settings.Secure.ANDROID_ID);
            if (id != null)
            {
                // Pads short IDs to at least 16 characters so both substrings below are valid;
                // longer IDs keep their extra characters in the second group.
                while (id.length() < 16)
                {
                    id += "9";
                }
                // For example a 16-character ID gives its first 8 characters, a hyphen, the other
                // 8 and a trailing hyphen.
                prefix = id.substring(0, 8) + '-' + id.substring(8) + '-';
            }
        }
        catch (Exception e)
        {
            TraceLogger.logDebugMsg("Licence.java", "sg-rmac", e.toString());
        }

        String suffix;
        try
        {
            String s = Build.SERIAL;
            // When no serial is available, manufacturer plus model stands in, with fixed text for
            // any empty part.
            if (TextUtils.isEmpty(s) || "unknown".equals(s))
            {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                s = (TextUtils.isEmpty(manufacturer) ? "BEEF" : manufacturer)
                        + (TextUtils.isEmpty(model) ? "BAAD" : model);
            }
            // toHexString of a negative hash already has 8 digits; a short positive one is padded
            // on the right, so 0x1a2b becomes "1a2bCCCC".
            String hash = Integer.toHexString(s.hashCode());
            while (hash.length() < 8)
            {
                hash += "C";
            }
            suffix = hash + '-';
            String hardware = Build.HARDWARE;
            if (!TextUtils.isEmpty(hardware))
            {
                hash = Integer.toHexString(hardware.hashCode());
                while (hash.length() < 8)
                {
                    // Padding with "D" here and "C" above keeps the two groups distinguishable in
                    // form.
                    hash += "D";
                }
                suffix += hash;
            }
            else
            {
                suffix += "87654321";
            }
        }
        catch (Exception e)
        {
            TraceLogger.logDebugMsg("Licence.java", "sg-rmac", e.toString());
            // Any failure while building the suffix replaces both of its groups, not just the part
            // that failed.
            suffix = "BEEFBAAD-87654321";
        }

        // Upper-casing is applied to the whole result, including the Android ID digits.
        return (prefix + suffix).toUpperCase();
    }


    /**
     * Read out the operation system
     * @return String with system information about the operating system
     */
    public static String readOpSystem()
    {
        String str;
        str  = System.getProperty("os.name") + '#';
        str += System.getProperty("os.arch") + '#';
        str += System.getProperty("os.version") + '#';
        str += Build.MODEL + '#';
        str += "Android-Ver " + Build.VERSION.RELEASE + '#';
        // Fields are joined by '#', with one trailing '#' after the last; a missing property shows
        // as "null".
        return str;
    }


    /**
     * @param appId - application Id
     * @param subId - sub-ID for POI downloads
     * @param email - E-mail address for sign up
     * @return true if licensed
     */
    public boolean checkLicence(int appId, int subId,
                                String email, String daysLeft, String daysLeftErr,
                                String trialDaysLeft, String trialDaysLeftMD5,String serviceDlCount)
    {
        TraceLogger.logDebugMsg("Licence.java", "sg-cl",
               String.format(Locale.US,"%d:%d", appId, subId));

        if (0 == m_PtrNative)
        {
            // The native instance is created on first use; the check-style methods rely on it
            // already existing.
            createJNI();
        }
        // Updates the shared static flag for every Licence object, not just this one.
        m_IsUnlicenced = !jniCheckLicence(m_PtrNative, appId, subId,
                                          email, daysLeft, daysLeftErr,
                                          trialDaysLeft, trialDaysLeftMD5, serviceDlCount);

        return !m_IsUnlicenced;
    }


    public boolean checkLicenceResponse()
    {
        // Uses the current pointer without creating one, so call only after a request method has
        // created the native instance.
        return jniCheckLicenceResponse(m_PtrNative);
    }


    /**
     * make sure tha native instance is created
     * @param appId - application ID
     * @param subId - additional subId (e.g. for POI downloads)
     */
    public boolean sendCheckFreeTrial(int appId, int subId)
    {
        TraceLogger.logDebugMsg("Licence.java", "sg-cftr",
                String.format(Locale.US,"app=%d - %d", appId, subId));
        if (0 == m_PtrNative)
        {
            createJNI();
        }
        // The final false flag and the "Vx" placeholder in place of an e-mail distinguish this
        // check call from sendFreeTrialRequest.
        return jniSendFreeTrialRequest(m_PtrNative, appId, subId, "Vx", false);
    }


    /**
     * make sure tha native instance is created
     * @param appId - application ID
     * @param subId - additional subId (e.g. for POI downloads)
     */
    public boolean sendCheckSignUp(int appId, int subId,
                                   String email, String daysLeft, String daysLeftErr,
                                   String trialDaysLeft)
    {
        TraceLogger.logDebugMsg("Licence.java", "sg-csgu",
                String.format(Locale.US,"app=%d - %d", appId, subId));
        if (0 == m_PtrNative)
        {
            createJNI();
        }
        return jniSendSignUpRequest(m_PtrNative, appId, subId, "Vx",
                                    email, daysLeft, daysLeftErr, trialDaysLeft, false);
    }


    /**
     * Network functions
     * make sure tha native instance is created
     * @param email - E-mail address for sign up
     * @param appId - application ID
     * @param subId - additional subId (e.g. for POI downloads)
     */
    public boolean sendFreeTrialRequest(int appId, int subId, String email)
    {
        TraceLogger.logDebugMsg("Licence.java", "sg-sftr",
                String.format(Locale.US,"app=%d - %d:%s", appId, subId, email));
        if (0 == m_PtrNative)
        {
            createJNI();
        }
        return jniSendFreeTrialRequest(m_PtrNative, appId, subId, email, true);
    }


    /**
     * make sure tha native instance is created
     * @param email - E-mail address for sign up
     * @param appId - application ID
     * @param subId - additional subId (e.g. for POI downloads)
     */
    public boolean sendSignUpRequest(int appId, int subId, String email,
                                     String daysLeft, String errIntern,
                                     String trialDaysLeft, String trialDaysLeftMD5)
    {
        TraceLogger.logDebugMsg("Licence.java", "sg-sgur",
                String.format(Locale.US,"app=%d - %d:%s", appId, subId, email));
        if (0 == m_PtrNative)
        {
            createJNI();
        }
        return jniSendSignUpRequest(m_PtrNative, appId, subId, email,
                                    daysLeft, errIntern, trialDaysLeft, trialDaysLeftMD5, true);
    }


    public short getFreeTrialDaysLeft()
    {
        return jniFreeTrialRespDaysLeft(m_PtrNative);
    }


    public boolean checkFreeTrialResponse()
    {
        boolean success = jniCheckFreeTrialResponse(m_PtrNative);
        // Stays unlicensed on a failed response or when no trial days remain, even though success
        // is returned unchanged.
        m_IsUnlicenced = !success || ( 0 >= jniFreeTrialRespDaysLeft(m_PtrNative));
        return success;
    }


    public String signUpResponseGetKey1()
    {
        // These getters, like the other response readers, need a native instance created by a
        // previous request.
        return jniSingUpRespGetKey1(m_PtrNative);
    }


    public String signUpResponseGetKey2()
    {
        return jniSingUpRespGetKey2(m_PtrNative);
    }


    public String signUpResponseGetKey3()
    {
        return jniSingUpRespGetKey3(m_PtrNative);
    }


    public boolean signUpResponseIsSignedUp()
    {
        return jniSingUpRespIsSignedUp(m_PtrNative);
    }


    public boolean signUpResponseIsLicValid()
    {
        return jniSingUpRespIsLicValid(m_PtrNative);
    }


    /**
     * Every JNI function is defined with the first parameter nativeAddr.
     * It is created previously with jniCreate() and freed via jniDestroy().
     */
    private native long    jniCreate();
    private native void    jniDestroy        (long nativeAddr);

    private native boolean jniCheckLicence(long nativeAddr, int appId, int subId,
                                           String email, String daysLeft, String daysLeftErr,
                                           String trialDaysLeft, String trialDaysLeftMD5, String serviceDlCount);
    private native boolean jniCheckLicenceResponse(long nativeAddr);

    private native boolean jniSendFreeTrialRequest(long nativeAddr, int appId, int subId, String email, boolean sendRequest);
    private native boolean jniSendSignUpRequest(long nativeAddr, int appId, int subId,
                                                String email, String daysLeft, String errIntern,
                                                String trialDaysLeft, String trialDaysLeftMD5, boolean sendRequest);

    private native short   jniFreeTrialRespDaysLeft(long nativeAddr);
    private native boolean jniCheckFreeTrialResponse(long nativeAddr);

    private native String  jniSingUpRespGetKey1(long nativeAddr);
    private native String  jniSingUpRespGetKey2(long nativeAddr);
    private native String  jniSingUpRespGetKey3(long nativeAddr);
    private native boolean jniSingUpRespIsSignedUp(long nativeAddr);
    private native boolean jniSingUpRespIsLicValid(long nativeAddr);
}
