/*
 * Decodes a custom video pack and plays it in chat: the pack holds the "FMV1" magic, a version-1
 * header, length-prefixed image frames and raw 16-bit PCM audio. The current frame is drawn by
 * uploading it to a dynamic texture, and the audio plays through an OpenAL source. Playback time
 * comes from a clock reading backdated by the position. In single-pack mode one parsed pack holds
 * everything. In streaming mode parseStream keeps the first pack, async downloads fill a map of
 * chunk packs keyed by start millisecond, and applyChunk swaps frames and audio when the position
 * crosses a chunk boundary. attachTexture must run before currentFrameTexture yields frames, and
 * close releases the audio and the texture.
 */
package px86.friendmod.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.SkinCompat;
import px86.friendmod.service.BackendClient;

final class ChatVideoPlayer {
	static final String CONTENT_TYPE = "application/x-friendmod-video";

	/**
	 * Signature that every pack must start with, including each downloaded chunk.
	 */
	private static final byte[] MAGIC = new byte[] {'F', 'M', 'V', '1'};
	private static final Duration CHUNK_REQUEST_TIMEOUT = Duration.ofSeconds(35);

	/**
	 * The single non-looping player that may play at once; play pauses any other one, and pauseAt
	 * clears it.
	 */
	private static ChatVideoPlayer activePlayer;

	/**
	 * Frames of the loaded pack only; in streaming mode applyChunk replaces them, so frame indexes
	 * are relative to loadedChunkStart.
	 */
	private List<byte[]> jpegFrames;
	private int width;
	private int height;
	private int fps;
	/**
	 * In streaming mode this is the whole video's length, not the loaded pack's length.
	 */
	private int durationMs;
	private int sampleRate;
	private int channels;
	private byte[] pcm;
	private final BackendClient backendClient;
	private final String chunkUrlPrefix;
	private final int chunkMs;
	/**
	 * Written from async download tasks, hence a concurrent map.
	 */
	private final Map<Integer, byte[]> chunkPacks = new ConcurrentHashMap<>();
	/**
	 * Chunk starts with a download in flight, used to suppress duplicate requests.
	 */
	private final Set<Integer> chunkFetches = ConcurrentHashMap.newKeySet();
	private int loadedChunkStart;
	/**
	 * Seek target still waiting for its chunk; -1 means none, and tickStream applies it once the
	 * chunk arrives.
	 */
	private int pendingSeekMs = -1;

	private class_2960 textureId;
	private String textureLabel;
	private class_1043 texture;
	/**
	 * -1 forces the next currentFrameTexture call to upload a frame.
	 */
	private int uploadedFrameIndex = -1;
	private boolean playing;
	private boolean looping;
	private int positionMs;
	/**
	 * Clock reading minus the position at play time, so the current clock minus this value gives
	 * the elapsed milliseconds.
	 */
	private long startedAtMillis;

	/**
	 * OpenAL handles; 0 means none has been created yet.
	 */
	private int alSource;
	private int alBuffer;
	private boolean closed;

	private ChatVideoPlayer(List<byte[]> jpegFrames, int width, int height, int fps, int durationMs, int sampleRate, int channels, byte[] pcm, BackendClient backendClient, String chunkUrlPrefix, int chunkMs) {
		this.jpegFrames = jpegFrames;
		this.width = width;
		this.height = height;
		// fps and duration are clamped to at least 1, so progress never divides by zero.
		this.fps = Math.max(1, fps);
		this.durationMs = Math.max(1, durationMs);
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.pcm = pcm;
		this.backendClient = backendClient;
		this.chunkUrlPrefix = chunkUrlPrefix;
		// A chunkMs of 0 turns streaming mode off.
		this.chunkMs = Math.max(0, chunkMs);
	}

	static boolean isVideoBytes(byte[] bytes) {
		return bytes != null
				&& bytes.length >= MAGIC.length
				&& bytes[0] == MAGIC[0]
				&& bytes[1] == MAGIC[1]
				&& bytes[2] == MAGIC[2]
				&& bytes[3] == MAGIC[3];
	}

	// Big-endian pack: magic, version, header fields, length-prefixed frames, then raw PCM audio.
	static ChatVideoPlayer parse(byte[] bytes) {
		// 29 is the fixed header size: 4 magic + 1 version + 2 width + 2 height + 2 fps + 4
		// duration + 4 frame count + 4 sample rate + 2 channels + 4 PCM length.
		if (!isVideoBytes(bytes) || bytes.length < 29) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
		buffer.position(MAGIC.length);
		int version = Byte.toUnsignedInt(buffer.get());
		if (version != 1) {
			return null;
		}
		int width = Short.toUnsignedInt(buffer.getShort());
		int height = Short.toUnsignedInt(buffer.getShort());
		int fps = Short.toUnsignedInt(buffer.getShort());
		int durationMs = buffer.getInt();
		int frameCount = buffer.getInt();
		int sampleRate = buffer.getInt();
		int channels = Short.toUnsignedInt(buffer.getShort());
		int pcmLength = buffer.getInt();
		// Capping frameCount at 20000 bounds the list allocation before any frame is read.
		if (width <= 0 || height <= 0 || fps <= 0 || frameCount <= 0 || frameCount > 20_000) {
			return null;
		}
		List<byte[]> frames = new ArrayList<>(frameCount);
		for (int index = 0; index < frameCount; index++) {
			if (buffer.remaining() < 4) {
				return null;
			}
			int length = buffer.getInt();
			// Checking the length against the remaining bytes makes a truncated pack return null
			// instead of throwing.
			if (length <= 0 || length > buffer.remaining()) {
				return null;
			}
			byte[] frame = new byte[length];
			buffer.get(frame);
			frames.add(frame);
		}
		byte[] pcm = new byte[0];
		// PCM shorter than its declared length is dropped, which leaves a silent video.
		if (pcmLength > 0 && buffer.remaining() >= pcmLength) {
			pcm = new byte[pcmLength];
			buffer.get(pcm);
		}
		return new ChatVideoPlayer(frames, width, height, fps, durationMs, sampleRate, channels, pcm, null, null, 0);
	}

	static ChatVideoPlayer parseStream(byte[] firstPack, int totalDurationMs, int chunkMs, String streamUrl, BackendClient backendClient) {
		ChatVideoPlayer parsed = parse(firstPack);
		// If any streaming input is missing, the single-pack player is returned; the result is
		// null if the first pack fails to parse.
		if (parsed == null || backendClient == null || streamUrl == null || streamUrl.isBlank() || chunkMs <= 0) {
			return parsed;
		}
		// The caller's total overrides the first pack's own length, e.g. a first pack of 5000 with
		// a total of 60000 gives 60000.
		int durationMs = Math.max(parsed.durationMs, totalDurationMs);
		ChatVideoPlayer player = new ChatVideoPlayer(
				parsed.jpegFrames,
				parsed.width,
				parsed.height,
				parsed.fps,
				durationMs,
				parsed.sampleRate,
				parsed.channels,
				parsed.pcm,
				backendClient,
				chunkUrl(streamUrl),
				chunkMs
		);
		// Registering the first pack as chunk 0 with loadedChunkStart at 0 means applyChunk(0,
		// ...) will not reload it.
		player.chunkPacks.put(0, firstPack);
		player.loadedChunkStart = 0;
		player.prefetchAround(0);
		return player;
	}

	int width() {
		return width;
	}

	int height() {
		return height;
	}

	int durationMs() {
		return durationMs;
	}

	boolean playing() {
		return playing && !closed;
	}

	boolean looping() {
		return looping && !closed;
	}

	void setLooping(boolean looping) {
		this.looping = looping;
	}

	boolean hasAudio() {
		return pcm != null && pcm.length > 0;
	}

	/**
	 * While playing, the position is derived from the clock; a single-pack player with an active
	 * source uses the OpenAL offset instead, so the video follows the audio. The call also has
	 * side effects: it holds streaming playback, loops, or pauses at the end.
	 */
	int positionMs() {
		if (playing) {
			int elapsedMs = (int) Math.min(durationMs, Math.max(0L, class_156.method_658() - startedAtMillis));
			if (!streaming() && alSource != 0) {
				try {
					int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
					if (state == AL10.AL_PLAYING || state == AL10.AL_PAUSED) {
						float sourceSeconds = AL11.alGetSourcef(alSource, AL11.AL_SEC_OFFSET);
						if (sourceSeconds >= 0.0f && Float.isFinite(sourceSeconds)) {
							elapsedMs = Math.min(durationMs, Math.max(0, Math.round(sourceSeconds * 1000.0f)));
						}
					}
				} catch (Exception ignored) {
				}
			}
			if (streaming()) {
				// Hold playback at the end of the downloaded chunks until more arrive.
				int availableEndMs = availablePlaybackEndMs();
				// Example: chunkMs 5000, chunks 0 and 5000 held, clock at 12000 gives an end of
				// 10000. startedAtMillis is shifted so the position reads 10000 until chunk 10000
				// arrives.
				if (elapsedMs > availableEndMs && availableEndMs < durationMs) {
					startedAtMillis = class_156.method_658() - availableEndMs;
					elapsedMs = availableEndMs;
				}
			}
			if (elapsedMs >= durationMs) {
				// Looping restarts from zero by resetting the clock; in streaming mode it also
				// reapplies chunk 0.
				if (looping) {
					positionMs = 0;
					startedAtMillis = class_156.method_658();
					if (streaming()) {
						applyChunk(0, true);
					} else if (!looping) {
						startAudio(0);
					}
					return 0;
				}
				// A non-looping player stops at the end, and the next play restarts it because
				// play resets any position at or past durationMs.
				pauseAt(durationMs);
				return durationMs;
			}
			return elapsedMs;
		}
		return positionMs;
	}

	float progress() {
		return durationMs <= 0 ? 0.0f : Math.min(1.0f, positionMs() / (float) durationMs);
	}

	void attachTexture(class_310 minecraft, class_2960 textureId, String cacheKey) {
		this.textureId = textureId;
		this.textureLabel = "friendmod-chat-video-" + cacheKey;
		// forceRegister makes the first frame always create and register a texture; a frame 0 that
		// cannot be decoded throws.
		if (!uploadFrame(minecraft, 0, true)) {
			throw new IllegalStateException("Unable to decode video frame");
		}
	}

	/**
	 * Meant to be called every draw; it advances streaming and re-uploads only when the frame
	 * index has changed.
	 */
	class_2960 currentFrameTexture(class_310 minecraft) {
		if (textureId == null || closed) {
			return textureId;
		}
		if (streaming()) {
			tickStream(minecraft);
		}
		int frameIndex = currentFrameIndex();
		if (frameIndex != uploadedFrameIndex) {
			uploadFrame(minecraft, frameIndex, false);
		}
		return textureId;
	}

	void toggle(class_310 minecraft) {
		if (playing) {
			pause();
		} else {
			play(minecraft);
		}
	}

	void play(class_310 minecraft) {
		if (closed) {
			return;
		}
		if (positionMs >= durationMs) {
			positionMs = 0;
		}
		// Looping players skip the single-active rule, so several of them can run together.
		if (!looping) {
			if (activePlayer != null && activePlayer != this) {
				activePlayer.pause();
			}
			activePlayer = this;
		}
		playing = true;
		// Backdating the start by positionMs makes clock-based elapsed time continue from the
		// current position.
		startedAtMillis = class_156.method_658() - positionMs;
		if (streaming()) {
			int chunkStart = alignedChunkStart(positionMs);
			applyChunk(chunkStart, false);
			// If the needed chunk is not loaded, or the player loops, the position is recorded for
			// tickStream to apply later. Otherwise audio starts at the offset inside the loaded
			// chunk, e.g. position 7300 with chunk 5000 loaded gives 2300.
			if (loadedChunkStart != chunkStart || looping) {
				pendingSeekMs = positionMs;
				prefetchChunk(chunkStart);
			} else {
				startAudio(Math.max(0, positionMs - loadedChunkStart));
			}
			prefetchAround(loadedChunkStart);
		} else if (!looping) {
			startAudio(positionMs);
		}
		if (minecraft != null) {
			uploadFrame(minecraft, currentFrameIndex(), false);
		}
	}

	void pause() {
		pauseAt(positionMs());
	}

	void seekToRatio(class_310 minecraft, double ratio) {
		// The ratio is clamped to [0,1] and scaled, e.g. 0.25 of 60000 gives 15000. Pausing first
		// freezes positionMs at the target, and play resumes from there if the player was playing.
		int targetMs = (int) Math.round(Math.max(0.0, Math.min(1.0, ratio)) * durationMs);
		boolean wasPlaying = playing;
		pauseAt(targetMs);
		if (streaming()) {
			int chunkStart = alignedChunkStart(targetMs);
			// A chunk that is already downloaded is swapped in at once; a missing one becomes a
			// pending seek plus a download.
			if (chunkPacks.containsKey(chunkStart)) {
				pendingSeekMs = -1;
				applyChunk(chunkStart, true);
			} else {
				pendingSeekMs = targetMs;
				prefetchChunk(chunkStart);
			}
			prefetchAround(chunkStart);
		}
		if (minecraft != null) {
			uploadFrame(minecraft, currentFrameIndex(), false);
		}
		if (wasPlaying) {
			play(minecraft);
		}
	}

	void close(class_310 minecraft) {
		// Pausing first freezes the position and clears activePlayer. Setting closed afterwards
		// makes pending downloads discard their results and makes applyChunk do nothing.
		pause();
		closed = true;
		destroyAudio();
		if (activePlayer == this) {
			activePlayer = null;
		}
		if (minecraft != null && textureId != null) {
			try {
				minecraft.method_1531().method_4615(textureId);
			} catch (Exception ignored) {
			}
		}
	}

	static void pauseActive() {
		if (activePlayer != null) {
			activePlayer.pause();
		}
	}

	private void pauseAt(int positionMs) {
		playing = false;
		// The position is clamped to [0, durationMs].
		this.positionMs = Math.max(0, Math.min(durationMs, positionMs));
		if (alSource != 0) {
			try {
				// The source is paused rather than deleted, so its buffer stays for the next
				// startAudio.
				AL10.alSourcePause(alSource);
			} catch (Exception ignored) {
			}
		}
		if (activePlayer == this && !playing) {
			activePlayer = null;
		}
	}

	private int currentFrameIndex() {
		int localMs = streaming() ? Math.max(0, positionMs() - loadedChunkStart) : positionMs();
		// Index is localMs/1000*fps, e.g. 2300 ms at 24 fps gives frame 55. The clamp below holds
		// the last frame when the position runs past the pack's frames.
		int index = (int) ((localMs / 1000.0) * fps);
		if (jpegFrames.isEmpty()) {
			return 0;
		}
		return Math.max(0, Math.min(jpegFrames.size() - 1, index));
	}

	private boolean streaming() {
		return backendClient != null && chunkUrlPrefix != null && chunkMs > 0;
	}

	private int alignedChunkStart(int positionMs) {
		if (chunkMs <= 0) {
			return 0;
		}
		// Rounds down to a chunk boundary, e.g. 7300 with chunkMs 5000 gives 5000.
		return Math.max(0, positionMs / chunkMs) * chunkMs;
	}

	private void tickStream(class_310 minecraft) {
		// While the seek chunk is missing, the method keeps requesting it and returns without
		// advancing. Once the chunk is present, the clock is reset to the seek target.
		if (pendingSeekMs >= 0) {
			int seekChunk = alignedChunkStart(pendingSeekMs);
			if (!chunkPacks.containsKey(seekChunk)) {
				prefetchChunk(seekChunk);
				prefetchAround(seekChunk);
				return;
			}
			int seekMs = pendingSeekMs;
			pendingSeekMs = -1;
			applyChunk(seekChunk, playing);
			if (playing) {
				startedAtMillis = class_156.method_658() - seekMs;
			}
		}

		// positionMs may itself hold the clock at the downloaded end before the needed chunk is
		// chosen.
		int localMs = positionMs();
		int neededChunk = alignedChunkStart(localMs);
		if (neededChunk != loadedChunkStart) {
			applyChunk(neededChunk, playing);
		}
		prefetchAround(neededChunk);
	}

	/**
	 * Requests the next two chunks and the previous one; prefetchChunk ignores offsets that are
	 * out of range, already held or already being fetched.
	 */
	private void prefetchAround(int chunkStart) {
		prefetchChunk(chunkStart + chunkMs);
		prefetchChunk(chunkStart + chunkMs * 2);
		if (chunkStart > 0) {
			prefetchChunk(Math.max(0, chunkStart - chunkMs));
		}
	}

	private int availablePlaybackEndMs() {
		if (!streaming() || chunkMs <= 0) {
			return durationMs;
		}
		// Walks the contiguous downloaded chunks from the loaded one, e.g. with 0, 5000 and 10000
		// held and 5000 loaded, the result is 15000, capped at durationMs.
		int cursor = loadedChunkStart;
		if (!chunkPacks.containsKey(cursor)) {
			return cursor;
		}
		while (cursor < durationMs && chunkPacks.containsKey(cursor)) {
			cursor += chunkMs;
		}
		return Math.min(durationMs, cursor);
	}

	/**
	 * A missing pack triggers a download and nothing else. Applying the chunk that is already
	 * loaded changes nothing.
	 */
	private void applyChunk(int chunkStart, boolean playNow) {
		if (!streaming() || closed) {
			return;
		}
		byte[] pack = chunkPacks.get(chunkStart);
		if (pack == null) {
			prefetchChunk(chunkStart);
			return;
		}
		ChatVideoPlayer parsed = parse(pack);
		if (parsed == null || parsed.jpegFrames.isEmpty()) {
			return;
		}
		if (chunkStart != loadedChunkStart) {
			// The old source and buffer hold the previous chunk's PCM, so they are destroyed
			// before the new pack's audio replaces them.
			destroyAudio();
			this.jpegFrames = parsed.jpegFrames;
			this.width = parsed.width;
			this.height = parsed.height;
			this.fps = parsed.fps;
			this.sampleRate = parsed.sampleRate;
			this.channels = parsed.channels;
			this.pcm = parsed.pcm;
			this.loadedChunkStart = chunkStart;
			// -1 forces the new pack's frame to be uploaded.
			this.uploadedFrameIndex = -1;
			if (playNow && playing) {
				startAudio(Math.max(0, positionMs() - loadedChunkStart));
			}
		}
	}

	private void prefetchChunk(int chunkStart) {
		if (!streaming() || closed || chunkStart < 0 || chunkStart >= durationMs) {
			return;
		}
		// Set.add returns false when a fetch is already in flight, which deduplicates requests.
		if (chunkPacks.containsKey(chunkStart) || !chunkFetches.add(chunkStart)) {
			return;
		}
		String url = chunkUrlPrefix + "?start_ms=" + chunkStart;
		// The download runs on the common pool. A response without the magic is discarded, and the
		// finally block frees the offset so a failed chunk can be requested again.
		CompletableFuture.runAsync(() -> {
			try {
				BackendClient.MediaDownload download = backendClient.downloadMedia(url, CHUNK_REQUEST_TIMEOUT);
				if (closed || download == null || !isVideoBytes(download.body())) {
					return;
				}
				chunkPacks.put(chunkStart, download.body());
			} catch (Exception exception) {
				FriendMod.LOGGER.warn("Failed to download video chunk {}", url, exception);
			} finally {
				chunkFetches.remove(chunkStart);
			}
		});
	}

	private static String chunkUrl(String streamUrl) {
		// e.g. ".../stream" and ".../stream/" both become ".../stream/chunk".
		if (streamUrl.endsWith("/")) {
			return streamUrl + "chunk";
		}
		return streamUrl + "/chunk";
	}

	/**
	 * A new texture is registered on first use, when forced, or when the two properties compared
	 * on the old and new image differ. Otherwise the existing texture takes the new image and
	 * uploads it, and the replaced image is closed.
	 */
	private boolean uploadFrame(class_310 minecraft, int frameIndex, boolean forceRegister) {
		if (minecraft == null || textureId == null || frameIndex < 0 || frameIndex >= jpegFrames.size()) {
			return false;
		}
		class_1011 nativeImage = null;
		try {
			nativeImage = readFrameImage(jpegFrames, frameIndex);
			if (nativeImage == null) {
				return false;
			}
			class_1011 previous = texture == null ? null : texture.method_4525();
			boolean needsRegister = texture == null
					|| forceRegister
					|| previous == null
					|| previous.method_4307() != nativeImage.method_4307()
					|| previous.method_4323() != nativeImage.method_4323();
			if (needsRegister) {
				texture = SkinCompat.dynamicTexture(textureLabel, nativeImage);
				minecraft.method_1531().method_4616(textureId, texture);
			} else {
				texture.method_4526(nativeImage);
				texture.method_4524();
				if (previous != nativeImage) {
					previous.close();
				}
			}
			uploadedFrameIndex = frameIndex;
			return true;
		} catch (Exception exception) {
			FriendMod.LOGGER.warn("Failed to upload video frame {}", frameIndex, exception);
		}
		return false;
	}

	/**
	 * Returns null when the frame is empty or both decodes fail, which makes uploadFrame return
	 * false.
	 */
	private static class_1011 readFrameImage(List<byte[]> jpegFrames, int frameIndex) {
		byte[] frame = jpegFrames.get(frameIndex);
		if (frame == null || frame.length == 0) {
			return null;
		}
		try {
			return class_1011.method_49277(frame);
		} catch (Exception ignored) {
			// Fall back to re-encoding as PNG and cache the converted frame.
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
				if (image == null) {
					return null;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				if (!ImageIO.write(image, "png", output)) {
					return null;
				}
				byte[] png = output.toByteArray();
				jpegFrames.set(frameIndex, png);
				return class_1011.method_49277(png);
			} catch (Exception ignoredAgain) {
				return null;
			}
		}
	}

	private void startAudio(int positionMs) {
		if (!hasAudio()) {
			return;
		}
		try {
			ensureAudioBuffer();
			if (alSource == 0) {
				return;
			}
			// The offset goes to OpenAL in seconds, e.g. 2300 ms becomes 2.3.
			float seconds = Math.max(0.0f, positionMs / 1000.0f);
			AL11.alSourcef(alSource, AL11.AL_SEC_OFFSET, seconds);
			AL10.alSourcePlay(alSource);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Creates the source and buffer on first need. The PCM is copied into native memory for
	 * alBufferData, which copies it into the OpenAL buffer, so the memory is freed in the finally
	 * block. The format assumes 16-bit samples, and the sample rate is raised to at least 8000.
	 * The looping flag is read only here. On failure, partly created handles are destroyed.
	 */
	private void ensureAudioBuffer() {
		if (alSource != 0 || !hasAudio()) {
			return;
		}
		ByteBuffer data = MemoryUtil.memAlloc(pcm.length);
		try {
			data.put(pcm).flip();
			alBuffer = AL10.alGenBuffers();
			int format = channels >= 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
			AL10.alBufferData(alBuffer, format, data, Math.max(8000, sampleRate));
			alSource = AL10.alGenSources();
			AL10.alSourcei(alSource, AL10.AL_BUFFER, alBuffer);
			AL10.alSourcef(alSource, AL10.AL_GAIN, 1.0f);
			AL10.alSourcei(alSource, AL10.AL_LOOPING, looping ? AL10.AL_TRUE : AL10.AL_FALSE);
		} catch (Exception | LinkageError exception) {
			destroyAudio();
		} finally {
			MemoryUtil.memFree(data);
		}
	}

	private void destroyAudio() {
		try {
			if (alSource != 0) {
				AL10.alSourceStop(alSource);
				AL10.alDeleteSources(alSource);
			}
			if (alBuffer != 0) {
				AL10.alDeleteBuffers(alBuffer);
			}
		} catch (Exception ignored) {
		}
		// The handles are zeroed even if deletion throws, so ensureAudioBuffer always builds fresh
		// ones.
		alSource = 0;
		alBuffer = 0;
	}
}
