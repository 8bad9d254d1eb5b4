/*
 * Stand-in for the Google Mobile Ads SDK (not served; an ad service): the members that the app
 * calls. The loader hands over a plain placeholder native ad at once.
 */
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

abstract class AdListener

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class VideoOptions private constructor() {
    class Builder {
        fun build() = VideoOptions()
    }
}

class AdLoader private constructor(private val listener: NativeAd.OnNativeAdLoadedListener?) {

    fun loadAd(request: AdRequest) {
        listener?.onNativeAdLoaded(NativeAd("Ad", "A placeholder ad.", "Open"))
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        /**
         * The listener is dropped, so it never hears of failures or clicks, whereas the SDK calls
         * it for those.
         */
        fun withAdListener(listener: AdListener) = this

        fun build() = AdLoader(listener)
    }
}
