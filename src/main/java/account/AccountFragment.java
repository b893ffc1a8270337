package account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.OneShotValue;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.tunein.models.UserDetails;

import tunein.viewmodel.TuneInViewModel;

/**
 * TuneIn account screen: the signed-in user's name and e-mail from the TuneIn profile, and a
 * sign-out button that ends the TuneIn session and tells the TuneIn screen (logout_success).
 */
public class AccountFragment extends Fragment {

    private TuneInViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tunein_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(this).get(TuneInViewModel.class);
        TextView name = view.findViewById(R.id.tunein_account_name);
        TextView email = view.findViewById(R.id.tunein_account_email);
        viewModel.getProfileData().observe(getViewLifecycleOwner(), (OneShotValue<UserDetails> event) -> {
            UserDetails user = event != null ? event.getValue() : null;
            if (user != null) {
                name.setText(user.getUserName());
                email.setText(user.getEmail());
            }
        });
        view.findViewById(R.id.tunein_account_sign_out).setOnClickListener(v -> {
            viewModel.clearSession();
            LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(new Intent("com.solrovia.garrabex.tunein.logout_success"));
        });
        viewModel.loadProfile();
    }
}
