/*
 * Stand-in for the push server (part of the stub backend, see StubServer): a TCP server on 127.0.0.1.
 * Frames both ways: varint32 length + pushproto.Push.Talk bytes + one 0 byte.
 * SYN -> SYNACK with a new client id; HEART -> HEART; ACK -> recorded; BUSSINESS frames are sent by send();
 * reroute() and drop() let a test send REROUTE or close a connection.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pushproto.Push;

public class PushServer {
    /** Data type of a notify message (UTF-8 JSON), as the app's PushReceiver reads it. */
    public static final int kDataTypeNotify = 2;

    private final ServerSocket mServer;
    private final AtomicLong mClientSeq = new AtomicLong();
    private final AtomicLong mMsgSeq = new AtomicLong(System.currentTimeMillis());
    private final Map<String, OutputStream> mClients = new ConcurrentHashMap<>();
    private final List<Long> mAcked = new ArrayList<>();
    private final AtomicInteger mHearts = new AtomicInteger();

    PushServer() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName(StubServer.kHost));
        Thread t = new Thread(this::acceptLoop, "stub-push-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** Client ids with an open connection. */
    public List<String> connectedClients() {
        return new ArrayList<>(mClients.keySet());
    }

    /** Message ids the clients acknowledged. */
    public synchronized List<Long> acked() {
        return new ArrayList<>(mAcked);
    }

    /** Sends a BUSSINESS frame with the JSON text as notify data; false when the client is not connected. */
    public boolean send(String clientId, String json) {
        OutputStream out = mClients.get(clientId);
        if (out == null) {
            return false;
        }
        return write(out, Push.Talk.newBuilder().setType(Push.Talk.ProType.BUSSINESS)
                .setMsgid(mMsgSeq.incrementAndGet()).setDatatype(kDataTypeNotify).setZiptype(0)
                .setBussdata(ByteString.copyFrom(json.getBytes(StandardCharsets.UTF_8))).build());
    }

    /** Sends REROUTE to a client; false when it is not connected. */
    public boolean reroute(String clientId) {
        OutputStream out = mClients.get(clientId);
        return out != null && write(out, Push.Talk.newBuilder().setType(Push.Talk.ProType.REROUTE).build());
    }

    /** Closes a client's connection from the server side. */
    public void drop(String clientId) throws IOException {
        OutputStream out = mClients.get(clientId);
        if (out != null) {
            out.close();
        }
    }

    /** Number of HEART frames received. */
    public int hearts() {
        return mHearts.get();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket s = mServer.accept();
                Thread t = new Thread(() -> serve(s), "stub-push-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        String clientId = null;
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                int len = readVarint(in);
                if (len < 0) {
                    break;
                }
                byte[] data = new byte[len];
                in.readFully(data);
                if (in.read() != 0) {
                    break; // 帧尾必须为 0
                }
                Push.Talk talk = Push.Talk.parseFrom(data);
                switch (talk.getType()) {
                    case SYN:
                        if (clientId != null) {
                            mClients.remove(clientId);
                        }
                        clientId = "c" + mClientSeq.incrementAndGet();
                        mClients.put(clientId, out);
                        write(out, Push.Talk.newBuilder().setType(Push.Talk.ProType.SYNACK).setClientid(clientId).build());
                        break;
                    case HEART:
                        mHearts.incrementAndGet();
                        write(out, Push.Talk.newBuilder().setType(Push.Talk.ProType.HEART).build());
                        break;
                    case ACK:
                        synchronized (this) {
                            mAcked.add(talk.getAckmsgid());
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            if (clientId != null) {
                mClients.remove(clientId);
            }
        }
    }

    private static int readVarint(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            return -1;
        }
        return CodedInputStream.readRawVarint32(b, in);
    }

    private static boolean write(OutputStream out, Push.Talk talk) {
        try {
            byte[] data = talk.toByteArray();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            CodedOutputStream co = CodedOutputStream.newInstance(bo);
            co.writeUInt32NoTag(data.length);
            co.flush();
            bo.write(data);
            bo.write(0);
            synchronized (out) {
                out.write(bo.toByteArray());
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
