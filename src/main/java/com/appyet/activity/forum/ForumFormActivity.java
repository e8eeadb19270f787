/*
 * Base for forum forms. onCreate sets the subclass layout and wires its submit button. submit asks
 * the subclass for a prepared call, runs it in a background task, then reacts on the main thread.
 * Fields are read in prepare, so their values are fixed before the background call starts.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.learn.english.in.nepali.R;

import java.util.concurrent.Callable;

import api.ApiResult;
import helper.AsyncTaskBase;
import util.ErrorLogger;

/** A forum form: its submit button sends the form; success sets result 1 and finishes, failure shows why. */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Defaults to 0 when the launching intent carries no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // Every subclass layout must contain a view with id submit.
        setContentView(getLayout());
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    protected abstract int getLayout();

    /** Reads the form on the main thread; returns the call to make, or null when the form is refused. */
    protected abstract Callable<ApiResult.ActionResult> prepare();

    /**
     * The view must be an EditText; surrounding whitespace is dropped, so a blank field reads as
     * "".
     */
    protected String fieldText(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public void submit() {
        final Callable<ApiResult.ActionResult> call = prepare();
        // A null call means the subclass refused the form and has already told the user why;
        // nothing runs.
        if (call == null) {
            return;
        }
        new AsyncTaskBase<Void, Void, ApiResult.ActionResult>() {
            @Override
            public ApiResult.ActionResult doInBackground(Void... params) {
                try {
                    // Runs off the main thread; an exception is logged and turned into null.
                    return call.call();
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResult.ActionResult result) {
                if (result != null && result.success) {
                    // Result code 1 tells the starter the action succeeded; MainActivity passes
                    // that on to the inbox for new conversations.
                    setResult(1);
                    finish();
                } else if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
