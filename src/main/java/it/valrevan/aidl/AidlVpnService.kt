/*
 * Runs a bound service through which other apps, each identified by the package name of its
 * calling UID, import, list, inspect, edit and control VPN profiles. Almost every binder call
 * stores an OperationResult under the caller's package in `results`, and the caller reads it back
 * with getActiveCount (code) and getStatus (message), so the next call from that package
 * overwrites it. Profiles are wrapped in ConnectionHandle objects cached by profile uuid in
 * `sessions`, so repeated lookups return the same handle, and ConnectionIterator hands lists of
 * these handles out. onCreate must run before onBind because onBind registers the SessionManager
 * built there, whose state listener forwards changes to the callbacks registered per package,
 * filtered by each package's VpnSettings.getExternalAppInt level.
 */
package it.valrevan.aidl

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import it.valrevan.main.MainActivity
import it.valrevan.vpnservice.VpnClientService
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver as SessionManager
import it.valrevan.vpnservice.VpnClientServiceBroadcastReceiver.Listener as SessionManagerListener
import java.io.ByteArrayInputStream
import java.util.UUID
import unnamed.CertSettings
import unnamed.CertificateSettings
import unnamed.ChoiceResources
import unnamed.ConnectionState.ConnectionStatus
import unnamed.ProfileManager.ProfileQueries
import unnamed.VpnProfile
import unnamed.VpnProfile.VpnProfileStub
import unnamed.VpnProfile2
import unnamed.VpnProfileIterator
import unnamed.VpnProfileIterator.VpnProfileIteratorStub
import unnamed.VpnService2.VpnServiceStub as VpnServiceApiStub
import unnamed.VpnServiceStatusCallback
import unnamed.VpnSettings

class AidlVpnService :
  Service() {
  private lateinit var sessionManager: SessionManager
  /**
   * One stub instance is returned from every onBind, so all clients share it and its enclosing
   * maps.
   */
  private val binder = VpnServiceStub()
  /**
   * Keyed by profile uuid, and filled only through findSession and getOrCreateSession. onUnbind
   * clears it.
   */
  private val sessions: HashMap<String, ConnectionHandle> = HashMap()
  /**
   * Holds one entry per calling package, and the most recent call wins. onUnbind does not clear
   * it.
   */
  private val results: HashMap<String, OperationResult> = HashMap()
  /**
   * Holds at most one callback per package: registering again replaces the old one, and stop
   * removes it.
   */
  private val callbacks: HashMap<String, VpnServiceStatusCallback> = HashMap()

  /**
   * Code 0 means success and codes 1 to 3 are errors. The shared companion instances are never
   * stored directly, because storeResult copies the code into a new object with its own message.
   */
  class OperationResult(
    val code: Int,
    val message: String
  ) {
    companion object {
      private val SUCCESS = OperationResult(0, "")
      private val INTERNAL_ERROR = OperationResult(1, "Internal error")
      private val PERMISSION_DENIED = OperationResult(2, "Permission denied")
      private val IMPORT_ERROR = OperationResult(3, "Import error")

      fun success(): OperationResult = SUCCESS

      fun internalError(): OperationResult = INTERNAL_ERROR

      fun permissionDenied(): OperationResult = PERMISSION_DENIED

      fun importError(): OperationResult = IMPORT_ERROR
    }
  }

  /**
   * Every method first turns a null profile into an internalError result. Methods that change or
   * reveal owner data compare profile.owner with the calling package and otherwise record
   * permissionDenied.
   */
  inner class ConnectionHandle(val profile: VpnProfile2?) :
    VpnProfileStub() {
    /**
     * No ownership check here, so any caller holding the handle can read the name.
     */
    override fun getName(): String? {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        null
      } else {
        setResult(OperationResult.success())
        profile.name
      }
    }

    /**
     * The value is written to ownerTag, with null stored as an empty string, and then persisted
     * with save.
     */
    override fun setName(name: String?): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        if (profile.owner == getCallingPackage()) {
          profile.ownerTag = name ?: ""
          profile.save(this@AidlVpnService)
          setResult(OperationResult.success())
          true
        } else {
          setResult(OperationResult.permissionDenied())
          false
        }
      }
    }

    /**
     * Returns the profile's typeName, with no ownership check.
     */
    override fun getServer(): String? {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        null
      } else {
        setResult(OperationResult.success())
        profile.typeName
      }
    }

    /**
     * Replaces the whole dnsServers list with a list holding only the given value.
     */
    override fun setServer(server: String): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        if (profile.owner == getCallingPackage()) {
          profile.dnsServers = arrayListOf(server)
          profile.save(this@AidlVpnService)
          setResult(OperationResult.success())
          true
        } else {
          setResult(OperationResult.permissionDenied())
          false
        }
      }
    }

    /**
     * Returns ownerTag, the same field setName writes, and only to the owning package.
     */
    override fun getUsername(): String? {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        null
      } else {
        if (profile.owner == getCallingPackage()) {
          setResult(OperationResult.success())
          profile.ownerTag
        } else {
          setResult(OperationResult.permissionDenied())
          null
        }
      }
    }

    /**
     * The value goes into domainSuffix and is then saved.
     */
    override fun setUsername(username: String): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        if (profile.owner == getCallingPackage()) {
          profile.domainSuffix = username
          profile.save(this@AidlVpnService)
          setResult(OperationResult.success())
          true
        } else {
          setResult(OperationResult.permissionDenied())
          false
        }
      }
    }

    /**
     * For the owning package this deletes the profile through deleteAndClean. The handle stays
     * cached in `sessions` until onUnbind.
     */
    override fun isEnabled(): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        if (profile.owner == getCallingPackage()) {
          profile.deleteAndClean(this@AidlVpnService)
          setResult(OperationResult.success())
          true
        } else {
          setResult(OperationResult.permissionDenied())
          false
        }
      }
    }

    /**
     * The value is stored as serverHost and then saved.
     */
    override fun setCertificate(certificate: String): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        if (profile.owner == getCallingPackage()) {
          profile.serverHost = certificate
          profile.save(this@AidlVpnService)
          setResult(OperationResult.success())
          true
        } else {
          setResult(OperationResult.permissionDenied())
          false
        }
      }
    }

    /**
     * Always records success, even when profile is null, and asks VpnClientService whether this
     * profile is the one it is running.
     */
    override fun isAutoReconnect(): Boolean {
      setResult(OperationResult.success())
      return VpnClientService.isSameProfile(profile)
    }

    /**
     * The value is stored under the SERVER_CERTIFICATE key through setString.
     */
    override fun setDnsServer(dnsServer: String): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        if (profile.owner == getCallingPackage()) {
          profile.setString(VpnClientService.SERVER_CERTIFICATE, dnsServer)
          profile.save(this@AidlVpnService)
          setResult(OperationResult.success())
          true
        } else {
          setResult(OperationResult.permissionDenied())
          false
        }
      }
    }

    /**
     * Returns the ordinal of VpnClientService.currentState only for the profile the client service
     * is on, and 0 otherwise. For example, a state that is the third enum constant yields 2. The
     * nested isAutoReconnect call records success again.
     */
    override fun getPort(): Int {
      setResult(OperationResult.success())
      return if (isAutoReconnect()) {
        VpnClientService.currentState.ordinal
      } else {
        0
      }
    }

    /**
     * Starts a connection through connectWithUi with a message naming the caller. Unlike the edit
     * methods, this has no ownership check.
     */
    override fun isSplitTunnel(): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        profile.connectWithUi(
          this@AidlVpnService,
          "Connecting request by ${getCallingPackage()}",
          false
        )
        setResult(OperationResult.success())
        true
      }
    }

    /**
     * Disconnects the profile with a message naming the caller, and has no ownership check.
     */
    override fun isRemembered(): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        profile.disconnect(
          this@AidlVpnService,
          "Disconnecting request by ${getCallingPackage()}"
        )
        setResult(OperationResult.success())
        true
      }
    }

    /**
     * Pauses the profile with a message naming the caller.
     */
    override fun isUdpEnabled(): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        profile.pause(
          this@AidlVpnService,
          "Pausing request by ${getCallingPackage()}"
        )
        setResult(OperationResult.success())
        true
      }
    }

    /**
     * Resumes the profile with a message naming the caller.
     */
    override fun isAdvanced(): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        profile.resume(
          this@AidlVpnService,
          "Resuming request by ${getCallingPackage()}"
        )
        setResult(OperationResult.success())
        true
      }
    }

    /**
     * Success is recorded before the intent is built.
     */
    override fun getConfigIntent(): Intent? {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        null
      } else {
        setResult(OperationResult.success())
        MainActivity.IntentFactory.createIntent(this@AidlVpnService, profile).also {
          // Replaces the factory's component with a class name rebuilt from MainActivity's simple
          // name. For "it.valrevan.main.MainActivity" that gives
          // "it.valrevan.vpnclient.MainActivity", inside this service's own package.
          it.component = ComponentName(
            this@AidlVpnService,
            "it.valrevan.vpnclient." + MainActivity::class.java.canonicalName!!.split(".").last()
          )
        }
      }
    }

    /**
     * Reports whether the calling package owns the profile.
     */
    override fun isLocked(): Boolean {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        false
      } else {
        setResult(OperationResult.success())
        profile.owner == getCallingPackage()
      }
    }

    override fun getType(): String? {
      return if (profile == null) {
        setResult(OperationResult.internalError())
        null
      } else {
        setResult(OperationResult.success())
        // A name-based UUID built from owner plus profile uuid, so the result is the same for a
        // given pair on every call.
        UUID.nameUUIDFromBytes(
          (profile.owner + profile.uuid).toByteArray()
        ).toString()
      }
    }
  }

  /**
   * Iterates over a fixed snapshot of handles taken at construction, so profiles added later do
   * not appear.
   */
  class ConnectionIterator : VpnProfileIteratorStub {
    private val service: AidlVpnService
    private var index: Int
    private val handles: MutableList<ConnectionHandle>

    /**
     * A null name matches every profile.
     */
    constructor(service: AidlVpnService) : this(service, null as String?)

    constructor(service: AidlVpnService, name: String?) {
      this.service = service
      index = 0
      handles = ArrayList()
      ProfileQueries.getProfileList().forEach {
        // The name is matched against the profile's owner, not its display name.
        if (name == null || name == it.owner) {
          val handle = getOrCreateSession(service, it)
          handles.add(handle)
        }
      }
    }

    /**
     * Copies the list so later changes by the caller do not affect iteration.
     */
    constructor(service: AidlVpnService, handles: List<ConnectionHandle>) {
      this.service = service
      index = 0
      this.handles = ArrayList()
      this.handles.addAll(handles)
    }

    override fun hasNext(): Boolean {
      return index < handles.size
    }

    /**
     * Returns null once exhausted instead of throwing.
     */
    override fun next(): VpnProfile? {
      if (hasNext()) {
        return handles[index++]
      }
      return null
    }
  }

  inner class VpnServiceStub : VpnServiceApiStub() {
    /**
     * Returns the code of the caller's last result, or 0 when the package has made no call yet.
     * Reading it does not store anything.
     */
    override fun getActiveCount(): Int {
      return getResults()[getCallingPackage()]?.code ?: OperationResult.success().code
    }

    override
    /**
     * Needs an access level above 0. The text is imported into a new "ovpn" profile owned by the
     * caller.
     */
    fun getProfile(
      name: String,
      profileData: String
    ): VpnProfile? {
      return when {
        VpnSettings.getExternalAppInt(
          this@AidlVpnService,
          getCallingPackage()
        ) > 0 -> {
          val profile = ProfileQueries.createProfile("ovpn")
          val inputStream = ByteArrayInputStream(profileData.toByteArray())
          if (VpnProfile2.HELPER.importProfileFromStream(
              profile,
              this@AidlVpnService,
              inputStream,
              null
            )
          ) {
            // only accepted when every item of the imported profile is inline
            val inline = (profile as ChoiceResources).profileItems.find {
              !it.inline
            } == null
            if (inline) {
              // The profile is renamed, owned by the caller and saved before it is cached and
              // returned.
              profile.name = name
              profile.owner = getCallingPackage()
              profile.save(this@AidlVpnService)
              val handle = getOrCreateSession(this@AidlVpnService, profile)
              setResult(OperationResult.success())
              // Returns early, so the also/run chain below never overwrites the success.
              return@getProfile handle
            } else {
              // The when expression yields this error, which `.also` stores and `.run` turns into
              // a null return.
              OperationResult.importError()
            }
          } else {
            OperationResult.importError()
          }
        }
        else -> {
          OperationResult.permissionDenied()
        }
      }.also {
        // Reached only on failure paths: import failed, items not inline, or no permission.
        setResult(it)
      }.run {
        null
      }
    }

    /**
     * Needs an access level above 0. Each profile parsed by parseCertificates is given to the
     * caller as owner, saved and cached.
     */
    override fun getProfilesFor(join: String): VpnProfileIterator? {
      return when {
        VpnSettings.getExternalAppInt(
          this@AidlVpnService,
          getCallingPackage()
        ) > 0 -> {
          val handles = ArrayList<ConnectionHandle>()
          val inputStream = ByteArrayInputStream(join.toByteArray())
          val imported =
            try {
              CertificateSettings.Companion.parseCertificates(inputStream)
            } catch (e: Exception) {
              // The stored message joins the error text and the exception text, for example
              // "Import error: bad input". The code stays 3.
              setResultWithMessage(
                OperationResult.importError(),
                String.format(
                  "%s: %s",
                  OperationResult.importError().message,
                  e.message
                )
              )
              null
            }
          // An empty parse result imports nothing, yet success is still recorded below and an
          // empty iterator returned.
          if (imported?.isNotEmpty() == true) {
            for (profile in imported) {
              profile.owner = getCallingPackage()
              profile.save(this@AidlVpnService)
              handles.add(getOrCreateSession(this@AidlVpnService, profile))
            }
          }
          // After a parse failure this is skipped, so the importError message survives while an
          // empty iterator is still returned.
          if (imported != null) setResult(OperationResult.success())
          ConnectionIterator(this@AidlVpnService, handles)
        }
        else -> {
          setResult(OperationResult.permissionDenied())
          null
        }
      }
    }

    /**
     * Records success before storing the callback, replacing any earlier one for the same package.
     */
    override fun registerStatusCallback(callback: VpnServiceStatusCallback) {
      setResult(OperationResult.success())
      getCallbacks()[getCallingPackage()] = callback
    }

    /**
     * Returns the message of the caller's last result, or the empty success message when there is
     * none.
     */
    override fun getStatus(): String? {
      return getResults()[getCallingPackage()]?.message ?: OperationResult.success().message
    }

    /**
     * Does the same as getProfilesFor, except that the text is parsed with parseConfigs.
     */
    override fun findProfiles(join: String): VpnProfileIterator? {
      return when {
        VpnSettings.getExternalAppInt(
          this@AidlVpnService,
          getCallingPackage()
        ) > 0 -> {
          val handles = ArrayList<ConnectionHandle>()
          val inputStream = ByteArrayInputStream(join.toByteArray())
          val imported =
            try {
              CertSettings.Companion.parseConfigs(inputStream)
            } catch (e: Exception) {
              setResultWithMessage(
                OperationResult.importError(),
                String.format(
                  "%s: %s",
                  OperationResult.importError().message,
                  e.message
                )
              )
              null
            }
          if (imported?.isNotEmpty() == true) {
            for (profile in imported) {
              profile.owner = getCallingPackage()
              profile.save(this@AidlVpnService)
              handles.add(getOrCreateSession(this@AidlVpnService, profile))
            }
          }
          if (imported != null) setResult(OperationResult.success())
          ConnectionIterator(this@AidlVpnService, handles)
        }
        else -> {
          setResult(OperationResult.permissionDenied())
          null
        }
      }
    }

    /**
     * A caller that already has a level above 0 gets null. Any other caller gets an intent for
     * AidlPermissionDialogActivity. Both paths record success.
     */
    override fun getLaunchIntent(): Intent? {
      return getCallingPackage().let {
        when {
          VpnSettings.getExternalAppInt(this@AidlVpnService, it) > 0 -> {
            setResult(OperationResult.success())
            null
          }
          else -> {
            Intent(
              this@AidlVpnService,
              AidlPermissionDialogActivity::class.java
            ).also {
              setResult(OperationResult.success())
            }
          }
        }
      }
    }

    override fun isRunning(): Boolean {
      setResult(OperationResult.success())
      return VpnClientService.isServiceRunning()
    }

    /**
     * Removes only the caller's status callback. Profiles and cached handles stay as they are.
     */
    override fun stop() {
      setResult(OperationResult.success())
      getCallbacks().remove(getCallingPackage())
    }

    override fun getAllProfiles(): VpnProfileIterator? {
      return when (VpnSettings.getExternalAppInt(
        this@AidlVpnService,
        getCallingPackage()
      )) {
        // 1: only the caller's own profiles, 2: all profiles
        1 -> {
          setResult(OperationResult.success())
          ConnectionIterator(
            this@AidlVpnService,
            getCallingPackage()
          )
        }
        2 -> {
          setResult(OperationResult.success())
          ConnectionIterator(this@AidlVpnService)
        }
        else -> {
          setResult(OperationResult.permissionDenied())
          null
        }
      }
    }
  }

  companion object {
    /**
     * Checks the cache first, then falls back to a lookup by uuid and caches the new handle under
     * the found profile's uuid. Returns null when neither lookup finds a profile.
     */
    private fun findSession(
      service: AidlVpnService,
      uuid: String
    ): ConnectionHandle? {
      return service.sessions[uuid] ?: ProfileQueries.findByUuid(uuid)?.let {
        val handle = service.ConnectionHandle(it)
        service.sessions[it.uuid] = handle
        handle
      }
    }

    /**
     * An existing handle wins, so the caller may get a handle wrapping an earlier VpnProfile2
     * instance with the same uuid.
     */
    private fun getOrCreateSession(
      service: AidlVpnService,
      profile: VpnProfile2
    ): ConnectionHandle {
      return service.sessions[profile.uuid] ?: run {
        val handle = service.ConnectionHandle(profile)
        service.sessions[profile.uuid] = handle
        handle
      }
    }
  }

  private fun getResults(): HashMap<String, OperationResult> {
    return results
  }

  /**
   * Stores the result with its built-in message.
   */
  private fun setResult(operationResult: OperationResult) {
    storeResult(operationResult, operationResult.message)
  }

  /**
   * Keeps the result's code but replaces its message.
   */
  private fun setResultWithMessage(
    operationResult: OperationResult,
    message: String
  ) {
    storeResult(operationResult, message)
  }

  private fun getCallingPackage(): String {
    return resolveCallingPackage()
  }

  private fun getCallbacks(): HashMap<String, VpnServiceStatusCallback> {
    return callbacks
  }

  private fun resolveCallingPackage(): String {
    // When getNameForUid returns null, every such caller shares the single "unknown" key for
    // results and callbacks.
    return packageManager.getNameForUid(Binder.getCallingUid()) ?: "unknown"
  }

  private fun storeResult(operationResult: OperationResult, message: String) {
    // Creates a new object so that per-call messages never attach to the shared constants.
    results[resolveCallingPackage()] = OperationResult(operationResult.code, message)
  }

  override fun onBind(intent: Intent?): IBinder? {
    // Needs onCreate to have set sessionManager first, because it is lateinit.
    sessionManager.register(false)
    return binder
  }

  override fun onCreate() {
    super.onCreate()
    sessionManager = SessionManager(this, object : SessionManagerListener {
      override fun onProfileUpdated(profile: VpnProfile2?) {
      }

      override fun onStateChanged(profile: VpnProfile2?, status: ConnectionStatus) {
        try {
          // A null profile falls back to an empty uuid, which normally finds no handle, so nothing
          // is sent.
          val handle = findSession(this@AidlVpnService, profile?.uuid ?: "")
          handle?.let { connectionHandle ->
            getCallbacks().forEach { (key, callback) ->
              try {
                // Each registered package is checked separately. Level 1 receives only changes to
                // profiles it owns, level 2 receives all, and any other level receives none.
                when (VpnSettings.getExternalAppInt(this@AidlVpnService, key)) {
                  1 -> {
                    if (key == connectionHandle.profile!!.owner)
                      callback.onProfileStatus(connectionHandle)
                  }
                  2 -> {
                    callback.onProfileStatus(connectionHandle)
                  }
                  else -> {
                  }
                }
              } catch (e: RemoteException) {
                // A client that has died misses the update; the others still get it.
              }
            }
          }
        } catch (e: Exception) {
          //Ignore
        }
      }
    })
  }

  /**
   * Clears callbacks and cached handles and stops the session manager. Returning false tells
   * Android not to call onRebind when clients bind again.
   */
  override fun onUnbind(intent: Intent?): Boolean {
    callbacks.clear()
    sessionManager.unregister()
    sessions.clear()
    return false
  }
}
