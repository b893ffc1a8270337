package amazonlogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.amazon.ui.login.AmazonCapricaLoginActivity;

/**
 * Code sign-in for a speaker: shows the address and the code the speaker got from Amazon, so the
 * user can enter the code there. The speaker finishes the sign-in itself; Done closes the screen.
 */
public class CapricaLoginFragment extends Fragment {

    private LocalBroadcastManager broadcaster;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.amazon_code_login, container, false);
        Bundle args = getArguments();
        final String uri = args != null ? args.getString(AmazonCapricaLoginActivity.URI_EXTRA) : null;
        String userCode = args != null ? args.getString(AmazonCapricaLoginActivity.USER_CODE_KEY) : null;
        ((TextView) view.findViewById(R.id.amazon_code_login_uri)).setText(uri);
        ((TextView) view.findViewById(R.id.amazon_code_login_code)).setText(userCode);
        view.findViewById(R.id.amazon_code_login_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uri != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
            }
        });
        view.findViewById(R.id.amazon_code_login_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.amazon.pop_caprica_login_fragment"));
            }
        });
        return view;
    }
}
