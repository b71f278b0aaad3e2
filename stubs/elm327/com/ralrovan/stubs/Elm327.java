/*
 * Stand-in for an ELM327 OBD-II adapter plugged into a vehicle (a device, not rebuilt here). It
 * listens on 127.0.0.1 (port 35000 by default) and speaks the adapter's byte protocol: a command
 * ends with \r, each answer ends with the ">" prompt. Every answer is computed from a vehicle
 * state given as a properties file (see vehicle.properties): a value that the state leaves out is
 * answered NO DATA, and with ignition=off every OBD request is answered UNABLE TO CONNECT. OBD
 * answers are CAN 11-bit frames from 7E8, split into first and consecutive frames where they
 * exceed one frame; mode 04 clears the stored and pending codes.
 *
 * Run: java -cp target/test-classes com.ralrovan.stubs.Elm327 stubs/elm327/vehicle.properties [port]
 */
package com.ralrovan.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class Elm327 {
    private final Properties state;
    /** Every command received, as sent; a run can read what the app asked. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public Elm327(Properties state) {
        this.state = state;
    }

    public static Properties load(String file) throws IOException {
        Properties state = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            state.load(reader);
        }
        return state;
    }

    public static void main(String[] args) throws Exception {
        Elm327 adapter = new Elm327(load(args[0]));
        adapter.listen(args.length > 1 ? Integer.parseInt(args[1]) : 35000);
        System.out.println("ELM327 stand-in listening on 127.0.0.1");
        Thread.currentThread().join();
    }

    /** Serves each connection on its own thread until the returned socket is closed. */
    public ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    Thread session = new Thread(() -> {
                        try (Socket s = socket) {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    });
                    session.setDaemon(true);
                    session.start();
                } catch (IOException ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** One adapter session: reads commands until the stream ends and writes the answers. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        Session session = new Session();
        StringBuilder command = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r') {
                if (c != '\n') command.append((char) c);
                continue;
            }
            String line = command.toString();
            command.setLength(0);
            received.add(line);
            StringBuilder text = new StringBuilder();
            if (session.echo) text.append(line).append('\r');
            for (String answer : session.answer(line.replace(" ", "").toLowerCase(Locale.US))) {
                text.append(answer).append(session.linefeed ? "\r\n" : "\r");
            }
            text.append(session.linefeed ? "\r\n>" : "\r>");
            out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private String value(String key) {
        String value = state.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private class Session {
        boolean echo = true, linefeed = false, headers = false, searching = true;

        List<String> answer(String command) {
            // AT commands not listed in the switch below, such as ATZ, ATD, ATST or ATSP with a
            // fixed protocol, get "?" here, whereas a real ELM327 accepts them and answers OK or
            // its reset banner.
            if (command.startsWith("at")) return List.of(at(command.substring(2)));
            if (!command.matches("[0-9a-f]{2,}") || command.length() % 2 != 0) return List.of("?");
            List<String> lines = new ArrayList<>();
            if (searching) {
                searching = false;
                lines.add("SEARCHING...");
            }
            if ("off".equalsIgnoreCase(value("ignition"))) {
                lines.add("UNABLE TO CONNECT");
                return lines;
            }
            byte[] data = obd(command);
            if (data == null) lines.add("NO DATA");
            else lines.addAll(frames(data));
            return lines;
        }

        private String at(String command) {
            switch (command) {
                case "ws":
                    echo = true;
                    linefeed = false;
                    headers = false;
                    searching = true;
                    return state.getProperty("name", "ELM327 v1.5");
                case "@1":
                    return state.getProperty("description", "OBDII to RS232 Interpreter");
                case "rv":
                    // A real ELM327 measures its own supply voltage for ATRV; here the reading
                    // comes only from the state, and a state without voltage answers NO DATA,
                    // which the real adapter does not do.
                    return value("voltage") == null ? "NO DATA" : String.format(Locale.US, "%.1fV", Double.parseDouble(value("voltage")));
                case "sp0":
                    searching = true;
                    return "OK";
                case "e0": echo = false; return "OK";
                case "e1": echo = true; return "OK";
                case "l0": linefeed = false; return "OK";
                case "l1": linefeed = true; return "OK";
                case "h0": headers = false; return "OK";
                case "h1": headers = true; return "OK";
                default: return "?";
            }
        }

        /** The ECU's answer bytes, or null for NO DATA. */
        private byte[] obd(String command) {
            int mode = Integer.parseInt(command.substring(0, 2), 16);
            String refused = value("refuse." + command);
            if (refused != null) return new byte[]{0x7f, (byte) mode, (byte) Integer.parseInt(refused, 16)};
            if (mode == 0x01 && command.length() == 4) return pid(Integer.parseInt(command.substring(2), 16));
            if (command.length() == 2 && (mode == 0x03 || mode == 0x07 || mode == 0x0a)) {
                return codes(mode, mode == 0x03 ? "stored" : mode == 0x07 ? "pending" : "permanent");
            }
            if (command.equals("04")) {
                state.remove("stored");
                state.remove("pending");
                return new byte[]{0x44};
            }
            if (mode == 0x09 && command.length() == 4) return vehicle(Integer.parseInt(command.substring(2), 16));
            return null;
        }

        private byte[] pid(int pid) {
            // Only these five mode 01 PIDs have values; PID 00, the supported-PID bitmap that
            // OBD-II vehicles answer, falls through to null and so reads NO DATA here, as does
            // every other PID.
            String key = pid == 0x0d ? "speed" : pid == 0x0c ? "rpm" : pid == 0x05 ? "coolant"
                    : pid == 0x11 ? "throttle" : pid == 0x2f ? "fuel" : null;
            if (key == null || value(key) == null) return null;
            double v = Double.parseDouble(value(key));
            if (pid == 0x0c) {
                int quarters = (int) Math.round(v * 4);
                return new byte[]{0x41, (byte) pid, (byte) (quarters >> 8), (byte) quarters};
            }
            int a = pid == 0x0d ? (int) v : pid == 0x05 ? (int) v + 40 : (int) Math.round(v * 255 / 100);
            return new byte[]{0x41, (byte) pid, (byte) a};
        }

        /** Count byte, then two bytes a code: P0133 is 01 33, C0123 is 41 23, U0100 is C1 00. */
        private byte[] codes(int mode, String key) {
            List<String> codes = list(key);
            byte[] data = new byte[2 + 2 * codes.size()];
            data[0] = (byte) (0x40 + mode);
            data[1] = (byte) codes.size();
            for (int i = 0; i < codes.size(); i++) {
                String code = codes.get(i).toUpperCase(Locale.US);
                int first = "PCBU".indexOf(code.charAt(0)) * 4 + (code.charAt(1) - '0');
                int value = Integer.parseInt(Integer.toHexString(first) + code.substring(2), 16);
                data[2 + 2 * i] = (byte) (value >> 8);
                data[3 + 2 * i] = (byte) value;
            }
            return data;
        }

        /** VIN (02), calibration IDs of 16 characters (04) and CVNs of 4 bytes (06). */
        private byte[] vehicle(int pid) {
            List<String> items = pid == 0x02 ? list("vin") : pid == 0x04 ? list("calid") : pid == 0x06 ? list("cvn") : List.of();
            if (items.isEmpty()) return null;
            int size = pid == 0x02 ? 17 : pid == 0x04 ? 16 : 4;
            byte[] data = new byte[3 + size * items.size()];
            data[0] = 0x49;
            data[1] = (byte) pid;
            data[2] = (byte) items.size();
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                for (int j = 0; j < size; j++) {
                    if (pid == 0x06) data[3 + i * size + j] = (byte) Integer.parseInt(item.substring(2 * j, 2 * j + 2), 16);
                    else if (j < item.length()) data[3 + i * size + j] = (byte) item.charAt(j);
                }
            }
            return data;
        }

        private List<String> list(String key) {
            List<String> items = new ArrayList<>();
            if (value(key) != null) {
                for (String item : value(key).split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
            }
            return items;
        }

        /** ISO 15765-4 frames from 7E8: a single frame, or a first frame and consecutive frames. */
        private List<String> frames(byte[] data) {
            List<byte[]> frames = new ArrayList<>();
            if (data.length <= 7) {
                byte[] frame = new byte[data.length + 1];
                frame[0] = (byte) data.length;
                System.arraycopy(data, 0, frame, 1, data.length);
                frames.add(frame);
            } else {
                byte[] first = new byte[8];
                first[0] = (byte) (0x10 | (data.length >> 8));
                first[1] = (byte) data.length;
                System.arraycopy(data, 0, first, 2, 6);
                frames.add(first);
                for (int offset = 6, sequence = 1; offset < data.length; offset += 7, sequence++) {
                    byte[] next = new byte[8];
                    next[0] = (byte) (0x20 | (sequence & 0x0f));
                    System.arraycopy(data, offset, next, 1, Math.min(7, data.length - offset));
                    frames.add(next);
                }
            }
            List<String> lines = new ArrayList<>();
            if (!headers && frames.size() > 1) lines.add(String.format("%03X", data.length));
            for (int i = 0; i < frames.size(); i++) {
                byte[] frame = frames.get(i);
                // Without headers the adapter hides the frame bytes: "41 0D 3C", or "0: 49 02 ...".
                StringBuilder line = new StringBuilder(headers ? "7E8" : frames.size() > 1 ? (i & 0x0f) + ":" : "");
                int start = headers ? 0 : frames.size() > 1 ? (i == 0 ? 2 : 1) : 1;
                for (int j = start; j < frame.length; j++) {
                    if (line.length() > 0) line.append(' ');
                    line.append(String.format("%02X", frame[j] & 0xff));
                }
                lines.add(line.toString());
            }
            return lines;
        }
    }
}
