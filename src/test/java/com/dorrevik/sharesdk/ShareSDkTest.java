package com.dorrevik.sharesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.sharesdk.platforms.OrderedPlatForms;
import com.dorrevik.sharesdk.ui.ShareSDKMainUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareSDkTest {

    @Test
    public void sharePanelListsConfiguredPlatformsInOrderThenMore() {
        Application app = RuntimeEnvironment.getApplication();
        ShareSDk.initial(app);
        PlatformParams params = new PlatformParams();
        params.setShareTitle("Game");
        params.setShareContent("Come and play");
        ShareSDk.share(params);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ShareSDKMainUI.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getSerializableExtra("share_object") instanceof PlatformParams);

        ShareSDKMainUI ui = Robolectric.buildActivity(ShareSDKMainUI.class, started).setup().get();
        ListView list = (ListView) ui.findViewById(R.id.dorrevik_sharesdk_contanier);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((OrderedPlatForms) adapter.getItem(i)).getPlatFormsName());
        }
        assertEquals(Arrays.asList("SinaWeibo", "MicroChat", "FriendsCircles", "QQ", "QZone", "MoreShare"), names);
        TextView first = (TextView) adapter.getView(0, null, list);
        TextView last = (TextView) adapter.getView(names.size() - 1, null, list);
        assertEquals("Sina Weibo", first.getText().toString());
        assertEquals("More", last.getText().toString());
        assertTrue(last.getCompoundDrawables()[0] != null);
    }
}
