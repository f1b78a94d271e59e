// Stand-in for the cloud providers' sign-in screens (Dropbox, Google, OneDrive, Yandex, Box), which
// are not rebuilt here: a plain form for an account name and a password. It contacts no provider and
// makes no key: what the user typed is handed back as it is, and the client presents it to the
// service's server (the stand-in servers of this package check it). Cancel or Back is a failed sign-in.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {

    /** Told on the main thread how the sign-in ended. */
    public interface Listener {
        void onSignedIn(String account, String password);

        void onCancelled();
    }

    private static Listener pending;

    private EditText account;
    private EditText password;

    /** The sign-in screen of the named service; its answer goes to the listener. */
    public static Intent newIntent(Context context, String service, Listener listener) {
        pending = listener;
        return new Intent(context, SignInActivity.class).putExtra(Intent.EXTRA_TITLE, service);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        account = field(form, android.R.id.text1, "Account", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field(form, android.R.id.text2, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(form, android.R.id.button1, "Sign in", true);
        button(form, android.R.id.button2, getString(android.R.string.cancel), false);
        setContentView(form);
    }

    private EditText field(LinearLayout form, int id, String hint, int variation) {
        EditText text = new EditText(this);
        text.setId(id);
        text.setHint(hint);
        text.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        form.addView(text);
        return text;
    }

    private void button(LinearLayout form, int id, String label, final boolean signIn) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(signIn);
            }
        });
        form.addView(button);
    }

    @Override
    public void onBackPressed() {
        answer(false);
    }

    private void answer(boolean signedIn) {
        Listener listener = pending;
        pending = null;
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
        if (listener == null) {
            return;
        }
        if (signedIn) {
            listener.onSignedIn(account.getText().toString().trim(), password.getText().toString());
        } else {
            listener.onCancelled();
        }
    }
}
