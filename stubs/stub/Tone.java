/*
 * Stand-in part: a tiny sound maker shared by the stand-ins in stubs/ (the dictionary library's
 * sound files and the web API server's speech). It is not a speech engine: each text becomes a
 * short 8 kHz mono PCM WAV whose pitch comes from the text and whose length grows with it.
 */
package stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Tone {
    private Tone() {
    }

    public static byte[] wav(String text) {
        int rate = 8000;
        int samples = rate / 10 * Math.min(20, 2 + text.length());
        double hz = 220 + Math.floorMod(text.hashCode(), 440);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }
}
