/*
 * Checks how the push client's message thread frames an outgoing Talk message. The output stream
 * is replaced with an in-memory buffer, one message is written, and the bytes are parsed back to
 * check the varint length prefix, the body and the trailing zero byte.
 */
package cn.zenrario.push.service;

import static org.junit.Assert.*;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.protobuf.ByteString;

import pushproto.Push;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadTest {

    /** 帧格式: varint(长度) + Talk + 一个字节0 */
    @Test
    public void writeFramesTalk() throws Exception {
        MessageThread thread = new MessageThread(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Replacing the stream lets the frame be read back from memory.
        thread.mOutputStream = out;
        Push.Talk talk = Push.Talk.newBuilder().setType(Push.Talk.ProType.BUSSINESS).setMsgid(9)
                .setBussdata(ByteString.copyFrom(new byte[200])).build();
        assertTrue(thread.write(talk));

        byte[] frame = out.toByteArray();
        Pair<Long, Integer> len = Util.readRawVarint64(frame);
        assertEquals(talk.getSerializedSize(), len.first.intValue());
        assertEquals(2, (int) len.second);  // 长度>127, 两字节varint
        // Frame length is the prefix bytes plus the body plus the trailing byte. Here that is 2
        // plus the serialized size plus 1.
        assertEquals(len.second + len.first + 1, frame.length);
        assertEquals(0, frame[frame.length - 1]);
        // The bytes between the prefix and the trailing zero must parse back to an equal message.
        assertEquals(talk, Push.Talk.parseFrom(Arrays.copyOfRange(frame, len.second, frame.length - 1)));
        // A lone 0x80 byte has its continuation bit set with no byte after it, and the reader must
        // report it with a negative value.
        assertTrue(Util.readRawVarint64(new byte[]{(byte) 0x80}).first < 0);
    }
}
