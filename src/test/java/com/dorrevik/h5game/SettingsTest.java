/*
 * Tests the Myself tab's links and the cache handling in a Robolectric run. The first test puts
 * one file in a subfolder of the cache directory and one in the files directory, then opens
 * settings. It checks that the shown size counts both files and that clearing deletes both, resets
 * the label and shows a toast. The second test puts the same two files in place and checks that
 * the automatic clear leaves them alone.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.latestToast;
import static com.dorrevik.h5game.AppTestSupport.launchNext;
import static com.dorrevik.h5game.AppTestSupport.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dorrevik.h5game.util.CacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void myselfOpensCustomerServiceAndSettingsClearsTheCache() throws Exception {
        Activity main = startLauncher();
        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        // Clicking Myself must show the customer-service row, and the row must open it in
        // WebActivity with this title and address.
        UpdateTest.assertOpensPage(main, R.id.customer, "Customer service",
                "https://static.meiqia.com/dist/standalone.html?eid=YOUR_EID&agentid=YOUR_AGENT_ID&fallback=1");

        // The cache file sits one folder down, so the size count and the clear have to walk nested
        // directories. The second file lies outside the cache directory, which shows that the
        // files directory is counted and cleared as well.
        File cached = new File(main.getCacheDir(), "pages/page.bin");
        File saved = new File(main.getFilesDir(), "saved.bin");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[4096]);
        Files.write(saved.toPath(), new byte[6144]);
        main.findViewById(R.id.my_settings).performClick();
        Activity settings = launchNext(main);
        TextView size = settings.findViewById(R.id.setting_cache_size);
        // 4096 + 6144 bytes is 10240, and 10240 / 1024 is 10, shown with two decimals as "10.00K".
        assertEquals("10.00K", size.getText().toString());

        settings.findViewById(R.id.setting_clear_cache).performClick();
        assertFalse(cached.exists());
        assertFalse(saved.exists());
        // The same TextView is read again after the click, so the clear must update the label on
        // the open screen without reopening it.
        assertEquals("0.00K", size.getText().toString());
        assertEquals(settings.getString(R.string.clear_cache_done), latestToast());
    }

    @Test
    public void autoClearLeavesAnOrdinaryCacheAlone() throws Exception {
        File cached = new File(context().getCacheDir(), "pages/page.bin");
        File saved = new File(context().getFilesDir(), "saved.bin");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[4096]);
        Files.write(saved.toPath(), new byte[6144]);
        // These are the same 10240 bytes that the manual clear removes, yet autoClearCache must
        // leave them, so the automatic path does not delete a cache this small.
        new CacheUtil(context()).autoClearCache();
        assertTrue(cached.exists());
        assertTrue(saved.exists());
    }
}
