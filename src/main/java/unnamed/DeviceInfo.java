/*
 * Reads device identity, locale, firmware and mode values from system properties, trying fallback
 * keys in order. Builds a two-way key-symbol mapping from the "Mfl-Sym-Map" application property.
 * Tracks whether the memory-card root is mounted: a one-time FileSystemRegistry scan registers
 * this object as a listener, and rootChanged keeps the flag current and posts an event on each
 * change. The constructor loads the symbol map, performs the root scan and reads the DST setting.
 * MSISDN and IMEI values are cached in the inherited deviceId and deviceModel fields.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

public class DeviceInfo
        extends CommonDevice
        implements FileSystemListener
{
        /**
         * Makes sure the registry scan and the listener registration happen only once per
         * instance.
         */
        private boolean rootsQueried = false;
        private boolean hasExtMemoryCard = false;
        private boolean dstEnabled = false;
        /**
         * Parallel arrays: symbolFrom[k] and symbolTo[k] form one pair. Both stay null when the
         * property is absent.
         */
        private int[] symbolFrom = null;
        private int[] symbolTo = null;

        public DeviceInfo()
        {
                super();
                loadSymbolMap();
                // Called here so that the scan, and the listener registration, happen at
                // construction rather than on first use.
                getExtMemoryRoot();
                // Enables the one-hour DST correction in formatDate and currentTime.
                dstEnabled = Constants.trueText.equals(((MIDlet)Config.midlet).getAppProperty("umx-incorrect-dst"));
        }

        private void loadSymbolMap()
        {
                final String symMap;

                if ((symMap = ((MIDlet)Config.midlet).getAppProperty("Mfl-Sym-Map")) != null)
                {
                        final int count = symMap.length();
                        final IntVector symFrom = new IntVector(count, 5, false);
                        final IntVector symTo = new IntVector(count, 5, false);
                        final StringBuffer hex = new StringBuffer(4);
                        char next;

                        boolean expectHex, escape;

                        expectHex = escape = false;

                        for (int i = 0; i < count; i++)
                        {
                                next = symMap.charAt(i);

                                if (expectHex)
                                {
                                        hex.append(next);

                                        if (hex.length() == 4)
                                        {
                                                // Integer.valueOf throws NumberFormatException on a
                                                // non-hex digit, and that exception escapes from the
                                                // constructor.
                                                final Integer hexValue = Integer.valueOf(hex.toString(), 16);

                                                // Equal sizes mean the next value starts a new pair
                                                // as its "from"; otherwise it completes the pair as
                                                // its "to".
                                                if (symFrom.size == symTo.size)
                                                {
                                                        symFrom.append(hexValue.intValue());
                                                }
                                                else
                                                {
                                                        symTo.append(hexValue.intValue());
                                                }

                                                expectHex = false;
                                        }
                                }
                                else if (escape)
                                {
                                        if (next == 'u')
                                        {
                                                hex.delete(0, hex.length());
                                                expectHex = true;
                                        }
                                        else
                                        {
                                                if (next == 'n')
                                                {
                                                        next = '\n';
                                                }
                                                else if (next == 'r')
                                                {
                                                        next = '\r';
                                                }
                                                else if (next == 't')
                                                {
                                                        next = '\t';
                                                }

                                                if (symFrom.size == symTo.size)
                                                {
                                                        symFrom.append((int)next);
                                                }
                                                else
                                                {
                                                        symTo.append((int)next);
                                                }
                                        }

                                        escape = false;
                                }
                                else if (next == '\\')
                                {
                                        escape = true;
                                }
                                else
                                {
                                        if (symFrom.size == symTo.size)
                                        {
                                                symFrom.append((int)next);
                                        }
                                        else
                                        {
                                                symTo.append((int)next);
                                        }
                                }
                        }

                        symbolTo = symTo.toArray();
                        symbolFrom = symFrom.toArray();
                }
        }

        public final String getMsisdn()
        {
                return readMsisdn(false);
        }

        public String readMsisdn(boolean refresh)
        {
                // A null result is not cached as a value, so every call keeps querying "MSISDN"
                // and then "device.msisdn" until one returns a value.
                if (deviceId == null || refresh)
                {
                        deviceId = System.getProperty("MSISDN");

                        if (deviceId == null)
                        {
                                deviceId = System.getProperty("device.msisdn");
                        }
                }

                return deviceId;
        }

        public final String getImei()
        {
                return readImei(false);
        }

        public final String readImei(boolean refresh)
        {
                if (deviceModel == null || refresh)
                {
                        deviceModel = System.getProperty("IMEI");

                        if (deviceModel == null)
                        {
                                deviceModel = System.getProperty("device.imei");
                        }
                }

                // An empty IMEI, or one starting with eight zeros, is replaced by "MflRand-999"
                // followed by a random number from 0 to 1999999999. That value is then cached, so
                // later calls reuse it unless refresh is true.
                if (StringUtil.isEmpty(deviceModel) || deviceModel.startsWith("00000000"))
                {
                        // IMEI is missing or invalid, so generate random ID
                        final Random r = new Random();
                        deviceModel = new StringBuffer("MflRand-999").append(r.nextInt(2000000000)).toString();
                }

                return deviceModel;
        }

        public final String getYearLabel()
        {
                return "IMEI";
        }

        public final String getImsi()
        {
                String customIdSource;

                // Tries "IMSI", then "device.imsi", then "system.imsi"; returns null if none is
                // set.
                if ((customIdSource = System.getProperty("IMSI")) == null)
                {
                        customIdSource = System.getProperty("device.imsi");
                }

                if (customIdSource == null)
                {
                        customIdSource = System.getProperty("system.imsi");
                }

                return customIdSource;
        }

        public String getModel()
        {
                String model;

                if ((model = System.getProperty("MODEL")) == null)
                {
                        model = System.getProperty("device.model");
                }

                if (model != null)
                {
                        return model;
                }

                return null;
        }

        public final String getLanguage()
        {
                String locale;

                // Falls back to "en-US" when the platform reports no locale.
                if ((locale = System.getProperty("microedition.locale")) != null)
                {
                        return locale;
                }

                return "en-US";
        }

        public final String getFirmwareVersion()
        {
                String firmwareVersion;

                if ((firmwareVersion = System.getProperty("VERSION")) == null)
                {
                        firmwareVersion = System.getProperty("device.version");
                }

                if (firmwareVersion == null)
                {
                        firmwareVersion = "1.0";
                }

                return firmwareVersion;
        }

        public final String getManufacturer()
        {
                return "Samsung";
        }

        public final boolean is24Hour()
        {
                return false;
        }

        public final boolean isSilentMode()
        {
                String value;

                if ((value = System.getProperty("mode.silent")) != null)
                {
                        // Only a value of "on", in any letter case, counts as silent; a missing
                        // property means not silent.
                        return value.equalsIgnoreCase("on");
                }

                return false;
        }

        public final boolean isSuppressed()
        {
                return false;
        }

        public String getPhotosDir()
        {
                String path;

                // The fallback is getExtMemoryRoot(), which is null when no card is detected; the
                // first such call also triggers the root scan.
                path = AppSettings.getInstance().getPropertyOrDefault("fileconn.dir.photos", getExtMemoryRoot());
                return path;
        }

        public String getVideosDir()
        {
                String path;

                path = AppSettings.getInstance().getPropertyOrDefault("fileconn.dir.videos", getExtMemoryRoot());
                return path;
        }

        public String getMusicDir()
        {
                String path;

                path = AppSettings.getInstance().getPropertyOrDefault("fileconn.dir.music", getExtMemoryRoot());
                return path;
        }

        public final String getPrivateDir()
        {
                String privateDir;

                if ((privateDir = System.getProperty("fileconn.dir.private")) != null)
                {
                        return privateDir;
                }

                // Used when the platform gives no private directory.
                return "file:////";
        }

        public final String getExtMemoryRoot()
        {
                Log.write("SamsungCommonDevice.getExtMemoryRoot() m_fileRootsQueried=" + this.rootsQueried + ", m_hasExtMemoryCard=" + this.hasExtMemoryCard);
                final String extMemPath = getMemoryCardRoot();
                String iterFileRoot;
                Enumeration fileRoots;

                // Only the first call scans the registry. Later calls return from the flag, which
                // rootChanged updates.
                if (!this.rootsQueried)
                {
                        this.hasExtMemoryCard = false;
                        fileRoots = FileSystemRegistry.listRoots();
                        Log.write("will iterate through file path roots.");

                        while (fileRoots.hasMoreElements())
                        {
                                iterFileRoot = (String)fileRoots.nextElement();

                                if (!iterFileRoot.startsWith("file:"))
                                {
                                        iterFileRoot = new StringBuffer("file:///").append(iterFileRoot).toString();
                                }

                                if (iterFileRoot.equals(extMemPath))
                                {
                                        Log.write(iterFileRoot + "== " + extMemPath + " so m_hasExtMemoryCard = true;");
                                        this.hasExtMemoryCard = true;
                                        break;
                                }
                        }

                        // Registered even when no card was found, so that a later insertion still
                        // reaches rootChanged.
                        FileSystemRegistry.addFileSystemListener(this);
                        this.rootsQueried = true;
                }

                if (this.hasExtMemoryCard)
                {
                        return extMemPath;
                }

                return null;
        }

        public String getMemoryCardRoot()
        {
                String extMemPath;

                if ((extMemPath = System.getProperty("fileconn.dir.memorycard")) != null)
                {
                        return extMemPath;
                }

                // Used when the "fileconn.dir.memorycard" property is absent.
                return "file:///Mmc/";
        }

        public final boolean isActionOnPress()
        {
                return false;
        }

        public final boolean isOfflineMode()
        {
                String offline;

                if ((offline = System.getProperty("mode.offline")) != null)
                {
                        // As with silent mode, only "on" in any letter case means offline.
                        return offline.equalsIgnoreCase("on");
                }

                return false;
        }

        // Maps device key codes to internal key indices
        public int getStartIndex(int gameAction)
        {
                // For example, -5 gives 4 and -8 or 8 both give 8. 0 or 10 give 14, and any value
                // above 31 gives 21. Any other value, such as 5 or -9, gives -1.
                switch (gameAction)
                {
                case -8:
                case 8:
                        return 8;
                case -7:
                        return 6;
                case -6:
                        return 5;
                case -5:
                        return 4;
                case -4:
                        return 3;
                case -3:
                        return 2;
                case -2:
                        return 0;
                case -1:
                        return 1;
                case 0:
                case 10:
                        return 14;
                default:
                        if (gameAction > 31)
                        {
                                return 21;
                        }
                }

                return -1;
        }

        public final int getFieldLength(int keyCode)
        {
                // Only positive codes are lowercased; negative codes are looked up unchanged.
                if (keyCode > 0)
                {
                        keyCode = Character.toLowerCase((char)keyCode);
                }

                int retVal = keyCode;

                if (symbolTo != null)
                {
                        // This is the reverse lookup. The first match in symbolTo returns the
                        // paired symbolFrom value. With the map "a1", code '1' returns 'a'. With
                        // no match, the code is returned unchanged.
                        for (int i = 0; i < symbolTo.length; i++)
                        {
                                if (symbolTo[i] == keyCode)
                                {
                                        if (i < symbolFrom.length)
                                        {
                                                retVal = symbolFrom[i];
                                        }

                                        break;
                                }
                        }
                }

                return retVal;
        }

        public final int getEndIndex(int keyCode)
        {
                int retVal = keyCode;
                // This is the forward lookup on the lowercased character. With the map "a1", 'A'
                // returns '1'. Every code is cast to char here, so negative codes are compared as
                // large char values.
                final char ch = Character.toLowerCase((char)keyCode);

                if (symbolFrom != null)
                {
                        for (int i = 0; i < symbolFrom.length; i++)
                        {
                                if (symbolFrom[i] == ch)
                                {
                                        if (i < symbolTo.length)
                                        {
                                                retVal = symbolTo[i];
                                        }

                                        break;
                                }
                        }
                }

                return retVal;
        }

        public final void rootChanged(int flag, String fileRoot)
        {
                Log.write("FileSystemListener::rootChanged(RootAdded=" + (flag == FileSystemListener.ROOT_ADDED) + ", fileRoot=\"" + fileRoot + "\" extMemPath=\"" + getMemoryCardRoot() + "\")");
                final String extMemPath = getMemoryCardRoot();

                // Normalised the same way as in getExtMemoryRoot so the root compares equal to the card
                // path.
                if (!fileRoot.startsWith("file:"))
                {
                        fileRoot = "file:///" + fileRoot;
                }

                // Events for roots other than the card path are ignored. An added card sets the
                // flag and a removed card clears it. Either way, an event is posted.
                if (extMemPath.equals(fileRoot))
                {
                        this.hasExtMemoryCard = (flag == FileSystemListener.ROOT_ADDED);
                        notifyExtMemChanged();
                }
        }

        private void notifyExtMemChanged()
        {
                final Hashtable props = new Hashtable();
                // Event 70 carries the current presence flag as a Boolean and the card path from
                // getMemoryCardRoot.
                props.put("NotiPropExtMemCardExists", new Boolean(hasExtMemoryCard));
                props.put("NotiPropStrExtMemCardPath", getMemoryCardRoot());
                final AppEvent evt = new AppEvent(70, null, props);
                EventQueue.post(evt);
        }

        public final Date formatDate(final long dateMillis)
        {
                // Adds one hour only when the app property is enabled and the device reports that
                // DST is active; currentTime subtracts the same hour.
                if (dstEnabled && "1".equals(System.getProperty("device.dstvalue")))
                {
                        // Compensates for devices that report an incorrect time while DST is active
                        return new Date(dateMillis + (60 * 60 * 1000));
                }

                // The property is read on every call, so a DST change applies without restarting.
                return new Date(dateMillis);
        }

        public final long currentTime()
        {
                long currentTime = System.currentTimeMillis();

                // The correction is 60 * 60 * 1000 = 3600000 ms. With both conditions met, a clock
                // reading of 10:00 is returned as 09:00.
                if (dstEnabled && "1".equals(System.getProperty("device.dstvalue")))
                {
                        // Compensates for devices that report an incorrect time while DST is active
                        currentTime -= (60 * 60 * 1000);
                }

                return currentTime;
        }

        public final boolean isNetworkAvailable()
        {
                final String phoneNetwork = System.getProperty("NETWORK");
                Log.write("System prop \"NETWORK\":" + phoneNetwork);

                // Only the exact value "NOSIGNAL" means no network; a missing property counts as
                // available.
                if ("NOSIGNAL".equals(phoneNetwork))
                {
                        return false;
                }

                return true;
        }
}
