package ads

interface AdCallback {
    fun onAdClosed()
}
