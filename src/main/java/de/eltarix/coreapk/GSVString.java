/*
 * Holds the satellites-in-view data of GSV sentences: message counters, satellite counts, a
 * completeness flag and one SatData entry per satellite. The data comes either from the native
 * parser through m_PtrNative or from Android's GpsStatus or GnssStatus via the two createInternal
 * factories, which fill the Java fields and mark them extracted and complete. Getters read the
 * Java fields when m_AllExtracted is set and the native object otherwise. On the native path,
 * getSatelliteInfos builds a new list on each call and sorts it with SortByUsedSysPRN.
 * SatData.getUniqueId gives each satellite an int key that combines its system and PRN.
 */
package de.eltarix.coreapk;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class GSVString extends NMEAString
{
    private byte m_Messages = 0;
    private byte m_MessageNr = 0;
    private byte m_SatsInView = 0;
    private byte m_SatsInUse = 0;
    private boolean m_IsComplete = false;
    private ArrayList<SatData> m_SatDataList = null;

    /**
     * Declaration order matters. getUniqueId uses the ordinal as the thousands part of the ID,
     * SortByUsedSysPRN orders systems by it, and the native system codes 1–7 match these ordinals.
     * Inserting or reordering constants changes all three.
     */
    public enum SATSYSTEM
    {
        SYS_UNKNOWN,
        SYS_GPS,
        SYS_GLONASS,
        SYS_SBAS,
        SYS_GALILEO,
        SYS_BEIDOU,
        SYS_QZSS,
        SYS_IRNSS
    };

    // Sort by in use, satellite system and PRN
    private class SortByUsedSysPRN implements Comparator<SatData>
    {
        /**
         * Used satellites come first, then systems in SATSYSTEM order, then ascending PRN. For
         * example, a used GLONASS 70 sorts before an unused GPS 3, and GPS 3 sorts before GPS 12.
         */
        public int compare(SatData a, SatData b)
        {
            if (a.m_InUse && !b.m_InUse)
            {
                return -1;
            }
            if (!a.m_InUse && b.m_InUse)
            {
                return 1;
            }

            int cmp = a.m_SatSystem.compareTo(b.m_SatSystem);
            if (cmp < 0)
            {
                return -1;
            }
            else if (cmp > 0)
            {
                return 1;
            }

            if (a.m_SatPRN < b.m_SatPRN)
            {
                return -1;
            }
            if (a.m_SatPRN > b.m_SatPRN)
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * On the native path an empty instance is filled by jniGetSatInfo, and m_SatSystem is set
     * afterwards in Java from the code that call returns.
     */
    public class SatData
    {
        public short m_SatPRN = 0;
        public short m_Elevation = 0;
        public short m_Azimuth = 0;
        public short m_Strength = 0;
        public boolean m_InUse = false;
        public SATSYSTEM m_SatSystem = SATSYSTEM.SYS_UNKNOWN;
        public String m_SysTalker = null;

        SatData()
        {
        }

        SatData(short satPRN, short elevation, short azimuth, short strength, boolean inUse, SATSYSTEM satSystem, String satSysTalker)
        {
            m_SatPRN = satPRN;
            m_Elevation = elevation;
            m_Azimuth = azimuth;
            m_Strength = strength;
            m_InUse = inUse;
            m_SatSystem = satSystem;
            m_SysTalker = satSysTalker;
        }

        /**
         * For a known system the ID is ordinal × 1000 + PRN: GPS (ordinal 1) with PRN 5 gives
         * 1005, and Galileo (ordinal 4) with PRN 12 gives 4012.
         */
        public int getUniqueId()
        {
            if(SATSYSTEM.SYS_UNKNOWN == m_SatSystem)
            {
                //Unknown system: build the ID from the PRN and, if present, the talker ID
                if(TextUtils.isEmpty(m_SysTalker))
                {
                    //No talker ID, so take the PRN per se
                    return (int)m_SatPRN;
                }
                else
                {
                    // Entries built by addSatData carry an empty talker and never reach this
                    // branch.
                    int satId = m_SatPRN;
                    satId += m_SysTalker.hashCode();

                    //Add a big offset to keep apart from the system-based IDs
                    satId += 20000;
                    return satId;
                }
            }
            else
            {
                //When the type of satellite system is known, just take the enum-index
                //and use it as thousands of the satellite ID
                return m_SatSystem.ordinal() * 1000 + m_SatPRN;
            }
        }
    }

    /**
     * Always passes an empty talker, so unknown-system entries from the createInternal factories
     * get their bare PRN as ID.
     */
    private void addSatData(short satPRN, short elevation, short azimuth, short strength, boolean isInUse, SATSYSTEM satSys)
    {
        m_SatDataList.add(new SatData(satPRN, elevation, azimuth, strength, isInUse, satSys, ""));
    }

    static GSVString createInternal(GpsStatus satStatus)
    {
        GSVString gsvString = null;

        // Returns null for a null status. Otherwise it returns a complete object whose counts
        // tally every listed satellite, used or not.
        if(null != satStatus)
        {
            gsvString = new GSVString();
            gsvString.m_AllExtracted = true;
            gsvString.m_IsComplete = true;
            gsvString.m_SatDataList = new ArrayList<>();

            for(GpsSatellite sat : satStatus.getSatellites())
            {
                // Float values are cast to short, which drops any fraction: an elevation of 45.7
                // becomes 45.
                short satPRN = (short)sat.getPrn();
                short elevation = (short)sat.getElevation();
                short azimuth = (short)sat.getAzimuth();
                short strength = (short)sat.getSnr();
                boolean isUsed = sat.usedInFix();

                // The system is inferred from PRN ranges only. PRN 70 gives GLONASS and PRN 210
                // gives BeiDou; a PRN outside every range, such as 100, stays SYS_UNKNOWN.
                SATSYSTEM satSys = SATSYSTEM.SYS_UNKNOWN;
                if(satPRN >= 1 && satPRN <= 32)
                {
                    satSys = SATSYSTEM.SYS_GPS;
                }
                else if(satPRN >= 33 && satPRN <= 64)
                {
                    satSys = SATSYSTEM.SYS_SBAS;
                }
                else if(satPRN >= 65 && satPRN <= 96)
                {
                    satSys = SATSYSTEM.SYS_GLONASS;
                }
                else if(satPRN >= 193 && satPRN <= 200)
                {
                    satSys = SATSYSTEM.SYS_QZSS;
                }
                else if(satPRN >= 201 && satPRN <= 235)
                {
                    satSys = SATSYSTEM.SYS_BEIDOU;
                }
                else if(satPRN >= 301 && satPRN <= 330)
                {
                    satSys = SATSYSTEM.SYS_GALILEO;
                }

                gsvString.addSatData(satPRN, elevation, azimuth, strength, isUsed, satSys);

                if(isUsed)
                {
                    gsvString.m_SatsInUse++;
                }

                gsvString.m_SatsInView++;
            }
        }

        return gsvString;
    }

    @TargetApi(Build.VERSION_CODES.N)
    static GSVString createInternal(GnssStatus satStatus)
    {
        GSVString gsvString = null;

        // Below API level 24 (Build.VERSION_CODES.N) this returns null even for a non-null status,
        // since GnssStatus exists only from that level on.
        if(null != satStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            int satCount = satStatus.getSatelliteCount();

            gsvString = new GSVString();
            gsvString.m_AllExtracted = true;
            gsvString.m_IsComplete = true;
            gsvString.m_SatDataList = new ArrayList<>(satCount);

            for(int satIdx = 0; satIdx < satCount; ++satIdx)
            {
                boolean isUsed = satStatus.usedInFix(satIdx);
                short elevation = (short)satStatus.getElevationDegrees(satIdx);
                short azimuth = (short)satStatus.getAzimuthDegrees(satIdx);
                // getSvid is numbered per system, so the same value can occur in several systems;
                // getUniqueId keeps known systems apart through the ordinal.
                short satPRN = (short)satStatus.getSvid(satIdx);
                short strength = (short)satStatus.getCn0DbHz(satIdx);

                int satType = satStatus.getConstellationType(satIdx);
                // Any constellation type not listed here maps to SYS_UNKNOWN.
                SATSYSTEM satSys = (GnssStatus.CONSTELLATION_GPS == satType) ? (SATSYSTEM.SYS_GPS) :
                        (GnssStatus.CONSTELLATION_SBAS == satType) ? (SATSYSTEM.SYS_SBAS) :
                        (GnssStatus.CONSTELLATION_GLONASS == satType) ? (SATSYSTEM.SYS_GLONASS) :
                        (GnssStatus.CONSTELLATION_QZSS == satType) ? (SATSYSTEM.SYS_QZSS) :
                        (GnssStatus.CONSTELLATION_BEIDOU == satType) ? (SATSYSTEM.SYS_BEIDOU) :
                        (GnssStatus.CONSTELLATION_GALILEO == satType) ? (SATSYSTEM.SYS_GALILEO) :
                                SATSYSTEM.SYS_UNKNOWN;

                gsvString.addSatData(satPRN, elevation, azimuth, strength, isUsed, satSys);

                if(isUsed)
                {
                    gsvString.m_SatsInUse++;
                }

                gsvString.m_SatsInView++;
            }
        }

        return gsvString;
    }

    public GSVString clonePJO()
    {
        GSVString gsvString = new GSVString();
        // Values are copied only from an attached native object, and they are read before
        // destroyJNI. Without a native pointer, the clone keeps its defaults, including a null
        // satellite list.
        if(0 != m_PtrNative)
        {
            gsvString.attachJNI(m_PtrNative, false);
            gsvString.extractJNI();
            gsvString.destroyJNI();
        }
        return gsvString;
    }


    @Override
    protected void extractJNI()
    {
        // Cleared first so that the getters below read native data. getSatelliteInfos therefore
        // returns a freshly built, sorted list, which becomes the stored one.
        m_AllExtracted = false;
        if(0 != m_PtrNative)
        {
            m_Messages = getMessages();
            m_MessageNr = getMessageNr();
            m_SatsInView = getSatellitesInView();
            m_SatsInUse = getSatellitesInUse();
            m_IsComplete = isComplete();
            m_SatDataList = getSatelliteInfos();

            m_AllExtracted = true;
        }
    }

    public byte getMessageNr()
    {
        if(m_AllExtracted)
        {
            return m_MessageNr;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetMessageNr(m_PtrNative);
        }
        return 0;
    }

    public byte getMessages()
    {
        if(m_AllExtracted)
        {
            return m_Messages;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetMessages(m_PtrNative);
        }
        return 0;
    }

    public short getSatInfoCount()
    {
        if(m_AllExtracted)
        {
            return (short)m_SatDataList.size();
        }
        else if(0 != m_PtrNative)
        {
            // This is the raw native count. It can exceed the size of the list from
            // getSatelliteInfos, because entries with a negative system code are dropped there.
            return jniGetSatInfoCount(m_PtrNative);
        }

        return 0;
    }

    public ArrayList<SatData> getSatelliteInfos()
    {
        // Extracted objects return the stored list itself, so changes made by the caller change
        // this object. The native path builds a new list on every call, and the method returns
        // null when there is neither.
        if(m_AllExtracted)
        {
            return m_SatDataList;
        }
        else if(0 != m_PtrNative)
        {
            ArrayList<SatData> satDataList = new ArrayList<>();

            short count = jniGetSatInfoCount(m_PtrNative);
            for(short i = 0; i < count; ++i)
            {
                SatData satData = new SatData();
                // jniGetSatInfo fills satData and returns a system code. A negative code drops the
                // entry; codes 1–7 map to the systems below, and any other code maps to
                // SYS_UNKNOWN.
                short satSystem = jniGetSatInfo(m_PtrNative, i, satData);
                if(satSystem >= 0)
                {
                    SATSYSTEM satSys = SATSYSTEM.SYS_UNKNOWN;

                    switch (satSystem)
                    {
                        case 1: satSys = SATSYSTEM.SYS_GPS; break;
                        case 2: satSys = SATSYSTEM.SYS_GLONASS; break;
                        case 3: satSys = SATSYSTEM.SYS_SBAS; break;
                        case 4: satSys = SATSYSTEM.SYS_GALILEO; break;
                        case 5: satSys = SATSYSTEM.SYS_BEIDOU; break;
                        case 6: satSys = SATSYSTEM.SYS_QZSS; break;
                        case 7: satSys = SATSYSTEM.SYS_IRNSS; break;
                        default: satSys = SATSYSTEM.SYS_UNKNOWN; break;
                    }

                    satData.m_SatSystem = satSys;
                    satDataList.add(satData);
                }
            }

            // Sorting happens only here; lists from createInternal keep the order the Android
            // status reported.
            Collections.sort(satDataList, new SortByUsedSysPRN());

            return satDataList;
        }

        return null;
    }

    public byte getSatellitesInUse()
    {
        if(m_AllExtracted)
        {
            return m_SatsInUse;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetSatsInUse(m_PtrNative);
        }
        return 0;
    }

    public byte getSatellitesInView()
    {
        if(m_AllExtracted)
        {
            return m_SatsInView;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetSatsInView(m_PtrNative);
        }
        return 0;
    }

    public boolean isComplete()
    {
        if(m_AllExtracted)
        {
            return m_IsComplete;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetIsComplete(m_PtrNative);
        }
        return false;
    }

    /////////////////////////////////////////////////
    // JNI Access
    /////////////////////////////////////////////////
    private native long jniCreate();
    private native byte jniGetMessageNr(long ptr);
    private native byte jniGetMessages(long ptr);
    private native byte jniGetSatsInUse(long ptr);
    private native byte jniGetSatsInView(long ptr);
    private native boolean jniGetIsComplete(long ptr);
    private native short jniGetSatInfoCount(long ptr);
    private native short jniGetSatInfo(long ptr, short satIdx, SatData satData);

    @Override
    protected long implCreateJNI() { return jniCreate(); }

    @Override
    public String toString()
    {
        // %d prints the byte counts as numbers, for example GSV(inView=12; inUse=8).
        return String.format(Locale.US, "GSV(inView=%d; inUse=%d)", getSatellitesInView(), getSatellitesInUse());
    }
}
