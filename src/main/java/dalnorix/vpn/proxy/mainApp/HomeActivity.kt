/*
 * Runs the home screen that connects and disconnects a VPN through one of two engines, picked by
 * the config's VPN type: mode 1 drives V2Ray through service broadcasts, and mode 2 drives OpenVPN
 * through VpnStatus listeners and a bound service. onCreate builds the UI and calls
 * prepareProfile, which calls syncState to wire up the engine and then builds an OpenVPN profile
 * or imports the selected V2Ray server. A tap goes through onConnectClicked and toggleVpn to the
 * matching start or stop call. Status comes back through statusReceiver or the OpenVPN updateState
 * override, and both feed the private updateState, which switches between the connecting,
 * connected and disconnected UI. The flags trying, changing, connectRequested and reconnectPending
 * are shared by all these paths and decide which branch runs. The screen also hosts ads, a
 * spotlight tutorial, a navigation drawer and a rating sheet.
 */
package dalnorix.vpn.proxy.mainApp

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData

import ads.AdCallback
import ads.AdManager
import base.BaseActivity

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import com.tencent.mmkv.MMKV

import config.ConfigManager
import config.StringDecoder

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import dialogs.AppDialog
import app.rating.RateBottomSheet

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.TimeUnit

import dalnorix.vpn.proxy.R
import dalnorix.vpn.proxy.v2.dto.EConfigType
import dalnorix.vpn.proxy.v2.dto.ServerConfig
import dalnorix.vpn.proxy.v2.dto.ServersCache
import dalnorix.vpn.proxy.v2.dto.V2rayConfig
import dalnorix.vpn.proxy.v2.service.V2RayServiceManager
import dalnorix.vpn.proxy.v2.util.AngConfigManager
import dalnorix.vpn.proxy.v2.util.MessageUtil
import dalnorix.vpn.proxy.v2.util.MmkvManager
import dalnorix.vpn.proxy.v2.util.Utils

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * OpenVPN status reaches this activity through the two listener interfaces. They are registered
 * only in syncState's mode 2 branch and removed again in cleanupService and shutdown.
 */
class HomeActivity : BaseActivity(), VpnStatus.StateListener, VpnStatus.LogListener {

    /**
     * Connecting and Connected are the only stoppable states. toggleVpn uses canStop() to choose
     * between stopping and starting V2Ray.
     */
    enum class ConnectionState(private val stoppable: Boolean = false) {
        /**
         * Idle is the initial value of state. Stopped comes from broadcast codes 12, 32 and 41 or
         * from OpenVPN's NOPROCESS.
         */
        Idle, Connecting(true), Connected(true), Stopping, Stopped;

        fun canStop() = stoppable
    }

    companion object {
        /**
         * Because it lives in the companion, this outlives any single activity instance. When set,
         * updateState calls it with every new state.
         */
        private var stateListener: ((ConnectionState) -> Unit)? = null
    }

    /**
     * Created in onCreate. A fresh connection cancels it and then sets it from dcAfter, and a
     * confirmed manual disconnect cancels it.
     */
    private var alarm: Alarm? = null

    /**
     * Set only while the OpenVPN service is bound in mode 2. While it is null, stopVpnService only
     * does its static resets.
     */
    var vpnService: IOpenVPNServiceInternal? = null
    var statusImage: ImageView? = null
    var progressIndicator: CircularProgressIndicator? = null
    var statusText: TextView? = null
    var connectCard: CardView? = null
    var serversCard: CardView? = null
    private var countryImage: ImageView? = null
    private var countryName: TextView? = null
    var connectIcon: ImageView? = null
    var connectButton: FrameLayout? = null
    private var configManager: ConfigManager? = null
    var balloon: Balloon? = null
    var menuButton: ImageView? = null
    private var drawerLayout: DrawerLayout? = null
    private var adManager: AdManager? = null
    private var shareButton: ImageView? = null
    private var spotlight: Spotlight? = null
    private lateinit var imageButton: ImageView
    private var nativeAdFrame: FrameLayout? = null
    private var personalAdImage: ImageView? = null
    private var personalAdTitle: TextView? = null
    private var personalAdDesc: TextView? = null
    private var personalAdButton: TextView? = null
    private var personalAdCard: CardView? = null
    private var statusCard: CardView? = null
    private var dialog: AppDialog? = null
    private var configParser: ConfigParser? = null
    private var profile: VpnProfile? = null
    private var profileManager: ProfileManager? = null
    /**
     * Stays null until syncState first assigns it. 1 selects the V2Ray paths and 2 the OpenVPN
     * paths, and most checks send any value other than 1 down the OpenVPN path.
     */
    private var vpnMode: Int? = null
    /**
     * Started by startVpn. It is cancelled in openResult and shutdown.
     */
    private var connectTimer: CountDownTimer? = null
    /**
     * Started by showConnectedState, which replaces any earlier instance without cancelling it. It
     * is cancelled in openResult and shutdown.
     */
    private var showTimer: CountDownTimer? = null
    /**
     * Keeps message 6 to one send per V2Ray connection. The connected-UI timer clears it again.
     */
    var serviceMsgSent = false
    /**
     * True while ServersActivity is open. This stops onPause from stopping V2Ray during server
     * selection.
     */
    private var awaitingServers = false
    /**
     * Set before restarting through SplashActivity, so that shutdown returns before killing the
     * process.
     */
    var languageChangePending = false
    /**
     * Sent to ServersActivity as "connected". In onCreate it swaps the immediate prepareProfile
     * for a 30 s reconnect timeout, and onConnectClicked consumes it by stopping V2Ray and
     * preparing again.
     */
    private var reconnectPending = false

    private val mainStorage by lazy { MMKV.defaultMMKV() }
    private val serverStorage by lazy { MMKV.defaultMMKV() }
    private val settingsStorage by lazy { MMKV.defaultMMKV() }
    /**
     * Keys of the stored server configs. addServer appends to it and reloadServerList reads it
     * again from storage.
     */
    private var serverKeys = MmkvManager.decodeServerList()
    /**
     * Empty means no subscription filter in reloadServers. It is also the fallback subscription id
     * in importBatchConfig.
     */
    private var subscriptionId = ""
    /**
     * Empty means no filter. Otherwise reloadServers keeps only servers whose remarks contain it,
     * case-sensitively.
     */
    private var searchText = ""
    private val serversCache = ArrayList<ServersCache>()
    /**
     * Becomes true on broadcast codes 11 and 31, and false on 12, 32 and 41 or when the receiver
     * is registered. restartV2Ray reads it to decide whether to stop first.
     */
    val permissionLive by lazy { MutableLiveData<Boolean>() }
    /**
     * reloadServerList posts -1 here after every rebuild, not the actual count.
     */
    val serverCountLive by lazy { MutableLiveData<Int>() }
    private val testResultLive by lazy { MutableLiveData<String>() }

    /**
     * On consent the connect is treated as user-requested, so the interstitial can show once
     * connected. On refusal, toggleVpn(true) forces whichever engine is active to stop.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                Log.d("vtest", "calling v2 after accept")
                connectRequested = true
                runConnectingUi()
                // The user only consents after the first start attempt has already returned early,
                // so the start is run again here through the stop-then-delay path.
                restartV2Ray()
            } else {
                toggleVpn(true)
            }
        }

    /**
     * Makes one clockwise turn (-360° to 0°) about the view centre every 5 s and repeats until the
     * connected or disconnected UI cancels imageButton's animation.
     */
    private val spinAnimation = RotateAnimation(
        -360f, 0f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 5000
        repeatCount = Animation.INFINITE
    }

    /**
     * Bound only in syncState's mode 2 branch and unbound in cleanupService. The binder is wrapped
     * as the AIDL interface used by stopVpnService.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            vpnService = null
        }
    }

    /**
     * Only updateState writes it, so every transition passes through that method's side effects.
     */
    var state = ConnectionState.Idle
        private set
    /**
     * Timeout for each OpenVPN connect attempt. nextTimeout raises it before use, so attempts run
     * 7 s, 8 s, 9 s, 10 s and then stay at 10 s until resetTimeout restores 6000.
     */
    private var timeoutMs = 6000
    /**
     * Marks a connect attempt in progress. startVpn and codes 31 and 61 set it. The connected-UI
     * timer, shutdown and a failed V2Ray attempt in updateState clear it.
     */
    private var trying = false
    /**
     * Marks a server switch. While it is set, a Stopped state does not reset the UI, and a
     * Connected state takes the fresh-connection path.
     */
    private var changing = false
    /**
     * Set only by an explicit user connect. It allows the post-connect interstitial, and when it
     * is false an incoming Connected is treated as an already-running connection.
     */
    private var connectRequested = false
    /**
     * Cleared by the connecting UI and set again by the connected and disconnected UI. While it is
     * false, connect taps are ignored.
     */
    private var buttonEnabled = true

    /**
     * Registered by registerStatusReceiver for a single action and not exported, so only
     * broadcasts from this app reach it.
     */
    private val statusReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                Log.d("vtest", "new broadcast ${intent.getIntExtra("key", 0)}")
            }
            Log.d("vtest", "recieved new : ")

            // Map the service message code to a connection state
            var newState = when (intent?.getIntExtra("key", 0)) {
                11, 31 -> ConnectionState.Connected

                12, 41, 32 -> ConnectionState.Stopped

                else -> ConnectionState.Connecting
            }
            Log.d("vtest", "v2 status $newState == ${intent?.getIntExtra("key", 0)}")

            when (intent?.getIntExtra("key", 0)) {
                11 -> permissionLive.setValue(true)

                12 -> permissionLive.setValue(false)

                31 -> {
                    trying = true
                    permissionLive.setValue(true)
                }

                32, 41 -> permissionLive.setValue(false)

                // Code 61 reads a second extra. If it is 0, the app moves to the next server and
                // prepares the profile again. If it is nonzero, the state is forced to Connected
                // and the fresh connected UI starts directly.
                61 -> {
                    if (intent?.getIntExtra("content", 0) == 0) {
                        trying = true
                        configManager?.changeServer { prepareProfile() }
                    } else {
                        newState = ConnectionState.Connected
                        showConnectedState(true)
                    }
                }
            }
            // Runs after the side effects above, so permissionLive and trying are already updated
            // when updateState branches on them.
            updateState(newState, null, false)
        }
    }

    private fun onMenuClick(activity: HomeActivity, view: View) {
        // Opens the drawer from the left edge whatever the layout direction.
        activity.drawerLayout?.openDrawer(Gravity.LEFT)
    }

    /**
     * When the button is disabled it returns false, so the touch is not consumed. Only ACTION_UP
     * triggers a connect. DOWN, CANCEL and UP only recolour the card, and only in Connected or
     * Stopped.
     */
    private fun onConnectTouch(activity: HomeActivity, view: View, event: MotionEvent): Boolean {
        if (!activity.buttonEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (activity.state == ConnectionState.Connected || activity.state == ConnectionState.Stopped) activity.connectCard?.setCardBackgroundColor(
                    activity.resources.getColor(R.color.blue_btn_clicked)
                )
            }

            MotionEvent.ACTION_CANCEL -> if (activity.state == ConnectionState.Connected) activity.connectCard?.setCardBackgroundColor(activity.resources.getColor(R.color.blue)) else if (activity.state == ConnectionState.Stopped) activity.connectCard?.setCardBackgroundColor(
                activity.resources.getColor(R.color.blue_btn_clicked)
            )

            MotionEvent.ACTION_UP -> {
                if (activity.state == ConnectionState.Connected) activity.connectCard?.setCardBackgroundColor(activity.resources.getColor(R.color.blue)) else if (activity.state == ConnectionState.Stopped) activity.connectCard?.setCardBackgroundColor(
                    activity.resources.getColor(R.color.blue_btn_clicked)
                )
                activity.onConnectClicked()
                return true
            }
        }
        return true
    }

    private fun onConnectClick(activity: HomeActivity, view: View) = activity.onConnectClicked()

    /**
     * DOWN shows the pressed colour. UP restores the colour and opens ServersActivity with request
     * code 1, whose result arrives in onActivityResult. Every event is consumed.
     */
    private fun onServersTouch(activity: HomeActivity, view: View, event: MotionEvent) = when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            activity.serversCard?.setCardBackgroundColor(
                activity.resources.getColor(
                    R.color.clicked_btn
                )
            ); true
        }

        MotionEvent.ACTION_UP -> {
            activity.serversCard?.setCardBackgroundColor(activity.resources.getColor(R.color.blue_btn))
            val intent = Intent(activity, ServersActivity::class.java)
            activity.awaitingServers = true
            intent.putExtra("connected", activity.reconnectPending)
            activity.startActivityForResult(intent, 1);true
        }

        else -> true
    }

    /**
     * Connected splits three ways. An unrequested Connected with no switch running shows the
     * existing connection with no alarm or delay. In OpenVPN mode or with no mode yet, a fresh
     * connected UI is shown. In V2Ray mode, message 6 is sent once and the UI waits for the
     * receiver's code 61 branch.
     */
    private fun updateState(newState: ConnectionState, i: String? = null, j: Boolean = false) {

        Log.i("mtest", "crrent state : $newState , changing : $changing, trying : $trying")

        state = newState
        stateListener?.invoke(newState)
        if (newState == ConnectionState.Connected && !connectRequested && !changing) {

            resetTimeout()
            showConnectedState(false)

        } else if (newState == ConnectionState.Connected) {

            val mode = vpnMode

            if (mode == null || mode != 1) {

                showConnectedState(true)

            } else {

                if (!serviceMsgSent) {

                    MessageUtil.sendMsg2Service(application, 6, "")
                    serviceMsgSent = true

                }

            }

        } else {

            val mode = vpnMode

            // A non-stoppable state (Idle, Stopping, Stopped) reached while still trying in V2Ray
            // mode is a failed attempt. toggleVpn() then starts V2Ray again, because canStop() is
            // false.
            if (!newState.canStop() && trying && mode != null && mode == 1) {

                trying = false
                toggleVpn()

            } else if (!changing && newState == ConnectionState.Stopped && !trying) {

                // Only a Stopped state outside any switch or attempt counts as a real disconnect.
                // The UI is reset and the config is marked not connected.
                runDisconnectedUi()
                configManager?.setConnected(false)

            }

        }

        Log.i("mtest", "changing : $changing -- state = $newState")

    }

    private fun resetTimeout() {
        timeoutMs = 6000
    }

    /**
     * The interstitial is shown only after a connection the user asked for, and ResultActivity
     * opens when it closes. Without a loaded ad or a user request, ResultActivity opens at once.
     */
    fun showAdThenResult() {

        if (adManager?.getInterstitial() != null && connectRequested) {

            val callback = object : AdCallback {
                override fun onAdClosed() {
                    openResult()
                }
            }
            adManager?.setAdCallback(callback)
            adManager?.getInterstitial()?.show(this)

        } else openResult()

    }

    fun addServer(server: String) {

        val config = ServerConfig.create(EConfigType.CUSTOM)
        val json = Utils.decode(server.substringAfter("file://").substringBeforeLast("#"))
        val remarks = server.substringAfter("#")
        Log.d("vtest", "server: $json")

        config.remarks = remarks
        config.subscriptionId = subscriptionId
        config.fullConfig = Gson().fromJson(json, V2rayConfig::class.java)

        // The raw JSON is also stored under the returned key. The key is then added to both the
        // key list and the cache before the list is rebuilt.
        val key = MmkvManager.encodeServerConfig("", config)

        serverStorage?.encode(key, json)
        serverKeys.add(key)
        serversCache.add(ServersCache(key, config))
        reloadServerList()

    }

    /**
     * Locks on the activity instance while the cache is rebuilt from serverKeys. Keys that fail to
     * decode, or that belong to another subscription when a filter is set, are skipped.
     */
    @Synchronized
    fun reloadServers() {

        serversCache.clear()
        for (key in serverKeys) {

            val profile = MmkvManager.decodeServerConfig(key) ?: continue
            if (subscriptionId.isNotEmpty() && subscriptionId != profile.subscriptionId) continue

            val remarks = profile.remarks

            if (searchText.isEmpty() || remarks.contains(searchText)) {

                serversCache.add(ServersCache(key, profile))

            }

        }

    }

    /**
     * Maps OpenVPN detail strings onto the shared state machine. Anything other than CONNECTED or
     * NOPROCESS, including null, counts as Connecting.
     */
    override fun updateState(detailedState: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus?) {

        Log.i("mtest", "ovepn status : $detailedState")
        updateState(
            when (detailedState) {
                "CONNECTED" -> ConnectionState.Connected
                "NOPROCESS" -> ConnectionState.Stopped
                else -> ConnectionState.Connecting
            }, null, false
        )

    }

    override fun setConnectedVPN(uuid: String?) {

        Log.i("mtest", "ovepn connected : $uuid")

    }

    override fun newLog(logItem: LogItem?) {

    }

    /**
     * Clears permissionLive before listening, so a stale true cannot survive re-registration. It
     * then sends code 1 to the V2Ray service through MessageUtil.
     */
    fun registerStatusReceiver() {

        Log.d("vtest", "start listen broadccast")
        permissionLive.setValue(false)
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter("dalnorix.vpn.proxy.v2.action.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        MessageUtil.sendMsg2Service(application, 1, "")

    }

    /**
     * In mode 1, onDestroy reaches this twice, through shutdown and cleanupService. The caught
     * exception absorbs the unregister of a receiver that is no longer registered.
     */
    fun unregisterStatusReceiver() {

        try {

            unregisterReceiver(statusReceiver)

        } catch (_: Exception) {
        }

    }

    /**
     * VpnService.prepare returns an intent only while VPN consent is missing. In that case the
     * launcher takes over and this call returns. Without a stored SELECTED_SERVER it returns
     * without starting.
     */
    fun startV2Ray() {

        Log.d("vtest", "start v2")

        val intent = VpnService.prepare(this)

        if (intent != null) {

            vpnPermissionLauncher.launch(intent)
            return

        }

        Log.d("vtest", "start v2")

        val selectedServer = mainStorage?.decodeString("SELECTED_SERVER")

        if (selectedServer.isNullOrEmpty()) return

        Log.d("vtest", "start v2-1")

        V2RayServiceManager.startV2Ray(this)

    }

    fun stopV2Ray() {
        Utils.stopVService(this)
    }

    /**
     * The native_big layout's root must be a NativeAdView for the cast. Each loaded ad replaces
     * whatever the frame held before.
     */
    private fun onNativeAdLoaded(activity: HomeActivity, nativeAd: NativeAd) {

        Log.i("mtestad", "native loaded")
        val v = activity.layoutInflater.inflate(
            R.layout.native_big,
            null
        )
        val adView = v as NativeAdView

        activity.adManager?.populateNativeAd(nativeAd, adView)
        activity.nativeAdFrame?.removeAllViews()
        activity.nativeAdFrame?.addView(adView)

    }

    /**
     * The card stays hidden unless the remote switch is on and lastVersion is at least 305. A
     * missing lastVersion counts as 0. For "fa", title, description and button text are
     * URL-decoded from their Fa fields.
     */
    private fun setupPersonalAd() {

        personalAdButton = findViewById(R.id.pAdButton)
        personalAdCard = findViewById(R.id.personal_ad)
        personalAdImage = findViewById(R.id.pAdImage)
        personalAdTitle = findViewById(R.id.pAdTitle)
        personalAdDesc = findViewById(R.id.pAdDesc)

        val language = getLanguage(this)
        val isOn = configManager?.getVersionConfig()?.personalAd?.switch == true
        if (isOn) {

            val newest = configManager?.getVersionConfig()?.personalAd
            val uri = newest?.url
            val newestVer = newest?.lastVersion ?: 0
            if (newestVer >= 305) {

                personalAdDesc?.text =
                    if (language == "fa") Uri.decode(newest?.descFa) else newest?.desc
                personalAdTitle?.text =
                    if (language == "fa") Uri.decode(newest?.titleFa) else newest?.title
                Glide.with(applicationContext).load(newest?.image).into(personalAdImage!!)
                personalAdButton?.text =
                    if (language == "fa") Uri.decode(newest?.buttonFa) else newest?.button
                personalAdCard?.setOnClickListener {
                    openUrl(uri)
                }
                personalAdButton?.setOnClickListener {
                    openUrl(uri)
                }
                personalAdCard?.visibility = View.VISIBLE

            }

        }

    }

    private fun onShareClick(activity: HomeActivity, view: View) = activity.shareApp()

    /**
     * The drawer closes first. Items that handle themselves return early. Only the
     * telegram_channel and privacy branches fall through, with an encoded string that
     * StringDecoder decodes before openUrl. Unknown items are still reported as handled.
     */
    private fun onNavItemSelected(activity: HomeActivity, menuItem: MenuItem): Boolean {

        activity.drawerLayout?.closeDrawers()
        val uri: String = when (menuItem.itemId) {
            R.id.telegram_channel -> "9EEADi^^E]>6^?:?6GA?2AA"
            R.id.help -> {
                activity.showTutorial()
                return true
            }

            R.id.language -> {

                val d = AppDialog(activity, AppDialog.Type.Lang, null, object : AppDialog.OnSelectListener {
                    override fun onSelected(k: String, v: String) {

                        Log.i("mtest", "lang selected : $k , $v")
                        // Restarts through SplashActivity only when the pick differs from the
                        // current language. languageChangePending keeps the coming onDestroy from
                        // killing the process.
                        if (k != activity.getLanguage(activity)) {

                            activity.languageChangePending = true
                            activity.setLanguage(activity, k)
                            activity.startActivity(Intent(activity, SplashActivity::class.java))
                            activity.finishAffinity()

                        }

                    }
                })

                val e = activity.getString(R.string.close_dialog_update)
                d.addButton(e) {
                    d.dismiss()
                }
                d.show()

                return true
            }

            R.id.privacy -> {

                "9EEADi^^A286D]7=J4C:4<6E]:@^?:?6\\GA?^AC:G24J]9E>="

            }

            R.id.support -> {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The recipient address is stored encoded and decoded when the intent is
                    // built. If no app can handle the chooser, the error is only logged.
                    data = Uri.parse("mailto:?subject=REVIEW&body=&to=${StringDecoder.decode("t2DJv2>6Ds6Gr@o8>2:=]4@>")}")
                }
                try {
                    activity.startActivity(
                        Intent.createChooser(
                            intent, "Send mail..."
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Log.i("mtest", "send mail error $e")
                }
                return true
            }

            R.id.rate -> {
                val bs = RateBottomSheet()
                bs.show(activity.supportFragmentManager, "")
                return true

            }

            R.id.share -> {
                activity.shareApp()
                return true

            }

            else -> return true
        }

        activity.openUrl(StringDecoder.decode(uri))
        return true

    }

    /**
     * The share text comes from the version config and is URL-decoded. The send intent is wrapped
     * in a chooser.
     */
    private fun shareApp() =
        Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            val shareBody = Uri.decode(configManager?.getVersionConfig()?.shareText)
            putExtra(Intent.EXTRA_TEXT, shareBody)
        }.also {
            startActivity(
                Intent.createChooser(
                    it, "Send To"
                )
            )
        }

    /**
     * Listeners are removed first. A stable Connected state returns early and leaves the VPN
     * running. Otherwise timers and flags are reset, the engine is stopped, and unless a language
     * restart is pending the process is killed.
     */
    private fun shutdown() {
        Log.d("vtest", "detsroy called changelnag = $languageChangePending")

        unregisterStatusReceiver()
        VpnStatus.removeStateListener(this)
        VpnStatus.removeLogListener(this)

        if (state == ConnectionState.Stopped) {
            configManager?.setConnected(false)
        }

        if (state == ConnectionState.Connected && !changing && !trying) return
        connectTimer?.cancel()
        showTimer?.cancel()
        connectRequested = false
        trying = false
        changing = false

        val mode = vpnMode
        // Unlike toggleVpn, a null mode here stops V2Ray rather than OpenVPN.
        if (mode == null || mode != 2) stopV2Ray()
        else stopVpnService()

        if (languageChangePending) return
        Log.d("vtest", "kill pid")
        android.os.Process.killProcess(android.os.Process.myPid())
        finishAndRemoveTask()

    }

    /**
     * Posts to the UI thread, so receivers and timer callbacks can call it from any thread.
     */
    fun runConnectingUi() = runOnUiThread { showConnecting(this) }
    /**
     * Disables taps and shrinks the button to 80 %. It switches the ring to indeterminate,
     * toggling visibility around the change, and starts the endless spin.
     */
    private fun showConnecting(activity: HomeActivity) {
        activity.buttonEnabled = false
        activity.statusImage?.setImageResource(R.drawable.ic_st_cin)
        activity.connectButton?.animate()?.scaleY(0.8f)?.scaleX(0.8f)?.setDuration(300)
        activity.statusText?.text = activity.getString(R.string.wait)
        activity.progressIndicator?.setIndicatorColor(activity.resources.getColor(R.color.indc_cin))
        activity.connectCard?.setCardBackgroundColor(activity.resources.getColor(R.color.white))
        activity.progressIndicator?.visibility = View.INVISIBLE
        activity.connectIcon?.setImageResource(R.drawable.ic_connecting)
        activity.progressIndicator?.isIndeterminate = true
        activity.progressIndicator?.visibility = View.VISIBLE
        activity.imageButton.setImageResource(R.drawable.btn_connecting)
        activity.imageButton.startAnimation(activity.spinAnimation)
    }

    /**
     * On API 30 and later it uses the context's display with real metrics. Earlier versions read
     * the window manager's default display through getMetrics.
     */
    private fun getScreenHeight(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = DisplayMetrics()
            val display = context.display!!
            display.getRealMetrics(metrics)
            metrics.heightPixels
        } else {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            metrics.heightPixels
        }
    }

    fun runDisconnectedUi() = runOnUiThread { showDisconnected(this) }
    /**
     * Restores the full-size enabled button and sets the ring to a full, determinate 100. The spin
     * is cancelled through imageButton's current animation.
     */
    private fun showDisconnected(activity: HomeActivity) {
        activity.buttonEnabled = true
        activity.connectButton?.animate()?.scaleY(1f)?.scaleX(1f)
        activity.progressIndicator?.visibility = View.INVISIBLE
        activity.progressIndicator?.isIndeterminate = false
        activity.statusImage?.setImageResource(R.drawable.ic_st_dc)
        activity.progressIndicator?.progress = 100
        activity.progressIndicator?.setIndicatorColor(activity.resources.getColor(R.color.indc_dc))
        activity.progressIndicator?.visibility = View.VISIBLE
        activity.statusText?.text = activity.getString(R.string.start)
        activity.statusText?.setTextColor(activity.resources.getColor(R.color.indc_dc))
        activity.connectCard?.setCardBackgroundColor(activity.resources.getColor(R.color.white))
        activity.connectIcon?.setImageResource(R.drawable.ic_power)
        activity.imageButton.setImageResource(R.drawable.btn_not_connected)
        activity.imageButton.animation?.cancel()
    }

    /**
     * Highlights, in order, the connect button, the servers card and the menu button, each with
     * its own copy of layout_target. View sizes are read when it is called. For example, a 200 px
     * high button gets a circle of radius 130 px. onCreate calls it only after a 1000 ms delay.
     */
    private fun showTutorial() {

        val spotTargetModels = ArrayList<Target>()
        val connectBtnView = findViewById<View>(R.id.connectBtn)
        val targetView = FrameLayout(this)
        val layoutTarget2 = layoutInflater.inflate(R.layout.layout_target, targetView)
        // Only the first overlay's button gets the R.string.next text. The other two keep the
        // layout's own text.
        layoutTarget2.findViewById<Button>(R.id.nextTarget).text = getString(R.string.next)

        spotTargetModels.add(
            Target.Builder().setAnchor(connectBtnView)
                .setShape(
                    Circle((connectBtnView.height / 2).toFloat() + 30)
                )
                .setOverlay(layoutTarget2)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {}
                    override fun onEnded() {}
                })
                .build()
        )

        val serverBtnView = findViewById<View>(R.id.serversBtn)
        val targetView3 = FrameLayout(this)
        val layoutTarget3 = layoutInflater.inflate(R.layout.layout_target, targetView3)

        spotTargetModels.add(
            Target.Builder().setAnchor(serverBtnView)
                .setShape(
                    RoundedRectangle(
                        (serverBtnView.height + 30).toFloat(),
                        (serverBtnView.width + 30).toFloat(),
                        dpToPx(10)
                    )
                )
                .setOverlay(layoutTarget3)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {}
                    override fun onEnded() {}
                })
                .build()
        )

        val menuBtnView = findViewById<View>(R.id.menuBtn)
        val targetView2 = FrameLayout(this)
        val layoutTarget = layoutInflater.inflate(R.layout.layout_target, targetView2)

        spotTargetModels.add(
            Target.Builder().setAnchor(menuBtnView)
                .setShape(
                    Circle((menuBtnView.height / 2).toFloat() + 50)
                )
                .setOverlay(layoutTarget)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {}
                    override fun onEnded() {}
                })
                .build()
        )

        spotlight = Spotlight.Builder(this)
            .setTargets(spotTargetModels)
            .setBackgroundColorRes(R.color.spotlightBackground)
            .setDuration(1000L)
            .setAnimation(DecelerateInterpolator(2f))
            .setOnSpotlightListener(object : OnSpotlightListener {
                override fun onStarted() {}
                override fun onEnded() {}
            })
            .build()

        val s1 = spotlight

        if (s1 != null) {

            s1.start()
            val next1 = layoutTarget2.findViewById<Button>(R.id.nextTarget)
            next1.setOnClickListener {
                onFirstSpotNext(
                    s1,
                    it
                )
            }
            val next2 = layoutTarget3.findViewById<Button>(R.id.nextTarget)
            next2.setOnClickListener {
                onSecondSpotNext(
                    s1,
                    it
                )
            }
            val next3 = layoutTarget.findViewById<Button>(R.id.nextTarget)
            next3.setOnClickListener {
                onThirdSpotNext(
                    s1,
                    it
                )
            }

        }

    }

    /**
     * Each overlay's button only advances, and advancing past the third target ends the spotlight.
     */
    private fun onFirstSpotNext(spot: Spotlight, view: View) = spot.next()

    private fun onSecondSpotNext(spot: Spotlight, view: View) = spot.next()

    private fun onThirdSpotNext(spot: Spotlight, view: View) = spot.next()

    /**
     * Adds 1 s while below 10 s, so 9000 becomes 10000, and 10000 stays at 10000.
     */
    private fun nextTimeout(): Int {
        if (timeoutMs < 10_000) timeoutMs += 1_000
        return timeoutMs
    }

    /**
     * A forced disconnect always stops the active engine. Otherwise OpenVPN stops in every state
     * except Stopped, so Idle also leads to stopVpnService, while V2Ray stops only in Connecting
     * or Connected.
     */
    private fun toggleVpn(disconnect: Boolean? = false) {
        val mode = vpnMode
        if (mode == null || mode != 1) {
            if (disconnect == true || state != ConnectionState.Stopped) stopVpnService()
            else startVpn()
        } else {
            if (disconnect == true || state.canStop()) stopV2Ray()
            else startV2Ray()
        }
    }

    /**
     * Handles any request code, but only RESULT_OK. If Connected, it sets changing so that
     * prepareProfile restarts on the new server, and the next Stopped does not reset the UI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        awaitingServers = false
        if (resultCode == RESULT_OK) {

            if (state == ConnectionState.Connected) {
                changing = true
                runConnectingUi()
            }

            if (reconnectPending) {
                reconnectPending = false
                stopV2Ray()
            }
            updateCountry()
            prepareProfile()

        }
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * While an attempt is running, back shows a dialog to wait or exit. Exit goes through
     * shutdown. Otherwise back works as usual.
     */
    override fun onBackPressed() {

        if (trying) {

            Log.d("vtest", "should show alert")
            dialog = AppDialog(this, AppDialog.Type.NotConnected, null, null)

            val t = getString(R.string.btn_wait_more)

            dialog!!.addButton(t) {

                dialog?.dismiss()
            }

            dialog?.addButton(getString(R.string.btn_exit_app)) {

                shutdown()

            }
            dialog?.show()

        } else {

            super.onBackPressed()

        }

    }

    /**
     * Loads the selected server's flag image and label. countryImage must already have been looked
     * up, which onCreate does before calling this.
     */
    private fun updateCountry() {

        val l = configManager?.getSelectedServer()?.img

        Glide.with(applicationContext).load(l).into(countryImage!!)
        countryName?.text = configManager?.getSelectedConfig(true)

    }

    /**
     * The order matters. The layout is set before any view lookup, and the config is reloaded
     * before setupPersonalAd and updateCountry read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        alarm = Alarm()

        setContentView(R.layout.activity_home)
        configManager = ConfigManager.getInstance(this)
        adManager = AdManager.getInstance(this)

        configManager?.reload()

        nativeAdFrame = findViewById<FrameLayout>(R.id.bigNativeFrame)

        setupPersonalAd()

        shareButton = findViewById<ImageView>(R.id.shareBtn)
        shareButton?.setOnClickListener {
            onShareClick(
                this,
                it
            )
        }

        val navigationView = findViewById<NavigationView>(
            R.id.nav_view
        )
        navigationView.setNavigationItemSelectedListener { onNavItemSelected(this, it) }

        // Uses native ad loader 0. Each loaded ad goes to onNativeAdLoaded, and an empty listener
        // is attached.
        val adLoaderBuilder = adManager?.getNativeAdLoader(0)
        adLoaderBuilder?.forNativeAd { onNativeAdLoaded(this, it) }
        val videoOptions = VideoOptions.Builder().build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        adLoaderBuilder?.withNativeAdOptions(adOptions)

        val adLoader = adLoaderBuilder?.withAdListener(object : AdListener() {})?.build()
        adLoader?.loadAd(AdRequest.Builder().build())

        serversCard = findViewById<CardView>(R.id.serversBtn)
        statusText = findViewById<TextView>(R.id.status_text)
        statusImage = findViewById<ImageView>(R.id.status_img)
        countryImage = findViewById<ImageView>(R.id.countryImage)
        countryName = findViewById<TextView>(R.id.countryName)
        menuButton = findViewById<ImageView>(R.id.menuBtn)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        statusCard = findViewById<CardView>(R.id.status)
        imageButton = findViewById<ImageView>(R.id.imageBtn)
        balloon = Balloon.Builder(this).apply {
            setArrowSize(15)
            setWidth(Int.MIN_VALUE)
            setHeight(90)
            setTextSize(18f)
            setPadding(15)
            setArrowPosition(0.7f)
            setCornerRadius(4f)
            setAlpha(0.9f)
            setText(getString(R.string.trying))
            setTextColorResource(R.color.blue_connected_btn)
            setTextIsHtml(true)
            setBackgroundColorResource(R.color.white)
            setBalloonAnimation(BalloonAnimation.OVERSHOOT)
            setLifecycleOwner(this@HomeActivity)
        }.build()

        serversCard?.setOnTouchListener { v, event ->
            onServersTouch(
                this,
                v,
                event
            )
        }

        progressIndicator?.progress = 100
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))

        updateCountry()
        connectButton = findViewById<FrameLayout>(R.id.connectBtn)

        // Half of 19% of the screen height is treated as dp. For example, 2000 px gives 190, and
        // at density 2.0 that is 380 px. Anything under 150 dp falls back to 150 dp.
        val q = dpToPx((getScreenHeight(this) * 0.19 / 2).toInt()).toInt()
        Log.i("mtest", "setting size : $q")

        // Uses the computed size only when it is at least 150 dp in pixels. Otherwise the button
        // is fixed at 150 dp.
        if (q >= dpToPx(150)) {
            imageButton.layoutParams?.height = q
            imageButton.layoutParams?.width = q
        } else {
            imageButton.layoutParams?.height = dpToPx(150).toInt()
            imageButton.layoutParams?.width = dpToPx(150).toInt()
        }

        // The ring always takes 90 % of q, even when the button fell back to 150 dp.
        progressIndicator?.indicatorSize = (q * 0.9).toInt()

        runDisconnectedUi()
        // With a reconnect pending, preparation waits. onReconnectTimeout runs after 30 s and
        // stops V2Ray if the connection has not come back.
        if (!reconnectPending) prepareProfile()
        else menuButton?.postDelayed(
            { onReconnectTimeout(this) }, 30000
        )

        statusCard?.setOnClickListener {
            onConnectClick(
                this, it
            )
        }
        connectButton?.setOnTouchListener { v, event -> onConnectTouch(this, v, event) }

        menuButton?.setOnClickListener { onMenuClick(this, it) }

        val mgr = configManager

        // Tutorial mode 1 with no language chosen forces a language dialog that cannot be
        // cancelled. Keeping the language, or pressing close, saves it, reloads the config and
        // shows the tutorial after 1 s. Mode 2 with a language already set shows the tutorial
        // directly.
        if (mgr != null && mgr.getTutorialMode() == 1 && !isLanguageSet(this)) {

            val d = AppDialog(this, AppDialog.Type.Lang, null, object : AppDialog.OnSelectListener {
                override fun onSelected(k: String, v: String) {

                    Log.i("mtest", "lang selected : $k , $v")
                    if (k != getLanguage(this@HomeActivity)) {

                        languageChangePending = true
                        setLanguage(this@HomeActivity, k)
                        startActivity(
                            Intent(
                                this@HomeActivity, SplashActivity::class.java
                            )
                        )
                        finishAffinity()

                    } else {
                        setLanguage(
                            this@HomeActivity, getLanguage(this@HomeActivity)
                        )
                        configManager?.reload()
                        configManager?.reload()
                        menuButton?.postDelayed({ showTutorial() }, 1000)
                    }
                }
            })
            d.setCancelable(false)

            val t = getString(R.string.close_dialog_update)
            d.addButton(t) {
                setLanguage(this, getLanguage(this))
                configManager?.reload()
                configManager?.reload()
                d.dismiss()
                menuButton?.postDelayed({ showTutorial() }, 1000)
            }
            d.show()

        }
        if (mgr != null && mgr.getTutorialMode() == 2 && isLanguageSet(this)) {

            menuButton?.postDelayed({ showTutorial() }, 1000)

        }

        // The config decides whether to open the rating sheet on start.
        if (mgr != null && mgr.shouldShowRate()) {
            val bs = RateBottomSheet()
            bs.show(supportFragmentManager, "")
        }

    }

    /**
     * shutdown runs first, while vpnMode still picks the engine. cleanupService then drops the
     * engine-specific bindings.
     */
    override fun onDestroy() {
        Log.d("vtest", "ondestroy called state : $state & changing : $changing & trying : $trying")

        shutdown()
        cleanupService()
        super.onDestroy()

    }

    override fun onPause() {
        // Leaving the screen when not connected stops V2Ray whatever the mode. The exception is
        // the server picker, which sets awaitingServers.
        if (state != ConnectionState.Connected && !awaitingServers) {
            stopV2Ray()
        }
        super.onPause()

    }

    override fun onResume() {

        // Fetches the config again. With no parsed categories, the app goes back to SplashActivity
        // and finishes every activity in the task.
        configManager = ConfigManager.getInstance(this)
        val c = configManager?.getParsedServerConfig()?.categories

        if (c.isNullOrEmpty()) {

            startActivity(

                Intent(

                    this@HomeActivity, SplashActivity::class.java

                )

            )

            finishAffinity()

        }
        super.onResume()

    }

    /**
     * On a mode change, the old engine is stopped first through toggleVpn(true), using the old
     * vpnMode. Then the old listeners are removed and the new ones registered. An unknown target
     * mode still stops the old engine but leaves vpnMode unchanged.
     */
    fun syncState() {
        val targetMode = configManager?.getVpnType()
        if (vpnMode != targetMode) toggleVpn(true)

        when (targetMode) {
            1 -> if (vpnMode != 1) {
                cleanupService()
                vpnMode = 1
                updateState(ConnectionState.Idle, null, false)
                registerStatusReceiver()
            }

            2 -> if (vpnMode != 2) {
                cleanupService()
                vpnMode = 2
                try {
                    VpnStatus.addStateListener(this)
                    VpnStatus.addLogListener(this)
                    val svc = Intent(this, OpenVPNService::class.java).apply {
                        action = OpenVPNService.START_SERVICE
                    }
                    bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE)
                } catch (_: Exception) {
                }
            }
        }

    }

    /**
     * Tears down according to the current vpnMode, so it must run before vpnMode is reassigned, as
     * it does in syncState.
     */
    fun cleanupService() {
        when (vpnMode) {
            1 -> unregisterStatusReceiver()
            2 -> {
                VpnStatus.removeStateListener(this)
                VpnStatus.removeLogListener(this)
                unbindService(serviceConnection)
            }

            else -> {}
        }
    }

    /**
     * Runs 30 s after a pending reconnect in onCreate. If not Connected by then, it drops the
     * pending flag and stops V2Ray.
     */
    private fun onReconnectTimeout(activity: HomeActivity) {
        if (activity.state != ConnectionState.Connected) {
            activity.reconnectPending = false
            activity.stopV2Ray()
        }
    }

    /**
     * Any failure to open the link, such as no handler for the URI, is swallowed silently.
     */
    private fun openUrl(s: String?) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)))
    } catch (e: Exception) {
    }

    /**
     * Connects from Stopped or Idle. The stop branch excludes Connecting, so only Connected can
     * reach the disconnect dialog. On confirm, the button shows the connecting UI, the alarm is
     * cancelled, interstitial 2 is loaded, and the stop runs 8 s later.
     */
    private fun onConnectClicked() {
        Log.d("vtest", "connectclicked -- state : $state")
        if (!buttonEnabled) return

        if (reconnectPending) {
            stopV2Ray()
            prepareProfile()
            reconnectPending = false
        }

        Log.d("vtest", "connectclicked --")

        spotlight?.finish()
        if (state == ConnectionState.Stopped || state == ConnectionState.Idle) {
            connectRequested = true
            runConnectingUi()
            toggleVpn()
        } else if (state != ConnectionState.Connecting && state.canStop()) {
            val d = AppDialog(this, AppDialog.Type.DC)
            d.addButton(getString(R.string.dc_btn)) {

                d.dismiss()
                runConnectingUi()
                alarm?.cancelAlarm(this)
                adManager?.loadInterstitial(2)
                imageButton.postDelayed(
                    { onDisconnectDelayed(this) },
                    8000
                )

            }
            d.addButton(getString(R.string.cancel)) {

                d.dismiss()

            }
            d.show()

        }

    }

    /**
     * Calls toggleVpn() without forcing. The stop relies on the state still being stoppable when
     * this runs.
     */
    private fun onDisconnectDelayed(activity: HomeActivity) {

        if (activity.adManager?.getInterstitial() != null) {

            val callback = object : AdCallback {
                override fun onAdClosed() {

                    activity.toggleVpn()

                }
            }

            activity.adManager?.setAdCallback(callback)
            activity.adManager?.getInterstitial()?.show(activity)

        } else activity.toggleVpn()

    }

    /**
     * Tries the text as given, then its decoded form if nothing was imported. The last argument is
     * true only when the caller passed no subscription id. A null server reaches server!! only
     * when the first attempt imports nothing.
     */
    fun importBatchConfig(server: String?, subid: String = "") {

        val subid2 = subid.ifEmpty { subscriptionId }

        val subid3 = subid.isEmpty()
        var ret = AngConfigManager.importBatchConfig(server, subid2, subid3)

        if (ret <= 0) {
            ret = AngConfigManager.importBatchConfig(Utils.decode(server!!), subid2, subid3)
        }
        if (ret > 0) {

            Log.d("vtest", "secuss")
            reloadServerList()

        } else {
            Log.d("vtest", "failure")
        }

    }

    /**
     * Reads the keys from storage again and rebuilds the filtered cache. It then posts -1 to
     * serverCountLive to tell observers.
     */
    fun reloadServerList() {

        serverKeys = MmkvManager.decodeServerList()
        Log.d("vtest", "server list : ${serverKeys}")
        reloadServers()
        serverCountLive.setValue(-1)

    }

    /**
     * Stops first only if the service last reported running. The start runs 500 ms later on the
     * main thread through an RxJava 1 timer.
     */
    fun restartV2Ray() {
        if (permissionLive.getValue() == true) {
            stopV2Ray()
        }
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { startV2Ray() }
    }

    /**
     * The engine is switched before anything is built. Starting happens only when a mode existed
     * before this call and an attempt or switch is running, so the first preparation from onCreate
     * never connects.
     */
    fun prepareProfile() {
        val oldMode = vpnMode
        val newMode = configManager?.getVpnType()
        syncState()
        val mode = vpnMode
        if (mode == null || mode != 1) {
            stopVpnService()
            if (profile != null) {
                // Stored profiles are wiped only when an earlier profile exists, so a single
                // profile is kept in storage.
                profileManager?.getProfiles()?.clear()
                profileManager?.saveProfileList(this)
            }
            configParser = ConfigParser()
            val bytes = configManager?.getSelectedConfig()?.trimIndent()?.toByteArray(Charsets.UTF_8)
            val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(bytes)))
            configParser?.parseConfig(reader)
            val parsed = configParser?.convertProfile()
            profile = parsed
            // Makes the profile's app list an exclusion list for OpenVPN rather than an inclusion
            // list.
            parsed?.mAllowedAppsVpnAreDisallowed = true
            // A fresh random UUID as its name makes each preparation a distinct profile. It is then
            // read back by that name for launchOpenVpn.
            parsed?.mName = UUID.randomUUID().toString()
            profileManager = ProfileManager.getInstance(this)
            profileManager?.addProfile(profile)
            profileManager?.saveProfileList(this)
            profileManager?.saveProfile(this, profile)
            profile = profileManager?.getProfileByName(profile?.mName)
            if (oldMode != null) {
                if (changing || trying) startVpn()
            }
        } else {
            MmkvManager.removeAllServer()
            val s = configManager?.getSelectedConfig()
            Log.d("vtest", "s : $s")
            if (s!!.startsWith("file://")) {
                addServer(s)
            } else {
                importBatchConfig(s)
            }
            if (oldMode != null) {
                if (changing || trying) {
                    // A changed or unknown mode goes through toggleVpn, and the same mode just
                    // restarts V2Ray.
                    if (newMode == null || oldMode != newMode) {
                        toggleVpn()
                    } else if (oldMode == newMode) {
                        restartV2Ray()
                    }
                }
                // From the second preparation on, changing stays set. It is cleared again only
                // when the connected UI finishes or shutdown runs.
                changing = true
            }
        }
    }

    private fun launchOpenVpn() {
        Log.i("mtest", "rtying to connect to OPENVPN")
        val intent = Intent(applicationContext, LaunchVPN::class.java)
        // LaunchVPN finds the profile by the UUID string of the profile saved in prepareProfile.
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile?.getUUID().toString())
        intent.action = Intent.ACTION_MAIN
        startActivity(intent)
    }

    /**
     * Launches on a worker thread and arms a timer with the growing timeout. If OpenVPN is still
     * not Connected when it ends, the next server is chosen and prepareProfile starts again, since
     * trying is still true.
     */
    fun startVpn() {

        Thread { launchOpenVpn() }.start()
        trying = true

        val timeout = nextTimeout().toLong()

        connectTimer =
            object : CountDownTimer(timeout, 1000) {
                override fun onFinish() {
                    if (state != ConnectionState.Connected) {

                        val mode = vpnMode

                        if (mode != null && mode == 2) {

                            configManager?.changeServer { prepareProfile() }

                        }
                    }
                }

                override fun onTick(millisUntilFinished: Long) {

                    Log.i("mtest", "counting timer ..... $millisUntilFinished")

                }
            }

        connectTimer?.start()
        Log.i("mtest", "starting timer -----")

    }

    /**
     * Marks the connected profile disconnected and sets the service's static flag. When bound, it
     * stops the VPN and then calls userPause(false). Remote errors are ignored.
     */
    fun stopVpnService() {

        Log.i("mtest", "dc from open")

        OpenVPNService.U = true
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        if (vpnService != null) {
            try {
                vpnService!!.stopVPN(true)
                vpnService!!.userPause(false)
                Log.i("mtest", "dc from open 2 ")
            } catch (_: RemoteException) {
            }
            try {
                Log.i("mtest", "dc from open 3 ")
            } catch (_: Exception) {
            }
        }

    }

    fun showConnectedState(fresh: Boolean) {
        Log.d("vtest", "set connected called load ad : $fresh")
        // A fresh connection resets the auto-disconnect alarm from dcAfter and finishes
        // the UI after 5 s. Otherwise the timer runs 0 ms and finishes at once. A missing ad
        // config throws at dcAfter!!.
        val dcTime = if (fresh) 5 else 0
        if (fresh) {

            val dcAfter = configManager?.getAdConfig()?.dcAfter
            Log.d("vtest", "alaram is $dcAfter")
            alarm?.cancelAlarm(this)
            alarm?.setAlarm(this, dcAfter!!)

        }
        // Interstitial 1 is loaded here so that it can be shown after connecting.
        adManager?.loadInterstitial(1)

        showTimer = object : CountDownTimer(dcTime * 1000L, 1000) {
            override fun onFinish() {
                // After the delay, the flags are cleared, the config is marked connected and the
                // UI switches to its connected look. 500 ms later the ad-then-result step runs.
                runOnUiThread {

                    buttonEnabled = true
                    trying = false
                    changing = false
                    configManager?.setConnected(true)
                    serviceMsgSent = false
                    connectButton?.animate()?.scaleY(1f)?.scaleX(1f)
                    statusText?.text = getString(R.string.stop)
                    statusImage?.setImageResource(R.drawable.ic_st_c)
                    statusText?.setTextColor(resources.getColor(R.color.blue))
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue))
                    connectIcon?.setImageResource(R.drawable.ic_tick)
                    progressIndicator?.visibility = View.INVISIBLE
                    progressIndicator?.isIndeterminate = false
                    progressIndicator?.progress = 100
                    progressIndicator?.setIndicatorColor(resources.getColor(R.color.blue_bg))
                    progressIndicator?.visibility = View.VISIBLE
                    imageButton.setImageResource(R.drawable.btn_connected)
                    imageButton.animation?.cancel()

                    Handler().postDelayed({ onStopDelayed(this@HomeActivity) }, 500)

                }

            }

            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... $millisUntilFinished")
            }
        }

        showTimer?.start()

    }

    /**
     * The delayed step after the connected UI. It shows the ad or opens the result screen.
     */
    private fun onStopDelayed(activity: HomeActivity) {
        activity.showAdThenResult()
    }

    /**
     * Dismisses the exit dialog if it is open and cancels both timers, so that no late timer
     * callback acts after navigation.
     */
    fun openResult() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        connectTimer?.cancel()
        showTimer?.cancel()
        startActivity(Intent(this, ResultActivity::class.java))
    }

    /**
     * Multiplies by the display density. For example, 150 at density 2.75 gives 412.5 px.
     */
    fun dpToPx(num: Int): Float {

        val density = resources.displayMetrics.density
        return num * density

    }

}
