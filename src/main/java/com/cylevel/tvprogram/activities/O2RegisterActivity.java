/*
 * Collects a registration form, checks it and sends it to the O2 web service, closing with
 * RESULT_OK once the service accepts it. onCreate looks up the fields and wires the register
 * button to beginRegister. beginRegister validates the fields in a fixed order and builds an
 * O2RegistrationDTO, which register stores in registeredData before starting the request behind a
 * progress dialog. The registrationListener then handles the single answer: on OK it saves the
 * sent login and password and finishes, otherwise it shows a message and leaves the form open for
 * another try.
 */
package com.cylevel.tvprogram.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.o2.O2CredentialsService;
import com.cylevel.tvprogram.o2.O2WebService;
import com.cylevel.tvprogram.o2.dto.O2RegistrationDTO;
import com.cylevel.tvprogram.o2.listeners.RegistrationResponseReceivedListener;
import com.cylevel.tvprogram.o2.responses.O2RegisterResultEnum;
import com.cylevel.tvprogram.util.Util;

public class O2RegisterActivity
    extends BaseActivity
{
    /**
     * Form inputs, assigned once in onCreate by view id and read when the register button is
     * pressed.
     */
    private EditText edtName = null;
    private EditText edtSurname = null;
    private EditText edtPhone = null;
    private EditText edtEmail = null;
    private EditText edtActivationCode = null;
    private EditText edtLogin = null;
    private EditText edtPassword = null;
    private EditText edtPassword2 = null;
    private ImageView imgRegister = null;
    private Button btnRegister = null;

    /**
     * Created in onCreate with registrationListener attached, so every answer to register()
     * arrives in that listener.
     */
    private O2WebService webservice;
    /**
     * Shown by register() and dismissed as the first step of every listener result, so success,
     * refusal and connection errors all clear it.
     */
    ProgressDialog loadingdialog;
    /**
     * Holds the DTO that was actually sent, so the listener saves the credentials from the request
     * rather than from the current field contents.
     */
    private O2RegistrationDTO registeredData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o2register);
        App.GetInstance().StartTracking("O2 Registration");

        btnRegister = (Button) findViewById(R.id.o2register_btnRegister);
        loadingdialog = new ProgressDialog(this);
        loadingdialog.setMessage(getString(R.string.O2REG_Registering));
        edtName = (EditText)findViewById(R.id.o2register_edtName);
        edtSurname = (EditText)findViewById(R.id.o2register_edtSurname);
        edtPhone = (EditText)findViewById(R.id.o2register_edtPhone);
        edtEmail = (EditText)findViewById(R.id.o2register_edtEmail);
        edtActivationCode = (EditText)findViewById(R.id.o2register_edtActivationCode);
        edtLogin = (EditText)findViewById(R.id.o2register_edtLogin);
        edtPassword = (EditText)findViewById(R.id.o2register_edtPassword);
        edtPassword2 = (EditText)findViewById(R.id.o2register_edtPassword2);
        imgRegister = (ImageView)findViewById(R.id.o2register_imgHelp);

        webservice = new O2WebService();
        // registrationListener is a field initializer, which runs when the activity instance is
        // constructed and therefore before onCreate, so it is already set when passed here.
        webservice.setRegistrationReponseListener(registrationListener);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initViews();
                beginRegister();
            }
        });
        imgRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(O2RegisterActivity.this);
                builder.setMessage(getString(R.string.O2REG_ActivationHelp));
                // With cancelling disabled, back and touches outside the dialog do not close it;
                // only the OK button dismisses it.
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Checks run in this order and stop at the first failure: name, surname, phone, login,
     * password, password match, activation code. For example, with the name filled but the surname
     * empty, only the surname message is shown, the surname field gets focus and nothing is sent.
     * Email is the only field that is never checked.
     */
    private void beginRegister()
    {

        if (isEmptyField(edtName, R.string.O2REG_NameRequired)) return;
        if (isEmptyField(edtSurname, R.string.O2REG_SurnnmeRequired)) return;
        if (isEmptyField(edtPhone, R.string.O2REG_PhoneRequired)) return;
        if (isEmptyField(edtLogin, R.string.O2REG_LoginRequired)) return;
        if (isEmptyField(edtPassword, R.string.O2REG_PasswordRequired)) return;
        // Plain equals, so the match is exact and case-sensitive: "abc" against "ABC" fails. It
        // runs before the activation code check, so a mismatch is reported even when the code is
        // also missing.
        if (!edtPassword.getText().toString().equals(edtPassword2.getText().toString()))
        {
            Toast.makeText(this, getString(R.string.O2REG_PasswordMatch), Toast.LENGTH_SHORT).show();
            return;
        }

        if (isEmptyField(edtActivationCode, R.string.O2REG_ActivationCodeRequired)) return;

        O2RegistrationDTO data = new O2RegistrationDTO();
        data.setActivationCode(edtActivationCode.getText().toString());
        // The email is copied without validation and may be an empty string.
        data.setEmail(edtEmail.getText().toString());
        data.setLogin(edtLogin.getText().toString());
        data.setName(edtName.getText().toString());
        data.setPassword(edtPassword.getText().toString());
        data.setPhone(edtPhone.getText().toString());
        data.setSurname(edtSurname.getText().toString());
        register(data);
    }

    private void register(O2RegistrationDTO data)
    {
        // Stored before the request starts, because the listener reads the login and password from
        // this object when the answer arrives.
        registeredData = data;
        loadingdialog.show();
        webservice.registerUser(data);
    }

    /**
     * Returns true after showing the given message and moving focus to the empty field, so callers
     * can simply return; returns false and has no side effects when the field has text.
     */
    private boolean isEmptyField(EditText field, int errorMessageResource)
    {
        if (Util.isEmpty(field.getText().toString()))
        {
            Toast.makeText(this, getString(errorMessageResource), Toast.LENGTH_SHORT).show();
            field.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Receives a single answer per request; a non-null exception takes priority over the result
     * value.
     */
    private RegistrationResponseReceivedListener registrationListener = new RegistrationResponseReceivedListener()
    {
        @Override
        public void onResult(Exception exception, O2RegisterResultEnum registrationResult)
        {
            loadingdialog.dismiss();
            if (exception == null)
            {
                // On success the login and password that were sent are saved, even if the user
                // edited the fields while the request was running.
                if (registrationResult.equals(O2RegisterResultEnum.OK))
                {
                    O2CredentialsService credentialsService = new O2CredentialsService(O2RegisterActivity.this);
                    credentialsService.SaveCredentials(registeredData.getLogin(), registeredData.getPassword());
                    Toast.makeText(O2RegisterActivity.this, getString(R.string.O2REG_RegistrationSuccessful), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else
                {
                    // For any result other than OK, the enum supplies the text, and the activity
                    // stays open so the user can correct the form and press register again.
                    Toast.makeText(O2RegisterActivity.this, registrationResult.getMessage(O2RegisterActivity.this), Toast.LENGTH_SHORT).show();
                }

            } else
            {
                // On an exception, a generic connection error is shown whatever the result value,
                // and the form stays open.
                Toast.makeText(O2RegisterActivity.this, getString(R.string.TVGUIDE_O2ConnectionError), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void initViews()
    {
        this.initIfNull(edtName, R.id.o2register_edtName);
        this.initIfNull(edtSurname, R.id.o2register_edtSurname);
        this.initIfNull(edtActivationCode, R.id.o2register_edtActivationCode);
        this.initIfNull(edtEmail, R.id.o2register_edtEmail);
        this.initIfNull(edtLogin, R.id.o2register_edtLogin);
        this.initIfNull(edtPassword, R.id.o2register_edtPassword);
        this.initIfNull(edtPhone, R.id.o2register_edtPhone);

    }

    private void initIfNull(EditText field, int resourceId)
    {
        if (field == null)
        {
            field = (EditText) findViewById(resourceId);
        }
    }
}
