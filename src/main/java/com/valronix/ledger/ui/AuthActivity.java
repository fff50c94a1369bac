/*
 * Signs a user in or registers a new account against a configurable server, saves the returned
 * session, and closes with RESULT_OK. Clicks are handled on the UI thread, while each ApiClient
 * call is queued on one background thread and its outcome is posted back with runOnUiThread. The
 * sendingCode and submitting flags block a second request of the same kind until the first one
 * ends. registerMode, set by selectMode, decides which fields show, which request submit sends and
 * what the button reads.
 */
package com.valronix.ledger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.data.AccountStore;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.sync.ApiClient;
import com.valronix.ledger.sync.SyncManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 登录 / 注册。联网功能：登录后手机与服务器数据互通。 */
public class AuthActivity extends BaseActivity {

    /**
     * Intent extra key. A non-empty string under it is put into the email field at start, with the
     * cursor placed at its end.
     */
    public static final String EXTRA_EMAIL = "email";

    /**
     * One thread runs the code request and the login or register request in the order they were
     * queued. onDestroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Settings settings;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText nicknameInput;
    private EditText emailCodeInput;
    private EditText serverInput;
    private View nicknameBox;
    private View codeBox;
    private TextView sendCode;
    private View serverBox;

    /**
     * Only one countdown exists at a time. A new one cancels the old one before replacing it, and
     * onDestroy also cancels it.
     */
    private CountDownTimer codeTimer;
    /**
     * True from the moment a code request is sent until it fails or its countdown begins. While it
     * is set, taps on the send button do nothing.
     */
    private boolean sendingCode;
    private TextView tabLogin;
    private TextView tabRegister;
    private TextView submit;
    private TextView error;
    private ProgressBar progress;

    /**
     * Set by the tabs through selectMode. submit reads it to choose the request, and setSubmitting
     * reads it for the button text.
     */
    private boolean registerMode;
    /**
     * True while a login or register request is in flight, so repeated taps on submit are ignored.
     */
    private boolean submitting;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        settings = new Settings(this);

        emailInput = findViewById(R.id.auth_email);
        passwordInput = findViewById(R.id.auth_password);
        nicknameInput = findViewById(R.id.auth_nickname);
        emailCodeInput = findViewById(R.id.auth_code);
        serverInput = findViewById(R.id.auth_server);
        nicknameBox = findViewById(R.id.auth_nickname_box);
        codeBox = findViewById(R.id.auth_code_box);
        sendCode = findViewById(R.id.auth_send_code);
        serverBox = findViewById(R.id.auth_server_box);
        tabLogin = findViewById(R.id.auth_tab_login);
        tabRegister = findViewById(R.id.auth_tab_register);
        submit = findViewById(R.id.auth_submit);
        error = findViewById(R.id.auth_error);
        progress = findViewById(R.id.auth_progress);

        // The field starts from the stored server URL. submit writes it back only after a reply
        // that has both a token and a user.
        serverInput.setText(settings.serverUrl());
        // 服务地址默认隐藏，长按 logo 才展开。
        serverBox.setVisibility(View.GONE);

        tabLogin.setOnClickListener(v -> selectMode(false));
        tabRegister.setOnClickListener(v -> selectMode(true));
        submit.setOnClickListener(v -> submit());
        sendCode.setOnClickListener(v -> sendEmailCode());

        findViewById(R.id.auth_local).setOnClickListener(v -> finish());
        // Returning true consumes the long press, so it does not also count as a click.
        findViewById(R.id.auth_logo).setOnLongClickListener(v -> {
            boolean show = serverBox.getVisibility() != View.VISIBLE;
            serverBox.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) Toast.makeText(this, "服务器设置", Toast.LENGTH_SHORT).show();
            return true;
        });

        String prefillEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailInput.setText(prefillEmail);
            emailInput.setSelection(emailInput.getText().length());
        }

        // Starts in login mode, which hides the nickname and code boxes and clears any shown
        // error.
        selectMode(false);
        emailInput.requestFocus();
    }

    @Override protected void onDestroy() {
        if (codeTimer != null) codeTimer.cancel();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Checks the email, then requests a code on the executor. The flag is set and the button
     * disabled before queuing, so a second tap cannot send twice. Success starts the countdown,
     * and any failure restores the button through failSendCode.
     */
    private void sendEmailCode() {
        if (sendingCode) return;
        String email = emailInput.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("请先输入正确的邮箱地址");
            return;
        }
        String server = ApiClient.normalizeBase(serverInput.getText().toString());
        sendingCode = true;
        sendCode.setEnabled(false);
        sendCode.setText("发送中…");
        executor.execute(() -> {
            try {
                ApiClient.sendEmailCode(server, email);
                runOnUiThread(() -> {
                    // The activity may be finishing by the time the reply arrives. In that case
                    // the toast and the countdown are skipped.
                    if (isFinishing()) return;
                    Toast.makeText(this, "验证码已发送，请查收邮箱", Toast.LENGTH_LONG).show();
                    startCodeCountdown();
                });
            } catch (ApiClient.ApiException e) {
                // Server-reported errors show the server's own message. I/O failures and any other
                // exception get fixed texts.
                failSendCode(e.getMessage());
            } catch (IOException e) {
                failSendCode("连不上服务器，请稍后再试");
            } catch (Exception e) {
                failSendCode("验证码发送失败，请稍后再试");
            }
        });
    }

    /**
     * Runs on the UI thread. It resets the flag and the button so the user can try again, then
     * shows the message.
     */
    private void failSendCode(String message) {
        runOnUiThread(() -> {
            sendingCode = false;
            sendCode.setEnabled(true);
            sendCode.setText("获取验证码");
            showError(message);
        });
    }

    /**
     * Clears sendingCode but keeps the button disabled for 60 seconds, updating the label once a
     * second. For example, with 42,300 ms left it reads 42s. onFinish enables the button again.
     */
    private void startCodeCountdown() {
        sendingCode = false;
        sendCode.setEnabled(false);
        if (codeTimer != null) codeTimer.cancel();
        codeTimer = new CountDownTimer(60_000, 1_000) {
            @Override public void onTick(long millisUntilFinished) {
                sendCode.setText((millisUntilFinished / 1000) + "s 后重发");
            }

            @Override public void onFinish() {
                sendCode.setEnabled(true);
                sendCode.setText("获取验证码");
            }
        }.start();
    }

    /**
     * Leaving register mode clears the typed code, so a stale code is not kept for a later
     * registration.
     */
    private void selectMode(boolean register) {
        registerMode = register;
        tabLogin.setSelected(!register);
        tabRegister.setSelected(register);
        nicknameBox.setVisibility(register ? View.VISIBLE : View.GONE);
        codeBox.setVisibility(register ? View.VISIBLE : View.GONE);
        if (!register) emailCodeInput.setText("");
        submit.setText(register ? "注册并登录" : "登录");
        error.setVisibility(View.GONE);
    }

    private void submit() {
        if (submitting) return;
        String email = emailInput.getText().toString().trim();
        // The password is not trimmed, so spaces count toward its length.
        String password = passwordInput.getText().toString();
        String nickname = nicknameInput.getText().toString().trim();
        String emailCode = emailCodeInput.getText().toString().trim();
        String server = ApiClient.normalizeBase(serverInput.getText().toString());

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("请输入正确的邮箱地址");
            return;
        }
        if (password.length() < 6) {
            showError("密码至少 6 位");
            return;
        }
        if (registerMode && !emailCode.matches("\\d{6}")) {
            showError("请输入 6 位邮箱验证码");
            return;
        }
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            showError("服务器地址要以 http:// 开头");
            return;
        }

        hideKeyboard();
        // Disables the button before queuing, so a second tap cannot queue another request.
        setSubmitting(true);
        // The mode is read once here, so a tab tapped while the request is queued cannot change it.
        final boolean register = registerMode;

        executor.execute(() -> {
            try {
                JSONObject result;
                if (register) {
                    result = ApiClient.register(server, email, password, nickname, emailCode);
                } else {
                    result = ApiClient.login(server, email, password);
                }
                // A reply missing either the token or the user object is raised as an ApiException
                // with code 500. It then takes the same fail path as a server error.
                String token = result.optString("token", "");
                JSONObject user = result.optJSONObject("user");
                if (token.isEmpty() || user == null) {
                    throw new ApiClient.ApiException(500, "服务器没有返回登录信息");
                }
                // A missing id becomes 0. If an id above 0 is stored, 0 differs from it, so local
                // data is cleared in that case too.
                long userId = user.optLong("id", 0);
                long lastUserId = settings.lastUserId();
                // 换了账号登录时清空本地旧账号的数据
                if (lastUserId > 0 && lastUserId != userId) {
                    LedgerDb.get(this).clearAll();
                }
                settings.setServerUrl(server);
                // Falls back to the typed email if the user object has none. The nickname falls
                // back to an empty string.
                String gotEmail = user.optString("email", email);
                String gotNickname = user.optString("nickname", "");
                settings.saveSession(token, userId, gotEmail, gotNickname);
                AccountStore.Account account = new AccountStore.Account();
                account.userId = userId;
                account.email = gotEmail;
                account.nickname = gotNickname;
                account.token = token;
                new AccountStore(this).save(account);

                // Back on the UI thread, this resets the button, starts syncQuiet, returns
                // RESULT_OK with an empty intent and closes the screen.
                runOnUiThread(() -> {
                    setSubmitting(false);
                    Toast.makeText(this, register ? "账号已创建" : "登录成功",
                            Toast.LENGTH_SHORT).show();
                    SyncManager.get().syncQuiet(this);
                    setResult(RESULT_OK, new Intent());
                    finish();
                });
            } catch (ApiClient.ApiException e) {
                fail(e.getMessage());
            } catch (IOException e) {
                fail("连不上服务器。请确认网络正常、服务器正在运行。");
            } catch (Exception e) {
                fail("登录失败，请检查服务器地址后重试");
            }
        });
    }

    /**
     * Used by submit's error paths. It re-enables the button on the UI thread before showing the
     * message.
     */
    private void fail(String message) {
        runOnUiThread(() -> {
            setSubmitting(false);
            showError(message);
        });
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the enabled state, alpha, label and spinner in step with the flag. The label is chosen
     * from registerMode, so it matches the mode shown.
     */
    private void setSubmitting(boolean value) {
        submitting = value;
        submit.setEnabled(!value);
        submit.setAlpha(value ? 0.6f : 1f);
        submit.setText(value ? (registerMode ? "正在注册…" : "正在登录…")
                : (registerMode ? "注册并登录" : "登录"));
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the keyboard using the focused
     * view's window token.
     */
    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
