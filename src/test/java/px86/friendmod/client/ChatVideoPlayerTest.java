package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The FMV1 pack rules ChatVideoPlayer.parse applies to what the media proxy sends. */
class ChatVideoPlayerTest {
	/** A solid image of the frame's grey (frame f is (f+1) * 0x0A0A0A) in the given ImageIO format. */
	static byte[] frame(int width, int height, int index, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, (index + 1) * 0x0A0A0A);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** An FMV1 pack: fps frames a second for durationMs, then pcmLength bytes of silence (8 kHz mono). */
	static byte[] pack(int width, int height, int fps, int durationMs, String format, int pcmLength) throws IOException {
		// Integer division, e.g. 1000 ms × 5 fps / 1000 = 5 frames.
		int frames = durationMs * fps / 1000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 29-byte big-endian header: magic at 0, version at 4, width at 5, height at 7, fps at 9,
		// duration at 11, frame count at 15, sample rate at 19, channels at 23, PCM length at 25.
		out.writeBytes(ByteBuffer.allocate(29).put("FMV1".getBytes()).put((byte) 1).putShort((short) width).putShort((short) height)
			.putShort((short) fps).putInt(durationMs).putInt(frames).putInt(8000).putShort((short) 1).putInt(pcmLength).array());
		for (int index = 0; index < frames; index++) {
			byte[] image = frame(width, height, index, format);
			// Each frame is preceded by its 4-byte big-endian length.
			out.writeBytes(ByteBuffer.allocate(4).putInt(image.length).array());
			out.writeBytes(image);
		}
		out.writeBytes(new byte[pcmLength]);
		return out.toByteArray();
	}

	private static byte[] with(byte[] pack, int offset, byte... bytes) {
		// Patches a copy so that good stays intact for the other cases.
		byte[] copy = pack.clone();
		System.arraycopy(bytes, 0, copy, offset, bytes.length);
		return copy;
	}

	@Test
	void parseReadsAGoodPackAndRejectsBrokenOnes() throws IOException {
		byte[] good = pack(8, 6, 5, 1000, "png", 16);
		assertNotNull(ChatVideoPlayer.parse(good));
		// PCM shorter than its declared length is dropped, the frames still play.
		ChatVideoPlayer cutAudio = ChatVideoPlayer.parse(Arrays.copyOf(good, good.length - 1));
		assertNotNull(cutAudio);
		assertFalse(cutAudio.hasAudio());

		// The first frame's length sits right after the 29-byte header.
		int firstFrameLength = ByteBuffer.wrap(good, 29, 4).getInt();
		byte[][] broken = {
			null,
			Arrays.copyOf(good, 28),                                   // shorter than the header
			with(good, 0, (byte) 'X'),                                 // wrong magic
			with(good, 4, (byte) 2),                                   // unknown version
			with(good, 5, (byte) 0, (byte) 0),                         // zero width
			with(good, 7, (byte) 0, (byte) 0),                         // zero height
			with(good, 9, (byte) 0, (byte) 0),                         // zero fps
			with(good, 15, (byte) 0, (byte) 0, (byte) 0, (byte) 0),    // no frames
			with(good, 15, (byte) 0, (byte) 0, (byte) 0x4E, (byte) 0x21), // 20,001 frames
			with(good, 29, (byte) 0, (byte) 0, (byte) 0, (byte) 0),    // empty frame
			with(good, 29, (byte) 0x7F, (byte) 0, (byte) 0, (byte) 0), // frame longer than the pack
			Arrays.copyOf(good, 29 + 4 + firstFrameLength + 2),        // frames cut short
		};
		for (int index = 0; index < broken.length; index++) {
			assertNull(ChatVideoPlayer.parse(broken[index]), "broken pack " + index);
		}
		// broken[2] is the wrong-magic pack.
		assertFalse(ChatVideoPlayer.isVideoBytes(broken[2]));
	}
}
