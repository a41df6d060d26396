/*
 * Shows the sign-in screen and turns its taps into calls on LoginViewModel, which is built in
 * onCreate with this activity and destroyed in onDestroy. A static flag, set by start() and
 * cleared only when the screen is really closed, stops a second start() from opening another copy
 * while one is open. The mode buttons call setMode, which shows or hides the phone, password and
 * code inputs and relabels the submit button. submit() then checks only the inputs that are
 * visible before it picks the view-model call for the mode. The three result methods post their
 * work to the UI thread, so callers on any thread can use them.
 */
package tv.evnono.fiesta.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.ui.login.LoginViewModel;
import tv.evnono.fiesta.ui.login.LoginViewModel.LoginMode;

/**
 * Login screen: phone and password, phone and code, register, forgotten password, and the WeChat,
 * QQ and Weibo buttons. The work is LoginViewModel's; the screen closes when it finishes it.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set from start() until the screen is destroyed, so a second start() opens no second screen.
     */
    private static final AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Built in onCreate and destroyed in onDestroy, so every click handler assumes onCreate has
     * already run.
     */
    private LoginViewModel viewModel;
    /**
     * The mode the inputs are laid out for; submit() and requestCode() read this field, not the
     * views, to decide what to send. It starts in CHOOSE_MODE, where the phone input and the
     * submit button are hidden.
     */
    private LoginMode mode = LoginMode.CHOOSE_MODE;

    private TextView errorText;
    private EditText phoneInput;
    private EditText passwordInput;
    private View codeRow;
    private EditText codeInput;
    private Button submitButton;
    private Button passwordModeButton;
    private Button codeModeButton;
    private Button registerModeButton;
    private Button forgetModeButton;

    /**
     * Any thread; a null context means the application, and one that is not an activity starts
     * the screen in a new task.
     */
    public static void start(Context context) {
        // compareAndSet does the check and the set as one step, so of two threads calling at once
        // only one passes; the other returns without starting anything.
        if (!opened.compareAndSet(false, true)) {
            return;
        }
        Context from = context != null ? context : XQApp.getApplication();
        Intent intent = new Intent(from, LoginActivity.class);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, because there is no existing task for it to join.
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again here so the flag also holds when the system recreates the screen without going
        // through start(), as after a configuration change.
        opened.set(true);
        setContentView(R.layout.activity_login);

        errorText = (TextView) findViewById(R.id.login_error);
        phoneInput = (EditText) findViewById(R.id.login_phone);
        passwordInput = (EditText) findViewById(R.id.login_password);
        codeRow = findViewById(R.id.login_code_row);
        codeInput = (EditText) findViewById(R.id.login_code);
        submitButton = (Button) findViewById(R.id.login_submit);
        passwordModeButton = (Button) findViewById(R.id.login_mode_password);
        codeModeButton = (Button) findViewById(R.id.login_mode_code);
        registerModeButton = (Button) findViewById(R.id.login_mode_register);
        forgetModeButton = (Button) findViewById(R.id.login_mode_forget);

        findViewById(R.id.login_request_code).setOnClickListener(this);
        submitButton.setOnClickListener(this);
        passwordModeButton.setOnClickListener(this);
        codeModeButton.setOnClickListener(this);
        registerModeButton.setOnClickListener(this);
        forgetModeButton.setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weibo).setOnClickListener(this);

        viewModel = new LoginViewModel(this);
        // Runs last because setMode touches the input fields found above.
        setMode(LoginMode.CHOOSE_MODE);
    }

    @Override
    protected void onDestroy() {
        viewModel.destroy();
        // On a rotation the screen is destroyed and at once recreated, so the flag stays set and a
        // start() in between still opens nothing; only a real close clears it.
        if (!isChangingConfigurations()) {
            opened.set(false);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_mode_password) {
            setMode(LoginMode.PASSWORD_MODE);
        } else if (id == R.id.login_mode_code) {
            setMode(LoginMode.CODE_MODE);
        } else if (id == R.id.login_mode_register) {
            setMode(LoginMode.REGISTER_MODE);
        } else if (id == R.id.login_mode_forget) {
            setMode(LoginMode.FORGET_MODE);
        } else if (id == R.id.login_request_code) {
            requestCode();
        } else if (id == R.id.login_submit) {
            submit();
        } else if (id == R.id.login_wechat) {
            // Clears any old error before handing off, so a failure shown later belongs to this
            // attempt; the same applies to QQ and Weibo below.
            showError(null);
            viewModel.loginWithWechat();
        } else if (id == R.id.login_qq) {
            showError(null);
            viewModel.loginWithQQ();
        } else if (id == R.id.login_weibo) {
            showError(null);
            viewModel.loginWithWeibo();
        }
    }

    /**
     * The phone is asked in every mode but CHOOSE_MODE, the password where one is sent or set,
     * the code where one is requested.
     */
    private void setMode(LoginMode mode) {
        // Example: REGISTER_MODE makes both password and code true, so the phone, password, code
        // row and submit button are all shown, and submit gets the login_register_submit text.
        this.mode = mode;
        boolean choose = mode == LoginMode.CHOOSE_MODE;
        boolean password = mode == LoginMode.PASSWORD_MODE
                || mode == LoginMode.REGISTER_MODE || mode == LoginMode.FORGET_MODE;
        boolean code = mode == LoginMode.CODE_MODE
                || mode == LoginMode.REGISTER_MODE || mode == LoginMode.FORGET_MODE;

        phoneInput.setVisibility(choose ? View.GONE : View.VISIBLE);
        passwordInput.setVisibility(password ? View.VISIBLE : View.GONE);
        codeRow.setVisibility(code ? View.VISIBLE : View.GONE);
        submitButton.setVisibility(choose ? View.GONE : View.VISIBLE);
        if (mode == LoginMode.REGISTER_MODE) {
            submitButton.setText(R.string.login_register_submit);
        } else if (mode == LoginMode.FORGET_MODE) {
            submitButton.setText(R.string.login_forget_submit);
        } else {
            submitButton.setText(R.string.login_submit);
        }

        // The current mode's button is disabled and the other three enabled; in CHOOSE_MODE all
        // four are enabled.
        passwordModeButton.setEnabled(mode != LoginMode.PASSWORD_MODE);
        codeModeButton.setEnabled(mode != LoginMode.CODE_MODE);
        registerModeButton.setEnabled(mode != LoginMode.REGISTER_MODE);
        forgetModeButton.setEnabled(mode != LoginMode.FORGET_MODE);
        // Every mode change drops the error left over from the previous mode.
        showError(null);
    }

    private void requestCode() {
        // The phone is trimmed, so a phone of spaces alone counts as empty.
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showError(getString(R.string.login_error_phone_empty));
            return;
        }
        showError(null);
        viewModel.requestAuthCode(phone, mode);
    }

    private void submit() {
        String phone = phoneInput.getText().toString().trim();
        // The password is not trimmed, unlike phone and code, so leading and trailing spaces stay
        // part of it.
        String password = passwordInput.getText().toString();
        String code = codeInput.getText().toString().trim();

        // Only PASSWORD_MODE requires a phone here; CODE_MODE sends just the code, and register
        // and forget pass the phone to login() as it was typed.
        if (mode == LoginMode.PASSWORD_MODE && TextUtils.isEmpty(phone)) {
            showError(getString(R.string.login_error_phone_empty));
            return;
        }
        // Visibility stands in for the mode: setMode showed these inputs only in the modes that
        // use them, so these checks follow setMode without repeating its mode lists.
        if (passwordInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
            showError(getString(R.string.login_error_password_empty));
            return;
        }
        if (codeRow.getVisibility() == View.VISIBLE && TextUtils.isEmpty(code)) {
            showError(getString(R.string.login_error_code_empty));
            return;
        }
        showError(null);

        // Register and forget both go through the general login(), which receives the mode and all
        // three fields.
        switch (mode) {
            case PASSWORD_MODE:
                viewModel.loginWithPassword(phone, password);
                break;
            case CODE_MODE:
                viewModel.loginWithCode(code);
                break;
            default:
                viewModel.login(mode, phone, password, code);
                break;
        }
    }

    /**
     * Null hides the error line.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Any thread; a null message shows the general failure text.
     */
    public void onLoginFailed(final String message) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, because views may only be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(message != null ? message : getString(R.string.login_failed));
            }
        });
    }

    /**
     * Any thread, like onLoginFailed; it hides the error line and confirms with a short toast.
     */
    public void onAuthCodeSent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(null);
                Toast.makeText(LoginActivity.this, R.string.login_code_sent,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any thread; a null message falls back to the code-specific failure text instead of the
     * general one.
     */
    public void onAuthCodeFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(message != null ? message : getString(R.string.login_code_failed));
            }
        });
    }
}
