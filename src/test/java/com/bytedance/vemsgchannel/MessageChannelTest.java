/*
 * Robolectric tests for the message channel client. Each test registers ConnectionService so that
 * bindService reaches it, drives VeMessageChannelClient (or a MessageChannelDelegate for streams),
 * runs the main looper, and checks the events recorded in ev against the packets and state
 * ConnectionService saw. The client is a singleton, so setUp resets the service's static state and
 * tearDown destroys the client, keeping one test from leaking into the next. The tests cover
 * connecting, refused and missing services, acks and send timeouts, incoming messages and system
 * commands, heartbeat loss, binder death, release and re-init broadcasts, and byte streams both
 * ways.
 */
package com.bytedance.vemsgchannel;

import static com.sy277.example.Example.await;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.bytedance.vemsgchannel.api.IMessageHandler;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeCmd;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.bytedance.vemsgchannel.channel.MessageChannelDelegate;
import com.bytedance.vemsgchannel.channel.MessagePacket;
import com.bytedance.vemsgchannel.utils.GsonUtil;
import com.bytedance.vemsgchannelservice.message.ConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageChannelTest {
    /**
     * Each handler callback appends one line, such as "state1", "init", "result0 <mid>" or
     * "failed4 <msg>". The list is copy-on-write so the test can read it while callbacks append.
     */
    final List<String> ev = new CopyOnWriteArrayList<>();
    final IMessageHandler h = new IMessageHandler() {
        public void onInitSuccess() { ev.add("init"); }
        public void onReceivedMessage(String from, VeMessage m) { ev.add("recv " + from + " " + m.text); }
        public void onSendResult(int s, String mid) { ev.add("result" + s + " " + mid); }
        public void onFailed(int c, String msg) { ev.add("failed" + c + " " + msg); }
        public void onConnectionStateChanged(int s) { ev.add("state" + s); }
    };
    final Application app = RuntimeEnvironment.getApplication();
    final VeMessageChannelClient client = VeMessageChannelClient.getInstance();

    @Before
    public void setUp() {
        ConnectionService.reset();
    }

    @After
    public void tearDown() {
        client.destroy();
    }

    public static void register(Application app) {
        register(app, true);
    }

    /** 注册替身服务（动作与 bindService），system: 装在云手机的系统应用里，否则在另一个普通应用里 */
    static void register(Application app, boolean system) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = system ? "com.bytedance.vemsgchannelservice" : "com.other.app";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName cn = new ComponentName(pkg.packageName, ConnectionService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(ConnectionService.ACTION));
        // bindService for this component hands the client the binder of a ConnectionService built
        // by Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(cn,
                Robolectric.setupService(ConnectionService.class).onBind(new Intent(ConnectionService.ACTION)));
        // Stops unbindService from calling onServiceDisconnected, so destroy() adds no disconnect
        // event to ev.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    void connect() {
        register(app);
        client.init(app, "u1", "key1", h);
        // The connection completes only when the main looper runs, as the early send in
        // sendToClient shows.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true if the client sent a packet of this type whose ackId equals the given id.
     */
    static boolean hasPacket(int type, String ackId) {
        for (MessagePacket<VeMessage> p : ConnectionService.packets) {
            if (p.getType() == type && ackId.equals(p.getAckId())) return true;
        }
        return false;
    }

    @Test
    public void initConnectsOrFails() {
        connect();
        assertEquals(Arrays.asList("state1", "init"), ev);
        // The first packet the client sends has type 4, and the service records the userId,
        // accessKey and package name it received.
        assertEquals(4, ConnectionService.packets.get(0).getType());
        assertEquals("u1 key1 " + app.getPackageName(),
                ConnectionService.userId + " " + ConnectionService.accessKey + " " + ConnectionService.packageName);
        assertTrue(client.isCloudRuntime());
        client.destroy();
        ev.clear();

        ConnectionService.refuseKey = true;
        client.init(app, "u1", "bad", h);
        idle();
        // refuseKey makes the service reject the key, so the handler sees code 5 and no state or
        // init event.
        assertEquals(Arrays.asList("failed5 Verified failed, check the accessKey"), ev);
    }

    @Test
    public void noServiceIsNotCloudRuntime() {
        client.init(app, "u1", "key1", h);
        idle();
        // Nothing answers the action, so init fails with code 4 and isCloudRuntime stays false.
        assertEquals(Arrays.asList("failed4 Not in cloud Runtime."), ev);
        assertFalse(client.isCloudRuntime());

        // 普通应用声明同一个动作：不绑定，不交出 accessKey
        ev.clear();
        register(app, false);
        client.init(app, "u1", "key1", h);
        idle();
        assertEquals(Arrays.asList("failed4 Not in cloud Runtime."), ev);
        // A non-system package offering the same action is not used: the service never receives
        // the accessKey.
        assertNull(ConnectionService.accessKey);
    }

    @Test
    public void sendToClient() {
        register(app);
        client.init(app, "u1", "key1", h);
        client.sendMessageToClient("early", true);
        // This message is sent before the looper runs, so the client is not yet connected and
        // reports code 3 at once.
        assertEquals("failed3 not connected!", ev.get(0));
        idle();

        VeMessage m = client.sendMessageToClient("hi", true);
        idle();
        // With acks answered, the result for this mid has status 0.
        assertTrue(ev.toString(), ev.contains("result0 " + m.mid));
        assertEquals(m.mid, ConnectionService.messages.get(0).mid);

        ConnectionService.answerAcks = false;
        VeMessage lost = client.sendMessageToClient("lost", true, 1000);
        VeMessage plain = client.sendMessageToClient("plain", false);
        // Moves the clock 31 s, well past the 1000 ms timeout. The unacknowledged message gets
        // status 2, while the no-ack message gets no result at all and goes out as a type 3
        // packet.
        ShadowLooper.idleMainLooper(31, SECONDS);
        assertTrue(ev.toString(), ev.contains("result2 " + lost.mid));
        assertFalse(ev.toString(), ev.toString().contains(plain.mid));
        assertEquals(3, typeOf(plain.mid));
    }

    /**
     * Returns the type of the first packet whose message has this mid, or -1 if there is none.
     */
    static int typeOf(String mid) {
        for (MessagePacket<VeMessage> p : ConnectionService.packets) {
            if (p.getMessage() != null && mid.equals(p.getMessage().mid)) return p.getType();
        }
        return -1;
    }

    @Test
    public void receiveFromClient() throws Exception {
        connect();
        VeMessage ask = ConnectionService.sendMessage("ask", true);
        VeMessage note = ConnectionService.sendMessage("note", false);
        idle();
        assertTrue(ev.contains("recv client ask"));
        assertTrue(ev.contains("recv client note"));
        // Only the message sent with needAck true is answered, by a type 1 packet carrying its
        // mid.
        assertTrue(hasPacket(1, ask.mid));
        assertFalse(hasPacket(1, note.mid));

        // 系统命令按 system 角色交给游戏
        VeCmd cmd = new VeCmd("stop");
        cmd.text = "now";
        // A VeCmd arriving from the system side reaches the handler as a message from "system"
        // with the command's text.
        ConnectionService.receiver.onMessage("system", "game", GsonUtil.toJson(cmd));
        idle();
        assertTrue(ev.toString(), ev.contains("recv system now"));
    }

    @Test
    public void heartbeatLoss() {
        connect();
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertFalse(ev.contains("state2"));
        // After 10 s with heartbeats answered, no state 2 is reported and type 6 packets have gone
        // out.
        assertTrue(ConnectionService.packets.stream().anyMatch(p -> p.getType() == 6));

        // 心跳不回：超过三次断开；断开后超时的消息回 1
        ConnectionService.answerHeartbeats = false;
        ConnectionService.answerAcks = false;
        VeMessage m = client.sendMessageToClient("late", true, 9000);
        // Another 10 s with heartbeats unanswered must both drop the state to 2 and end the
        // pending 9000 ms message with status 1.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertTrue(ev.toString(), ev.contains("state2"));
        assertTrue(ev.toString(), ev.contains("result1 " + m.mid));
    }

    @Test
    public void binderDeathRebinds() {
        connect();
        int connects = ConnectionService.connects;
        // The list is copied first so that recipients which unlink themselves while firing don't
        // disturb the loop.
        for (IBinder.DeathRecipient r : new ArrayList<>(shadowOf((Binder) ConnectionService.sender).getDeathRecipients())) {
            r.binderDied();
        }
        idle();
        assertEquals("state2", ev.get(ev.size() - 1));
        // The client reports state 2 and connects again, so the service's connect count grows.
        assertTrue(ConnectionService.connects > connects);

        ConnectionService.send(MessagePacket.TYPE_MSG_HEARTBEAT_ACK, new VeMessage(), null);
        idle();
        // A heartbeat ack over the new binding brings the state back to 1.
        assertEquals("state1", ev.get(ev.size() - 1));
    }

    @Test
    public void mcsReleaseAndInit() {
        connect();
        ev.clear();
        app.sendBroadcast(new Intent("com.volcengine.messagechannel.MCS_RELEASE_CHANNEL"));
        idle();
        // The release broadcast reports state 3 and leaves the service without a receiver. The
        // init broadcast then reconnects, and init is reported again.
        assertEquals(Arrays.asList("state3"), ev);
        assertNull(ConnectionService.receiver);

        app.sendBroadcast(new Intent("com.volcengine.messagechannel.MCS_INIT"));
        idle();
        assertEquals(Arrays.asList("state3", "state1", "init"), ev);
        assertTrue(ConnectionService.receiver != null);
    }

    @Test
    public void streamsEachWay() throws Exception {
        register(app);
        // Uses a delegate directly rather than the singleton client, and destroys it at the end.
        MessageChannelDelegate d = new MessageChannelDelegate(app, "u1", "key1");
        d.setMessageHandler(h);
        d.connect();
        idle();

        String out = d.createDataStream(16);
        d.sendStreamData(out, new byte[]{1, 2, 3}, 0, 3);
        List<byte[]> sent = ConnectionService.streamData.get(out);
        // Stream data is sent on its own thread, so the test polls instead of idling the looper.
        await(() -> !sent.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, sent.get(0));
        // 从 offset 起的 size 个字节
        d.sendStreamData(out, new byte[]{9, 4, 5, 9}, 1, 2);
        await(() -> sent.size() > 1);
        assertArrayEquals(new byte[]{4, 5}, sent.get(1));
        // 关闭：对端读完后收到 EOF 关闭，发送线程释放后退出
        d.releaseDataStream(out);
        // Closing is complete only once the service has seen the stream closed and the
        // StreamSender_<id> thread has ended.
        await(() -> ConnectionService.closedStreams.contains(out) && thread("StreamSender_" + out) == null);
        assertTrue(ConnectionService.closedStreams.contains(out));
        assertNull(thread("StreamSender_" + out));

        String in = ConnectionService.createStream(16);
        List<byte[]> got = new CopyOnWriteArrayList<>();
        d.subscribeStream(in, new IRemoteStreamChannelListener() {
            public void onReceiveStream(String id, byte[] data) { got.add(data); }
            public void onFailed(int code, String msg) { }
            public void onClosed() { }
        });
        ConnectionService.sendStream(in, new byte[]{4, 5});
        await(() -> !got.isEmpty());
        assertArrayEquals(new byte[]{4, 5}, got.get(0));
        // 读端等数据时被中断：接着等，不把旧数据当成新的一包
        thread("DataStream_" + in).interrupt();
        // Gives the reader time to see the interrupt before new data arrives.
        Thread.sleep(200);
        ConnectionService.sendStream(in, new byte[]{6});
        await(() -> got.size() > 1);
        // The second chunk must be exactly {6}, not the earlier {4, 5} delivered again.
        assertArrayEquals(new byte[]{6}, got.get(1));
        d.destroy();
    }

    /**
     * Finds a live thread by name, or returns null; used to check that stream threads start and
     * stop.
     */
    static Thread thread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) return t;
        }
        return null;
    }
}
