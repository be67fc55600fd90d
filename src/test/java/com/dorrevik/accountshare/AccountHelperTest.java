/*
 * Checks the account store under Robolectric. It saves users, finds the newest by last login time,
 * re-saves an existing mid, and deletes by mid. It also checks that the shared DBHelper reads a
 * saved user back through a raw cursor.
 */
package com.dorrevik.accountshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.dorrevik.accountshare.core.DBHelper;
import com.dorrevik.accountshare.core.UserColumns;
import com.dorrevik.libcore.util.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    /**
     * Token and encrypted string are built from the mid and the nickname from the name, so each
     * assertion can tell which record came back.
     */
    private static UserTO user(long mid, String name, long time) {
        UserTO to = new UserTO();
        to.setMid(mid);
        to.setUserName(name);
        to.setNickName("nick-" + name);
        to.setToken("token-" + mid);
        to.setEncryptedStr("emi-" + mid);
        to.setLastLoginTime(time);
        return to;
    }

    @Test
    public void savedAccountsComeBackNewestFirstAndCanBeUpdatedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        AccountHelper.saveUser(context, user(11, "older", 1000));
        AccountHelper.saveUser(context, user(22, "newer", 2000));

        // The first save must create the database file at this path under external storage.
        assertTrue(new File(StorageManager.getExternalStorageDirectory(context),
                "dorrevik/SDK3.1/user.db.dorrevik").isFile());
        // Mid 22 was saved with time 2000 against 1000, so it is the latest user and comes first
        // in the list.
        assertEquals(22, AccountHelper.getLatestUser(context).getMid());
        List<UserTO> all = AccountHelper.getAllUserList(context);
        assertEquals(2, all.size());
        assertEquals("newer", all.get(0).getUserName());
        assertEquals("emi-11", all.get(1).getEncryptedStr());

        // Saving mid 11 again with time 3000 must make it the latest user over 22 at 2000 and
        // bring back its new nickname.
        UserTO again = user(11, "older", 3000);
        again.setNickName("renamed");
        AccountHelper.saveUser(context, again);
        UserTO latest = AccountHelper.getLatestUser(context);
        assertEquals(11, latest.getMid());
        assertEquals("renamed", latest.getNickName());

        // deleteUser takes only the mid, with no context; afterward only mid 22 is left.
        AccountHelper.deleteUser(11);
        all = AccountHelper.getAllUserList(context);
        assertEquals(1, all.size());
        assertEquals(22, all.get(0).getMid());
    }

    @Test
    public void sharedDbHelperStoresAndReadsUsers() {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        helper.saveUser(user(33, "shared", 4000));
        Cursor cursor = helper.getUser(UserColumns.getAll(), null, null, null);
        // The cursor is closed in finally so that a failed assertion does not leave it open.
        try {
            assertTrue(cursor != null && cursor.moveToFirst());
            assertEquals("shared", cursor.getString(cursor.getColumnIndex(UserColumns.USERNAME)));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
