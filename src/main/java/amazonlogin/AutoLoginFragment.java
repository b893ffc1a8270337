package amazonlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;

/**
 * Shown while the stored Amazon sign-in is checked. A user still signed in whose token the music
 * service accepts gets auto_login_success; anyone else gets auto_login_fail with
 * GARRABEX_AMAZON_AUTHENTICATION_REQUIRED, which sends the activity to the launch screen.
 */
public class AutoLoginFragment extends Fragment {

    private LocalBroadcastManager broadcaster;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.amazon_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation; a restored screen keeps the answer already sent.
        if (savedInstanceState == null) {
            final LocalBroadcastManager target = broadcaster;
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AmazonManager manager = AmazonManager.getInstance();
                    final boolean signedIn = manager.isSignedIn() && manager.isLinked();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            if (signedIn) {
                                intent.setAction("com.solrovia.garrabex.amazon.auto_login_success");
                            } else {
                                intent.setAction("com.solrovia.garrabex.amazon.auto_login_fail");
                                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum",
                                        AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED);
                            }
                            target.sendBroadcast(intent);
                        }
                    });
                }
            }).start();
        }
    }
}
