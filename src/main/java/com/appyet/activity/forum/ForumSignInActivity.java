package com.appyet.activity.forum;

import android.widget.Toast;

import com.learn.english.in.nepali.R;

import java.util.concurrent.Callable;

import api.ApiResult;

/** Signs in to the forum of ARG_MODULE_ID; the forum manager keeps the credentials for later sessions. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected int getLayout() {
        return R.layout.forum_sign_in;
    }

    @Override
    protected Callable<ApiResult.ActionResult> prepare() {
        final String name = fieldText(R.id.user_name);
        final String password = fieldText(R.id.password);
        if (name.isEmpty() || password.isEmpty()) {
            Toast.makeText(appContext, R.string.sign_in_empty, Toast.LENGTH_LONG).show();
            return null;
        }
        return () -> appContext.forumManager.login(moduleId, name, password);
    }
}
