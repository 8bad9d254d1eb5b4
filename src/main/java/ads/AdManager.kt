package ads

import android.content.Context
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import dalnorix.vpn.proxy.R

/**
 * Loads the native and interstitial ads; the callers' numbers name the ad placements.
 */
class AdManager private constructor(private val context: Context) {

    private var interstitial: InterstitialAd? = null
    private var adCallback: AdCallback? = null

    fun getNativeAdLoader(placement: Int) = AdLoader.Builder(context, "native/$placement")

    fun populateNativeAd(nativeAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline).apply { text = nativeAd.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_body).apply { text = nativeAd.body }
        adView.callToActionView = adView.findViewById<TextView>(R.id.ad_call_to_action).apply { text = nativeAd.callToAction }
        adView.setNativeAd(nativeAd)
    }

    fun loadInterstitial(placement: Int) = InterstitialAd.load(
        context, "interstitial/$placement", AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        interstitial = null
                        adCallback?.onAdClosed()
                    }
                }
                interstitial = ad
            }
        })

    fun getInterstitial() = interstitial

    fun setAdCallback(callback: AdCallback) {
        adCallback = callback
    }

    companion object {
        private var instance: AdManager? = null

        fun getInstance(context: Context): AdManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AdManager(context.applicationContext).also { instance = it }
    }
}
