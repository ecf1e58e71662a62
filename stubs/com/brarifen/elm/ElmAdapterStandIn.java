/*
 * Stand-in for an ELM327 OBD-II adapter plugged into a running car (these machines have neither).
 * It listens on a local TCP port, the way a Wi-Fi adapter is reached, and answers the AT commands
 * and OBD-II requests the app sends: reset, echo, header, space and linefeed settings, protocol
 * search and selection, supported-PID pages, live PIDs, VIN and calibration data, trouble codes and
 * clearing them, and the adapter's own voltage. Replies are built from a simple vehicle state
 * (a short drive cycle, a warming engine, a slowly falling fuel level) and framed as an ELM327
 * prints a CAN 11-bit 500 kbit/s (protocol 6) vehicle, with or without headers.
 *
 * Run it:  mvn -q compile && java -cp target/classes com.brarifen.elm.ElmAdapterStandIn [PORT]
 * or from a test:  ElmAdapterStandIn.start(0)  (0 picks a free port; see port()).
 * Then point the adapter picker's Wi-Fi form (preferences "mycar_obd": "host", "port") at it.
 */
package com.brarifen.elm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ElmAdapterStandIn implements Closeable {
    /** The car behind the adapter; its values move with the time since the stand-in started. */
    public static final class Vehicle {
        public final String vin = "JTDKB20U993123456";
        final String calibration = "35610TK7A030";
        final long started = System.nanoTime();
        final List<String> stored = new ArrayList<>(Arrays.asList("P0133"));
        final List<String> pending = new ArrayList<>(Arrays.asList("P0171"));
        final List<String> permanent = new ArrayList<>(Arrays.asList("P0133"));
        int distanceSinceClear = 1834, distanceWithMil = 57;

        double seconds() { return (System.nanoTime() - started) / 1e9; }

        /** A 60-second cycle: idle, accelerate to 80 km/h, cruise, brake to a stop. */
        public double speed() {
            double t = seconds() % 60;
            return t < 10 ? 0 : t < 25 ? (t - 10) * 80 / 15 : t < 45 ? 80 : (60 - t) * 80 / 15;
        }
        public double rpm() { return 780 + speed() * 26; }
        /** Warms from 70 °C to 90 °C over the first 40 seconds. */
        public double coolant() { return Math.min(90, 70 + seconds() / 2); }
        public double fuel() { return Math.max(5, 62 - seconds() / 600); }
        public double voltage() { return 14.1; }
        double throttle() { double t = seconds() % 60; return t >= 10 && t < 25 ? 38 : speed() > 0 ? 18 : 12; }
        double load() { return 20 + throttle(); }

        /** Data bytes of a mode 01 PID, or null when the car does not report it. */
        int[] pid(int pid) {
            switch (pid) {
                case 0x01: return new int[] {(stored.isEmpty() ? 0 : 0x80) | stored.size(), 0x07, 0x65, 0x00};
                case 0x04: return new int[] {percent(load())};
                case 0x05: return new int[] {(int) Math.round(coolant()) + 40};
                case 0x0B: return new int[] {30 + (int) throttle()};
                case 0x0C: return word(rpm() * 4);
                case 0x0D: return new int[] {(int) Math.round(speed())};
                case 0x0F: return new int[] {35 + 40};
                case 0x10: return word(rpm() * 0.4);
                case 0x11: return new int[] {percent(throttle())};
                case 0x1F: return word(seconds());
                case 0x21: return word(stored.isEmpty() ? 0 : distanceWithMil);
                case 0x2F: return new int[] {percent(fuel())};
                case 0x31: return word(distanceSinceClear);
                case 0x33: return new int[] {101};
                case 0x42: return word(voltage() * 1000);
                case 0x46: return new int[] {32 + 40};
                case 0x5C: return new int[] {(int) Math.round(coolant()) - 4 + 40};
                default: return null;
            }
        }

        static final int[] LIVE = {0x01, 0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11, 0x1F, 0x21,
                0x2F, 0x31, 0x33, 0x42, 0x46, 0x5C};

        /** The four-byte mask of page base: one bit per PID base+1..base+32, the last one telling that the next page exists. */
        int[] page(int base) {
            int[] mask = new int[4];
            for (int pid : LIVE) {
                int bit = pid > base + 0x20 ? 0x20 : pid - base;
                if (pid > base && bit >= 1) mask[(bit - 1) / 8] |= 0x80 >> ((bit - 1) % 8);
            }
            return mask;
        }

        void clearCodes() {
            stored.clear();
            pending.clear();
            distanceSinceClear = 0;
            distanceWithMil = 0;
        }

        private static int percent(double value) { return (int) Math.round(value * 255 / 100); }
        private static int[] word(double value) { int v = (int) Math.round(value); return new int[] {(v >> 8) & 0xFF, v & 0xFF}; }
    }

    public final Vehicle vehicle = new Vehicle();
    private final ServerSocket server;
    // Adapter settings, shared by every connection as they are by one physical adapter.
    private boolean echo = true, headers, spaces = true, linefeeds;
    /** Selected protocol (0 = automatic), whether it may fall back to a search, and the one found. */
    private int protocol, connected;
    private boolean automatic = true;
    private String header = "7DF";
    private String last = "";

    private ElmAdapterStandIn(ServerSocket server) {
        this.server = server;
        Thread accept = new Thread(this::accept, "elm-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on this machine's loopback address; port 0 takes any free port. */
    public static ElmAdapterStandIn start(int port) throws IOException {
        return new ElmAdapterStandIn(new ServerSocket(port, 4, InetAddress.getLoopbackAddress()));
    }

    public int port() { return server.getLocalPort(); }

    @Override public void close() throws IOException { server.close(); }

    public static void main(String[] args) throws Exception {
        ElmAdapterStandIn adapter = start(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println("ELM327 stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + adapter.port() + " (set mycar_obd host/port to it); Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread serve = new Thread(() -> serve(socket), "elm-stand-in-link");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads commands up to each carriage return and writes each reply ending in the '>' prompt. */
    private void serve(Socket socket) {
        try (Socket link = socket; InputStream in = link.getInputStream(); OutputStream out = link.getOutputStream()) {
            StringBuilder command = new StringBuilder();
            for (int b; (b = in.read()) >= 0; ) {
                if (b == '\n' || b == 0) continue;
                if (b != '\r') { command.append((char) b); continue; }
                out.write(reply(command.toString()).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                command.setLength(0);
            }
        } catch (IOException ignored) {
            // The app closed the link.
        }
    }

    synchronized String reply(String typed) {
        String command = typed.replace(" ", "").toUpperCase(Locale.ROOT);
        // An empty line repeats the last command, as on an ELM327.
        if (command.isEmpty()) command = last;
        last = command;
        String end = linefeeds ? "\r\n" : "\r";
        // The command is echoed as typed, before a reset can turn echo back on.
        boolean echoed = echo;
        List<String> lines = command.startsWith("AT") ? at(command.substring(2)) : obd(command);
        StringBuilder out = new StringBuilder();
        if (echoed) out.append(typed).append(end);
        for (String line : lines) out.append(line).append(end);
        return out.append(end).append('>').toString();
    }

    private List<String> at(String command) {
        if (command.equals("Z") || command.equals("WS")) {
            echo = true; headers = false; spaces = true; linefeeds = false;
            protocol = 0; automatic = true; connected = 0; header = "7DF";
            return List.of("", "ELM327 v1.5");
        }
        if (command.equals("I")) return List.of("ELM327 v1.5");
        if (command.equals("RV")) return List.of(String.format(Locale.ROOT, "%.1fV", vehicle.voltage() - 0.3));
        if (command.equals("DPN")) return List.of((automatic ? "A" : "") + Integer.toHexString(connected > 0 ? connected : protocol).toUpperCase(Locale.ROOT));
        if (command.equals("DP")) {
            int shown = connected > 0 ? connected : protocol;
            return List.of(shown == 0 ? "AUTO" : (automatic ? "AUTO, " : "") + name(shown));
        }
        if (command.equals("PC")) { connected = 0; return List.of("OK"); }
        if (command.equals("D")) { echo = true; headers = false; spaces = true; header = "7DF"; return List.of("OK"); }
        if (command.matches("[EHLS][01]")) {
            boolean on = command.charAt(1) == '1';
            switch (command.charAt(0)) {
                case 'E': echo = on; break;
                case 'H': headers = on; break;
                case 'L': linefeeds = on; break;
                default: spaces = on;
            }
            return List.of("OK");
        }
        if (command.matches("(SP|TP)A?[0-9A-C]")) {
            protocol = Integer.parseInt(command.substring(command.length() - 1), 16);
            automatic = protocol == 0 || command.startsWith("TP") || command.charAt(2) == 'A';
            connected = 0;
            return List.of("OK");
        }
        if (command.matches("SH[0-9A-F]{3}")) { header = command.substring(2); return List.of("OK"); }
        return List.of("?");
    }

    private static String name(int protocol) {
        switch (protocol) {
            case 1: return "SAE J1850 PWM";
            case 2: return "SAE J1850 VPW";
            case 3: return "ISO 9141-2";
            case 4: return "ISO 14230-4 (KWP 5BAUD)";
            case 5: return "ISO 14230-4 (KWP FAST)";
            case 6: return "ISO 15765-4 (CAN 11/500)";
            case 7: return "ISO 15765-4 (CAN 29/500)";
            case 8: return "ISO 15765-4 (CAN 11/250)";
            case 9: return "ISO 15765-4 (CAN 29/250)";
            default: return "USER CAN";
        }
    }

    /** An OBD request: finds the bus first if needed, then answers from the vehicle. */
    private List<String> obd(String command) {
        if (!command.matches("([0-9A-F]{2})+")) return List.of("?");
        List<String> lines = new ArrayList<>();
        if (connected == 0) {
            if (protocol == 6) connected = 6;
            else if (automatic) {
                lines.add("SEARCHING...");
                connected = 6;
            } else {
                lines.add(protocol >= 3 && protocol <= 5 ? "BUS INIT: ...ERROR" : protocol >= 7 ? "CAN ERROR" : "NO DATA");
                return lines;
            }
        }
        // Only the functional address and the engine module answer.
        int[] data = header.equals("7DF") || header.equals("7E0") ? answer(command) : null;
        if (data == null) { lines.add("NO DATA"); return lines; }
        lines.addAll(frames(data));
        return lines;
    }

    private int[] answer(String command) {
        int mode = Integer.parseInt(command.substring(0, 2), 16);
        int pid = command.length() >= 4 ? Integer.parseInt(command.substring(2, 4), 16) : -1;
        switch (mode) {
            case 0x01: {
                if (command.length() != 4) return null;
                int[] value = pid % 0x20 == 0 ? vehicle.page(pid) : vehicle.pid(pid);
                if (pid % 0x20 == 0 && pid > 0 && (vehicle.page(pid - 0x20)[3] & 1) == 0) return null;
                return value == null ? null : join(new int[] {0x41, pid}, value);
            }
            case 0x03: return command.length() == 2 ? codes(0x43, vehicle.stored) : null;
            case 0x07: return command.length() == 2 ? codes(0x47, vehicle.pending) : null;
            case 0x0A: return command.length() == 2 ? codes(0x4A, vehicle.permanent) : null;
            case 0x04:
                if (command.length() != 2) return null;
                vehicle.clearCodes();
                return new int[] {0x44};
            case 0x09: {
                if (command.length() != 4) return null;
                if (pid == 0x00) return new int[] {0x49, 0x00, 0x54, 0x00, 0x00, 0x00};
                if (pid == 0x02) return join(new int[] {0x49, 0x02, 0x01}, ascii(vehicle.vin));
                if (pid == 0x04) return join(new int[] {0x49, 0x04, 0x01}, ascii(String.format("%-16s", vehicle.calibration).replace(' ', '\0')));
                if (pid == 0x06) return new int[] {0x49, 0x06, 0x01, 0x5A, 0x3C, 0x91, 0x07};
                return null;
            }
            default: return null;
        }
    }

    /** A trouble-code reply on CAN: the count, then two bytes per code (P0133 is 01 33). */
    private static int[] codes(int service, List<String> list) {
        Set<String> unique = new LinkedHashSet<>(list);
        int[] out = new int[2 + unique.size() * 2];
        out[0] = service;
        out[1] = unique.size();
        int i = 2;
        for (String code : unique) {
            int letter = "PCBU".indexOf(code.charAt(0));
            int value = Integer.parseInt(code.substring(1), 16);
            out[i++] = (letter << 6) | (value >> 8);
            out[i++] = value & 0xFF;
        }
        return out;
    }

    /** The lines an ELM327 prints for one ISO-TP message, with or without CAN headers. */
    private List<String> frames(int[] data) {
        List<String> lines = new ArrayList<>();
        if (data.length <= 7) {
            lines.add(headers ? line("7E8", join(new int[] {data.length}, data)) : line(null, data));
            return lines;
        }
        if (!headers) lines.add(String.format("%03X", data.length));
        for (int offset = 0, index = 0; offset < data.length; index++) {
            int take = index == 0 ? 6 : 7;
            int[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + take));
            offset += chunk.length;
            if (!headers) {
                lines.add(Integer.toHexString(index & 0xF).toUpperCase(Locale.ROOT) + ": " + line(null, chunk));
                continue;
            }
            int[] pci = index == 0 ? new int[] {0x10 | (data.length >> 8), data.length & 0xFF} : new int[] {0x20 | (index & 0xF)};
            // Consecutive frames are padded to eight bytes, as they are on the bus.
            int[] frame = Arrays.copyOf(join(pci, chunk), 8);
            lines.add(line("7E8", frame));
        }
        return lines;
    }

    private String line(String id, int[] bytes) {
        StringBuilder out = new StringBuilder(id == null ? "" : id);
        for (int b : bytes) {
            if (spaces && out.length() > 0) out.append(' ');
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    private static int[] join(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static int[] ascii(String text) {
        int[] out = new int[text.length()];
        for (int i = 0; i < out.length; i++) out[i] = text.charAt(i);
        return out;
    }
}
