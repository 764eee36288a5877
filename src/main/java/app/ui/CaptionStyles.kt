/*
 * Collects shared helpers in one companion object. Most of the code is a DASH clip downloader: it
 * fetches the start of a stream, parses either an MP4 sidx box or WebM cues into a SegmentIndex,
 * picks the segments that cover a time window, and writes the stream header followed by those
 * segment bytes. A second group stores preferences encrypted with an AES-GCM key held in Android
 * Keystore, decrypting on read and moving plain values to the encrypted form. The rest are
 * coroutine and flow helpers built around the marker objects, Material theme checks run before
 * styled attributes are read, view elevation updates, caption style presets and quota bookkeeping
 * in shared preferences. The parsers signal a short buffer by throwing NeedMore with the byte
 * count they need, and downloadClip responds by fetching a larger prefix.
 */
package app.ui

import android.content.Context
import android.content.res.TypedArray
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AttributeSet
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle as AppLifecycle
import androidx.lifecycle.Lifecycle.State as LifecycleState
import androidx.lifecycle.LifecycleRegistry
import com.draronia.shortsmaker.R
import com.draronia.shortsmaker.core.DashRange.NeedMore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONObject

/**
 * Holds no state of its own. Subclasses supply the two callbacks, and every helper lives in the
 * companion, so callers reach them without an instance.
 */
abstract class CaptionStyles {

    abstract fun onSubscribe(s: PagerHolder)

    abstract fun closeWithError(cause: Throwable)

    companion object {
        // Sentinel that can sit in a segment's next link. getLatestCursor returns it as soon as it
        // meets it, instead of a segment.
        val CLOSED_MARKER = Marker("CLOSED", 2)
        // Means "no value collected yet" in singleValue, lastElement and firstMatchingOrThrow. It
        // is compared by identity, so a flow that really emits null is still told apart from an
        // empty flow.
        val NULL_MARKER = Marker("NULL", 2)
        val UNINITIALIZED_MARKER = Marker("UNINITIALIZED", 2)

        // Single-attribute arrays passed to assertExists from checkMaterialTheme. Index 0 of the
        // resulting TypedArray is the only value tested.
        val colorPrimaryAttrs = intArrayOf(R.attr.colorPrimary)
        val colorPrimaryVariantAttrs = intArrayOf(R.attr.colorPrimaryVariant)

        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableEntryException::class,
            CertificateException::class,
        )
        // Returns the AES key under the fixed alias and creates it only when the alias is absent,
        // so every call gets the same key. That matters because readEncryptedPref must decrypt
        // with the key that encryptValue used. A new key is 256-bit, limited to GCM with no
        // padding, and allowed to both encrypt and decrypt. If the alias held something other than
        // a secret key entry, the cast would throw.
        fun getOrCreateSecretKey(): SecretKey {
            // The Android keystore has to be loaded, with a null parameter, before containsAlias
            // or getEntry can be used.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (ks.containsAlias("klipora_keys_v1")) {
                return (ks.getEntry("klipora_keys_v1", null) as KeyStore.SecretKeyEntry).secretKey
            }
            val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            gen.init(KeyGenParameterSpec.Builder("klipora_keys_v1",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build())
            return gen.generateKey()
        }

        // Starts collecting the flow in the given scope through CoroutineCalls.launch, with a
        // CollectBlock wrapping the flow, and returns the launched coroutine.
        fun launchIn(flow: ValueFlow, scope: TaskScope): LaunchedCoroutine {
            return CoroutineCalls.launch(scope, null, CollectBlock(flow, null, 1), 3)
        }

        // Gives the payload length once padding is removed. When bit 8 of flags is set, one more
        // byte is deducted first. For example, length 10, flags 8 and padding 3 gives remaining 9,
        // then 6.
        @Throws(IOException::class)
        fun lengthWithoutPadding(length: Int, flags: Int, padding: Int): Int {
            var remaining = length
            if ((flags and 8) != 0) {
                remaining--
            }
            // Padding equal to the remaining length is accepted and yields 0; only padding larger
            // than it is rejected, with an IOException.
            if (padding > remaining) {
                throw IOException("PROTOCOL_ERROR padding $padding > remaining length $remaining")
            }
            return remaining - padding
        }

        // Merges the flows with capacity -2 and SUSPEND overflow in an empty context; withBuffer
        // can later fuse these values with a requested buffer size.
        fun mergeFlows(vararg flows: ValueFlow): MergedFlow {
            return MergedFlow(flows.asIterable(), EmptyCoroutineContext, -2, OverflowPolicy.SUSPEND)
        }

        // Runs both theme checks before reading the attributes, so a theme that is missing
        // something throws IllegalArgumentException before any TypedArray is handed out. The
        // caller owns the returned array and has to recycle it.
        fun obtainStyledAttributesChecked(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray,
            defStyleAttr: Int,
            defStyleRes: Int,
            vararg ignoredAttributes: Int,
        ): TypedArray {
            // Before we obtain the given attributes we check for a Material components theme.
            checkMaterialTheme(context, set, defStyleAttr, defStyleRes)
            // ignoredAttributes are forwarded unchanged; checkTextAppearance treats them as
            // indices into attrs.
            checkTextAppearance(context, set, attrs, defStyleAttr, defStyleRes, *ignoredAttributes)

            return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes)
        }

        // Same checks as obtainStyledAttributesChecked, but the obtained array is returned inside
        // a TypedArrayWrapper together with the context.
        fun obtainStyledAttributesWrapper(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray,
            defStyleAttr: Int,
            defStyleRes: Int,
            vararg ignoredAttributes: Int,
        ): TypedArrayWrapper {
            // Before we obtain the given attributes we check for a Material components theme.
            checkMaterialTheme(context, set, defStyleAttr, defStyleRes)
            checkTextAppearance(context, set, attrs, defStyleAttr, defStyleRes, *ignoredAttributes)

            return TypedArrayWrapper(
                context,
                context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes),
            )
        }

        // Only wraps source and transform in a TransformedFlow; nothing runs until that flow is
        // collected.
        fun mapFlow(source: FlowSource, transform: (Any?, Any?) -> Any?): TransformedFlow {
            return TransformedFlow(source, transform)
        }

        /** Walks the top-level MP4 boxes and reads the segment index from the sidx box. */
        @Throws(NeedMore::class)
        fun parseSidxBox(len: Int, bytes: ByteArray): SegmentIndex? {
            // Stays -1 until a moov box is seen. A sidx found while it is still negative is
            // ignored and the method returns null.
            var moovEnd = -1L
            var off = 0
            while (true) {
                // Each box starts with a 4-byte big-endian size and a 4-byte type. Without those 8
                // bytes the parser asks for exactly headerEnd bytes.
                val headerEnd = off + 8
                if (headerEnd > len) throw NeedMore(headerEnd)
                var boxSize = readUInt32(off, bytes)
                val type = String(bytes, off + 4, 4, StandardCharsets.ISO_8859_1)
                val hdrLen: Int
                if (boxSize == 1L) {            // 64-bit extended size
                    val extendedEnd = off + 16
                    if (extendedEnd > len) throw NeedMore(extendedEnd)
                    // The 64-bit size is built from the two 32-bit words that follow the type, so
                    // this header is 16 bytes long.
                    boxSize = (readUInt32(headerEnd, bytes) shl 32) or readUInt32(off + 12, bytes)
                    hdrLen = 16
                } else {
                    // A size of 0 means the box runs to the end of the file; no box can follow it,
                    // so there is no index to find.
                    if (boxSize == 0L) return null
                    hdrLen = 8
                }
                // Rejects a size smaller than its own header, since that would make off stop
                // advancing. It also rejects data whose first box is neither ftyp nor styp, so
                // arbitrary bytes are not walked as boxes.
                if (boxSize < hdrLen || off == 0 && type != "ftyp" && type != "styp") return null
                if (type == "moov") moovEnd = off + boxSize
                // Once movie fragments or media data start, no sidx can come first, so the search
                // stops.
                if (type == "moof" || type == "mdat") return null
                if (type == "sidx") {
                    val sidxEnd = off + boxSize
                    // The whole sidx box must be in the buffer before its entries are read;
                    // otherwise NeedMore reports the box end.
                    if (sidxEnd > len) throw NeedMore(sidxEnd)
                    if (moovEnd >= 0L) {
                        var p = off + hdrLen
                        // The first byte after the header is the version. Version 0 uses 32-bit
                        // time and offset fields; any other version uses 64-bit ones.
                        val ver = bytes[p].toInt() and 0xFF
                        val idx = SegmentIndex()
                        // The timescale sits 8 bytes past the version and flags word, after the
                        // 4-byte reference id.
                        idx.timescale = readUInt32(p + 8, bytes)
                        val timeOffset = p + 12
                        val firstOffsetDelta: Long
                        if (ver == 0) {
                            idx.earliestTime = readUInt32(timeOffset, bytes)
                            firstOffsetDelta = readUInt32(p + 16, bytes)
                            p += 20
                        } else {
                            idx.earliestTime = (readUInt32(timeOffset, bytes) shl 32) or readUInt32(p + 16, bytes)
                            firstOffsetDelta = (readUInt32(p + 20, bytes) shl 32) or readUInt32(p + 24, bytes)
                            p += 28
                        }
                        // The reference count is a 16-bit value after 2 reserved bytes; p then
                        // moves to the first 12-byte reference entry.
                        val count = ((bytes[p + 2].toInt() and 0xFF) shl 8) or (bytes[p + 3].toInt() and 0xFF)
                        p += 4
                        // A zero timescale or zero references yields null, so callers never divide
                        // by a zero timescale or get empty segment arrays.
                        if (idx.timescale > 0L && count > 0) {
                            val sizes = LongArray(count)
                            val durations = LongArray(count)
                            idx.sizes = sizes
                            idx.durations = durations
                            for (i in 0 until count) {
                                val refWord = readUInt32(p, bytes)
                                // The top bit of a reference marks an entry that points to another
                                // index instead of media; such nested indexes are not followed,
                                // and the result is null.
                                if ((refWord and 0x80000000L) != 0L) return null
                                sizes[i] = refWord and 0x7FFFFFFFL
                                durations[i] = readUInt32(p + 4, bytes)
                                // Each entry holds size, duration and a third word that is
                                // skipped, so the step is 12 bytes.
                                p += 12
                            }
                            // The bytes up to the end of moov are the header that downloadClip
                            // writes ahead of the segment bytes.
                            idx.headerLength = moovEnd
                            // Offsets count from the end of the sidx box. A sidx at 800 with size
                            // 64 and delta 0 gives firstOffset 864.
                            idx.firstOffset = sidxEnd + firstOffsetDelta
                            return idx
                        }
                    }
                    return null
                }
                // Offsets are Int, so a box ending past Int.MAX_VALUE stops the walk and the
                // method returns null.
                if (off + boxSize > Int.MAX_VALUE) break
                off += boxSize.toInt()
            }
            return null
        }

        /** Reads the WebM cue index; [idx] receives the positions that must be patched in the header. */
        @Throws(NeedMore::class)
        fun parseWebmIndex(bytes: ByteArray, size: Int, contentLen: Long, idx: EbmlOffsets): SegmentIndex? {
            // Goes through the EBML header, then the segment element's id and size, then walks the
            // top-level elements inside the segment. Along the way it keeps the timecode scale and
            // the cue points, and records in idx where the segment size, the cues and the seek
            // head sit. When it reaches the first cluster, it turns the cues into a SegmentIndex.
            if (isEbmlHeader(size, bytes)) {
                val headerSize = readVint(4, bytes, size)
                if (headerSize != null) {
                    val ebmlSize = headerSize[0]
                    if (ebmlSize >= 0L) {
                        // The header body follows the 4-byte id and its size vint. A size vint of
                        // length 1 and value 31 puts the segment at 4 + 1 + 31 = 36.
                        val segmentStart = (headerSize[1] + 4L + ebmlSize).toInt()
                        val segmentId = readEbmlId(segmentStart, bytes, size)
                        if (segmentId != null && segmentId[0] == 408125543L) {
                            val sizeOffset = segmentStart + segmentId[1].toInt()
                            // downloadClip later overwrites the segment size in place, so both its
                            // offset and its encoded length are kept.
                            idx.segmentSizeOffset = sizeOffset.toLong()
                            val segmentSize = readVint(sizeOffset, bytes, size)
                            if (segmentSize != null) {
                                idx.segmentSizeLength = segmentSize[1].toInt()
                                var off = sizeOffset + idx.segmentSizeLength
                                // Cluster positions in the cues are relative to this point, the
                                // first byte of segment data.
                                val dataStart = off.toLong()
                                val ts = ArrayList<LongArray>()
                                // Timecode scale in nanoseconds per tick. It stays at this default
                                // unless the Info element supplies one.
                                var tcs = 1000000L
                                while (true) {
                                    // An invalid id or size byte anywhere in the walk means the
                                    // data cannot be indexed, so the method returns null rather
                                    // than guessing.
                                    val id = readEbmlId(off, bytes, size) ?: return null
                                    val elemStart = off.toLong()
                                    val len = readVint((elemStart + id[1]).toInt(), bytes, size) ?: return null
                                    val hdrLen = (id[1] + len[1]).toInt()
                                    val elemId = id[0]
                                    // The first cluster ends the header; build the index from the cue points.
                                    if (elemId == 524531317L) {
                                        // At least two cue points are needed; with fewer, the
                                        // result is null.
                                        if (ts.size >= 2 && elemStart >= 0L) {
                                            val index = SegmentIndex()
                                            index.headerLength = elemStart
                                            // Converts nanoseconds per tick into ticks per second.
                                            // The default 1000000 gives 1000, and the max keeps
                                            // the value at least 1 so later divisions stay
                                            // defined.
                                            index.timescale = Math.max(1L, Math.round(1E9 / tcs))
                                            index.earliestTime = ts[0][0]
                                            // The first segment starts at the first cue's cluster
                                            // position, shifted by dataStart into a file offset.
                                            index.firstOffset = dataStart + ts[0][1]
                                            val count = ts.size
                                            val sizes = LongArray(count)
                                            val durations = LongArray(count)
                                            index.sizes = sizes
                                            index.durations = durations
                                            for (i in 0 until count) {
                                                val st = dataStart + ts[i][1]
                                                val next = i + 1
                                                // Each segment ends where the next cue's cluster
                                                // begins. The last one runs to contentLen when the
                                                // total length is known and past its start;
                                                // otherwise its end is marked -1.
                                                var en = if (next < count) {
                                                    dataStart + ts[next][1]
                                                } else if (contentLen > st) {
                                                    contentLen
                                                } else {
                                                    -1L
                                                }
                                                // Positions that do not increase between cues make
                                                // the result null. Only the last segment falls back
                                                // to a 1-byte size when its end is unknown.
                                                if (en <= st) {
                                                    if (next < count) return null
                                                    en = st + 1L
                                                }
                                                sizes[i] = en - st
                                                // Durations are differences between cue times. The
                                                // last segment has no successor, so it is assigned
                                                // 10 seconds, which is 10000 ticks at timescale
                                                // 1000.
                                                durations[i] = if (next < count) ts[next][0] - ts[i][0] else 10L * index.timescale
                                                if (durations[i] < 0L) return null
                                            }
                                            val first = index.firstOffset
                                            // The first cue may not point before the first
                                            // cluster, because the header written ahead of the
                                            // media ends at elemStart.
                                            if (first != elemStart && first < elemStart) return null
                                            return index
                                        }
                                        return null
                                    }
                                    val dataSize = len[0]
                                    // An element of unknown size cannot be skipped, so the walk
                                    // ends with null.
                                    if (dataSize < 0L) return null
                                    var child = off + hdrLen
                                    val end = child + dataSize
                                    // Info (timecode scale) and Cues (cue points) are read child by child.
                                    if (elemId == 357149030L || elemId == 475249515L) {
                                        // Info and Cues are read in full, so the whole element
                                        // must be buffered. The extra 64 bytes leave room for the
                                        // id and size of whatever follows.
                                        if (end > size) throw NeedMore(end + 64L)
                                        while (child < end) {
                                            val childId = readEbmlId(child, bytes, size)!!
                                            val childLen = readVint((child + childId[1]).toInt(), bytes, size)!!
                                            val childData = child + (childId[1] + childLen[1]).toInt()
                                            // Inside Info, the child matched here supplies the
                                            // timecode scale, read as a big-endian integer of its
                                            // declared length.
                                            if (elemId == 357149030L && childId[0] == 2807729L) {
                                                tcs = readBytesAsLong(childData, bytes, childLen[0].toInt())
                                            }
                                            // Each matched child of Cues is one cue point; its
                                            // sub-elements are scanned for the time and the
                                            // position.
                                            if (elemId == 475249515L && childId[0] == 187L) {
                                                val pointEnd = childData + childLen[0]
                                                var p = childData
                                                // Both start at -1, so a cue point lacking either
                                                // value is dropped rather than added half-filled.
                                                var cueTime = -1L
                                                var clusterPos = -1L
                                                while (p < pointEnd) {
                                                    val pointId = readEbmlId(p, bytes, size)!!
                                                    val pointLen = readVint((p + pointId[1]).toInt(), bytes, size)!!
                                                    val pointData = (p + pointId[1] + pointLen[1]).toInt()
                                                    if (pointId[0] == 179L) {
                                                        cueTime = readBytesAsLong(pointData, bytes, pointLen[0].toInt())
                                                    }
                                                    if (pointId[0] == 183L) {
                                                        val positionsEnd = pointData + pointLen[0]
                                                        var q = pointData
                                                        while (q < positionsEnd) {
                                                            val posId = readEbmlId(q, bytes, size)!!
                                                            val posLen = readVint((q + posId[1]).toInt(), bytes, size)!!
                                                            val posData = (q + posId[1] + posLen[1]).toInt()
                                                            // When a cue lists several positions, only the first
                                                            // one found is kept.
                                                            if (posId[0] == 241L && clusterPos < 0L) {
                                                                clusterPos = readBytesAsLong(posData, bytes, posLen[0].toInt())
                                                            }
                                                            q = (posData + posLen[0]).toInt()
                                                        }
                                                    }
                                                    p = (pointData + pointLen[0]).toInt()
                                                }
                                                if (cueTime >= 0L && clusterPos >= 0L) {
                                                    ts.add(longArrayOf(cueTime, clusterPos))
                                                }
                                            }
                                            child = (childData + childLen[0]).toInt()
                                        }
                                        // The offset, header length and data size of Cues let
                                        // downloadClip overwrite the element with a void element
                                        // of the same length.
                                        if (elemId == 475249515L) {
                                            idx.cuesOffset = elemStart
                                            idx.cuesHeaderLength = hdrLen
                                            idx.cuesSize = len[0]
                                        }
                                    }
                                    // The seek head is recorded the same way so that it can be
                                    // blanked too.
                                    if (elemId == 290298740L) {
                                        idx.seekHeadOffset = elemStart
                                        idx.seekHeadHeaderLength = hdrLen
                                        idx.seekHeadSize = len[0]
                                    }
                                    // The next element would start beyond Int range, and off is an
                                    // Int, so the walk stops with null.
                                    if (end > Int.MAX_VALUE) return null
                                    off = end.toInt()
                                }
                            }
                        }
                    }
                }
            }
            return null
        }

        // Trims the value. An empty result removes both the plain and the encrypted entries.
        // Otherwise the value is stored encrypted under the "enc_" key and the plain key is
        // removed. If encryption fails, the trimmed value is stored plainly and the encrypted key
        // is removed, so at most one of the two keys is ever left set. The method is synchronized
        // on the companion, like readEncryptedPref.
        @Synchronized
        fun saveEncryptedPref(context: Context, key: String, value: String?) {
            val e = AppPrefs.of(context).edit()
            val v = value?.trim() ?: ""
            val enc = if (v.isEmpty()) null else encryptValue(v)
            if (enc != null) e.putString("enc_$key", enc).remove(key)
            else if (v.isEmpty()) e.remove("enc_$key").remove(key)
            else e.putString(key, v).remove("enc_$key")
            // apply queues the write asynchronously; the in-memory preferences change immediately.
            e.apply()
        }

        // Does nothing unless the background is an ElevatedShapeDrawable.
        fun setGroupElevation(view: ViewGroup, elevation: Float) {
            (view.background as? ElevatedShapeDrawable)?.setElevation(elevation)
        }

        // Zero or one element uses the compact stdlib sets. More elements go into a LinkedHashSet
        // that keeps first-seen order and drops duplicates, so setOf(1, 2, 1) iterates as 1, 2.
        fun <T> setOf(vararg elements: T): Set<T> = when (elements.size) {
            0    -> emptySet()
            1    -> Collections.singleton(elements[0])
            else -> LinkedHashSet<T>(CollectionSizes.mapCapacity(elements.size)).apply {
                for (e in elements) this.add(e)
            }
        }

        // Adds up the elevation of every View ancestor, not counting the view itself, and stores
        // the sum as the drawable's parent elevation. Nothing happens when the overlay provider is
        // absent or disabled. Parents with elevations 4 and 2 give 6.
        fun updateElevationOffset(view: View, background: ElevatedShapeDrawable) {
            val provider = background.state.overlayProvider
            if (provider != null && provider.enabled) {
                var yOffset = 0f
                var current: View = view
                while (true) {
                    val parent = current.parent
                    // The climb stops at the first parent that is not a View, which is the root of
                    // the view tree.
                    if (parent !is View) break
                    current = parent
                    yOffset += ElevationCompat.getElevation(current)
                }
                val state = background.state
                // The drawable is invalidated only when the sum actually changed, which avoids
                // redrawing on every call.
                if (state.parentElevation != yOffset) {
                    state.parentElevation = yOffset
                    background.invalidateElevation()
                }
            }
        }

        // Recomputes the offset for group only when its background is an ElevatedShapeDrawable.
        fun refreshElevation(group: ViewGroup) {
            group.background?.let { (it as? ElevatedShapeDrawable)?.let { bg -> updateElevationOffset(group, bg) } }
        }

        // Schedules the timeout through the delay support of the continuation's context. It then
        // attaches a completion handler that holds the timeout handle to the job, and only after
        // that runs the block undispatched on the current thread.
        fun startTimeout(job: TimeoutJob, block: (Any?, Any?) -> Any?): Any? {
            val handle = DelayUtils.delayOf(job.continuation.context).invokeOnTimeout(job.time, job, job.context)
            CoroutineInternals.invokeOnCompletion(job, true, ReleaseOnCompletion(handle, 0))
            return runUndispatched(job, false, job, block)
        }

        // The shared buffer gets replay slots plus enough extra to reach the default capacity.
        // With a default of 64, replay 3 gives 61 extra slots, and replay 100 gives 0. Upstream
        // collection starts in scope right away, and the caller gets back a SharedFlowView of the
        // shared flow.
        fun shareEagerly(flow: ValueFlow, scope: TaskScope, replay: Int): SharedFlowView {
            val defaultCapacity = ChannelDefaults.defaultCapacity
            val extraCapacity = (if (replay >= defaultCapacity) replay else defaultCapacity) - replay
            val config = ShareConfig(flow, extraCapacity, OverflowPolicy.SUSPEND, EmptyCoroutineContext)
            val shared = SharedFlows.create(replay, config.extraCapacity, config.overflow)
            val started = StartModes.eager
            val start = if (started == started) {
                StartPolicy.DEFAULT
            } else {
                StartPolicy.UNDISPATCHED
            }
            val block = ShareBlock(config.upstream, shared, null, 3)
            val context = ContextSupport.newContext(scope, config.context)
            val coroutine: BaseCoroutine = if (start == StartPolicy.LAZY) {
                LazyCoroutine(context, block)
            } else {
                LaunchedCoroutine(context, true)
            }
            // The coroutine runs ShareBlock, which takes values from the upstream flow into the
            // shared flow that the returned view wraps.
            coroutine.start(start, coroutine, block)
            return SharedFlowView(shared)
        }

        // Collects the flow with a ResultCollector writing into result. If no element reached it,
        // NULL_MARKER is still there and NoSuchElementException is thrown.
        suspend fun singleValue(flow: ValueFlow): Any? {
            val result = ValueRef(0)
            result.value = NULL_MARKER
            flow.collect(ResultCollector(result, 1))
            val value = result.value
            if (value === NULL_MARKER) throw NoSuchElementException("Flow is empty")
            return value
        }

        // Runs block directly in the current thread and then tries to complete coroutine with its
        // result. The return value is the unboxed final state, or COROUTINE_SUSPENDED if the block
        // suspended or the coroutine still waits for children.
        fun runUndispatched(
            coroutine: ScopedJob,
            rethrowAll: Boolean,
            receiver: ScopedJob,
            block: (Any?, Any?) -> Any?,
        ): Any? {
            var result: Any?
            try {
                // A block that is not a ContinuationBase is invoked through
                // CoroutineCalls.invokeWrapped; a ContinuationBase is invoked directly.
                result = if (block !is ContinuationBase) {
                    CoroutineCalls.invokeWrapped(block, receiver, coroutine)
                } else {
                    block.invoke(receiver, coroutine)
                }
            } catch (e: DispatchFailure) {
                val cause = e.failure
                coroutine.finishExceptionally(FailedResult(cause, false))
                throw cause
            } catch (e: Throwable) {
                // Any other throwable becomes a FailedResult, so it passes through the same
                // completion path as a normal value.
                result = FailedResult(e, false)
            }
            if (result !== COROUTINE_SUSPENDED) {
                val state = coroutine.tryComplete(result)
                // While waiting for children the coroutine is not finished yet, so the caller is
                // told it suspended.
                if (state !== CoroutineInternals.waitingForChildren) {
                    coroutine.afterUndispatched()
                    if (state is FailedResult) {
                        // When rethrowAll is false and the coroutine failed only through its own
                        // timeout, the block's own result is returned or its own exception thrown:
                        // a block that finished in time wins over the timeout.
                        if (!rethrowAll) {
                            val error = state.cause
                            if (error is TimeoutError && error.job === coroutine) {
                                if (result is FailedResult) throw result.cause
                                return result
                            }
                        }
                        throw state.cause
                    }
                    return CoroutineInternals.unboxState(state)
                }
            }
            // Reached only when the block suspended or children are still running.
            return COROUTINE_SUSPENDED
        }

        // Reads four bytes as an unsigned big-endian value into a Long. For example, 00 00 01 00
        // gives 256.
        fun readUInt32(off: Int, bytes: ByteArray): Long = ((bytes[off].toLong() and 0xFF) shl 24) or ((bytes[off+1].toLong() and 0xFF) shl 16) or ((bytes[off+2].toLong() and 0xFF) shl 8) or (bytes[off+3].toLong() and 0xFF)

        // Builds a big-endian unsigned value from sl bytes. For example, 01 02 gives 258; an sl of
        // 0 returns 0.
        fun readBytesAsLong(off: Int, bytes: ByteArray, sl: Int): Long { var l = 0L; for (i in 0 until sl) l = (l shl 8) or (bytes[off+i].toLong() and 0xFF); return l }

        /** Rewrites the element at [off] as a Void element (0xEC) spanning the same bytes. */
        fun writeVoidElement(buf: ByteArray, off: Long, headerLen: Int, sz: Long) {
            // A negative offset means the element was never found, so nothing is written. The
            // rewritten element keeps its total byte length of headerLen + sz: 1 id byte, a size
            // vint of up to 8 bytes, and the rest as data. For example, headerLen 6 and sz 100
            // give a total of 105, an 8-byte size field and 97 data bytes, so 1 + 8 + 97 = 106.
            // When headerLen + sz is 1, there is no room for a size and nothing is written.
            if (off < 0L) return
            val total = headerLen + sz - 1L
            val sizeLen = Math.min(8L, total).toInt()
            var s = total - sizeLen
            if (sizeLen >= 1 && s >= 0L) {
                val pos = off.toInt()
                buf[pos] = -20
                val last = sizeLen - 1
                var w = last
                // The low bytes of s are written from the last size byte backwards, eight bits at
                // a time.
                while (w >= 1) {
                    buf[pos + 1 + w] = (0xFFL and s).toByte()
                    s = s shr 8
                    w--
                }
                // The first size byte carries the length marker bit for sizeLen bytes plus
                // whatever high bits of s remain. With sizeLen 8 the marker is 0x01; with sizeLen
                // 2 and s 0 the byte is 0x40.
                buf[pos + 1] = (((0xFF shr sizeLen).toLong() and s) or (0x80 shr last).toLong()).toByte()
            }
        }

        // A limit that converts to zero or less milliseconds throws TimeoutError without running
        // the block. Otherwise the block runs under a TimeoutJob built from the caller's
        // continuation.
        suspend fun withTimeLimit(timeout: Long, block: (Any?, Any?) -> Any?): Any? {
            val millis = DelayUtils.toDelayMillis(timeout)
            if (millis <= 0L) {
                throw TimeoutError("Timed out immediately", null)
            }
            return suspendCoroutineUninterceptedOrReturn { cont -> startTimeout(TimeoutJob(millis, cont), block) }
        }

        // A non-positive limit returns null without running the block. Only a TimeoutError raised
        // for this call's own job becomes null; one from another, for example nested, timeout is
        // rethrown.
        suspend fun withTimeLimitOrNull(timeMillis: Long, block: (Any?, Any?) -> Any?): Any? {
            if (timeMillis <= 0L) return null
            var coroutine: TimeoutJob? = null
            try {
                return suspendCoroutineUninterceptedOrReturn { cont ->
                    val job = TimeoutJob(timeMillis, cont)
                    coroutine = job
                    startTimeout(job, block)
                }
            } catch (e: TimeoutError) {
                if (e.job !== coroutine) throw e
                return null
            }
        }

        // Creates an AudioSink with true and a null parent before returning it.
        fun createDefaultSink(): AudioSink {
            val sink = AudioSink(true)
            sink.initParent(null)
            return sink
        }

        // Builds a new list of ten caption presets on each call, so callers can change the
        // returned styles without affecting later calls. Fields not set here keep the CaptionStyle
        // defaults. List order matters, because defaultStyle falls back to index 0.
        @JvmStatic
        fun presets(): ArrayList<CaptionStyle> {
            val s = ArrayList<CaptionStyle>()
            // Each preset sets its id, display name, animation number and font key first, then
            // overrides size, colors, stroke, shadow, chunking and line limits.
            val hormozi = createCaptionStyle("hormozi", "Hormozi", 3, "montserrat")
            hormozi.fontSize = 70.0f
            hormozi.highlightColor = -6912
            hormozi.outlineWidth = 6.0f
            hormozi.shadowRadius = 3.0f
            hormozi.wordsPerChunk = 3
            hormozi.maxLines = 1
            s.add(hormozi)
            val beast = createCaptionStyle("beast", "Beast", 3, "anton")
            beast.fontSize = 92.0f
            beast.highlightColor = -12714150
            beast.outlineWidth = 7.0f
            beast.shadowRadius = 5.0f
            beast.wordsPerChunk = 2
            beast.maxLines = 1
            beast.extraBold = true
            s.add(beast)
            val karaoke = createCaptionStyle("karaoke", "Karaoke", 4, "poppins")
            karaoke.fontSize = 58.0f
            karaoke.highlightColor = -14494738
            karaoke.outlineWidth = 4.0f
            karaoke.shadowRadius = 2.0f
            karaoke.wordsPerChunk = 4
            karaoke.maxLines = 2
            karaoke.allCaps = false
            s.add(karaoke)
            val boxword = createCaptionStyle("boxword", "Highlight Box", 5, "poppins")
            boxword.fontSize = 60.0f
            boxword.highlightColor = -8635667
            boxword.outlineWidth = 4.0f
            boxword.shadowRadius = 0.0f
            boxword.wordsPerChunk = 3
            boxword.maxLines = 2
            s.add(boxword)
            val pill = createCaptionStyle("pill", "Pill", 2, "poppins_bold")
            pill.fontSize = 50.0f
            pill.backgroundBox = true
            pill.boxColor = -871296751
            pill.highlightColor = -340971
            pill.outlineWidth = 9.0f
            pill.shadowRadius = 0.0f
            pill.allCaps = false
            pill.wordsPerChunk = 5
            pill.maxLines = 2
            s.add(pill)
            val neon = createCaptionStyle("neon", "Neon Glow", 2, "poppins")
            neon.fontSize = 60.0f
            neon.textColor = -2032385
            neon.highlightColor = -54314
            neon.outlineColor = -16718337
            neon.outlineWidth = 3.0f
            neon.glow = 6.0f
            neon.shadowRadius = 0.0f
            neon.wordsPerChunk = 3
            neon.maxLines = 2
            s.add(neon)
            val clean = createCaptionStyle("clean", "Clean", 1, "poppins_bold")
            clean.fontSize = 50.0f
            clean.outlineWidth = 0.0f
            clean.shadowRadius = 3.0f
            clean.shadowColor = -872415232
            clean.allCaps = false
            clean.wordsPerChunk = 6
            clean.maxLines = 2
            clean.highlightColor = -1
            s.add(clean)
            val subtitle = createCaptionStyle("subtitle", "Minimal Subtitle", 1, "noto_deva")
            subtitle.fontSize = 42.0f
            subtitle.backgroundBox = true
            subtitle.boxColor = -1728053248
            subtitle.outlineWidth = 6.0f
            subtitle.shadowRadius = 0.0f
            subtitle.allCaps = false
            subtitle.wordsPerChunk = 8
            subtitle.maxLines = 2
            subtitle.emphasizeKeywords = false
            s.add(subtitle)
            val wordpop = createCaptionStyle("wordpop", "One Word", 3, "bebas")
            wordpop.fontSize = 150.0f
            wordpop.highlightColor = -1
            wordpop.outlineWidth = 7.0f
            wordpop.shadowRadius = 4.0f
            wordpop.wordsPerChunk = 1
            wordpop.maxLines = 1
            s.add(wordpop)
            val desi = createCaptionStyle("desi", "Desi Bold", 6, "baloo")
            desi.fontSize = 66.0f
            desi.textColor = -10742
            desi.highlightColor = -1
            desi.outlineWidth = 6.0f
            desi.shadowRadius = 3.0f
            desi.allCaps = false
            desi.wordsPerChunk = 3
            desi.maxLines = 2
            s.add(desi)
            return s
        }

        // Compares byteCount bytes from the two start offsets. A byteCount of 0 returns true. The
        // caller must keep both ranges inside their arrays.
        fun regionMatches(a: ByteArray, aOffset: Int, bOffset: Int, b: ByteArray, byteCount: Int): Boolean {
            for (i in 0 until byteCount) { if (a[i + aOffset] != b[i + bOffset]) { return false } }
            return true
        }

        // Looks up a SavedStateHandleController stored in the view model's tags under the fixed
        // key, reading the map while synchronized on it. Nothing happens if there are no tags, no
        // controller, or the controller is already attached.
        fun attachHandleIfNeeded(viewModel: BaseViewModel, registry: StateRegistry, lifecycle: AppLifecycle) {
            val tags = viewModel.tags
            val tag: Any? = if (tags == null) {
                null
            } else {
                synchronized(tags) {
                    viewModel.tags.get("androidx.lifecycle.savedstate.vm.tag")
                }
            }
            // The tag is cast directly, so anything other than a SavedStateHandleController under
            // that key throws ClassCastException.
            val controller = tag as SavedStateHandleController?
            if (controller != null && !controller.isAttached) {
                controller.attachToLifecycle(lifecycle, registry)
                // lifecycle must be a LifecycleRegistry, or this cast throws.
                val state = (lifecycle as LifecycleRegistry).currentState
                // After INITIALIZED but before STARTED, the work is deferred by adding the
                // observer instead of calling scheduleRecreation now. In INITIALIZED or at STARTED
                // and later, recreation is scheduled immediately.
                if (state != LifecycleState.INITIALIZED && state.compareTo(LifecycleState.STARTED) < 0) {
                    lifecycle.addObserver(RecreatorObserver(lifecycle, registry))
                    return
                }
                registry.scheduleRecreation()
            }
        }

        // Sets only id, name, font key and animation; every other style field keeps the
        // CaptionStyle default.
        fun createCaptionStyle(id: String, name: String, animation: Int, fontKey: String) = CaptionStyle().apply {
            this.id = id
            this.name = name
            this.fontKey = fontKey
            this.mode = animation
        }

        // Fuses a requested buffer size into the flow's current capacity and overflow policy. The
        // flow is returned as it is when nothing changes.
        fun withBuffer(flow: MergedFlow, capacity: Int): ValueFlow {
            var policy = OverflowPolicy.SUSPEND
            var size = capacity
            // -2 and -1 are the only negative sizes accepted; any other negative value throws
            // IllegalArgumentException.
            if (size < 0 && size != -2 && size != -1) {
                throw IllegalArgumentException("Buffer size should be non-negative, BUFFERED, or CONFLATED, but was $size")
            }
            // -1 becomes a zero-size buffer that drops the oldest value. That policy is not
            // SUSPEND, so the fusion below is skipped.
            if (size == -1) {
                policy = OverflowPolicy.DROP_OLDEST
                size = 0
            }
            val overflow = flow.overflow
            val current = flow.capacity
            val context = flow.context
            // With SUSPEND, a side holding -3 gives way to the other side, and a side holding -2
            // gives way to an explicit size. Two explicit sizes are added together: current 10 and
            // requested 20 give 30. A sum that overflows becomes Int.MAX_VALUE.
            if (policy == OverflowPolicy.SUSPEND) {
                if (current != -3) {
                    if (size != -3) {
                        if (current != -2) {
                            if (size != -2) {
                                size += current
                                if (size < 0) {
                                    size = Int.MAX_VALUE
                                }
                            } else {
                                size = current
                            }
                        }
                    } else {
                        size = current
                    }
                }
                // A suspending request keeps the flow's own overflow policy.
                policy = overflow
            }
            return if (context != context || size != current || policy != overflow) flow.create(context, size, policy) else flow
        }

        // Returns the preset whose id matches the fixed id, or the first preset if none matches.
        @JvmStatic
        fun defaultStyle(): CaptionStyle {
            return presets().firstOrNull { it.id == "hormozi" } ?: presets()[0]
        }

        // Collects flow into collector. Returns null when collection completes and returns the
        // exception when the failure came from upstream, so the caller can handle it. Exceptions
        // that must keep propagating are rethrown instead.
        suspend fun catchFailure(flow: ValueFlow, collector: ValueCollector): Throwable? {
            val fromDownstream = ValueRef(0)
            try {
                flow.collect(ForwardingCollector(0, collector, fromDownstream))
            } catch (e: Throwable) {
                // fromDownstream is given to the forwarding collector and read back as a
                // Throwable. When it holds the very exception caught here, the failure is rethrown
                // unchanged.
                val downstream = fromDownstream.value as Throwable?
                if (downstream == null || downstream != e) {
                    val job = coroutineContext[JobKey.instance] as TaskJob?
                    val cancellation: CancellationException? =
                        if (job != null && job.isCancelled) job.cancellationException() else null
                    // The job's own cancellation exception is always rethrown, never returned, so
                    // cancellation keeps propagating.
                    if (cancellation == null || cancellation != e) {
                        // Nothing came back from downstream, so e is treated as an upstream
                        // failure and returned.
                        if (downstream == null) {
                            return e
                        }
                        // When both sides failed, a cancellation is attached to the downstream
                        // exception, which is thrown. Otherwise the downstream exception is
                        // attached to e and e is thrown.
                        if (e is CancellationException) {
                            downstream.addSuppressed(e)
                            throw downstream
                        }
                        e.addSuppressed(downstream)
                        throw e
                    }
                }
                throw e
            }
            return null
        }

        /**
         * Throws if the theme enforcement attributes require a Material theme
         * (Theme.MaterialComponents) that is missing; always requires Theme.AppCompat.
         */
        fun checkMaterialTheme(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int,
        ) {
            // The themeEnforcement array is read once, and only the flag at index 1 is kept before
            // recycling it.
            val mtca =
                context.obtainStyledAttributes(
                    attrs, MaterialStyleables.themeEnforcement, defStyleAttr, defStyleRes,
                )
            val isMaterialTheme = mtca.getBoolean(1, false)
            mtca.recycle()
            if (isMaterialTheme) {
                val tv = TypedValue()
                // Material colors are required when the theme lacks the attribute, or has it as a
                // boolean set to false.
                if (!context.theme.resolveAttribute(
                        R.attr.isMaterialTheme, tv, true,
                    )
                    || tv.type == TypedValue.TYPE_INT_BOOLEAN && tv.data == 0
                ) {
                    assertExists(context, colorPrimaryVariantAttrs, "Theme.MaterialComponents")
                }
            }
            assertExists(context, colorPrimaryAttrs, "Theme.AppCompat")
        }

        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        /**
         * Throws if the theme enforcement attributes ask for a text appearance and none is set.
         * When [ignoredAttributes] is not empty, each of those attributes in [styles] must be set instead.
         */
        fun checkTextAppearance(
            context: Context,
            attrs: AttributeSet?,
            styles: IntArray,
            defStyleAttr: Int,
            defStyleRes: Int,
            vararg ignoredAttributes: Int,
        ) {
            // Index 2 of the themeEnforcement array turns the check on. When it is off, the array
            // is recycled and the method returns right away.
            val typedArray =
                context.obtainStyledAttributes(attrs, MaterialStyleables.themeEnforcement, defStyleAttr, defStyleRes)
            if (!typedArray.getBoolean(2, false)) {
                typedArray.recycle()
                return
            }
            var valid = false
            // Each entry of ignoredAttributes is used as an index into the attributes obtained for
            // styles. Every one of them must resolve to a resource id, or the check fails.
            if (ignoredAttributes.isNotEmpty()) {
                val customAttributes =
                    context.obtainStyledAttributes(attrs, styles, defStyleAttr, defStyleRes)
                var missing = false
                for (attr in ignoredAttributes) {
                    if (customAttributes.getResourceId(attr, -1) == -1) {
                        missing = true
                        break
                    }
                }
                customAttributes.recycle()
                valid = !missing
            } else if (typedArray.getResourceId(0, -1) != -1) {
                valid = true
            }
            typedArray.recycle()
            if (!valid) {
                throw IllegalArgumentException(
                    "This component requires that you specify a valid TextAppearance attribute."
                        + " Update your app theme to inherit from Theme.MaterialComponents (or a"
                        + " descendant).",
                )
            }
        }

        // Throws IllegalArgumentException at the first attribute the current theme does not
        // define. The TypedArray is recycled on both the throwing and the normal path.
        fun assertExists(context: Context, attrs: IntArray, message: String?) {
            val a = context.obtainStyledAttributes(attrs)
            for (i in attrs.indices) {
                if (!a.hasValue(i)) {
                    a.recycle()
                    throw IllegalArgumentException(
                        "The style on this component requires your app theme to be $message (or a descendant).",
                    )
                }
            }
            a.recycle()
        }

        // A toIndex equal to size is allowed; only a larger one throws.
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        // 1 selects Random; 0 and any other value select Top.
        fun createSampleReader(i: Int): FormatFilter = when (i) {
            0 -> Top()
            1 -> Random()
            else -> Top()
        }

        // The position of the first set bit in the lead byte gives the id length: 0x80 and up is 1
        // byte, 0x40 and up is 2, down to 0x10 and up for 4 bytes. A lead byte below 0x10 returns
        // null. Unlike readVint, the marker bits stay part of the id. The result is [id, length].
        @Throws(NeedMore::class)
        fun readEbmlId(off: Int, bytes: ByteArray, size: Int): LongArray? {
            // Reading at or past size asks for 8 more bytes; a partly buffered id asks for exactly
            // the bytes it needs.
            if (off >= size) throw NeedMore(off + 8)
            val f = bytes[off].toInt() and 0xFF
            val l = if (f >= 0x80) 1 else if (f >= 0x40) 2 else if (f >= 0x20) 3 else if (f >= 0x10) 4 else 0
            if (l == 0) return null
            if (off + l > size) throw NeedMore(off + l)
            var id = 0L; for (i in 0 until l) id = (id shl 8) or (bytes[off+i].toLong() and 0xFF)
            return longArrayOf(id, l.toLong())
        }

        /** Reads an EBML variable-length size; an all-ones value is returned as -1 (unknown size). */
        @Throws(NeedMore::class)
        fun readVint(off: Int, bytes: ByteArray, size: Int): LongArray? {
            // Returns [value, length]. The count of leading zero bits plus one gives the length,
            // and the marker bit is masked off. For example, 0x81 gives [1, 1], and 40 02 gives
            // [2, 2]. A lead byte of 0 has no marker within 8 bytes and returns null.
            if (off >= size) throw NeedMore(off + 8)
            val f = bytes[off].toInt() and 0xFF
            var l = 1
            while (l <= 8 && ((0x80 shr (l - 1)) and f) == 0) l++
            if (l > 8) return null
            if (off + l > size) throw NeedMore(off + l)
            val mask = 0xFF shr l
            var v = (f and mask).toLong()
            // The value counts as unknown only if every value bit is 1. A single 0xFF has mask
            // 0x7F and value 0x7F, so it returns -1.
            var unk = v == mask.toLong()
            for (i in 1 until l) { val b = bytes[off+i].toInt() and 0xFF; v = (v shl 8) or b.toLong(); if (b != 0xFF) unk = false }
            return longArrayOf(if (unk) -1L else v, l.toLong())
        }

        // Encrypts with a fresh GCM cipher under the keystore key and returns Base64 of one length
        // byte, the IV, and the ciphertext with its tag. readEncryptedPref reads that same layout
        // back. Any failure returns null, and saveEncryptedPref then stores the value in plain
        // text.
        fun encryptValue(value: String): String? {
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
                // The IV is taken from the initialised cipher and must travel with the ciphertext,
                // because decryption needs the same IV.
                val iv = cipher.iv
                val ct = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
                val blob = ByteArray(iv.size + 1 + ct.size)
                blob[0] = iv.size.toByte()
                System.arraycopy(iv, 0, blob, 1, iv.size)
                System.arraycopy(ct, 0, blob, iv.size + 1, ct.size)
                return Base64.encodeToString(blob, Base64.NO_WRAP)
            } catch (_: Throwable) {
                return null
            }
        }

        /**
         * Downloads the part of a DASH stream covering [startSec]..[endSec] into [file]:
         * the stream header followed by the matching media segments.
         */
        fun downloadClip(
            client: HttpClient,
            url: String,
            startSec: Double,
            endSec: Double,
            file: File,
            resumable: Boolean,
            listener: ProgressListener?,
        ): DashClipResult? {
            // Kept in a one-element array so the probe loop can overwrite it. It stays -1 when the
            // total length is unknown.
            val totalLength = longArrayOf(-1L)
            // The first probe asks for 96 KiB from the start of the stream.
            var probeSize = 98304
            var received = 0
            var index: SegmentIndex? = null
            var offsets: EbmlOffsets? = null
            var head = ByteArray(0)
            var attempt = 0
            // At most three probes are made; each one that ends with NeedMore refetches the prefix
            // at a larger size.
            while (attempt < 3 && index == null) {
                val lastByte = probeSize - 1
                val lastByteLong = lastByte.toLong()
                val request = RequestBuilder()
                request.url(url)
                // HTTP ranges are inclusive, so 0 to probeSize - 1 asks for exactly probeSize
                // bytes.
                request.header("Range", "bytes=0-$lastByteLong")
                val response = client.newCall(request.build()).execute()
                val body = response.body
                val code = response.code
                try {
                    // Anything other than 206 or 200, or a missing body, aborts with an exception
                    // after the response is closed.
                    if (code != 206 && code != 200 || body == null) {
                        throw Exception("HTTP $code")
                    }
                    val contentRange = response.headers.get("Content-Range")
                    try {
                        // The total length is read after the last '/' in Content-Range, so "bytes
                        // 0-98303/5000000" gives 5000000. A '*' total, or a value that fails to
                        // parse, leaves it as it was. A 200 response falls back to the body's
                        // content length.
                        if (contentRange != null && contentRange.lastIndexOf('/') >= 0 && !contentRange.endsWith("*")) {
                            totalLength[0] = contentRange.substring(contentRange.lastIndexOf('/') + 1).trim().toLong()
                        } else if (code == 200) {
                            totalLength[0] = body.contentLength()
                        }
                    } catch (e: Exception) {}
                    head = body.bytes()
                    // A 200 response carries the whole file, so it is cut to the probe size to
                    // match what a range reply would hold.
                    if (code == 200) {
                        val limit = lastByteLong + 1L
                        if (head.size.toLong() > limit) {
                            head = head.copyOf(limit.toInt())
                        }
                    }
                } catch (e: Throwable) {
                    // On failure the response is closed before the exception is rethrown; an error
                    // while closing is attached as suppressed.
                    try {
                        response.close()
                    } catch (e1: Throwable) {
                        e.addSuppressed(e1)
                    }
                    throw e
                }
                response.close()
                received = head.size
                var more: NeedMore? = null
                try {
                    // Data with the EBML signature goes to the WebM parser; everything else is
                    // tried as MP4.
                    if (!isEbmlHeader(received, head)) {
                        index = parseSidxBox(received, head)
                    } else {
                        val webm = EbmlOffsets()
                        // -1 marks cues and seek head as not yet found, so writeVoidElement skips
                        // whichever one never appears.
                        webm.cuesOffset = -1L
                        webm.seekHeadOffset = -1L
                        offsets = webm
                        index = parseWebmIndex(head, received, totalLength[0], webm)
                    }
                } catch (e: NeedMore) {
                    more = e
                }
                if (more != null) {
                    // A reply shorter than requested means the stream has no more bytes to give,
                    // so a larger probe cannot help and the method returns null.
                    if (received < lastByte) {
                        return null
                    }
                    // The next probe is the larger of the required length plus 4 KiB and four
                    // times the current size, capped at 4 MiB. For example, 98304 with 200000
                    // required gives 393216.
                    probeSize = Math.min(4194304L, Math.max(more.needed + 4096L, probeSize * 4L)).toInt()
                } else if (index == null) {
                    return null
                }
                attempt++
            }
            val found = index ?: return null
            // The header must lie fully inside the bytes already fetched, because only those bytes
            // are written ahead of the media.
            if (found.headerLength > received) return null
            var first = -1
            val webm = offsets
            if (webm != null) {
                // Mark the segment size as unknown and blank out the cue and seek-head elements.
                head = head.copyOf(found.headerLength.toInt())
                val sizeOffset = webm.segmentSizeOffset.toInt()
                val sizeLength = webm.segmentSizeLength
                // Rewrites the segment size with its original length but all value bits set, which
                // readVint reports as unknown. With length 8 this is 0x01 followed by seven 0xFF
                // bytes. The segment size is marked unknown because the output holds only some
                // clusters.
                head[sizeOffset] = (255 shr (sizeLength - 1)).toByte()
                for (k in 1 until sizeLength) {
                    head[sizeOffset + k] = -1
                }
                writeVoidElement(head, webm.cuesOffset, webm.cuesHeaderLength, webm.cuesSize)
                writeVoidElement(head, webm.seekHeadOffset, webm.seekHeadHeaderLength, webm.seekHeadSize)
            }
            val span = ByteSpan()
            // Walks the segments while keeping the running start time in seconds and the running
            // byte offset, in the same order as the index.
            var time = found.earliestTime.toDouble() / found.timescale
            var offset = found.firstOffset
            var spanStart = 0.0
            var k = 0
            while (true) {
                val sizes = found.sizes
                if (k >= sizes.size) break
                val duration = found.durations[k].toDouble() / found.timescale
                // The first segment that ends after startSec opens the byte span, and its start
                // time becomes the clip start, which may be earlier than startSec.
                if (first < 0 && time + duration > startSec) {
                    span.start = offset
                    first = k
                    spanStart = time
                }
                if (first >= 0) {
                    span.end = sizes[k] + offset - 1L
                }
                // The walk stops at the first selected segment that reaches endSec. For example,
                // with 2-second segments from 0, startSec 3 and endSec 5 select segments 1 and 2,
                // and the clip start is 2.0.
                if (first >= 0 && time + duration >= endSec) break
                time += duration
                offset += sizes[k]
                k++
            }
            // No segment ends after startSec, so there is nothing to download.
            if (first < 0) return null
            span.startTime = spanStart
            // Segment bytes go to a separate .part file first; file is then written with the
            // header followed by a copy of that data.
            val partFile = File(file.path + ".part")
            HeaderUtils.downloadRanges(client, url, null, span.start, span.end, partFile, resumable, null, listener)
            try {
                FileOutputStream(file).use { out ->
                    FileInputStream(partFile).use { input ->
                        out.write(head, 0, found.headerLength.toInt())
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            out.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                // The .part file is deleted even when copying fails.
                partFile.delete()
            }
            val result = DashClipResult()
            // The reported start is the first selected segment's start time, not the requested
            // startSec.
            result.startSeconds = span.startTime
            return result
        }

        // Moves along a lock-free chain of segments until it reaches one whose id is at least id
        // and that is not removed. Missing links are created with create(segment.id + 1, segment)
        // and linked by compare-and-set. The result is that segment, or CLOSED_MARKER once the
        // chain is closed.
        fun getLatestCursor(start: ListSegment, id: Long, create: (Any?, Any?) -> Any?): Any {
            var segment = start
            // Removed segments are stepped past even when their id already matches.
            while (segment.id < id || segment.isRemoved()) {
                val updater = LinkedNode.NEXT_UPDATER
                val next = updater.get(segment)
                if (next === CLOSED_MARKER) return CLOSED_MARKER
                var nextSegment = next as ListSegment?
                if (nextSegment == null) {
                    nextSegment = create.invoke(segment.id + 1L, segment) as ListSegment
                    var linked = false
                    do {
                        // Only the thread whose compare-and-set wins links its new segment. A
                        // segment removed while the link was being added calls remove again so
                        // that it is unlinked.
                        if (updater.compareAndSet(segment, null, nextSegment)) {
                            if (segment.isRemoved()) {
                                segment.remove()
                            }
                            linked = true
                            break
                        }
                    } while (updater.get(segment) == null)
                    // Another thread linked a segment first, so this one is dropped and the loop
                    // reads the winner from the link.
                    if (!linked) continue
                }
                segment = nextSegment
            }
            return segment
        }

        // Collects the flow into a ResultCollector. A FlowAbort thrown by that same collector
        // counts as normal early completion. An empty flow throws NoSuchElementException.
        suspend fun lastElement(flow: ValueFlow): Any? {
            val result = ValueRef(0)
            result.value = NULL_MARKER
            val collector = ResultCollector(result, 0)
            try {
                flow.collect(collector)
            } catch (e: FlowAbort) {
                // An abort belonging to another collector is rethrown, so nested early exits still
                // reach their own owner.
                if (e.owner !== collector) throw e
                // After an early stop the caller's job is still checked, so cancellation that
                // arrived meanwhile is not hidden.
                CoroutineInternals.ensureActive(coroutineContext)
            }
            val value = result.value
            if (value === NULL_MARKER) throw NoSuchElementException("Expected at least one element")
            return value
        }

        // Same early-stop handling as lastElement, with predicate deciding which element is kept.
        // No element matching the predicate means NoSuchElementException.
        suspend fun firstMatchingOrThrow(flow: ValueFlow, predicate: (Any?, Any?) -> Any?): Any? {
            val result = ValueRef(0)
            result.value = NULL_MARKER
            val collector = ForwardingCollector(2, predicate, result)
            try {
                flow.collect(collector)
            } catch (e: FlowAbort) {
                if (e.owner !== collector) throw e
                CoroutineInternals.ensureActive(coroutineContext)
            }
            val value = result.value
            if (value === NULL_MARKER) throw NoSuchElementException("Expected at least one element matching the predicate")
            return value
        }

        // Counts one request per model for the current day in the "AppConfig" preferences, and
        // records the time and model of a 429 response. A null context does nothing, and any
        // exception is swallowed so bookkeeping never disturbs the caller.
        fun recordModelStatus(code: Int, quotaCtx: Context?, model: String) {
            if (quotaCtx == null) return
            try {
                val appCtx = quotaCtx.applicationContext
                val prefs = appCtx.getSharedPreferences("AppConfig", Context.MODE_PRIVATE)
                val stored = JSONObject(prefs.getString("quota_gemini", "{}")!!)
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // The day boundary follows the Los Angeles time zone, not the device's local time.
                fmt.timeZone = TimeZone.getTimeZone("America/Los_Angeles")
                val todayPt = fmt.format(Date())
                // A stored record from another day is replaced by a fresh one with empty counts.
                // So the first call on a new day sets that model's count to 1.
                val obj = if (todayPt == stored.optString("day")) stored
                          else JSONObject().put("day", todayPt).put("counts", JSONObject())
                val counts = obj.optJSONObject("counts") ?: JSONObject().also { obj.put("counts", it) }
                counts.put(model, counts.optInt(model, 0) + 1)
                // Only code 429 adds the timestamp and model fields; other codes just increment
                // the count.
                if (code == 429) obj.put("last429", System.currentTimeMillis()).put("last429model", model)
                appCtx.getSharedPreferences("AppConfig", Context.MODE_PRIVATE)
                    .edit().putString("quota_gemini", obj.toString()).apply()
            } catch (_: Exception) {}
        }

        // Returns the decrypted value stored under "enc_" plus the key when it can be read.
        // Otherwise it returns the plain value under key, or an empty string. A non-empty plain
        // value is saved encrypted on the way, which also removes the plain copy. Both this method
        // and saveEncryptedPref are synchronized on the companion, so reading and migrating cannot
        // interleave with a save.
        @Synchronized
        fun readEncryptedPref(context: Context, key: String): String {
            val prefs = AppPrefs.of(context); val enc = prefs.getString("enc_$key", null)
            if (enc != null) try {
                val raw = Base64.decode(enc, Base64.NO_WRAP)
                // The first decoded byte is the IV length written by encryptValue. The IV follows
                // it, and the remaining bytes are ciphertext plus tag.
                val ivLen = raw[0].toInt()
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The 128-bit tag length has to agree with the cipher that encrypted the data, or
                // doFinal throws. Any failure drops through to the plain value.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(128, raw, 1, ivLen))
                return String(cipher.doFinal(raw, 1 + ivLen, raw.size - 1 - ivLen), Charsets.UTF_8)
            } catch (_: Throwable) {}
            val legacy = prefs.getString(key, "")
            if (!legacy.isNullOrEmpty()) saveEncryptedPref(context, key, legacy)
            return legacy ?: ""
        }

        // Stores every header whose name starts with "x-ratelimit-", lowercased, plus an "_at"
        // timestamp, as JSON in the "AppConfig" preferences. A null context, or a response without
        // such headers, leaves the stored value as it is. Exceptions are swallowed.
        fun recordGroqResponse(appContext: Context?, response: HttpResponse) {
            val headers = response.headers
            if (appContext == null) return
            try {
                val req = JSONObject()
                // The case-insensitive set keeps one entry for names that differ only in case, so
                // each header is looked up and stored once.
                val names = TreeSet(String.CASE_INSENSITIVE_ORDER)
                for (i in 0 until headers.size) {
                    names.add(headers.name(i))
                }
                for (name in Collections.unmodifiableSet(names)) {
                    if (name.lowercase(Locale.US).startsWith("x-ratelimit-"))
                        req.put(name.lowercase(Locale.US), headers.get(name))
                }
                if (req.length() == 0) return
                req.put("_at", System.currentTimeMillis())
                appContext.applicationContext.getSharedPreferences("AppConfig", Context.MODE_PRIVATE)
                    .edit().putString("quota_groq", req.toString()).apply()
            } catch (_: Exception) {}
        }

        // Maps a single-bit value to its bit index, so 1 gives 0 and 16 gives 4, up to 256 giving
        // 8. Zero, combined bits or larger values throw IllegalArgumentException.
        fun typeIndex(value: Int): Int {
            return when (value) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$value")
            }
        }

        // Needs at least 4 bytes and compares the first four with the fixed signature bytes; a
        // shorter buffer is never treated as WebM.
        fun isEbmlHeader(l: Int, bytes: ByteArray): Boolean = l >= 4 && (bytes[0].toInt() and 0xFF) == 0x1A && (bytes[1].toInt() and 0xFF) == 0x45 && (bytes[2].toInt() and 0xFF) == 0xDF && (bytes[3].toInt() and 0xFF) == 0xA3
    }
}
