/*
 * STAND-IN for an IBM i, which does not exist here: a small server on loopback that answers the real
 * JTOpen client as the sign-on server and the remote command server would, for signing on and calling
 * programs. It is no IBM i: any password is accepted, a program is a Java callback that the caller
 * registers, and user spaces (QUSCRTUS, QUSRUSAT, QUSRTVUS, QUSCHGUS) are kept in memory.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class IbmIStandIn {

    /** A program: it gets its parameters, each at its maximum length, and changes the output ones in place. */
    public interface Program {
        void run(byte[][] parameters) throws Exception;
    }

    private static final Charset EBCDIC = Charset.forName("IBM037");
    /**
     * The same seed every time, where a real sign-on server sends a random one.
     */
    private static final byte[] SEED = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Map<String, Program> programs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> userSpaces = new ConcurrentHashMap<>();
    private final ServerSocket signonServer = listen();
    private final ServerSocket commandServer = listen();

    public IbmIStandIn() throws IOException {
        register("QSYS", "QUSCRTUS", p -> {
            byte[] space = new byte[binary(p[2])];
            Arrays.fill(space, p[3][0]);
            userSpaces.put(text(p[0]), space);
        });
        register("QSYS", "QUSRUSAT", p -> ByteBuffer.wrap(p[0]).putInt(24).putInt(24).putInt(userSpace(p[3]).length));
        register("QSYS", "QUSRTVUS", p -> System.arraycopy(userSpace(p[0]), binary(p[1]) - 1, p[3], 0, binary(p[2])));
        register("QSYS", "QUSCHGUS", p -> System.arraycopy(p[3], 0, userSpace(p[0]), binary(p[1]) - 1, binary(p[2])));
    }

    public int getSignonPort() {
        return signonServer.getLocalPort();
    }

    public int getCommandPort() {
        return commandServer.getLocalPort();
    }

    public void register(String library, String name, Program program) {
        programs.put(library + "/" + name, program);
    }

    /** @return the bytes of the user space with this 20-character qualified name (name, then library), as a program sees them */
    public byte[] userSpace(byte[] qualifiedName) {
        byte[] space = userSpaces.get(text(qualifiedName));
        if (space == null) throw new IllegalArgumentException("Object " + text(qualifiedName).trim() + " type *USRSPC not found.");
        return space;
    }

    /** @return the text of these bytes, in the system's CCSID 37 */
    public static String text(byte[] bytes) {
        return new String(bytes, EBCDIC);
    }

    private ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            for (;;) {
                Socket connection = server.accept();
                daemon(() -> serve(connection));
            }
        });
        return server;
    }

    private static void daemon(Callable<?> task) {
        Thread thread = new Thread(() -> {
            try {
                task.call();
            } catch (Exception e) {
                // the connection has ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers one connection's requests until it ends; it returns only by an exception. */
    private Object serve(Socket connection) throws IOException {
        try (Socket socket = connection) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (;;) {
                byte[] request = new byte[in.readInt()];
                ByteBuffer.wrap(request).putInt(request.length);
                in.readFully(request, 4, request.length - 4);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int replyId = answer(ByteBuffer.wrap(request), new DataOutputStream(body));
                if (replyId == 0) continue;
                // The header goes back as it came, server id and correlation id included.
                byte[] reply = Arrays.copyOf(request, 20 + body.size());
                ByteBuffer.wrap(reply).putInt(0, reply.length).putShort(18, (short) replyId);
                System.arraycopy(body.toByteArray(), 0, reply, 20, body.size());
                socket.getOutputStream().write(reply);
            }
        }
    }

    /** Writes the reply's body; @return the reply's id, or 0 when the request gets no reply */
    private int answer(ByteBuffer request, DataOutputStream out) throws IOException {
        switch (request.getShort(18)) {
            case 0x7003: // sign-on server: exchange attributes, with version 7.5, level 10 and a seed
                out.writeInt(0);
                item(out, 0x1101, new byte[] {0, 7, 5, 0});
                item(out, 0x1102, new byte[] {0, 10});
                item(out, 0x1103, SEED);
                return 0xF003;
            case 0x7004: // sign-on server: retrieve sign-on information
                out.writeInt(0);
                item(out, 0x1114, new byte[] {0, 0, 0, 37});
                return 0xF004;
            case 0x7001: // exchange random seeds
                out.writeInt(0);
                out.write(SEED);
                return 0xF001;
            case 0x7002: // start server, with the job's name
                out.writeInt(0);
                byte[] job = "000001/QUSER/QZRCSRVS".getBytes(EBCDIC);
                out.writeInt(10 + job.length);
                out.writeShort(0x111F);
                out.writeInt(37);
                out.write(job);
                return 0xF002;
            case 0x1001: // remote command server: exchange attributes, CCSID 37, datastream level 0
                out.writeShort(0);
                out.writeInt(37);
                out.write(new byte[10]);
                return 0x8001;
            case 0x1003:
                callProgram(request, out);
                return 0x8003;
            default: // end of job and anything else: no reply
                return 0;
        }
    }

    private void callProgram(ByteBuffer request, DataOutputStream out) throws IOException {
        byte[] bytes = request.array();
        String name = new String(bytes, 20, 10, EBCDIC).trim();
        String library = new String(bytes, 30, 10, EBCDIC).trim();
        byte[][] parameters = new byte[request.getShort(41)][];
        int[] usages = new int[parameters.length];
        for (int i = 0, at = 43; i < parameters.length; at += request.getInt(at), i++) {
            int maxLength = request.getInt(at + 6);
            usages[i] = request.getShort(at + 10);
            byte[] data = Arrays.copyOfRange(bytes, at + 12, at + request.getInt(at));
            // Usage 21 and 23 carry RLE-compressed input; otherwise trailing zero bytes were left off.
            parameters[i] = usages[i] == 21 || usages[i] == 23 ? decompress(data, maxLength) : Arrays.copyOf(data, maxLength);
        }
        Program program = programs.get(library + "/" + name);
        String failure = "CPF9811 Program " + name + " in library " + library + " not found.";
        if (program != null) {
            try {
                program.run(parameters);
                failure = null;
            } catch (Exception e) {
                failure = "CPF9898 " + e.getMessage();
            }
        }
        if (failure != null) {
            out.writeShort(0x0500);
            out.writeShort(1);
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            DataOutputStream fields = new DataOutputStream(message);
            fields.writeInt(37);
            fields.writeInt(37);
            fields.writeShort(40);
            for (String field : new String[] {"15", failure.substring(0, 7), "QCPFMSG", "QSYS", failure.substring(8), "", ""}) {
                fields.writeInt(field.length());
                fields.write(field.getBytes(EBCDIC));
            }
            item(out, 0x1106, message.toByteArray());
            return;
        }
        out.writeInt(0);
        for (int i = 0; i < parameters.length; i++) {
            int usage = usages[i] % 10;
            if (usage != 2 && usage != 3) continue;
            out.writeInt(12 + parameters[i].length);
            out.writeShort(0x1103);
            out.writeInt(parameters[i].length);
            out.writeShort(usage);
            out.write(parameters[i]);
        }
    }

    private static int binary(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    private static void item(DataOutputStream out, int codePoint, byte[] data) throws IOException {
        out.writeInt(6 + data.length);
        out.writeShort(codePoint);
        out.write(data);
    }

    /** RLE: 0x1B 0x1B stands for one 0x1B; 0x1B, two bytes and a two-byte count for that pair repeated. */
    private static byte[] decompress(byte[] data, int length) {
        ByteBuffer out = ByteBuffer.allocate(length);
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0x1B) {
                out.put(data[i]);
            } else if (data[++i] == 0x1B) {
                out.put(data[i]);
            } else {
                for (int n = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF); n > 0; n--) out.put(data[i]).put(data[i + 1]);
                i += 3;
            }
        }
        return out.array();
    }
}
