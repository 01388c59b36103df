/*
 * Settings tab with a login ID label, a logout button, a version dialog and links to the license
 * and app settings screens. Logout runs in two steps: confirming the dialog shows a progress
 * dialog and sends a LOGOUT request through app. The onLogout callback then clears the stored
 * login, the group list and all messages, dismisses that progress dialog and replaces the activity
 * with LoginActivity. The fragment registers with MainTabActivity as its second back handler but
 * never consumes a back press.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.AlertTwoButtonDialog;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import android.app.ProgressDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

/**
 * Implements BackPressHandler so MainTabActivity can ask it about back presses.
 */
public class SettingFragment extends CatsEyeFragment implements MainTabActivity.BackPressHandler {

	Button logoutButton;
	Button versionButton;
	Button openSourceButton;
	Button appSettingButton;

    AppPreferences session;
	AlertTwoButtonDialog logoutDialog;
	ProgressDialog progressDialog;
	MessageDialog versionDialog;

	int screenWidth;
	int screenHeight;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting, container, false);

    	session = new AppPreferences(getContext());
		screenWidth = session.getScreenWidth();
		screenHeight = session.getScreenHeight();

        logoutButton = (Button) view.findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is offered only while logged in; otherwise a snackbar reports
                // that the network is not connected.
                if (app.isLoggedIn()) {
                    logoutDialog = new AlertTwoButtonDialog(getActivity(), getString(R.string.notice_logout));
                    logoutDialog.setConfirmListener(new AlertTwoButtonDialog.ConfirmListener() {
                        @Override
                        public void onAction() {
                            // onLogout dismisses this dialog, so it is shown before the
                            // logout request goes out.
                            progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage(getString(R.string.progress_waiting));
                            progressDialog.show();

                            // send logout request
                            app.CatsEyeControl(ClientRequestType.LOGOUT, null);
                        }
                    });
                    logoutDialog.show();
                } else {
                    SnackbarUtil.showResourceSnackbar(getContext(), getView(),
                            R.string.network_not_connected, Snackbar.LENGTH_LONG);
                }
            }
        });

		versionButton = (Button) view.findViewById(R.id.btnVersionInfo);
		versionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog shows the app version followed, on the next line, by
				// app.mLatestVersionNotice.
				versionDialog = new MessageDialog(getActivity(),
						"CatsEyeManager v" + app.getApplicationVersion() + "\n" + app.mLatestVersionNotice);
				versionDialog.show();
			}
		});

		openSourceButton = (Button) view.findViewById(R.id.btnOpenSourceLicense);
		openSourceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OpenSourceLicenseActivity.class);
				startActivity(intent);
			}
		});


        appSettingButton = (Button) view.findViewById(R.id.btnAppSetting);
        appSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
                startActivity(intent);
            }
        });

		// The login ID shown is the one stored in the session.
		String loginId = session.getLoginId();
		TextView loginIdView = (TextView) view.findViewById(R.id.tvLoginId);
		loginIdView.setText("Login ID : " + loginId);
        
        return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Registers as the activity's second back handler and as its settingFragment; a context
		// that is not a MainTabActivity throws the ClassCastException below.
		try {
			((MainTabActivity) context).setSecondBackHandler(this);
			((MainTabActivity) context).settingFragment = this;

		} catch (ClassCastException e) {
			throw new ClassCastException(toString() + " must implement SettingListener interface");
		}
	}
	
	@Override
    public void onPause() {
	    super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.getCurrentAppSetting();
	}

	@Override
	public void onLogout() {
        // clear login account and remove login state on App
        session.setLoginInfo(null);
        session.setGroupList(null);
        ProviderHelper.deleteAllMessages(getContext());

		session.clearLoginInfo();

        // dismiss progress dialog
        progressDialog.dismiss();

		// move to login activity
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
		// Finishing the activity removes it from the back stack, so back from the login screen
		// does not return here; the fade transition applies to that switch.
		getActivity().finish();
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
	public boolean isBackHandled() {
		// Always false, so every back press is left to the activity.
		return false;
	}
    
}
