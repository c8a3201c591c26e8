/*
 * Drives the account commands through the hosted app. Each test sends a page message and waits for
 * the text the app prints back, then checks the saved preference and the backend's records. A user
 * with a known password is added before launch, so the login, reset and password tests have an
 * account to match.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends HostTest {

    @Before
    public void startWithAlice() {
        // prepare runs here, before launch, so the user can be added first; launch then finds a
        // backend and does not prepare again.
        host.prepare();
        // The backend stores the password in the same base64 form that the saved user keeps, so
        // later checks compare encoded values.
        host.backend.addUser("alice", Utils.encodeBase64("secret"), "alice@example.com");
        launch();
    }

    @Test
    public void loginSavesTheUserAndRefusesAWrongPassword() {
        // A wrong password must leave no saved user behind.
        expect("{'cmd':'startLogin','form':{'userName':'alice','password':'wrong'}}", "userNotExistOrPassFail");
        assertNull(Utils.getPref().user);
        // The padded name still logs in, so the name is trimmed before matching; successLogin then
        // has to show within one second.
        expect("{'cmd':'startLogin','form':{'userName':' alice ','password':'secret'}}", "loadUser");
        assertTrue(host.waitFor("successLogin", 1));
        assertEquals("alice@example.com", Utils.getPref().user.email);
        // The saved password is the encoded form, not the plain text.
        assertEquals(Utils.encodeBase64("secret"), Utils.getPref().user.userPass);
    }

    @Test
    public void registerCreatesTheUserOnceAndRefusesTheNameAgain() {
        expect("{'cmd':'registerUser','form':{'userName':'bob','password':'pw','email':'bob@example.com','invCode':''}}",
                "registerSuccess");
        assertEquals("bob", Utils.getPref().user.userName);
        // A user made by registering is not marked as generated.
        assertFalse(Utils.getPref().user.autoGened);
        // The second try with the same name is refused, and the backend keeps the first password.
        expect("{'cmd':'registerUser','form':{'userName':'bob','password':'pw2','invCode':''}}", "userExisted");
        assertEquals(Utils.encodeBase64("pw"), host.backend.userPassword("bob"));
    }

    @Test
    public void resetPasswordMailIsRequested() {
        expect("{'cmd':'requestResetPass','form':{'resetPassMail':'alice@example.com'}}", "sentResetPassMailSuccess");
        assertEquals("alice@example.com", host.backend.resetRequests().get(0));
    }

    @Test
    public void changePasswordChecksTheFormThenChangesIt() {
        saveUser("alice", "secret", "alice@example.com");
        expect("{'cmd':'requestChangePass','form':{'newPass':' ','newPassConfirm':' '}}", "passwordCantBeEmpty");
        expect("{'cmd':'requestChangePass','form':{'newPass':'abc','newPassConfirm':'abd'}}", "passwordsDifferent");
        // A blank password counts as empty, and 'abc ' matches 'abc', so the confirmation is
        // trimmed before the comparison.
        expect("{'cmd':'requestChangePass','form':{'newPass':'abc','newPassConfirm':'abc '}}", "editPassSuccess");
        assertEquals(Utils.encodeBase64("abc"), Utils.getPref().user.userPass);
        // The change reaches both the saved preference and the backend.
        assertEquals(Utils.encodeBase64("abc"), host.backend.userPassword("alice"));
    }

    @Test
    public void setMailSavesItAndRefusesAMailInUse() {
        host.backend.addUser("carol", Utils.encodeBase64("pw"), "carol@example.com");
        saveUser("alice", "secret", "alice@example.com");
        // A mail already held by another user is refused, and the saved mail stays as it was.
        expect("{'cmd':'setMailAndPassword','form':{'email':'carol@example.com'}}", "mailAddrExisted");
        assertEquals("alice@example.com", Utils.getPref().user.email);
        // A newPass sent with the mail also changes the saved password.
        expect("{'cmd':'setMailAndPassword','form':{'email':'new@example.com','newPass':'n3w'}}", "setMailAddrSuccess");
        assertEquals("new@example.com", Utils.getPref().user.email);
        assertEquals(Utils.encodeBase64("n3w"), Utils.getPref().user.userPass);
        assertEquals("new@example.com", host.backend.userEmail("alice"));
    }

    @Test
    public void logoutForgetsTheUserAndShowsTheLogin() {
        // A user with a null mail is enough; logout clears the saved user.
        saveUser("alice", "secret", null);
        expect("{'cmd':'logout'}", "showLogin");
        assertNull(Utils.getPref().user);
    }
}
