/*
 * Holds three recording settings (strategy, quality and capture type) in MutableLiveData and
 * exposes each one to observers as read-only LiveData. Quality and capture type are also persisted
 * in CachedDataUtils as enum ordinals, and the strategy lives only in memory. onInit hands a
 * plugin-wrapped context to the base service, fills in the defaults and reloads the two cached
 * values, and until it runs the quality and capture LiveData are still null. LiveData values are
 * assigned directly, so the setters and onInit must run on the main thread. Each method first
 * offers its arguments to PatchProxy and returns early, or with the proxy result, when one is
 * given.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.content.Context

import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService
import com.bytedance.ttgame.tob.common.host.framework.cache.CachedDataUtils
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.volcengine.zeus.transform.ZeusTransformUtils

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

class RecordConfigServiceImpl : AbsLifecycleService(), RecordConfigService {

    companion object {

        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null

        private const val RECORD_OPERATION_TYPE_KEY = "record_operation_type"

        /**
         * The stored value is the RecordCaptureType ordinal, or -1 after a null set, so reordering
         * the enum constants changes what the stored numbers mean.
         */
        private const val RECORD_CAPTURE_TYPE = "record_capture_type"

        /**
         * Holds the RecordQuality ordinal, so the order of the enum constants must stay fixed for
         * stored values to keep their meaning.
         */
        private const val RECORD_QUALITY_STATUS = "record_quality_type"
    }

    /**
     * This value is not cached: onInit supplies AutoRecord only when it is empty, and
     * setRecordStrategyType changes just this LiveData, which can therefore hold null.
     */
    private val recordStrategyType = MutableLiveData<RecordStrategyType>()

    private val recordQuality = MutableLiveData<RecordQuality>()

    private val recordCaptureType = MutableLiveData<RecordCaptureType>()

    override fun onInit(context: Context) {
        val patch = PatchProxy.proxy(
            arrayOf<Any>(
                context
            ), this, changeQuickRedirect, false, "ba2d5703c6ed8078fe00f74719a03e30"
        )
        if (patch != null) {
            // A patch result ends onInit before super.onInit runs, so none of the default values
            // below get set.
            return
        }
        val wrappedContext = ZeusTransformUtils.wrapperContextForParams(
            context, Context::class.java, "jaldalix.plugin.screenrecord"
        ) as Context
        super.onInit(wrappedContext)
        // The null check keeps any strategy set before onInit instead of overwriting it with
        // AutoRecord.
        if (recordStrategyType.value == null) {
            recordStrategyType.value = RecordStrategyType.AutoRecord
        }
        // Quality and capture type are always reloaded from the cache, replacing whatever these
        // LiveData held before.
        recordQuality.value = readRecordQuality()
        recordCaptureType.value = readRecordCaptureType()
    }

    override fun setRecordStrategyType(strategyType: RecordStrategyType?) {
        val patch = PatchProxy.proxy(
            arrayOf(
                strategyType
            ), this, changeQuickRedirect, false, "7e31b1cc3f6b7a276604c981481a0d57"
        )
        if (patch != null) {
            return
        }
        // Null is stored as is and passed on to observers, unlike setRecordCaptureType, which
        // swaps in a default.
        recordStrategyType.value = strategyType
    }

    override fun getRecordStrategyType(): LiveData<RecordStrategyType> {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "f5bee84f215c3635837ab27694e33305"
        )
        if (patch != null) {
            return patch.result as LiveData<RecordStrategyType>
        }
        return recordStrategyType
    }

    override fun setRecordQuality(quality: RecordQuality) {
        val patch = PatchProxy.proxy(
            arrayOf(
                quality
            ), this, changeQuickRedirect, false, "80827018c69427963d76eff5808db4bf"
        )
        if (patch != null) {
            return
        }
        // The cache is written before the LiveData so that a later readRecordQuality returns this
        // quality, for example ordinal 2 is stored as 2.
        CachedDataUtils.putInt(RECORD_QUALITY_STATUS, quality.ordinal)
        recordQuality.value = quality
    }

    private fun readRecordQuality(): RecordQuality {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "07380c215dac555f51e95a3bea3aebd2"
        )
        if (patch != null) {
            return patch.result as RecordQuality
        }
        val stored = CachedDataUtils.getInt(RECORD_QUALITY_STATUS, -1)
        // The fallback -1 matches no ordinal, so a missing key or an out-of-range number gives
        // MEDIUM. For example, a stored 7 gives MEDIUM unless RecordQuality has more than seven
        // constants.
        return RecordQuality.values().firstOrNull {
            it.ordinal == stored
        } ?: RecordQuality.MEDIUM
    }

    private fun readRecordOperationType(): RecordStrategyType {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "8e5cb7f58237e3fc4c3cac2fb8adaa87"
        )
        if (patch != null) {
            return patch.result as RecordStrategyType
        }
        val stored = CachedDataUtils.getInt(RECORD_OPERATION_TYPE_KEY, -1)
        return RecordStrategyType.values().firstOrNull {
            it.ordinal == stored
        } ?: RecordStrategyType.AutoRecord
    }

    private fun readRecordCaptureType(): RecordCaptureType {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "30e8d4d33823a91e55fcc7827de8c33a"
        )
        if (patch != null) {
            return patch.result as RecordCaptureType
        }
        val stored = CachedDataUtils.getInt(RECORD_CAPTURE_TYPE, -1)
        // As with quality, a missing key, the stored -1 or any unknown ordinal falls back to
        // AndroidScreenCapture.
        return RecordCaptureType.values().firstOrNull {
            it.ordinal == stored
        } ?: RecordCaptureType.AndroidScreenCapture
    }

    override fun getRecordQuality(): LiveData<RecordQuality> {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "41f9cc3b4c9e7c95cf471318e88b5f82"
        )
        if (patch != null) {
            return patch.result as LiveData<RecordQuality>
        }
        return recordQuality
    }

    override fun setRecordCaptureType(captureType: RecordCaptureType?) {
        val patch = PatchProxy.proxy(
            arrayOf(
                captureType
            ), this, changeQuickRedirect, false, "39d7de4169480c938fcc578e5c38f4a6"
        )
        if (patch != null) {
            return
        }
        // A null capture type is stored as -1, which readRecordCaptureType later turns into
        // AndroidScreenCapture, so the cache agrees with the value set on the next line.
        CachedDataUtils.putInt(RECORD_CAPTURE_TYPE, captureType?.ordinal ?: -1)
        recordCaptureType.value = captureType ?: RecordCaptureType.AndroidScreenCapture
    }

    override fun getRecordCaptureType(): LiveData<RecordCaptureType> {
        val patch = PatchProxy.proxy(
            arrayOf(), this, changeQuickRedirect, false, "3f619006e094906eaa15a88d16ab1045"
        )
        if (patch != null) {
            return patch.result as LiveData<RecordCaptureType>
        }
        // The same MutableLiveData instance comes back on every call, so observers keep seeing
        // later values from setRecordCaptureType and onInit.
        return recordCaptureType
    }

}
