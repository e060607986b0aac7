package com.braridex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import android.app.Dialog;

import com.braridex.AppTestCase;
import com.braridex.appspecific.FAModel;
import com.braridex.sprint.FAApiType;
import com.braridex.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestCase {

    private static final String MAIL = "hanako@example.com";

    private WebView page(Activity activity) {
        return activity.findViewById(R.id.wv_Page);
    }

    private String loginUrl(String mail, String pass) {
        return "fa-api://login?mail=" + mail.replace("@", "%40") + "&pass=" + pass;
    }

    @Test
    public void memberLogsInAndRegistersDevice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("file:///android_asset/login.html", shadowOf(page(login)).getLastLoadedUrl());

        // A true return means the client consumed the link instead of letting the WebView load it.
        assertTrue(tap(page(login), loginUrl(MAIL, stub.passwordOf(MAIL))));

        Intent next = nextStarted();
        assertEquals(PushInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        StubServer.Member member = stub.memberOfToken(FAModel.sharedInstance().getToken());
        assertEquals(MAIL, member.mail);
        // Registration runs asynchronously, first through the Firebase token callback and then
        // through an OkHttp call, so the test waits until the stub's member lists the device token
        // stored in the model.
        waitFor("device token registered", () -> member.deviceTokens.contains(FAModel.sharedInstance().getDeviceToken()));
    }

    @Test
    public void wrongPasswordAndBannedMemberGetDialogs() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        tap(page(login), loginUrl(MAIL, "wrong"));
        Dialog retry = waitForDialog();
        assertEquals("再度お試しください", titleOf(retry));
        retry.dismiss();

        // The second address belongs to a member the stub treats as banned. The new dialog is
        // found by waiting until the latest dialog is no longer the dismissed retry one.
        tap(page(login), loginUrl("jiro@example.com", stub.passwordOf("jiro@example.com")));
        waitFor("ban dialog", () -> waitForDialog() != retry);
        assertTrue(messageOf(waitForDialog()).contains("ログインできない状態"));
        // A banned member must leave no token behind in the model.
        assertNull(FAModel.sharedInstance().getToken());
    }

    @Test
    public void linksOpenRegistrationAndBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        tap(page(login), "fa-api://register");
        Intent register = nextStarted();
        assertEquals(ModalActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("register", false));
        // Registration opens inside the app as a modal flagged for registration, with the
        // token-free destination.
        assertEquals(FAApiType.REGISTER.destination(null), register.getStringExtra("url"));

        tap(page(login), "fa-api://reminder");
        // Reminder and news leave the app as view intents whose data is the token-free
        // destination.
        assertEquals(FAApiType.REMINDER.destination(null), nextStarted().getDataString());
        tap(page(login), "fa-api://news");
        assertEquals(FAApiType.NEWS.destination(null), nextStarted().getDataString());
    }
}
