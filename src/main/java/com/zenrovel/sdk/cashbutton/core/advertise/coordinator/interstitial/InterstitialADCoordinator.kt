/*
 * Runs one interstitial placement through a fallback chain of up to four loaders, all chosen and
 * keyed by the placement type. Open placements try a video loader first (reward video for
 * RV_TICKET_OPEN), then SSP, then native; close placements start at SSP and then try native.
 * requestAD starts the first loader in the chain, and each inner callback class passes load, open
 * and close events to the coordinator's callback. A failure in one loader starts the next, so
 * callback.ondFailed fires only once the chain runs out. showAD later shows the first ready loader
 * in the same order, and after release every request fails at once and every show reports false.
 */
package com.zenrovel.sdk.cashbutton.core.advertise.coordinator.interstitial

import android.app.Activity

import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.advertise.coordinator.AdvertiseCoordinator
import com.zenrovel.sdk.cashbutton.core.advertise.loader.interstitial.IInterstitialADCallback
import com.zenrovel.sdk.cashbutton.core.advertise.loader.interstitial.InterstitialADLoader
import com.zenrovel.sdk.cashbutton.core.advertise.loader.interstitial.InterstitialNativeADLoader
import com.zenrovel.sdk.cashbutton.core.advertise.loader.interstitial.InterstitialRewardVideoADLoader
import com.zenrovel.sdk.cashbutton.core.advertise.loader.interstitial.InterstitialVideoADLoader
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

/**
 * Holds the loaders for one placement. The activity and placementType never change, and every
 * loader ID and fallback rule below is derived from placementType.
 */
class InterstitialADCoordinator(
    private val activity: Activity,
    internal val placementType: PlacementType,
    private val callback: IInterstitialADCoordinatorCallback
) : AdvertiseCoordinator() {

    companion object {
        const val NAME: String = "InterstitialADCoordinator"
    }

    /**
     * Six placements in open/close pairs, one pair for each of the cashTicket, rvTicket and
     * cashBox sections of AppConstants.Setting.Advertise.placement. Open kinds lead with a video
     * loader; close kinds have no video ID of their own.
     */
    enum class PlacementType {
        TICKET_OPEN,
        TICKET_CLOSE,
        RV_TICKET_OPEN,
        RV_TICKET_CLOSE,
        CASH_BOX_OPEN,
        CASH_BOX_CLOSE,
    }

    /**
     * Listener for sspLoader: success events pass straight through, and a failure hands over to
     * nativeLoader, so the caller sees one outcome for the whole chain.
     */
    inner class CallbackInterstitial : IInterstitialADCallback {
        override fun onClosed() {
            callback.onClosed()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> SSP -> onClosed"
            }
        }

        override fun onLoaded() {
            callback.onLoaded()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> ${getSspID()} -> ${placementType.name} -> SSP -> onLoaded"
            }
        }

        override fun onOpened() {
            callback.onOpened()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> " +
                    "${placementType.name} -> SSP -> onOpened"
            }
        }

        /**
         * Both branches behave the same: request the native loader if it still exists, otherwise
         * report failure. The null test is followed by a ?. call because nativeLoader is a mutable
         * property that release can clear, so Kotlin cannot smart-cast it.
         */
        override fun ondFailed(reason: String) {
            when (placementType) {
                PlacementType.TICKET_OPEN,
                PlacementType.RV_TICKET_OPEN,
                PlacementType.CASH_BOX_OPEN,
                -> {
                    if (nativeLoader != null) {
                        nativeLoader?.requestAD()
                    } else callback.ondFailed()
                    LogTracer.i {
                        "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} " +
                            "${getSspID()} -> SSP -> ondFailed($reason) -> nativeLoader -> requestLoad"
                    }
                }

                PlacementType.TICKET_CLOSE,
                PlacementType.CASH_BOX_CLOSE,
                PlacementType.RV_TICKET_CLOSE,
                -> {
                    if (nativeLoader != null) {
                        nativeLoader?.requestAD()
                    } else callback.ondFailed()
                    LogTracer.i {
                        "${getTAG()} -> InterstitialADCoordinator -> " +
                            "${placementType.name} ->${getSspID()} SSP -> ondFailed($reason) -> nativeLoader -> requestLoad"
                    }
                }
            }
        }
    }

    /**
     * Listener for nativeLoader, the last link in every chain, so there is nothing left to fall
     * back to.
     */
    inner class CallbackNative : IInterstitialADCallback {
        override fun onClosed() {
            callback.onClosed()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Native -> onClosed"
            }
        }

        override fun onLoaded() {
            callback.onLoaded()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> " +
                    "${placementType.name} -> Native -> onLoaded"
            }
        }

        override fun onOpened() {
            callback.onOpened()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Native -> onOpened"
            }
        }

        /**
         * Both branches are identical; the reason is only logged, because the coordinator
         * callback's ondFailed takes no argument.
         */
        override fun ondFailed(reason: String) {
            when (placementType) {
                PlacementType.TICKET_OPEN,
                PlacementType.RV_TICKET_OPEN,
                PlacementType.CASH_BOX_OPEN,
                -> {
                    callback.ondFailed()
                    LogTracer.i {
                        "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Native -> ondFailed($reason)"
                    }
                }

                PlacementType.TICKET_CLOSE,
                PlacementType.CASH_BOX_CLOSE,
                PlacementType.RV_TICKET_CLOSE,
                -> {
                    callback.ondFailed()
                    LogTracer.i {
                        "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Native -> ondFailed($reason)"
                    }
                }
            }
        }
    }

    /**
     * One instance each is given to videoLoader and rewardVideoLoader, so a reward video failure
     * falls back the same way as a plain video failure.
     */
    inner class CallbackVideo : IInterstitialADCallback {
        override fun onClosed() {
            callback.onClosed()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Video -> onClosed"
            }
        }

        override fun onLoaded() {
            callback.onLoaded()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> " +
                    "${placementType.name} -> Video -> onLoaded"
            }
        }

        override fun onOpened() {
            callback.onOpened()
            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator -> " +
                    "${placementType.name} -> Video -> onOpened"
            }
        }

        /**
         * For TICKET_OPEN with every loader failing, the order is video, then SSP here, then
         * native through CallbackInterstitial, then callback.ondFailed. If sspLoader has been
         * released the chain skips straight to native.
         */
        override fun ondFailed(reason: String) {
            when (placementType) {
                PlacementType.TICKET_OPEN,
                PlacementType.CASH_BOX_OPEN,
                PlacementType.RV_TICKET_OPEN,
                -> {
                    // fall back to SSP, then native
                    if (sspLoader != null) {
                        sspLoader?.requestAD()
                    } else if (nativeLoader != null) {
                        nativeLoader?.requestAD()
                    } else callback.ondFailed()
                    LogTracer.i {
                        "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Video -> ondFailed($reason) -> SSP -> requestLoad"
                    }
                }

                // requestAD never starts a video loader for close placements, so here a failure is
                // only logged and no callback fires.
                PlacementType.TICKET_CLOSE,
                PlacementType.CASH_BOX_CLOSE,
                PlacementType.RV_TICKET_CLOSE,
                -> {
                    LogTracer.i {
                        "${getTAG()} -> InterstitialADCoordinator -> ${placementType.name} -> Video -> ondFailed($reason)"
                    }
                }
            }
        }
    }

    /**
     * Loaders are built eagerly when the coordinator is constructed. placementType is a
     * constructor property, so it is already set when this initializer calls getSspID.
     */
    private var sspLoader: InterstitialADLoader? =
        InterstitialADLoader(activity, getSspID(), CallbackInterstitial())

    private var nativeLoader: InterstitialNativeADLoader? =
        InterstitialNativeADLoader(activity, getNativeID(), CallbackNative())

    /**
     * The when covers every PlacementType without an else, so adding a placement forces a new SSP
     * entry here.
     */
    private fun getSspID(): String {
        return when (placementType) {
            PlacementType.TICKET_OPEN -> AppConstants.Setting.Advertise.placement.cashTicket.interstitialOpenSSP
            PlacementType.TICKET_CLOSE -> AppConstants.Setting.Advertise.placement.cashTicket.interstitialCloseSSP

            PlacementType.RV_TICKET_OPEN -> AppConstants.Setting.Advertise.placement.rvTicket.interstitialOpenSSP
            PlacementType.RV_TICKET_CLOSE -> AppConstants.Setting.Advertise.placement.rvTicket.interstitialCloseSSP

            PlacementType.CASH_BOX_OPEN -> AppConstants.Setting.Advertise.placement.cashBox.interstitialOpenSSP
            PlacementType.CASH_BOX_CLOSE -> AppConstants.Setting.Advertise.placement.cashBox.interstitialCloseSSP
        }
    }

    /**
     * Both video loaders are built for every placement, close ones included, and share the ID from
     * getVideoID.
     */
    private var videoLoader: InterstitialVideoADLoader? =
        InterstitialVideoADLoader(activity, getVideoID(), CallbackVideo())

    /**
     * Only the RV_TICKET_OPEN branches of requestAD and showAD use this loader.
     */
    private var rewardVideoLoader: InterstitialRewardVideoADLoader? =
        InterstitialRewardVideoADLoader(activity, getVideoID(), CallbackVideo())

    /**
     * A null loader counts as not loaded, so this is false once release has run.
     */
    val isLoaded: Boolean
        get() {
            return sspLoader?.isLoaded() == true || nativeLoader?.isLoaded() == true || videoLoader?.isLoaded() == true
                    || rewardVideoLoader?.isLoaded() == true
        }

    /**
     * Forwards the pause to the SSP, native and video loaders; rewardVideoLoader receives no call
     * here or in onResume.
     */
    override fun onPause() {
        sspLoader?.onPause()
        nativeLoader?.onPause()
        videoLoader?.onPause()
    }

    override fun onResume() {
        sspLoader?.onResume()
        nativeLoader?.onResume()
        videoLoader?.onResume()
    }

    private fun getNativeID(): String = when (placementType) {
        PlacementType.TICKET_OPEN -> AppConstants.Setting.Advertise.placement.cashTicket.interstitialOpenNative
        PlacementType.TICKET_CLOSE -> AppConstants.Setting.Advertise.placement.cashTicket.interstitialCloseNative

        PlacementType.RV_TICKET_OPEN -> AppConstants.Setting.Advertise.placement.rvTicket.interstitialOpenNative
        PlacementType.RV_TICKET_CLOSE -> AppConstants.Setting.Advertise.placement.rvTicket.interstitialCloseNative

        PlacementType.CASH_BOX_OPEN -> AppConstants.Setting.Advertise.placement.cashBox.interstitialOpenNative
        PlacementType.CASH_BOX_CLOSE -> AppConstants.Setting.Advertise.placement.cashBox.interstitialCloseNative
    }

    /**
     * Only open placements have a video ID. Close placements take the else value, and requestAD
     * never starts a video load for them.
     */
    private fun getVideoID(): String = when (placementType) {
        PlacementType.TICKET_OPEN -> AppConstants.Setting.Advertise.placement.cashTicket.interstitialOpenVideo

        PlacementType.RV_TICKET_OPEN -> AppConstants.Setting.Advertise.placement.rvTicket.interstitialOpenVideo

        PlacementType.CASH_BOX_OPEN -> AppConstants.Setting.Advertise.placement.cashBox.interstitialOpenVideo
        else -> ""
    }

    /**
     * Each loader is released and then nulled, so later calls see no loader. An exception from one
     * release stops the sequence there; it is logged and not rethrown, and the loaders after it
     * stay set.
     */
    override fun release() {
        try {
            sspLoader?.release()
            sspLoader = null

            nativeLoader?.release()
            nativeLoader = null

            videoLoader?.release()
            videoLoader = null

            rewardVideoLoader?.release()
            rewardVideoLoader = null

            LogTracer.i {
                "${getTAG()} -> InterstitialADCoordinator($this) -> release -> success"
            }
        } catch (e: Exception) {
            LogTracer.e {
                "${getTAG()} -> InterstitialADCoordinator -> release -> exception(${e.message})"
            }
        }
    }

    /**
     * Starts a load only when no loader in this placement's chain is ready. If one already is,
     * callback.onLoaded fires at once with no new request.
     */
    override fun requestAD() {
        when (placementType) {
            PlacementType.RV_TICKET_OPEN -> {
                // Starts with rewardVideoLoader. A later loader is chosen here only when the
                // earlier ones have been released; otherwise the later links are reached through
                // the failure callbacks.
                if (rewardVideoLoader?.isLoaded() != true && sspLoader?.isLoaded() != true && nativeLoader?.isLoaded() != true) {
                    if (rewardVideoLoader != null) rewardVideoLoader?.requestAD()
                    else if (sspLoader != null) sspLoader?.requestAD()
                    else if (nativeLoader != null) nativeLoader?.requestAD()
                    else callback.ondFailed()
                } else callback.onLoaded()
            }

            PlacementType.TICKET_OPEN,
            PlacementType.CASH_BOX_OPEN,
            -> {
                // Same scheme with videoLoader at the head. For CASH_BOX_OPEN with nothing ready
                // and nothing released, only videoLoader.requestAD runs here.
                if (videoLoader?.isLoaded() != true && sspLoader?.isLoaded() != true && nativeLoader?.isLoaded() != true) {
                    if (videoLoader != null) videoLoader?.requestAD()
                    else if (sspLoader != null) sspLoader?.requestAD()
                    else if (nativeLoader != null) nativeLoader?.requestAD()
                    else callback.ondFailed()
                } else callback.onLoaded()
            }

            PlacementType.TICKET_CLOSE,
            PlacementType.CASH_BOX_CLOSE,
            PlacementType.RV_TICKET_CLOSE,
            -> {
                // Close placements always start at SSP; native is tried only through
                // CallbackInterstitial.ondFailed. A ready video loader does not count as ready
                // here.
                if (sspLoader?.isLoaded() != true && nativeLoader?.isLoaded() != true) {
                    if (sspLoader != null) sspLoader?.requestAD()
                    else callback.ondFailed()
                } else callback.onLoaded()
            }
        }
    }

    /**
     * Shows the first ready ad in the same priority order that requestAD uses and tells action
     * whether anything was shown. It never starts a load, so false means requestAD has to run and
     * finish first; action defaults to a no-op.
     */
    fun showAD(action: (isShow: Boolean) -> Unit = {}) {
        when (placementType) {
            PlacementType.RV_TICKET_OPEN -> {
                if (rewardVideoLoader?.isLoaded() == true) {
                    rewardVideoLoader?.show()
                    action(true)
                } else if (sspLoader?.isLoaded() == true) {
                    sspLoader?.show()
                    action(true)
                } else if (nativeLoader?.isLoaded() == true) {
                    nativeLoader?.show()
                    action(true)
                } else {
                    action(false)
                }
            }

            PlacementType.CASH_BOX_OPEN,
            PlacementType.TICKET_OPEN,
            -> {
                // Example: for TICKET_OPEN with the video not ready but SSP ready, sspLoader is
                // shown and action(true) is called.
                if (videoLoader?.isLoaded() == true) {
                    videoLoader?.show()
                    action(true)
                } else if (sspLoader?.isLoaded() == true) {
                    sspLoader?.show()
                    action(true)
                } else if (nativeLoader?.isLoaded() == true) {
                    nativeLoader?.show()
                    action(true)
                } else {
                    action(false)
                }
            }

            PlacementType.TICKET_CLOSE,
            PlacementType.CASH_BOX_CLOSE,
            PlacementType.RV_TICKET_CLOSE,
            -> {
                // Close placements skip both video loaders, even if one of them happens to be
                // ready.
                if (sspLoader?.isLoaded() == true) {
                    sspLoader?.show()
                    action(true)
                } else if (nativeLoader?.isLoaded() == true) {
                    nativeLoader?.show()
                    action(true)
                } else {
                    action(false)
                }
            }
        }
    }
}
