/*
 * Checks which channel values SDKModel ends up with for APKs that carry a v2 signing-block
 * channel, a v1 ZIP-comment channel, both, or neither. The apk helper writes the test APK and
 * points the game's sourceDir at it. Each case then runs onActivityCreated or
 * SdkUtils.readApkComment and compares channel, oldChannel, pf and cloudType.
 */
package com.sy277.sdk.channel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sy277.example.Example;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.ACache;
import com.sy277.sdk.model.CacheManager;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.utils.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final Activity game = Robolectric.buildActivity(Example.GameActivity.class).setup().get();

    @Test
    public void apkChannel() throws Exception {
        // v2：游戏的 onActivityCreated 读签名块里的渠道
        apk(null, "{\"tgid\":\"t2\",\"pf\":\"p2\",\"cloud\":\"zpc\"}");
        SY277SDK.getInstance().onActivityCreated(game);
        assertChannel("t2", "p2", 2);

        // v1：ZIP 注释末尾
        SdkTestSupport.writeV1Apk(game, "{\"tgid\":\"t1\",\"pf\":\"p1\",\"cloud\":\"hsc\"}");
        SdkUtils.readApkComment(game);
        assertChannel("t1", "p1", 1);

        // 两种都有：先读 v2；缺的 pf / cloud 用默认
        apk("{\"tgid\":\"t1\",\"pf\":\"p1\",\"cloud\":\"hsc\"}", "{\"tgid\":\"t2\"}");
        SdkUtils.readApkComment(game);
        // With both present the v2 block wins, even though its JSON lacks pf and cloud, so the
        // expected values are the defaults "277sy" and 0.
        assertChannel("t2", "277sy", 0);
    }

    @Test
    public void noChannelFallsBackToPlatformTgid() throws Exception {
        apk(null, null);
        File dir = CacheManager.getInstance().getDataCacheFileDir();
        ACache.get(dir).put("PLATFORM_APP_TGID", "pt9");
        SdkUtils.readApkComment(game);
        assertEquals("pt9", SDKModel.getInstance().channel);
        assertEquals("pt9", SDKModel.getInstance().oldChannel);

        // Deleting the key's file removes the platform tgid, which leaves only the built-in
        // default.
        new File(dir, "PLATFORM_APP_TGID").delete();
        SdkUtils.readApkComment(game);
        assertEquals("ea00000002", SDKModel.getInstance().channel);
        assertEquals("ea00000002", SDKModel.getInstance().oldChannel);
    }

    private static void assertChannel(String channel, String pf, int cloudType) {
        SDKModel sm = SDKModel.getInstance();
        assertEquals(channel, sm.channel);
        assertEquals(channel, sm.oldChannel);
        assertEquals(pf, sm.pf);
        assertEquals(cloudType, sm.cloudType);
    }

    /** 小 APK：可选 v1 注释，可选放在中央目录前的 APK Signing Block（渠道 ID-value） */
    private void apk(String v1, String v2) throws Exception {
        File apk;
        if (v1 != null) {
            apk = SdkTestSupport.writeV1Apk(game, v1);
        } else {
            apk = File.createTempFile("channel", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(1);
            }
            game.getApplicationInfo().sourceDir = apk.getPath();
        }
        if (v2 == null) return;
        byte[] zip = Files.readAllBytes(apk.toPath());
        ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // 22 is the EOCD size with an empty comment. Scanning backward finds the record when a v1
        // comment follows it.
        int eocd = zip.length - 22;
        while (b.getInt(eocd) != 0x06054b50) eocd--;
        // Offset 16 in the EOCD holds where the central directory starts, and the signing block is
        // inserted right there.
        int cd = b.getInt(eocd + 16);
        byte[] value = v2.getBytes(StandardCharsets.UTF_8);
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 24).order(ByteOrder.LITTLE_ENDIAN);
        // The block size excludes its own leading 8 bytes. For the value {"tgid":"t2"} (13 bytes),
        // capacity is 8+12+13+24 = 57, size is 49 and the pair length is 4+13 = 17.
        long size = block.capacity() - 8;
        block.putLong(size).putLong(4 + value.length).putInt(ChannelConstants.CHANNEL_BLOCK_ID).put(value)
                .putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // b wraps zip, so this shifts the central directory offset by the block length (57 in the
        // example) inside the same array that is written out below.
        b.putInt(eocd + 16, cd + block.capacity());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(zip, 0, cd);
            out.write(block.array());
            out.write(zip, cd, zip.length - cd);
        }
    }
}
