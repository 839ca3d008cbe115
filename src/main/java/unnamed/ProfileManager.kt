/*
 * Keeps an in-memory sorted set of VPN profiles, backed by one encrypted file per profile uuid in
 * the configs directory. registerProfile maps type names to profile classes, and parseProfile and
 * createProfile then build profiles by reflection. loadProfile reads the file header, the random
 * init bytes and the payload, decrypts them through CertUtils, parses the XML, and rewrites
 * older-engine files in the current format. saveProfile runs the reverse path and replaces the
 * matching entry in the set. The set and profileCache are changed only while holding the lock on
 * profiles; each change clears the cache and notifies listeners. ProfileQueries and the comparator
 * work on the object given to setInstance, so it must be set before any query or sorted insert.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import it.valrevan.certutils.CertUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Random
import java.util.TreeSet
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import unnamed.VpnApplication.VpnAppCompanion.runOnMainThread
import unnamed.VpnSettings.getConfigsDir
import unnamed.VpnSettings.getDeviceIdHashPrimary
import unnamed.VpnSettings.setDoNotUseKeyStore

class ProfileManager(@JvmField val context: Context) {
    /**
     * The same map serves XML root element names in parseProfile and type strings in
     * createProfile. Registering a name again replaces its class.
     */
    private val nameToClass = HashMap<String, Class<out VpnProfile2>>()
    private val profileToActivity = HashMap<Class<out VpnProfile2>, Class<out Activity>>()
    val profileToService = HashMap<Class<out VpnProfile2>, Class<out ProxyService>>()
    /**
     * Sorted by ProfileComparator. Changing a member's preferred flag, usage time or name in place
     * leaves the set out of order until that member is removed and re-added.
     */
    @JvmField val profiles = TreeSet(ProfileComparator)
    /**
     * A lazily built snapshot of profiles. It is cleared to null on every change to the set.
     */
    @JvmField var profileCache: ArrayList<VpnProfile2>? = null
    private val listeners = HashSet<ProfileListener>()
    /**
     * Read once from settings here. compare reads it through the instance on every comparison.
     */
    private var sortMode: SortMode? = VpnSettings.getSortMode(context)

    fun getActivityClass(profile: VpnProfile2): Class<out Activity> {
        return profileToActivity[profile.javaClass] ?: throw NullPointerException()
    }

    fun loadProfile(uuid: String): VpnProfile2? {
        var fis: FileInputStream? = null
        try {
            val file = getConfigFile(uuid)
            fis = FileInputStream(file)
            // Header layout: a 4-byte magic, then the engine id, then a stored store type, both as
            // big-endian ints, for 12 bytes in all.
            val header = ByteBuffer.allocate(12)
            fis.channel.read(header)
            header.flip()
            val magic = ByteArray(magics[0].length)
            header.get(magic)
            // Any of the four magics is accepted, but saveProfile writes only the first one.
            if (!magics.contains(String(magic))) {
                return null
            }
            val engineId = header.int
            val authTag = header.int
            // Engines above 2 read 16 init bytes, matching the 16 random bytes that saveProfile
            // writes; earlier engines read 8.
            val initHashLen = if (engineId > 2) 16 else 8
            val initHash = ByteArray(initHashLen)
            fis.read(initHash)
            // Payload length is the file size minus the header and the init bytes; for example, a
            // 1000-byte engine 4 file gives 1000 - 12 - 16 = 972 bytes.
            var data = ByteArray(fis.channel.size().toInt() - header.capacity() - initHash.size)
            fis.read(data)
            fis.close()
            // Engine 1 derives its key from the init bytes and the primary device id hash. data is
            // not reassigned here, so parsing uses the array as decryptCtr leaves it.
            if (engineId == 1) {
                val key = CertUtils.sha256(initHash, getDeviceIdHashPrimary(context))
                CertUtils.decryptCtr(key, initHash, CertUtils.sha256(key, uuid.toByteArray()), data)
            } else {
                // Engine 2 always uses store type 2; later engines use the type stored in the
                // header.
                val storeType = if (engineId == 2) 2 else authTag
                var unpacked = CertUtils.decrypt(context, engineId, storeType, initHash, data)
                // For engines 2 and 3, a result that does not start with "<?xml" is decrypted
                // again with store type 0. A result shorter than 5 bytes throws here and ends in
                // the null return.
                if (engineId <= 3 && unpacked != null && String(unpacked, 0, 5) != "<?xml") {
                    unpacked = CertUtils.decrypt(context, engineId, 0, initHash, data)
                }
                data = unpacked ?: throw RuntimeException()
            }
            val profileInput = ByteArrayInputStream(data)
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false)
            parser.setInput(profileInput, null)
            parser.nextTag()
            val profile = helpers.parseProfile(parser)
            // A file from any engine other than 4 is rewritten by saveProfile in the engine 4
            // format, which also adds the profile to the set and notifies listeners. Engine 4
            // files are only returned, not added to the set.
            if (engineId != 4) {
                saveProfile(profile)
            }
            // Set after any rewrite, so the time comes from the file as it now stands.
            profile.connectTimestamp = file.lastModified()
            return profile
        } catch (e: Exception) {
            return null
        } finally {
            runCatching { fis?.close() }
        }

    }

    fun registerProfile(name: String, profileClass: Class<out VpnProfile2>,
                        activityClass: Class<out Activity>, serviceClass: Class<out ProxyService>) {
        nameToClass[name] = profileClass
        profileToActivity[profileClass] = activityClass
        profileToService[profileClass] = serviceClass
    }

    /**
     * Each listener gets one onProfilesChanged call posted to the main thread. The listener set is
     * locked only while posting, not while the callbacks run.
     */
    fun notifyListeners(profile: VpnProfile2?, reason: Int) {
        synchronized(listeners) {
            for (l in listeners) {
                runOnMainThread(Runnable {
                    l.onProfilesChanged()
                })
            }
        }
    }

    fun saveProfile(profile: VpnProfile2) {
        var fos: FileOutputStream? = null
        try {
            val buffer = ByteArrayOutputStream()
            val serializer = XmlPullParserFactory.newInstance().newSerializer()
            serializer.setOutput(buffer, "utf-8")
            serializer.startDocument("utf-8", true)
            profile.writeXml(serializer)
            serializer.endDocument()
            // Fresh random init bytes are drawn on every save, so the same profile is encrypted
            // differently each time.
            val hash = ByteArray(16)
            Random().nextBytes(hash)
            // Store type 6 is tried when CertUtils.isKeyStoreUsable allows it. Type 2 is the fallback, and
            // setDoNotUseKeyStore is reached only after type 6 failed and type 2 succeeded.
            var storeType = if (CertUtils.isKeyStoreUsable(context)) 6 else 2
            var encrypted = CertUtils.encrypt(context, storeType, hash, buffer.toByteArray())
            if (encrypted == null) {
                // fall back to store type 2 and remember not to use the preferred one again
                if ((storeType and 4) == 4) {
                    encrypted = CertUtils.encrypt(context, 2, hash, buffer.toByteArray())
                    storeType = 2
                }
                if (encrypted == null) {
                    throw RuntimeException()
                }
                setDoNotUseKeyStore(context, true)
            }
            // The header always carries the first magic, engine 4 and the store type actually
            // used, so loadProfile hands that same type back to decrypt.
            val header = ByteBuffer.allocate(12)
            val file = getConfigFile(profile.uuid)
            fos = FileOutputStream(file)
            header.put(magics[0].toByteArray())
            header.putInt(4)
            header.putInt(storeType)
            header.flip()
            fos.channel.write(header)
            fos.write(hash)
            fos.write(encrypted)
            fos.flush()
            fos.close()
            profile.connectTimestamp = file.lastModified()
            var reason = Reason.ADDED
            var saved = profile
            // Matching uses equals over the whole set. If an equal but different object is found,
            // that object takes the new values through copyFrom and is kept. It is removed and
            // added back so the set sorts it under its new values.
            synchronized(profiles) {
                val it = profiles.iterator()
                while (it.hasNext()) {
                    val candidate = it.next()
                    if (candidate == saved) {
                        if (candidate !== saved) {
                            candidate.copyFrom(saved, false)
                            saved = candidate
                        }
                        it.remove()
                        reason = Reason.UPDATED
                        break
                    }
                }
                profileCache = null
                profiles.add(saved)
            }
            notifyListeners(saved, reason)
        } catch (e: Exception) {
        } finally {
            runCatching { fos?.close() }
        }
    }

    fun deleteProfile(profile: VpnProfile2) {
        // The file is deleted even when the profile is not in the set. Listeners are told only
        // when the set really lost an entry, which TreeSet.remove finds through compare.
        getConfigFile(profile.uuid).delete()
        val removed: Boolean
        synchronized(profiles) {
            removed = profiles.remove(profile)
            profileCache = null
        }

        if (removed) notifyListeners(profile, Reason.REMOVED)
    }

    /**
     * The directory is created if needed and the file is named after the uuid with a .cfg suffix.
     */
    private fun getConfigFile(uuid: String): File {
        val dir = getConfigsDir(context)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir, "$uuid.cfg")
    }

    fun interface ProfileListener {
        fun onProfilesChanged()
    }

    /**
     * Codes passed to notifyListeners to tell what kind of change happened.
     */
    object Reason {
        const val ADDED = 1
        const val REMOVED = 2
        const val UPDATED = 3
        const val RESORTED = 4
        private val VALUES = intArrayOf(ADDED, REMOVED, UPDATED, RESORTED)
    }

    enum class SortMode {
        SORT_BY_NAME,
        SORT_BY_USAGE
    }

    object ProfileQueries {
        @JvmStatic
        fun compare(lhs: VpnProfile2, rhs: VpnProfile2): Int {
            if (lhs.isPreferred && !rhs.isPreferred) {
                return -1
            }
            if (!lhs.isPreferred && rhs.isPreferred) {
                return 1
            }
            if (instance!!.sortMode == SortMode.SORT_BY_USAGE) {
                if (lhs.usageTimestamp > rhs.usageTimestamp) {
                    return -1
                } else if (lhs.usageTimestamp < rhs.usageTimestamp) {
                    return 1
                }
            }
            val cmp = lhs.uuid.compareTo(rhs.uuid)
            if (cmp == 0) {
                return cmp
            }
            val nameCmp = lhs.name.compareTo(rhs.name)
            if (nameCmp == 0) {
                return cmp
            }
            return nameCmp
        }

        @JvmStatic
        fun getProfileList(): List<VpnProfile2> {
            val m = instance!!
            synchronized(m.profiles) {
                if (m.profileCache == null) {
                    m.profileCache = ArrayList(m.profiles)
                }
                return m.profileCache!!
            }
        }

        @JvmStatic
        fun findProfilesMatching(networks: List<WifiNetwork?>?): Set<VpnProfile2> {
            val m = instance!!
            val result = HashSet<VpnProfile2>()
            synchronized(m.profiles) {
                for (p in m.profiles) {
                    if (p.matchesSsids(networks)) {
                        result.add(p)
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun findProfileFor(ssid: WifiNetwork?): VpnProfile2? {
            val profiles = findProfilesMatching(listOf(ssid))
            return if (profiles.isNotEmpty()) profiles.iterator().next() else null
        }

        @JvmStatic
        @Throws(ProfileCreateException::class)
        fun createProfile(profileType: String?): VpnProfile2 {
            val m = instance!!
            try {
                val cls = m.nameToClass[profileType]
                val constructor = cls?.getConstructor()
                val profile = constructor?.newInstance()
                return profile ?: throw NullPointerException()
            } catch (e: Exception) {
                throw ProfileCreateException()
            }
        }

        @JvmStatic
        @Throws(IOException::class, ProfileCreateException::class)
        fun parseProfile(parser: XmlPullParser): VpnProfile2 {
            val m = instance!!
            val cls = m.nameToClass[parser.name] ?: throw IOException("Bad format")
            return try {
                val constructor = cls.getConstructor(XmlPullParser::class.java)
                val profile = constructor.newInstance(parser)
                profile ?: throw NullPointerException()
            } catch (e: Exception) {
                throw ProfileCreateException()
            }
        }

        @JvmStatic
        fun setSortMode(value: SortMode?) {
            val m = instance!!
            if (m.sortMode != value) {
                m.sortMode = value
                synchronized(m.profiles) {
                    m.profileCache = null
                    val list = ArrayList(m.profiles)
                    m.profiles.clear()
                    m.profiles.addAll(list)
                }
                notifyChanged(m, Reason.RESORTED)
            }
        }

        @JvmStatic
        fun count(): Int {
            val m = instance!!
            synchronized(m.profiles) {
                return m.profiles.size
            }
        }

        @JvmStatic
        fun findByUuid(uuid: String?): VpnProfile2? {
            val m = instance!!
            synchronized(m.profiles) {
                return m.profiles.firstOrNull() {it.uuid == uuid}
            }
        }

        @JvmStatic
        fun findFirstActive(): VpnProfile2? {
            val m = instance!!
            synchronized(m.profiles) {
                return m.profiles.firstOrNull() {it.isEnabled == true}
            }
        }

        @JvmStatic
        fun findFirstVisible(): VpnProfile2? {
            val m = instance!!
            synchronized(m.profiles) {
                return m.profiles.firstOrNull() {it.isVisible == true && it.isDisabled != true}
            }
        }

        @JvmStatic
        fun findFirstPinned(): VpnProfile2? {
            val m = instance!!
            synchronized(m.profiles) {
                return m.profiles.firstOrNull(){it.isGlobal == true && it.isDisabled != true}
            }
        }

        @JvmStatic
        fun hasEnabledProfiles(): Boolean {
            val m = instance!!
            synchronized(m.profiles) {
                for (p in m.profiles) {
                    if (p.isDisabled != true && (p.isVisible == true || p.isGlobal == true || p.isSsidEnabled == true)) {
                        return true
                    }
                }
                return false
            }
        }

        @JvmStatic
        fun listSelectable(): List<VpnProfile2> {
            val list = arrayListOf<VpnProfile2>()
            val m = instance!!
            synchronized(m.profiles) {
                for (p in m.profiles) {
                    if (!p.isSelectable() || p.isDisabled == true)
                        continue

                    list.add(p)
                }
                return list
            }
        }

        @JvmStatic
        fun listFavorites(): List<VpnProfile2> {
            val list = arrayListOf<VpnProfile2>()
            val m = instance!!
            synchronized(m.profiles) {
                for (p in m.profiles) {
                    if (p.isFavorite == true)
                        list.add(p)

                }
                return list
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ProfileManager? = null
        @JvmField val helpers = ProfileQueries
        private var initialized = false
        /**
         * saveProfile writes only the first entry; loadProfile accepts any of them.
         */
        private val magics = arrayListOf("vpnc", "ovpn", "sstp", "opnc")

        @JvmStatic
        fun getInstance(): ProfileManager? {
            return instance
        }
        @JvmStatic
        fun setInstance(value: ProfileManager?) {
            instance = value
        }

        @JvmStatic
        fun notifyChanged(manager: ProfileManager, reason: Int) {
            manager.notifyListeners(null, reason)
        }

        @JvmStatic
        fun setProfileCache(manager: ProfileManager, value: ArrayList<VpnProfile2>?) {
            manager.profileCache = value
        }

        @JvmStatic
        fun setSortMode(manager: ProfileManager, value: SortMode?) {
            manager.sortMode = value
        }

        @JvmStatic
        fun getListeners(manager: ProfileManager): HashSet<ProfileListener> {
            return manager.listeners
        }

        @JvmStatic
        fun getNameToClass(manager: ProfileManager): HashMap<String, Class<out VpnProfile2>> {
            return manager.nameToClass
        }

        @JvmStatic
        fun getProfileCache(manager: ProfileManager): ArrayList<VpnProfile2>? {
            return manager.profileCache
        }

        @JvmStatic
        fun getSortMode(manager: ProfileManager): SortMode? {
            return manager.sortMode
        }

        @JvmStatic
        fun getProfileSet(manager: ProfileManager): TreeSet<VpnProfile2> {
            return manager.profiles
        }

        @JvmStatic
        val isInitialized: Boolean
            get() = initialized

        @JvmStatic
        fun markInitialized() {
            initialized = true
        }

        @JvmStatic
        fun getProfile(name: String): VpnProfile2? {
            return helpers.findByUuid(name)
        }

        @JvmStatic
        val profiles: List<VpnProfile2>
            get() = helpers.getProfileList()
    }
}
