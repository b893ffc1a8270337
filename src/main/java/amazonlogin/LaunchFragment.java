package amazonlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;

/**
 * The Amazon Music start screen for a user who is not signed in: its button asks the activity for
 * the sign-in screen.
 */
public class LaunchFragment extends Fragment {

    private LocalBroadcastManager broadcaster;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.amazon_launch, container, false);
        view.findViewById(R.id.amazon_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.amazon.login_fragment"));
            }
        });
        return view;
    }
}
