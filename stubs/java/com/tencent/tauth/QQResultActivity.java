/*
 * Stand-in for the Tencent (QQ) open SDK's own activity that the app declares in its manifest:
 * Tencent.shareToQQ / shareToQzone start it with the QQ intent; it starts QQ for the result and
 * hands QQ's answer to the latest share's listener (Tencent.handleResultData), then finishes.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class QQResultActivity extends Activity {
    static final String EXTRA_QQ_INTENT = "qq_intent";
    static final String EXTRA_REQUEST_CODE = "qq_request_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent qq = getIntent().getParcelableExtra(EXTRA_QQ_INTENT);
        try {
            startActivityForResult(qq, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        } catch (ActivityNotFoundException e) {
            Tencent.handleResultData(new Intent().putExtra(Tencent.KEY_RESPONSE,
                    "{\"ret\":-1,\"msg\":\"QQ is not installed\"}"), null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.handleResultData(data, null);
        finish();
    }
}
