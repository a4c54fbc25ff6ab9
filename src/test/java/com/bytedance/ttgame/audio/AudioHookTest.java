package com.bytedance.ttgame.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.bytedance.ttgame.provider.AudioFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioHookTest {
    @Test
    public void initWithoutItsLibraryEndsInStatus1000AndEveryEntryRefuses() {
        System.out.println("ABI " + Build.CPU_ABI + " " + java.util.Arrays.toString(Build.SUPPORTED_ABIS));
        // The plug-in's provider starts the hook at process start; nothing reaches its caller.
        assertTrue(Robolectric.setupContentProvider(AudioFileProvider.class).onCreate());
        assertEquals(1000, AudioHook.getInitStatus());
        assertEquals(1000, AudioHook.init(null));
        assertEquals(1, AudioHook.enableHook(1001, true));
        assertEquals(1, AudioHook.forceDisableHook(1001, true));
        assertFalse(AudioHook.isHookEnable());
        assertEquals(-1, AudioHook.getGuardCount());
        assertFalse(AudioHook.setGuardCount(3));
        assertFalse(AudioHook.isSupportAudioCapture());
        assertEquals(1000, AudioHook.startRecord((AudioCallback) null));
        assertFalse(AudioHook.stopRecord((AudioCallback) null));
        AudioHook.unhook();
    }
}
