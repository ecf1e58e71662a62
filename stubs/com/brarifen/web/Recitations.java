/*
 * Stand-in for the recitation download host (download.quranicaudio.com) that Settings → Audio →
 * Downloads saves from; the recordings can't be had here. Each path gets a short plain tone as a
 * WAV clip, like the packaged prayer clips: 8 kHz, 16-bit mono, two seconds, its pitch worked out
 * from the path so that two files differ.
 */
package com.brarifen.web;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Recitations {
    private static final int RATE = 8000, SECONDS = 2;

    private Recitations() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) {
        if (!request.path.endsWith(".mp3")) return null;
        double pitch = 220 + Math.floorMod(request.path.hashCode(), 440);
        int samples = RATE * SECONDS;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1, Math.min(i, samples - i) / (RATE * 0.05));
            wav.putShort((short) (Math.sin(2 * Math.PI * pitch * i / RATE) * 9000 * fade));
        }
        return new WebStandIn.Reply(200, "audio/wav", wav.array());
    }
}
