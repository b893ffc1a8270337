package app.dornetia;

import app.briraria.JalsaLinHelper;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.jalsalin.CodeDataSet;
import com.solrovia.garrabex.sdk.jalsalin.DeviceProfile;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.Login;
import com.solrovia.garrabex.sdk.jalsalin.LoginTaskType;
import com.solrovia.garrabex.sdk.jalsalin.RegisterClient;
import com.solrovia.garrabex.widget.LoginFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * This fragment provides an interface for the user to login with his/her
 * jalsaLin account.
 */
public class JalsaLinLoginFragment extends LoginFragment {


	//==============================================================================================
	// Private Members
	//==============================================================================================

	private final String logTag = "jalsaLinLoginFragment";

    private EncryptedPrefs settings;
    private String accountId;
    private boolean logoutRequested;

    /**
     * Chosen by hasNoSavedCredentials. Read by hasCredentials and createSignInTask, which picks
     * the background task from it.
     */
    private LoginTaskType pendingTask;
    private RegistrationTask registrationTask;
    private boolean savedWith3rdPartyLogin;
    /**
     * This flag stores the last error result encountered during an IHR service call. It is shown
     * to the user when the fragment resumes.
     */
    private JalsaLinErrorCode loginStatus = JalsaLinErrorCode.SUCCESS;


	//==============================================================================================
	// Private Methods
	//==============================================================================================

    /**
     * This method validates the given email address.
     *
     * @param email
     * 		String representing email address which needs validation.
     * @return
     * 		true if email address is valid
     * 		false if email address is invalid
     */
    private static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).find();
    }


	//==============================================================================================
	// Protected Methods
	//==============================================================================================

    /**
     * This method gets whether or not the help button in this fragment should be enabled.
     * @return
     *      Boolean is true if the help button in this fragment is enabled. False if not.
     */
    @Override
    protected Boolean getHelpEnabled() {
        return true;
    }

	/**
	 * This method decides whether the password entered by the user should be masked or not.
	 *
	 * @return
	 * 		returns true if entered password should be masked
	 * 		returns false if entered password should be displayed plain
	 */
	@Override
    protected boolean shouldMaskPassword() {
        return true;
    }


    /**
     * This method determines if login should proceed without user credentials.
     * @return
     *		Returns true when a login task was chosen from the saved state.
     *		Else returns the result of the parent implementation.
     */
    @Override
    protected boolean  hasNoSavedCredentials() {
        // Saved state is checked in a fixed order: a stored activation code (GET_STATUS), then a
        // stored device external id (LOGIN_3RD_PARTY), then stored username and password. Each
        // branch here returns true. Only a requested logout, disabled auto-login or credentials
        // already in the fields reach the parent implementation.
        if (!autoLoginDisabled && settings.getString2("jalsalin_activation_code",
                null) != null) {
            pendingTask = LoginTaskType.GET_STATUS;
            return true;
        } else if (!autoLoginDisabled && settings.getString2("jalsalin_device_external_id",
                null) != null) {
                pendingTask = LoginTaskType.LOGIN_3RD_PARTY;
                return true;
        } else if(!logoutRequested && username == null && password == null && !autoLoginDisabled) {
            // These assignments fill the inherited username and password fields. If either stored
            // value is missing, the device-id based 3rd-party login is used instead.
            username = settings.getString2("jalsalin_username", null);
            password = settings.getString2("jalsalin_password", null);

            if(username == null || password == null) {
                pendingTask = LoginTaskType.LOGIN_3RD_PARTY;
                return true;
            } else if (settings.getString2("jalsalin_new_changed_since_time", null)
                    != null && settings.getString2("init_finished", null) !=
                        null) {
                // LOG_IN is picked only when both the changed-since time and init_finished are
                // stored. RegistrationTask writes init_finished after a successful run, so until
                // then the REGISTRATION path is taken.
                pendingTask = LoginTaskType.LOG_IN;
            } else {
                pendingTask = LoginTaskType.REGISTRATION;
            }
            return true;
        } else
            return super.hasNoSavedCredentials();
    }


    /**
     * This method shows the generic error message towards the end user.
     */
    @Override
    protected void showGenericError() {
        // Shows the error for the last status stored in loginStatus.
        app.briraria.JalsaLinHelper.showError(getActivity(), loginStatus);
    }


	/**
	 * This method determines the validity of the credentials to be used to
	 * attempt login.
     * If a task of type GET_STATUS or LOGIN_3RD_PARTY is pending, there is no need to compare
     * stored credentials with entered credentials.
	 * 
	 * @param username
	 * 		The String representing the username.
	 * @param password
	 * 		The String representing the password.
	 *
	 * @return
	 * 		true if the credentials are valid and login can be attempted
	 * 		false if the credentials are invalid and login cannot be attempted
	 */
	@Override
    protected boolean hasCredentials(String username, String password) {
		// GET_STATUS and LOGIN_3RD_PARTY identify the user by device id, so empty username or
		// password fields must not block them. A sign-in the user submits uses the typed account.
		if (isAutoLogin() && (pendingTask == LoginTaskType.GET_STATUS || pendingTask == LoginTaskType.LOGIN_3RD_PARTY)) {
			return true;
		}
		else {
			if (!isAutoLogin()) {
				pendingTask = LoginTaskType.REGISTRATION;
			}
			return super.hasCredentials(username, password);
		}
	}


    /**
     * Called when the fragment is visible to the user and actively running.
     * This method check value of loginStatus and if anything other than  success is found, displays
     * correct error to the user.
     */
    @Override
    public void onResume() {
        // The error is shown once and then reset, so a later resume does not repeat it.
        if (loginStatus != JalsaLinErrorCode.SUCCESS) {
            showLoginError(getString(StringResourceIds.loginErrorGeneric));
            loginStatus = JalsaLinErrorCode.SUCCESS;
        }
        super.onResume();
    }

    /**
     * Reads the device id and the login options passed in the fragment arguments.
     *
     * @param view The View created for this fragment.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // accountId is the device id given to every StatusAndCodeTask, so it must be set before a
        // sign-in task or the forgot-password flow runs.
        accountId = app.briraria.JalsaLinHelper.getDeviceId();
        if (getArguments() != null) {
            //get value of isLogout
            logoutRequested = getArguments().getBoolean("com.solrovia.garrabex.jalsalin.is_logout", false);

            //get value of ignoreSavedLogin
            autoLoginDisabled = getArguments().getBoolean("com.solrovia.garrabex.jalsalin.ignore_saved_login",
                    false);
            //get scenesUserName
            String scenesUserName = getArguments().getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
            // A non-empty username that is not an email marks the preset as saved with 3rd-party
            // login. RegistrationTask then reports the username instead of the oauth uuid.
            if (scenesUserName != null && !scenesUserName.isEmpty()) {
                //a username that is not an email address was saved using 3rd party login
                savedWith3rdPartyLogin = !isValidEmail(scenesUserName);
                new StringBuilder()
                        .append(" onActivityCreated : scenesUserName = ")
                        .append(scenesUserName)
                        .append(" , mbPresetSavedUsing3rdPartyLogin = ")
                        .append(savedWith3rdPartyLogin);
            }

        }

    }

    /**
	 * This method returns the action of the intent that is sent when the login attempt fails.
	 *
	 * @return
	 * 		The login failure action String
	 */
	@Override
    protected String getResultAction() {
		return "com.solrovia.garrabex.jalsalin.login_fail";
	}

	
	/**
	 * This method returns the correct task to be executed in the background thread while performing
	 * the login operation based on the value of pendingTask.
	 */
	@Override
    protected PriorityAsyncTask createSignInTask() {

		// A missing value gives 0. A stored value that is not a decimal long makes Long.valueOf
		// throw NumberFormatException.
		String changedSinceTimeValue = settings.getString2("jalsalin_new_changed_since_time", null);
		long changedSinceTime = 0;
		if(changedSinceTimeValue != null) {
			changedSinceTime = Long.valueOf(changedSinceTimeValue);
		}
		PriorityAsyncTask task = null;
        new StringBuilder().append("getBackgroundTask called. task type : ").append(pendingTask);

		// A null pendingTask falls back to LOG_IN, because a switch on a null enum throws
		// NullPointerException. GET_CODE is started only from onForgotPasswordClicked.
		if(pendingTask == null) {
			pendingTask = LoginTaskType.LOG_IN;
		}

		switch (pendingTask) {

			case GET_STATUS:
				task = new StatusAndCodeTask(LoginTaskType.GET_STATUS, accountId);
				break;

            case LOGIN_3RD_PARTY:
                task = new StatusAndCodeTask(LoginTaskType.LOGIN_3RD_PARTY, accountId);
                break;

			case LOG_IN:
				task = new LoginTask(LoginTaskType.LOG_IN, changedSinceTime);
				break;

			case REGISTRATION:
				task = new LoginTask(LoginTaskType.REGISTRATION, changedSinceTime);
                break;
        }
		return task;
	}


    @Override
    protected String getHelpUrl() {
        return JalsaLinManager.getInstance().getAccountType();
    }

    @Override
    protected String getSignUpUrl() {
        return JalsaLinManager.getInstance().getLanguage();
    }

    @Override
    protected Drawable getNavigationIcon() {
            Context context = getContext();
            return ApplicationSingleton.combineResources(
                    getResources(),
                    ApplicationSingleton
                            .resolveThemeResourceId(context, AttrIds2.navigationIconColor),
                    ResourceIds.navigationIcon);
    }

    @Override
    protected String getErrorAction() {
        return "com.solrovia.garrabex.jalsalin.login_progress";
    }

	/**
	 * This method returns the key for storing the password used to sign into the third party
	 * account.
	 *
	 * @return
	 * 		The String representing the key for storing the password used to sign into the third party
	 * 		account.
	 */
	@Override
    protected String getPasswordKey() {
		return "jalsalin_password";
	}


	/**
	 * This method gets the url for the user to get help resetting his password.
	 * 
	 * @return
	 * 		null, since no help url is provided for this account.
	 */
	@Override
	protected String getForgotPasswordUrl() {
		return null;
	}


	/**
	 * Called when a fragment is first attached to its context.
	 *
	 * @param context
	 * 		Reference to the parent activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// settings is assigned on attach. hasNoSavedCredentials and createSignInTask dereference
		// it, so they must run after this.
		settings = EncryptedPrefs.getInstance(getActivity());
	}


	/**
	 * This method gets the ID of the theme resource associated with this fragment.
	 *
	 * @return
	 * 		Integer value of the ID of the theme resource associated with this fragment.
	 */
	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.loginTheme;
	}


	/**
	 * This method gets the key for storing the username used to sign into the
	 * third party account.
	 *
	 * @return
	 * 		The String representing the key for storing the username used to sign
	 * 		into the third party account.
	 */
	@Override
    protected String getUsernameKey() {
		return "jalsalin_username";
	}

    /**
     * Handle what to do when a forgot password option is clicked: requests an activation code
     * for signing in with the IHR account.
     */
    @Override
    protected void onForgotPasswordClicked() {
        JalsaLinLoginFragment.StatusAndCodeTask task = new StatusAndCodeTask(LoginTaskType
                .GET_CODE, accountId);
        // StatusAndCodeTask ignores its params, so an empty array is passed.
        task.execute(new String[0]);
    }

    @Override
    protected boolean shouldShowLoginMessage() {
        // Only these statuses count for a login message. All others use the generic error path.
        return loginStatus == JalsaLinErrorCode.JALSALIN_BAD_REQUEST ||
                loginStatus == JalsaLinErrorCode.JALSALIN_INVALID_PASSWORD ||
                loginStatus == JalsaLinErrorCode.JALSALIN_INVALID_USER ||
                loginStatus == JalsaLinErrorCode.JALSALIN_AUTHORIZATION_ERROR ||
                loginStatus == JalsaLinErrorCode.JALSALIN_JSON_ERROR ||
                loginStatus == JalsaLinErrorCode.JALSALIN_REQ_ERROR_UNAUTH ||
                loginStatus == JalsaLinErrorCode.JALSALIN_ACCESS_DENIED;
    }

	//==============================================================================================
	// Private Tasks
	//==============================================================================================

	private class LoginTask extends MediumPriorityAsyncTask {


        //==============================================================================
		// Private Members
		//==============================================================================

        private LoginTaskType taskType;
        private long timestamp;
        private String username, password;



        //==============================================================================
		// Private Methods
		//==============================================================================

        /**
         * This constructor is used for LoginTask object creation with the taskType and timestamp
         * since each instance of a task type needs specific params.
         *
         * @param taskType
         *      LoginTaskType enum value depending on Login flow
         * @param timestamp
         *      long type of time
         */
        LoginTask(LoginTaskType taskType, long timestamp) {
            this.taskType = taskType;
            this.timestamp = timestamp;

        }

        /**
         * Passes the result of the task to handleResult.
         *
         * @param erroredState Result of the task
         */
		@Override
		protected void onPostExecute(Object erroredState) {
			// A null result is not SUCCESS, so it takes the failure path and stores null in
			// loginStatus.
			handleResult((JalsaLinErrorCode)erroredState);
		}

        /**
         * This method will be executed on the UI thread before the background thread.
         * Here, the progress view will be initialized as needed before the login task is run.
         */
        @Override
        protected void onPreExecute2() {
            // handle showing UI
            onSignInFailed();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performLogin((String[]) params);
        }


		//==============================================================================
		// Protected Methods
		//==============================================================================

        /**
         * This method will be executed on the background thread. Here, the login request is sent
         * and the credentials are stored if it succeeds.
         *
         * @param params
         * 		Array of Strings representing the login task params which would be the username & password.
         * @return JalsaLinErrorCode representing the error that occurred during login, or SUCCESS
         * 					if no errors occurred during login.
         */
        protected JalsaLinErrorCode performLogin(String... params) {
            JalsaLinErrorCode status = JalsaLinErrorCode.SUCCESS;

            // params must hold the username at index 0 and the password at index 1. A shorter
            // array throws ArrayIndexOutOfBoundsException.
            username = params[0];
            password = params[1];

            try {
                // status changes only when an JalsaLinException is thrown. Credentials and sync
                // happen only for a non-null login without an errors tag.
                Login login =  JalsaLinManager.getInstance().login(username, password);
                //verification block if login is successful  -- only check for errors tag
                if(login != null && login.getErrors() == null) {
                    settings.putString("jalsalin_username", username);
                    settings.putString("jalsalin_password", password);
                    //call sync data so that profileInfo can get updated.
                    app.briraria.JalsaLinHelper.getInstance().syncData
                            (settings);

                }
            } catch (JalsaLinException e) {
                status = e.getJalsaLinErrorEnum();
            }
            return status;
        }

        /**
         * This method will be executed on the UI thread.
         * Here, the return value of performLogin(String... params) will be passed in and handle
         * results of performLogin request.
         *
         * @param errorCode
         * 	JalsaLinErrorCode representing the error that occurred during login, or SUCCESS
         * 					if no errors occurred during login.
         */
        protected void handleResult(JalsaLinErrorCode errorCode) {
            if (errorCode == JalsaLinErrorCode.SUCCESS) {
                // LOG_IN reports success right away. REGISTRATION chains a RegistrationTask, which
                // sends the success broadcast when it finishes.
                if (taskType == LoginTaskType.LOG_IN) {
                    // login only cycle, tell outside world.
                    Intent data = new Intent();
                    if (getArguments() != null && getArguments().containsKey(
                            "com.solrovia.garrabex.extra.login.launched_externally")) {
                        // putString writes into the fragment's own argument Bundle, so the
                        // username stays in the arguments after the broadcast.
                        Bundle intentExtras = getArguments();
                        intentExtras.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username",
                                username);
                        data.putExtras(intentExtras);
                    }
                    data.setAction("com.solrovia.garrabex.jalsalin.login_success");
                    broadcaster.sendBroadcast(data);
                }
                if (taskType == LoginTaskType.REGISTRATION) {
                    registrationTask = new RegistrationTask(LoginTaskType.REGISTRATION);
                    registrationTask.execute(new Void[0]);
                }
                hideKeyboard();
            } else {
                loginStatus = errorCode;
                // default to empty string, this widget is being hosted by the Launcher.
                String localizedMessage = "";
                if (getView() != null) {
                    localizedMessage = getString(StringResourceIds.loginErrorGeneric);
                }
                onSignInResult(localizedMessage, new Bundle());
            }

            // Controls are re-enabled on both success and failure.
            enableControls();
        }

        }


	/**
	 * Registers the client if not yet registered, triggers prefetch, then marks initialization
	 * finished and reports success.
	 */
	private class RegistrationTask extends MediumPriorityAsyncTask {

		//==============================================================================
		// Private Members
		//==============================================================================

		private LoginTaskType taskType;


		//==============================================================================
		// Private Methods
		//==============================================================================

		/**
		 * This constructor is used for RegistrationTask object creation with the taskType.
		 *
		 * @param taskType
		 * 		LoginTaskType enum value depending on Login flow
		 */
		RegistrationTask(LoginTaskType taskType) {
			this.taskType = taskType;
		}

		/**
		 * Passes the result of the task to handleResult.
		 *
		 * @param erroredState
		 * 		Result of the task
		 */
		@Override
		protected void onPostExecute(Object erroredState) {
			handleResult((JalsaLinErrorCode) erroredState);
		}


		/**
		 * This method will be executed on the UI thread before the background thread.
		 * Here, the progress view will be initialized as needed before the login task is run.
		 */
		@Override
		protected void onPreExecute2() {
			// handle showing UI
			onSignInFailed();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return performRegistration((Void[]) params);
		}


		//==============================================================================
		// Protected Methods
		//==============================================================================

		/**
		 * This method will be executed on the background thread. Here, the client is registered
		 * if it has not been registered yet.
		 *
		 * @param params
		 * 		Unused.
		 * @return JalsaLinErrorCode representing the error that occurred during registration, or
		 * 					SUCCESS if no errors occurred.
		 */
		protected JalsaLinErrorCode performRegistration(Void... params) {
			JalsaLinErrorCode status = JalsaLinErrorCode.SUCCESS;
			// The register request is skipped once user_registered is stored. It is set when the
			// returned client instance id is non-zero, so an id of 0 repeats the request on the
			// next run.
			if(settings.getString2("user_registered", null) == null) {

				try {
					// A cancelled task makes no register request but still reaches
					// prefetchIfNeeded.
					if(!isCancelled()) {
						//make register request.
						RegisterClient registerClient = JalsaLinManager.getInstance().registerClient
								(Build.VERSION.RELEASE,
								        "Play-Fi", "Android");
						if (registerClient != null && registerClient.getErrors() == null) {
							// mark the client as registered in preferences
							if (registerClient.getClientInstanceId() != 0)
								settings.putString("user_registered", "true");
						}
					}
				} catch (JalsaLinException e) {
					e.printStackTrace();
					// Returning here also skips prefetchIfNeeded. Prefetch runs only when
					// registration was skipped or succeeded.
					return e.getJalsaLinErrorEnum();
				}
			}
			//call prefetch if needed
			app.briraria.JalsaLinHelper.getInstance().prefetchIfNeeded
					(getActivity());
			return status;
		}

		/**
		 * This method will be executed on the UI thread.
		 * Here, the return value of performRegistration(Void... params) will be passed in and handle
		 * results of performRegistration request. */
		protected void handleResult(JalsaLinErrorCode erroredState) {
			if (erroredState == JalsaLinErrorCode.SUCCESS) {
				loginStatus = erroredState;
				// init_finished is written only for an uncancelled success. hasNoSavedCredentials
				// needs it to choose LOG_IN over REGISTRATION.
				if(!isCancelled()) {
					settings.putString("init_finished", "true");
				}
				switch(taskType) {
					// There is no break, so LOG_IN falls through and sends the same success
					// broadcast as REGISTRATION.
					case LOG_IN:

					case REGISTRATION:
						Intent data = new Intent();
                        if (getArguments() != null && getArguments().containsKey(
                                "com.solrovia.garrabex.extra.login.launched_externally")) {
                            Bundle intentExtras = getArguments();
                            String usernameIntent = null;
                            //scenes compares the oauth uuid unless the preset was saved using 3rd party login
                            String oauthUuid = EncryptedPrefs.getInstance(getContext()).getString2("jalsalin_oauthuuid", null);
                            // The outer fragment's username is used here, not LoginTask's field of
                            // the same name. It holds the stored username or, after
                            // LOGIN_3RD_PARTY, the profile id. The oauth uuid is reported unless
                            // the preset was saved with a non-email username.
                            if(!savedWith3rdPartyLogin) {
                                usernameIntent = oauthUuid;
                            } else {
                                usernameIntent = username;
                            }
                            intentExtras.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username",
                                    usernameIntent);
                            data.putExtras(intentExtras);
                        }
						data.setAction("com.solrovia.garrabex.jalsalin.login_success");
						broadcaster.sendBroadcast(data);
						break;
				}
			} else {
				//show a generic error message
				loginStatus = erroredState;
				String localizedMessage = "";
				if (getView() != null) {
					localizedMessage = getString(StringResourceIds.loginErrorGeneric);
				}
				onSignInResult(localizedMessage, new Bundle());
			}
		}
			
	}



	/**
	 * Runs GET_STATUS, LOGIN_3RD_PARTY or GET_CODE. Results are kept in fields for handleResult,
	 * which may chain further tasks.
	 */
	private class StatusAndCodeTask extends MediumPriorityAsyncTask {


        //==============================================================================
		// Private Members
		//==============================================================================

        private LoginTaskType taskType;
		private String deviceId;
		private DeviceProfile deviceProfile;
		private CodeDataSet codeDataSet;
        private Login login;


		//==============================================================================
		// Private Methods
		//==============================================================================

        StatusAndCodeTask(LoginTaskType taskType, String accountId) {
            this.taskType = taskType;
			this.deviceId = accountId;
		}


		@Override
		protected void onPostExecute(Object erroredState) {
			handleResult((JalsaLinErrorCode)erroredState);
		}

		@Override
		protected void onPreExecute2() {
			//call this manually for 3rd party login
			if(taskType == LoginTaskType.GET_STATUS || taskType == LoginTaskType.LOGIN_3RD_PARTY) {
				Intent data = new Intent();
				data.setAction("com.solrovia.garrabex.jalsalin.login_progress");
				JalsaLinLoginFragment.this.broadcaster.sendBroadcast(data);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return performRequest((String[]) params);
		}

		protected JalsaLinErrorCode performRequest(String... params) {

			JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;
			JalsaLinManager jalsaLinManager = JalsaLinManager.getInstance();

			switch (taskType) {

				//gets the status of the device from the API.
				case GET_STATUS:
					//set deviceProfile
					try {
						// With no stored activation code, an empty string is sent.
						deviceProfile = jalsaLinManager.getDevice(deviceId, settings.getString2
                                ("jalsalin_activation_code", ""));
					}catch (JalsaLinException ex) {
						errorCode = ex.getJalsaLinErrorEnum();
					}
					break;

                case LOGIN_3RD_PARTY:
                    try {
                        // The salt is the current time in milliseconds. It is sent on its own and
                        // also appended to the hashed string, so each request carries a fresh
                        // signature.
                        String salt = String.valueOf(System.currentTimeMillis());
                        login = jalsaLinManager.loginWithCredentials(deviceId, salt,
                                app.briraria.JalsaLinHelper.sha1
                                        ("YOUR_JALSALIN_APP_ID" + deviceId + salt),
                                false);

                        if (login != null) {
                            if (login.getSessionId() != null) {
                                // The profile id becomes the stored username, and the outer
                                // username field now holds it for RegistrationTask.
                                username = login.getProfileId() + "";
                                settings.putString("jalsalin_username", username);
                                settings.putString("jalsalin_device_external_id", deviceId);
                                // Clearing the activation code makes later automatic logins skip
                                // GET_STATUS and go straight to LOGIN_3RD_PARTY via the stored
                                // external id.
                                settings.putString("jalsalin_activation_code",
                                        null);
                                
                                //call sync data so that profileInfo can get updated.
                                app.briraria.JalsaLinHelper.getInstance()
                                        .syncData(settings);
                            }
                        }
                    } catch (JalsaLinException ex) {
                        errorCode = ex.getJalsaLinErrorEnum();
                    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    break;

				//gets an activation code for the device.
				case GET_CODE:
					try {
						codeDataSet = jalsaLinManager.getCodes(deviceId);
					}catch (JalsaLinException ex) {
						errorCode = ex.getJalsaLinErrorEnum();
					}
					break;
			}
			return errorCode;
		}

		/**
		 * Method to handle the result of execute after postExecute of StatusAndCodeTask
		 *
		 * @param errorCode
		 * 	JalsaLinErrorCode representing the error for any Exception caught, or SUCCESS if
		 * 	no errors occurred.
		 */
		protected void handleResult(JalsaLinErrorCode errorCode) {
			if (errorCode == JalsaLinErrorCode.SUCCESS) {
                loginStatus = errorCode;
				if (taskType == LoginTaskType.GET_CODE) {
					//handle result from CodeDataSet
					if (codeDataSet != null) {
						//checks if device is already registered
						if (codeDataSet.checkIfDeviceIsAlreadyRegistered()) {
							String activationCode = settings.getString2(
									"jalsalin_previously_logged_in_activation_code", null);
							// The device is already linked, but no earlier code is stored. A
							// 3rd-party login is started instead of reusing a code.
							if (activationCode == null)
								new StatusAndCodeTask(LoginTaskType.LOGIN_3RD_PARTY, deviceId)
										.execute(new String[0]);
							else {
								codeDataSet.setCode(activationCode);
							}
						}
						//call corresponding code handler function.
						if (codeDataSet.getCode() != null) {
							Uri uri = JalsaLinManager.getInstance().getArtworkUri
									(codeDataSet.getCode());

							//store this code in memory to handle 3rd party login
							settings.putString("jalsalin_activation_code",
									codeDataSet.getCode());
							//activation code may change, but they could still intend to log in
							// with the last successful code they got.
							settings.putString("jalsalin_previously_logged_in_activation_code",
									codeDataSet.getCode());
							//check if fragment context is available
							if(getView() != null && getActivity() != null) {
								hideKeyboard();
								clearCredentials();
								// set the autoLoginDisabled flag to false when the jalsaLin activation code
                                // is shown to user, so that login can be auto-initiated next time.
								autoLoginDisabled = false;
								//open the uri and wait.
								ApplicationSingleton.openUri(getActivity(), uri);
							}

						}
						// Returning here whenever codeDataSet is non-null keeps GET_CODE out of
						// the 3rd-party branch below. A null codeDataSet falls through to it and,
						// with login null, ends in login_fail.
						return;
					}
				}
				if (taskType == LoginTaskType.GET_STATUS) {
					if (deviceProfile != null && deviceProfile.isSuccess()) {
						//the device is already linked, log in
						new StatusAndCodeTask(LoginTaskType.LOGIN_3RD_PARTY, deviceId).execute(new String[0]);
					} else {
						//clear stored activation code
						settings.putString("jalsalin_activation_code", null);
						// Auto-login is disabled before the fail broadcast so that the next
						// attempt does not rerun GET_STATUS with the cleared code. The flag also
						// travels in the intent.
						autoLoginDisabled = true;
						Intent data = new Intent();
						data.setAction("com.solrovia.garrabex.jalsalin.login_fail");
                        data.putExtra("com.solrovia.garrabex.jalsalin.ignore_saved_login",
                                autoLoginDisabled);
						broadcaster.sendBroadcast(data);
					}
				} else {
                    // Only a login without an errors tag goes on to client registration. Anything
                    // else, including a null login, is a failure.
                    if(login != null && login.getErrors() == null)  {
						new RegistrationTask(LoginTaskType.REGISTRATION).execute(new Void[0]);
					} else {
                        autoLoginDisabled = true;
                        Intent data = new Intent();
                        data.setAction("com.solrovia.garrabex.jalsalin.login_fail");
                        data.putExtra("com.solrovia.garrabex.jalsalin.ignore_saved_login",
                                autoLoginDisabled);
                        broadcaster.sendBroadcast(data);
                    }
                }
			} else {
				// Any non-SUCCESS result from these tasks disables auto-login and reports failure
				// with that flag.
				autoLoginDisabled = true;
				Intent data = new Intent();
				data.setAction("com.solrovia.garrabex.jalsalin.login_fail");
                data.putExtra("com.solrovia.garrabex.jalsalin.ignore_saved_login",
                                        autoLoginDisabled);
				broadcaster.sendBroadcast(data);
			}
		}
	}

}
